package com.lanmerix.amogluebooknameidmogluebooknameid;

public final class R {
    public static final class string {
        public static final int app_name=0x7f0a0012;
        public static final int base64_publickey=0x7f0a001f;
        public static final int exit_btn_name=0x7f0a0055;
        public static final int expansion_download_infomation=0x7f0a0056;
        public static final int expansion_version_code=0x7f0a0057;
        public static final int path_name=0x7f0a0066;
        public static final int refresh_btn_name=0x7f0a006b;
        public static final int resource_type=0x7f0a0072;
        public static final int system_menu_type=0x7f0a0097;
    }
    public static final class layout {
        public static final int expansion_download=0x7f030025;
        public static final int loading_progressbar=0x7f03002e;
        public static final int media_controller=0x7f030032;
        public static final int splashscreen_dialog_view=0x7f03003c;
        public static final int system_menu=0x7f030049;
        public static final int system_menu_simple=0x7f03004a;
    }
    public static final class id {
        public static final int appNameText=0x7f08007e;
        public static final int centerPoint=0x7f080117;
        public static final int circleProgress=0x7f08007f;
        public static final int downloadInfo=0x7f080080;
        public static final int fullScreenBtn=0x7f0800b1;
        public static final int imageView1=0x7f08007d;
        public static final int playBtn=0x7f0800ae;
        public static final int progressBar1=0x7f080081;
        public static final int retryBtn=0x7f080082;
        public static final int seekBar=0x7f0800b0;
        public static final int splashscreen_dialog_container_layout=0x7f0800e3;
        public static final int system_bg_view=0x7f080112;
        public static final int system_exit_book=0x7f080113;
        public static final int system_home_book=0x7f080114;
        public static final int system_menu=0x7f080111;
        public static final int system_menu_simple=0x7f080116;
        public static final int system_resume_book=0x7f080115;
        public static final int timeTextView=0x7f0800af;
    }
    public static final class drawable {
        public static final int backicon=0x7f020034;
        public static final int btn_s_backtostart_normal=0x7f02004b;
        public static final int btn_s_backtostart_touched=0x7f02004c;
        public static final int btn_s_callmenu_normal=0x7f02004d;
        public static final int btn_s_callmenu_touched=0x7f02004e;
        public static final int btn_s_exitbook_normal=0x7f02004f;
        public static final int btn_s_exitbook_touched=0x7f020050;
        public static final int btn_s_resume_normal=0x7f020051;
        public static final int btn_s_resume_touched=0x7f020052;
        public static final int icon=0x7f0200a0;
        public static final int pauseicon=0x7f0200a7;
        public static final int playicon=0x7f0200a8;
        public static final int splashscreen_1000=0x7f0200d8;
        public static final int splashscreen_300=0x7f0200d9;
        public static final int splashscreen_500=0x7f0200da;
        public static final int splashscreen_700=0x7f0200db;
    }
}
