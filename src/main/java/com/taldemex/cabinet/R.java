package com.taldemex.cabinet;

public final class R {
    private R() {}

    public static final class drawable {
        public static int gks_logo = 0x7f0800bb;
        public static int mobicomb_logo = 0x7f080110;
        public static int ru_mobile_logo = 0x7f08011e;
        public static int ru_mobile_matrix_icon = 0x7f08011f;

        private drawable() {}
    }

    public static final class style {
        public static int AppTheme = 0x7f100005;
        public static int ShareWishTheme = 0x7f1000e2;

        private style() {}
    }
}
