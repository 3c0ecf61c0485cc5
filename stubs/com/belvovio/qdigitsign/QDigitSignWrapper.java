/*
 * Stand-in for the maker's native signing engine binding (the JNI class of the qdigitsign library,
 * whose .so can't be had). Plain Java, no native library: it keeps the global options and one
 * option table per action context, as the native layer does, and answers the calls of DigitSign,
 * Signer, Cipher, Decipher, Verifier, TimeStamper and UnWrapper. The engine's work itself (sign,
 * cipher, verify, timestamp) is not done here yet: those calls answer DIGITSIGN_ERROR_UNEXPECTED
 * until the signing engine stand-in fills them. Unwrapping is done for real with SpongyCastle: the
 * content of a CMS signed envelope (p7m) or of a timestamped-data envelope (tsd).
 */
package com.belvovio.qdigitsign;

import android.content.res.AssetManager;

import org.spongycastle.cms.CMSException;
import org.spongycastle.cms.CMSSignedData;
import org.spongycastle.tsp.cms.CMSTimeStampedData;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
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

        Context(String kind, AssetManager assets) {
            this.kind = kind;
            this.assets = assets;
        }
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

    private static long run(long ctx) {
        // The engine's action itself is not available in this stand-in yet.
        return DigitSign.DIGITSIGN_ERROR_UNEXPECTED;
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
    static long qdigitsign_sign_sign(long ctx) { return run(ctx); }
    static void qdigitsign_sign_cleanup(long ctx) { cleanup(ctx); }

    // cipher and decipher
    static long qdigitsign_cipher_init(AssetManager assets) { return init("cipher", assets); }
    static long qdigitsign_cipher_set_int(long ctx, int opt, int value) { return set(ctx, opt, value); }
    static long qdigitsign_cipher_set_string(long ctx, int opt, String value) { return set(ctx, opt, value); }
    static long qdigitsign_cipher_cipher(long ctx) { return run(ctx); }
    static long qdigitsign_cipher_decipher(long ctx) { return run(ctx); }
    static void qdigitsign_cipher_cleanup(long ctx) { cleanup(ctx); }

    // verifier
    static long qdigitsign_verify_init(AssetManager assets) { return init("verify", assets); }
    static long qdigitsign_verify_set_int(long ctx, int opt, int value) { return set(ctx, opt, value); }
    static long qdigitsign_verify_set_string(long ctx, int opt, String value) { return set(ctx, opt, value); }
    static long qdigitsign_verify_verify(long ctx) { return run(ctx); }
    static void qdigitsign_verify_cleanup(long ctx) { cleanup(ctx); }

    // timestamper
    static long qdigitsign_timestamp_init(AssetManager assets) { return init("timestamp", assets); }
    static long qdigitsign_timestamp_set_int(long ctx, int opt, int value) { return set(ctx, opt, value); }
    static long qdigitsign_timestamp_set_string(long ctx, int opt, String value) { return set(ctx, opt, value); }
    static long qdigitsign_timestamp_timestamp(long ctx) { return run(ctx); }
    static void qdigitsign_timestamp_cleanup(long ctx) { cleanup(ctx); }

    // unwrapper
    static long qdigitsign_unwrap_init(AssetManager assets) { return init("unwrap", assets); }
    static long qdigitsign_unwrap_set_int(long ctx, int opt, int value) { return set(ctx, opt, value); }
    static long qdigitsign_unwrap_set_string(long ctx, int opt, String value) { return set(ctx, opt, value); }
    static long qdigitsign_unwrap_unwrap(long ctx) {
        Object input;
        Object output;
        synchronized (QDigitSignWrapper.class) {
            Context context = contexts.get(ctx);
            if (context == null) return DigitSign.DIGITSIGN_ERROR_UNEXPECTED;
            input = context.options.get(DigitSign.DIGITSIGN_OPT_INPUTFILE);
            output = context.options.get(DigitSign.DIGITSIGN_OPT_OUTPUTFILE);
        }
        if (!(input instanceof String) || !(output instanceof String)) return DigitSign.DIGITSIGN_ERROR_UNEXPECTED;
        byte[] envelope;
        try {
            envelope = Files.readAllBytes(new File((String) input).toPath());
        } catch (IOException e) {
            return DigitSign.DIGITSIGN_ERROR_FILE_NOT_FOUND;
        }
        byte[] content = null;
        try {
            content = (byte[]) new CMSSignedData(envelope).getSignedContent().getContent();
        } catch (CMSException | RuntimeException notSigned) {
            try {
                content = new CMSTimeStampedData(envelope).getContent();
            } catch (IOException | RuntimeException notTimestamped) {
                return DigitSign.DIGITSIGN_ERROR_INVALID_FILE;
            }
        }
        if (content == null) return DigitSign.DIGITSIGN_ERROR_DETACHED_PKCS7;
        try (OutputStream out = new FileOutputStream((String) output)) {
            out.write(content);
        } catch (IOException e) {
            return DigitSign.DIGITSIGN_ERROR_UNEXPECTED;
        }
        return OK;
    }
    static void qdigitsign_unwrap_cleanup(long ctx) { cleanup(ctx); }
}
