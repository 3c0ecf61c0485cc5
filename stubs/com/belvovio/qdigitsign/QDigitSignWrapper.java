/*
 * Stand-in for the maker's native signing engine binding (the JNI class of the qdigitsign library,
 * whose .so can't be had). Plain Java, no native library: it keeps the global options and one
 * option table per action context, as the native layer does, and answers the calls of DigitSign,
 * Signer, Verifier, TimeStamper and UnWrapper by doing the work with served packages: signing
 * (EngineSigner; the key operation goes back to the app through the Signer's Utils.SignCallback),
 * verifying (EngineVerifier), timestamping and unwrapping (EngineTimestamps). Cipher and decipher,
 * which nothing in the app calls, answer DIGITSIGN_ERROR_UNEXPECTED.
 */
package com.belvovio.qdigitsign;

import android.content.res.AssetManager;

import com.belvovio.digitsign.Utils;

import java.util.HashMap;
import java.util.Map;

final class QDigitSignWrapper {

    private static final long OK = 0L;
    private static final Map<Integer, Object> globalOptions = new HashMap<>();
    private static final Map<Long, Context> contexts = new HashMap<>();
    private static long nextHandle = 1L;

    private QDigitSignWrapper() {}

    /** One action context: its kind, signer mode, the assets it was made with and its options. */
    static final class Context {
        final String kind;
        final AssetManager assets;
        int mode;
        final Map<Integer, Object> options = new HashMap<>();
        Utils.SignCallback callback;

        Context(String kind, AssetManager assets) {
            this.kind = kind;
            this.assets = assets;
        }

        synchronized String string(int option) {
            Object value = options.get(option);
            return value instanceof String ? (String) value : null;
        }

        synchronized Integer number(int option) {
            Object value = options.get(option);
            return value instanceof Integer ? (Integer) value : null;
        }
    }

    /** An engine error, with its DIGITSIGN_ERROR_* code (or the key's own error code). */
    static final class Failure extends Exception {
        final long code;

        Failure(long code) {
            super(Long.toHexString(code));
            this.code = code;
        }
    }

    interface Action {
        void run(Context context) throws Exception;
    }

    private static synchronized long init(String kind, AssetManager assets) {
        long handle = nextHandle++;
        contexts.put(handle, new Context(kind, assets));
        return handle;
    }

    private static synchronized void cleanup(long ctx) {
        contexts.remove(ctx);
    }

    private static synchronized long set(long ctx, int opt, Object value) {
        Context context = contexts.get(ctx);
        if (context == null) return DigitSign.DIGITSIGN_ERROR_UNEXPECTED;
        context.options.put(opt, value);
        return OK;
    }

    private static long run(long ctx, Action action) {
        Context context;
        synchronized (QDigitSignWrapper.class) {
            context = contexts.get(ctx);
        }
        if (context == null || action == null) return DigitSign.DIGITSIGN_ERROR_UNEXPECTED;
        try {
            synchronized (context) {
                action.run(context);
            }
            return OK;
        } catch (Failure failure) {
            return failure.code;
        } catch (Exception | LinkageError e) {
            e.printStackTrace();
            return DigitSign.DIGITSIGN_ERROR_UNEXPECTED;
        }
    }

    // global
    static synchronized long qdigitsign_set_string(int opt, String value) {
        globalOptions.put(opt, value);
        return OK;
    }

    static synchronized void qdigitsign_cleanup() {
        globalOptions.clear();
    }

    // signer
    static long qdigitsign_sign_init(int mode, AssetManager assets) {
        long ctx = init("sign", assets);
        synchronized (QDigitSignWrapper.class) {
            contexts.get(ctx).mode = mode;
        }
        return ctx;
    }
    static long qdigitsign_sign_set_int(long ctx, int opt, int value) { return set(ctx, opt, value); }
    static long qdigitsign_sign_set_string(long ctx, int opt, String value) { return set(ctx, opt, value); }
    static long qdigitsign_sign_set_callback(long ctx, Utils.SignCallback callback) {
        synchronized (QDigitSignWrapper.class) {
            Context context = contexts.get(ctx);
            if (context == null) return DigitSign.DIGITSIGN_ERROR_UNEXPECTED;
            context.callback = callback;
        }
        return OK;
    }
    static long qdigitsign_sign_sign(long ctx) { return run(ctx, EngineSigner::sign); }
    static void qdigitsign_sign_cleanup(long ctx) { cleanup(ctx); }

    // cipher and decipher
    static long qdigitsign_cipher_init(AssetManager assets) { return init("cipher", assets); }
    static long qdigitsign_cipher_set_int(long ctx, int opt, int value) { return set(ctx, opt, value); }
    static long qdigitsign_cipher_set_string(long ctx, int opt, String value) { return set(ctx, opt, value); }
    static long qdigitsign_cipher_cipher(long ctx) { return run(ctx, null); }
    static long qdigitsign_cipher_decipher(long ctx) { return run(ctx, null); }
    static void qdigitsign_cipher_cleanup(long ctx) { cleanup(ctx); }

    // verifier
    static long qdigitsign_verify_init(AssetManager assets) { return init("verify", assets); }
    static long qdigitsign_verify_set_int(long ctx, int opt, int value) { return set(ctx, opt, value); }
    static long qdigitsign_verify_set_string(long ctx, int opt, String value) { return set(ctx, opt, value); }
    static long qdigitsign_verify_verify(long ctx) { return run(ctx, EngineVerifier::verify); }
    static void qdigitsign_verify_cleanup(long ctx) { cleanup(ctx); }

    // timestamper
    static long qdigitsign_timestamp_init(AssetManager assets) { return init("timestamp", assets); }
    static long qdigitsign_timestamp_set_int(long ctx, int opt, int value) { return set(ctx, opt, value); }
    static long qdigitsign_timestamp_set_string(long ctx, int opt, String value) { return set(ctx, opt, value); }
    static long qdigitsign_timestamp_timestamp(long ctx) { return run(ctx, EngineTimestamps::timestamp); }
    static void qdigitsign_timestamp_cleanup(long ctx) { cleanup(ctx); }

    // unwrapper
    static long qdigitsign_unwrap_init(AssetManager assets) { return init("unwrap", assets); }
    static long qdigitsign_unwrap_set_int(long ctx, int opt, int value) { return set(ctx, opt, value); }
    static long qdigitsign_unwrap_set_string(long ctx, int opt, String value) { return set(ctx, opt, value); }
    static long qdigitsign_unwrap_unwrap(long ctx) { return run(ctx, EngineTimestamps::unwrap); }
    static void qdigitsign_unwrap_cleanup(long ctx) { cleanup(ctx); }
}
