package com.belvovio.digitsign;

public final class R {
    private R() {}

    public final static class string {
        public final static int app_name = 0x7f120070;

        private string() {}
    }
}
