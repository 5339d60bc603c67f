package co.garlador.megacoolunity;

public final class R {
    private R() {}

    public static final class xml {
        private xml() {}

        public static final int garlador_paths = 2131689472;
    }

    public static final class string {
        private string() {}

        public static final int garlador_app_scheme = 2131492950;

        public static final int megacoolunity_base_url_host = 2131492956;

        public static final int megacoolunity_base_url_path = 2131492957;

    }
}
