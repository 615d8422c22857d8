package com.drasano.autoturnwifi;

public final class R {
    private R() {
    }

    public static final class drawable {
        public static int ic_launcher = 0x7f040015;

        private drawable() {
        }
    }

    public static final class style {
        public static int AppTheme = 0x7f090000;

        private style() {
        }
    }

    public static final class color {
        public static int navy = 0x7f02000b;
        public static int paper = 0x7f02000e;

        private color() {
        }
    }

    public static final class xml {
        public static int backup_rules = 0x7f0b0000;
        public static int data_extraction_rules = 0x7f0b0001;

        private xml() {
        }
    }
}
