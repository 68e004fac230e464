package app.cadence.stepservice;

public final class R {
    private R() {}

    public static final class font {
        private font() {}

        public static int archivo_black = 2131296256;
    }

    public static final class id {
        private id() {}

        public static int cadence_steps_bar = 2131361925;
        public static int cadence_steps_caption = 2131361926;
        public static int cadence_steps_count = 2131361927;
    }

    public static final class layout {
        private layout() {}

        public static int cadence_steps_notification = 2131558430;
        public static int cadence_steps_notification_big = 2131558431;
    }
}
