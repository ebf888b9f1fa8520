package com.belrabex.savedtracks;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int ic_audiotrack_white_24dp=0x7f020000;
        public static final int ic_delete_white_36dp=0x7f020001;
        public static final int ic_fast_forward_black_36dp=0x7f020002;
        public static final int ic_fast_rewind_black_36dp=0x7f020003;
        public static final int ic_favorite_white_36dp=0x7f020004;
        public static final int ic_file_download_white_36dp=0x7f020005;
        public static final int ic_line_style_white_36dp=0x7f020006;
        public static final int ic_pause_black_48dp=0x7f020007;
        public static final int ic_play_arrow_black_48dp=0x7f020008;
        public static final int ic_repeat_black_24dp=0x7f020009;
        public static final int ic_search_white_36dp=0x7f02000a;
        public static final int ic_shuffle_black_24dp=0x7f02000b;
        public static final int noim=0x7f02000c;
    }
    public static final class id {
        public static final int btRight=0x7f080012;
        public static final int closebut=0x7f080017;
        public static final int dialog_imageview=0x7f080010;
        public static final int download=0x7f08001a;
        public static final int editT2=0x7f080011;
        public static final int editText1=0x7f080013;
        public static final int imageView1=0x7f080006;
        public static final int imageView2=0x7f080009;
        public static final int imageView3=0x7f08000a;
        public static final int imageView4=0x7f080008;
        public static final int imageView5=0x7f080007;
        public static final int layout_root=0x7f08000f;
        public static final int lvMain=0x7f080000;
        public static final int lyrtext=0x7f080016;
        public static final int menu_item_search=0x7f080018;
        public static final int rela=0x7f080001;
        public static final int songProgressBar1=0x7f08000b;
        public static final int t1=0x7f08000c;
        public static final int t2=0x7f08000e;
        public static final int t3=0x7f08000d;
        public static final int textView1=0x7f080002;
        public static final int textView2=0x7f080004;
        public static final int textView3=0x7f080003;
        public static final int textimview=0x7f080014;
        public static final int textload=0x7f080019;
        public static final int trackanartist=0x7f080015;
        public static final int trt4=0x7f080005;
    }
    public static final class layout {
        public static final int activity_main=0x7f040000;
        public static final int item_lay=0x7f040001;
        public static final int kpt=0x7f040002;
        public static final int notification_lay=0x7f040003;
    }
    public static final class menu {
        public static final int menu=0x7f070000;
    }
    public static final class mipmap {
        public static final int ic_launcher=0x7f030000;
    }
    public static final class string {
        public static final int Artist=0x7f050005;
        public static final int Trackname=0x7f050006;
        public static final int app_name=0x7f050000;
        public static final int audios=0x7f05000d;
        public static final int close=0x7f050010;
        public static final int entercap=0x7f05000e;
        public static final int hello_world=0x7f050004;
        public static final int labe=0x7f050001;
        public static final int nocon=0x7f05000b;
        public static final int nodel=0x7f050009;
        public static final int savedaudios=0x7f05000c;
        public static final int savedel=0x7f050002;
        public static final int search=0x7f050003;
        public static final int textlo=0x7f05000f;
        public static final int waitdown=0x7f050007;
        public static final int wassaved=0x7f050008;
        public static final int yesdel=0x7f05000a;
    }
    public static final class style {
        public static final int AppBaseTheme=0x7f060000;
        public static final int AppTheme=0x7f060001;
    }
}
