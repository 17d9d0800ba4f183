package com.draratro.jp.DrmManager;

public final class R {

    private R() {
        // Do nothing
    }

    public static final class string {

        private string() {
            // Do nothing
        }

        public static final int app_name = 2131952379;
    }
}
