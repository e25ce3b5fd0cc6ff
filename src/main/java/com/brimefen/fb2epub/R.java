package com.brimefen.fb2epub;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class R {
    public static final class attr {
    }
    public static final class color {
        public static final int gray=0x7f070000;
    }
    public static final class dimen {
        public static final int activity_horizontal_margin=0x7f050000;
        public static final int activity_vertical_margin=0x7f050001;
    }
    public static final class drawable {
        public static final int file=0x7f020000;
        public static final int folder=0x7f020001;
        public static final int ic_launcher=0x7f020002;
        public static final int icon=0x7f020003;
    }
    public static final class id {
        public static final int RelativeLayout01=0x7f0a0001;
        public static final int RelativeLayout02=0x7f0a0005;
        public static final int action_settings=0x7f0a0012;
        public static final int convert_button=0x7f0a0008;
        public static final int dst_browse_button=0x7f0a0006;
        public static final int dst_label=0x7f0a0004;
        public static final int dst_view=0x7f0a0007;
        public static final int fdButtonCancel=0x7f0a000e;
        public static final int fdButtonSelect=0x7f0a000c;
        public static final int fdLinearLayoutCreate=0x7f0a000d;
        public static final int fdLinearLayoutList=0x7f0a000a;
        public static final int fdLinearLayoutSelect=0x7f0a000b;
        public static final int fdrowimage=0x7f0a0010;
        public static final int fdrowtext=0x7f0a0011;
        public static final int path=0x7f0a000f;
        public static final int relativeLayout01=0x7f0a0009;
        public static final int source_label=0x7f0a0000;
        public static final int src_browse_button=0x7f0a0002;
        public static final int src_edit=0x7f0a0003;
    }
    public static final class layout {
        public static final int activity_main=0x7f030000;
        public static final int file_dialog_main=0x7f030001;
        public static final int file_dialog_row=0x7f030002;
    }
    public static final class menu {
        public static final int main=0x7f090000;
    }
    public static final class raw {
        public static final int epub_style=0x7f040000;
    }
    public static final class string {
        public static final int action_settings=0x7f060001;
        public static final int app_name=0x7f060000;
        public static final int browseText=0x7f060012;
        public static final int cancel=0x7f060009;
        public static final int cant_read_folder=0x7f060005;
        public static final int convertText=0x7f060003;
        public static final int convertingText=0x7f060014;
        public static final int create=0x7f06000a;
        public static final int doneText=0x7f060013;
        public static final int dstText=0x7f060011;
        public static final int err=0x7f06000c;
        public static final int failed_archive=0x7f06000d;
        public static final int failed_fb2=0x7f06000e;
        public static final int file_exists=0x7f06000f;
        public static final int file_name=0x7f060008;
        public static final int hello_world=0x7f060002;
        public static final int location=0x7f060004;
        public static final int nnew=0x7f060006;
        public static final int no_data=0x7f06000b;
        public static final int select=0x7f060007;
        public static final int srcText=0x7f060010;
    }
    public static final class style {
        public static final int AppBaseTheme=0x7f080000;
        public static final int AppTheme=0x7f080001;
    }
}
