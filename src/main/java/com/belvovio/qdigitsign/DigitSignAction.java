package com.belvovio.qdigitsign;

/**
 * One engine action (sign, verify, timestamp, unwrap, cipher, decipher) over its own native
 * context. Options are set one by one, doAction runs it, and deinit releases the context.
 */
public abstract class DigitSignAction {
    private final long context;

    DigitSignAction(long context) {
        this.context = context;
    }

    public long getContext() {
        return context;
    }

    public abstract long setOption(int opt, int value);

    public abstract long setOption(int opt, String value);

    public abstract long setOption(int opt, boolean value);

    public abstract long doAction();

    public abstract void deinit();
}
