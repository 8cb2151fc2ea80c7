package es.caltetro.rutas;

public final class R {
    private R() {}

    public static final class color {
        public static int fondo = 0x7f020004;
        public static int rojo = 0x7f020008;

        private color() {}
    }

    public static final class drawable {
        public static int splash = 0x7f04000d;

        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f080000;
        public static int ic_launcher_bg = 0x7f080001;
        public static int ic_launcher_fg = 0x7f080002;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 0x7f090000;
        public static int asset_statements = 0x7f090001;

        private string() {}
    }

    public static final class xml {
        public static int filepaths = 0x7f0c0000;

        private xml() {}
    }
}
