package app.lorrabex.agent;

public final class R {
    private R() {}

    public static final class drawable {
        public static int banner      = 0x7F020000;
        public static int ic_launcher = 0x7F020001;
        public static int ic_stat_pult = 0x7F020002;
        private drawable() {}
    }
}
