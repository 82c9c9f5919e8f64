package com.dravania.jigapk;

/**
 * Generated resource IDs.
 */
public final class R {
    private R() {}

    public static final class color {
        private color() {}
        public static int cdv_splashscreen_background = 0x7f050029;
    }
    public static final class drawable {
        private drawable() {}
        public static int ic_cdv_splashscreen = 0x7f070059;
    }
    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f0c0000;
    }
    public static final class raw {
        private raw() {}
        public static int my_loader = 0x7f0d0000;
        public static int my_loader2 = 0x7f0d0001;
        public static int my_loader3 = 0x7f0d0002;
    }
    public static final class string {
        private string() {}
        public static int activity_name = 0x7f0e001b;
        public static int app_name = 0x7f0e001d;
        public static int launcher_name = 0x7f0e001e;
    }
    public static final class style {
        private style() {}
        public static int Theme_App_SplashScreen = 0x7f0f00fb;
    }
    public static final class xml {
        private xml() {}
        public static int cdv_core_file_provider_paths = 0x7f110000;
        public static int config = 0x7f110001;
    }
}
