package com.pelronor.mdloader;

public final class R {
    public static final class anim {
        public static final int loading_no_anim=0x7f010000;
    }
    public static final class color {
        public static final int colorAccent=0x7f020000;
        public static final int colorPrimary=0x7f020001;
        public static final int colorPrimaryDark=0x7f020002;
        public static final int colorText=0x7f020003;
    }
    public static final class dimen {
        public static final int mm_up_arrow_margin=0x7f030000;
    }
    public static final class drawable {
        public static final int anim_head=0x7f040000;
        public static final int anim_mouth=0x7f040001;
        public static final int bg_face=0x7f040002;
        public static final int face_head_left=0x7f040003;
        public static final int face_head_right=0x7f040004;
        public static final int face_mouth=0x7f040005;
        public static final int face_standard=0x7f040006;
        public static final int ic_back=0x7f040007;
        public static final int ic_launcher=0x7f040008;
        public static final int ic_restart=0x7f040009;
        public static final int ic_start=0x7f04000a;
        public static final int ic_stop=0x7f04000b;
        public static final int iv_error=0x7f04000c;
        public static final int mo_bmap_icon_gcoding=0x7f04000d;
        public static final int mo_bmap_popupmap=0x7f04000e;
        public static final int mo_fnscanner_album=0x7f04000f;
        public static final int mo_fnscanner_arrow=0x7f040010;
        public static final int mo_fnscanner_back_img=0x7f040011;
        public static final int mo_fnscanner_bg=0x7f040012;
        public static final int mo_fnscanner_heaer_bg=0x7f040013;
        public static final int mo_fnscanner_light=0x7f040014;
        public static final int mo_fnscanner_light_light=0x7f040015;
        public static final int plat_titlebar_add=0x7f040016;
        public static final int plat_titlebar_back=0x7f040017;
        public static final int plat_titlebar_more=0x7f040018;
        public static final int shadow_bottom=0x7f040019;
        public static final int shadow_left=0x7f04001a;
        public static final int shadow_right=0x7f04001b;
        public static final int splash=0x7f04001c;
    }
    public static final class id {
        public static final int btn_choosepic=0x7f050000;
        public static final int btn_takepic=0x7f050001;
        public static final int detect_back_iv=0x7f050002;
        public static final int fn_auto_focus=0x7f050003;
        public static final int fn_decode=0x7f050004;
        public static final int fn_decode_failed=0x7f050005;
        public static final int fn_decode_succeeded=0x7f050006;
        public static final int fn_launch_product_query=0x7f050007;
        public static final int fn_quit=0x7f050008;
        public static final int fn_restart_preview=0x7f050009;
        public static final int fn_return_scan_result=0x7f05000a;
        public static final int framelayout=0x7f05000b;
        public static final int iv_action=0x7f05000c;
        public static final int iv_cancle=0x7f05000d;
        public static final int mo_fnscanner_back=0x7f05000e;
        public static final int mo_fnscanner_light=0x7f05000f;
        public static final int mo_fnscanner_photo=0x7f050010;
        public static final int mo_fnscanner_preview_view=0x7f050011;
        public static final int mo_fnscanner_viewfinder_view=0x7f050012;
        public static final int toolbar=0x7f050013;
        public static final int tv_time=0x7f050014;
        public static final int tv_warn=0x7f050015;
    }
    public static final class layout {
        public static final int activity_detector=0x7f060000;
        public static final int dialog_choice=0x7f060001;
        public static final int mo_fnscanner_main=0x7f060002;
    }
    public static final class mipmap {
        public static final int ic_launcher=0x7f070000;
        public static final int ic_launcher_round=0x7f070001;
    }
    public static final class raw {
        public static final int keep=0x7f080000;
        public static final int locations=0x7f080001;
        public static final int module=0x7f080002;
    }
    public static final class string {
        public static final int app_name=0x7f090000;
        public static final int back=0x7f090001;
        public static final int cancel=0x7f090002;
        public static final int complete=0x7f090003;
        public static final int confirm=0x7f090004;
        public static final int detectorError=0x7f090005;
        public static final int exit=0x7f090006;
        public static final int md_app_name=0x7f090007;
        public static final int prompt=0x7f090008;
        public static final int running_face_detection=0x7f090009;
        public static final int saving_image=0x7f09000a;
        public static final int watchCamera=0x7f09000b;
    }
    public static final class style {
        public static final int AppBaseTheme=0x7f0a0000;
        public static final int AppTheme=0x7f0a0001;
        public static final int CusSplash=0x7f0a0002;
        public static final int Dialog=0x7f0a0003;
        public static final int JpushMyDialogStyle=0x7f0a0004;
    }
    public static final class xml {
        public static final int file_paths=0x7f0b0000;
    }
}
