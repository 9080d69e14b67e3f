package redshift.twitterclient;

public final class R {
    public static final class drawable {
        public static final int bkg_popup_twitter=0x7f020028;
        public static final int cmn_bt_close_twitter=0x7f020087;
        public static final int icon_twitter=0x7f0200c2;
        public static final int twitterapi_logo_twitter=0x7f02014f;
    }
    public static final class id {
        public static final int FrameLayout01=0x7f0b0118;
        public static final int ImageView01=0x7f0b0119;
        public static final int ProgressBar01=0x7f0b00fa;
        public static final int TableLayout01=0x7f0b011b;
        public static final int TableRow02=0x7f0b011e;
        public static final int TextView02=0x7f0b011c;
        public static final int tv=0x7f0b00f9;
        public static final int tv01=0x7f0b00f8;

        public static final int twit=0x7f0b011f;
        public static final int twitClose=0x7f0b011a;
        public static final int twitMessage=0x7f0b011d;
    }
    public static final class layout {
        public static final int custom_loading=0x7f030024;
        public static final int twitter_post_layout=0x7f030032;
    }
    public static final class string {
        public static final int app_name=0x7f060000;
        public static final int authentication_exception=0x7f060001;
        public static final int connected=0x7f060004;
        public static final int disconnected=0x7f060002;
        public static final int info_retrieval=0x7f060003;
        public static final int sending_tweet=0x7f060006;
        public static final int unaivalable_service=0x7f060005;
    }
    public static final class style {
        public static final int MyTheme=0x7f070001;
        public static final int Theme=0x7f070000;

    }
}
