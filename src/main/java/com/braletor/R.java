package com.braletor;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}

        public static int app_banner=2131165264;
        public static int jk_icon=2131165371;
        public static int jk_logo=2131165376;
    }

    public static final class id {
        private id() {}

        public static int logo=2131230896;
    }

    public static final class integer {
        private integer() {}

        public static int google_play_services_version=2131296260;
    }

    public static final class layout {
        private layout() {}

        public static int activity_logo=2131427357;
    }

    public static final class string {
        private string() {}

        public static int app_name=2131623964;
        public static int game_view_content_description=2131624001;
    }

    public static final class style {
        private style() {}

        public static int UnityThemeSelector=2131689779;
    }

    public static final class xml {
        private xml() {}

        public static int network_security_config=2131820549;
    }
}
