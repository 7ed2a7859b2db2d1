package org.jdeferred.android;

public final class R {
    private R() {
    }

    public static final class a_2 {

        private a_2() {
        }

        public static final int a = 2131755275;
    }
}
