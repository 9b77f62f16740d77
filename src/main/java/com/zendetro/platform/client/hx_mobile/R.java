package com.zendetro.platform.client.hx_mobile;

public final class R {
    public static final class attr {
    }
    public static final class color {
        public static final int contents_text=0x7f060000;
        public static final int encode_view=0x7f060001;
        public static final int help_button_view=0x7f060002;
        public static final int help_view=0x7f060003;
        public static final int possible_result_points=0x7f060004;
        public static final int result_image_border=0x7f060005;
        public static final int result_minor_text=0x7f060006;
        public static final int result_points=0x7f060007;
        public static final int result_text=0x7f060008;
        public static final int result_view=0x7f060009;
        public static final int sbc_header_text=0x7f06000a;
        public static final int sbc_header_view=0x7f06000b;
        public static final int sbc_layout_view=0x7f06000d;
        public static final int sbc_list_item=0x7f06000c;
        public static final int sbc_page_number_text=0x7f06000e;
        public static final int sbc_snippet_text=0x7f06000f;
        public static final int share_text=0x7f060010;
        public static final int share_view=0x7f060011;
        public static final int status_text=0x7f060013;
        public static final int status_view=0x7f060012;
        public static final int transparent=0x7f060014;
        public static final int viewfinder_frame=0x7f060015;
        public static final int viewfinder_laser=0x7f060016;
        public static final int viewfinder_mask=0x7f060017;
    }
    public static final class drawable {
        public static final int ic_launcher=0x7f020000;
        public static final int ic_launcher_back=0x7f020001;
        public static final int icon=0x7f020002;
        public static final int icon33=0x7f020003;
        public static final int iconbak1=0x7f020004;
        public static final int iconms=0x7f020005;
        public static final int tool_narrow=0x7f020006;
        public static final int tool_next=0x7f020007;
        public static final int tool_pre=0x7f020008;
        public static final int tool_refresh=0x7f020009;
        public static final int tool_zoom=0x7f02000a;
    }
    public static final class id {
        public static final int appView=0x7f080008;
        public static final int btn=0x7f080005;
        public static final int headerlayout=0x7f080004;
        public static final int narrow_btn=0x7f08000e;
        public static final int next_btn=0x7f08000b;
        public static final int pb1=0x7f080003;
        public static final int pre_btn=0x7f08000a;
        public static final int preview_view=0x7f080000;
        public static final int refresh_btn=0x7f08000c;
        public static final int title=0x7f080006;
        public static final int toollayout=0x7f080009;
        public static final int txtResult=0x7f080002;
        public static final int viewfinder_view=0x7f080001;
        public static final int webpage_pb=0x7f080007;
        public static final int zoom_btn=0x7f08000d;
    }
    public static final class layout {
        public static final int code_main=0x7f030000;
        public static final int main=0x7f030001;
        public static final int small_image=0x7f030002;
        public static final int webpage=0x7f030003;
    }
    public static final class raw {
        public static final int beep=0x7f050000;
        public static final int local=0x7f050001;
    }
    public static final class string {
        public static final int app_name=0x7f070000;
        public static final int exit_dlg_cancel_btn=0x7f070007;
        public static final int exit_dlg_message=0x7f070005;
        public static final int exit_dlg_ok_btn=0x7f070006;
        public static final int exit_dlg_title=0x7f070004;
        public static final int go=0x7f070001;
        public static final int scan_hint=0x7f070002;
        public static final int scan_no_result=0x7f070003;
        public static final int webpage_narrow_tag=0x7f07000c;
        public static final int webpage_next_tag=0x7f070009;
        public static final int webpage_pre_tag=0x7f070008;
        public static final int webpage_refresh_tag=0x7f07000a;
        public static final int webpage_zoom_tag=0x7f07000b;
    }
    public static final class xml {
        public static final int config=0x7f040000;
    }
}
