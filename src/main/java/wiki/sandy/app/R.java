package wiki.sandy.app;

public final class R {
    private R() {}

    public static final class style {
        public static int AppTheme = 0x7f100005;
        private style() {}
    }

    public static final class drawable {
        public static int ic_banner = 0x7f0800a8;
        public static int ic_launcher = 0x7f0800a9;
        private drawable() {}
    }

    public static final class string {
        public static int app_name = 0x7f0f001c;  // 2131689500
        private string() {}
    }

    public static final class xml {
        public static int file_paths = 0x7f120000;  // 2131886080
        private xml() {}
    }
}
