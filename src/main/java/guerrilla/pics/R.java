package guerrilla.pics;

public final class R {

    public static final class attr {
    }

    public static final class color {
        public static final int MainPublishButtonBgNormal = 2130968578;
        public static final int MainPublishButtonBgPushed = 2130968579;
        public static final int MainViewTitleBannerColor = 2130968576;
        public static final int MainViewTitleTextColor = 2130968577;
    }

    public static final class drawable {
        public static final int icon_arrow_left = 2130837504;
        public static final int icon_delete = 2130837505;
        public static final int icon_save = 2130837506;
        public static final int picture_icon = 2130837507;
        public static final int publish_button = 2130837508;
        public static final int send_icon = 2130837509;
    }

    public static final class id {
        public static final int backButton = 2131099652;
        public static final int deleteButton = 2131099651;
        public static final int mainListView = 2131099655;
        public static final int picImage = 2131099657;
        public static final int picTitleText = 2131099656;
        public static final int publishButton = 2131099654;
        public static final int relativeLayout = 2131099648;
        public static final int saveButton = 2131099650;
        public static final int textView = 2131099649;
        public static final int webView = 2131099653;
    }

    public static final class layout {
        public static final int detail_layout = 2130903040;
        public static final int main = 2130903041;
        public static final int pic_list_row = 2130903042;
        public static final int post_pic_layout = 2130903043;
    }

    public static final class string {
        public static final int app_name = 2131034112;
    }
}
