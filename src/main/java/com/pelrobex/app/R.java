package com.pelrobex.app;

public final class R {

    private R() {}

    public static final class array {

        private array() {}

        public static final int piknik_authorities_group = 2130903040;
    }

    public static final class string {

        private string() {}

        public static final int piknik_authority = 2131558464;

        public static final int sago_android_expansion_files_ask_for_harmful_permissions = 2131558466;

        public static final int sago_android_expansion_files_use_google_play_downloader = 2131558467;

        public static final int sago_android_expansion_files_uses_expansion_files = 2131558468;
    }
}
