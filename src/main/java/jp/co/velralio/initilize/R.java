package jp.co.velralio.initilize;

public final class R {
    public static final class attr {
    }
    public static final class color {
        public static final int bt_char=0x7f040001;
        public static final int exp_char=0x7f040000;
    }
    public static final class drawable {
        public static final int com_back_dialog_bluemiddle=0x7f020000;
        public static final int com_bt_dialogdone_n=0x7f020001;
        public static final int com_bt_dialogdone_w=0x7f020002;
        public static final int com_icon_blueexclamation=0x7f020003;
        public static final int ic_launcher=0x7f020004;
        public static final int selector_bt_dialog_done=0x7f020005;
    }
    public static final class id {
        public static final int backup_checkbox=0x7f060001;
        public static final int bt_fail_ok=0x7f06000a;
        public static final int button_text=0x7f06000b;
        public static final int imageView1=0x7f060008;
        public static final int text_exp1=0x7f060009;
        public static final int text_failcode=0x7f06000c;
        public static final int btn_backup=0x7f060006;
        public static final int layout_backup=0x7f060005;
        public static final int text_hdd_none=0x7f060007;
        public static final int btn_restore=0x7f060004;
        public static final int layout_restore=0x7f060003;
        public static final int text_date=0x7f060002;
        public static final int layout_checkbox=0x7f060000;
        public static final int progressBar=0x7f06000d;
    }
    public static final class layout {
        public static final int backup_restore=0x7f030000;
        public static final int exclusive_dialog=0x7f030001;
        public static final int initialize_dialog=0x7f030002;
        public static final int main=0x7f030003;
    }
    public static final class string {
        public static final int app_name=0x7f050001;
        public static final int backup_date=0x7f050005;
        public static final int backup_disable=0x7f050015;
        public static final int backup_enable=0x7f050014;
        public static final int backup_restore=0x7f050004;
        public static final int backup_status=0x7f050013;
        public static final int check_backup1=0x7f050009;
        public static final int check_backup_restore=0x7f05000b;
        public static final int check_restore1=0x7f05000a;
        public static final int dialog_backing_up=0x7f050002;
        public static final int dialog_restoring=0x7f050003;
        public static final int hdd_none=0x7f05000c;
        public static final int hello=0x7f050000;
        public static final int no_backup_data=0x7f050008;
        public static final int restore_dialog_cancel=0x7f050012;
        public static final int restore_dialog_close=0x7f050011;
        public static final int restore_dialog_ok=0x7f050010;
        public static final int restore_final_confirmation=0x7f05000d;
        public static final int restore_msg_failure=0x7f05000f;
        public static final int restore_msg_success=0x7f05000e;
        public static final int start_backup=0x7f050006;
        public static final int start_restore=0x7f050007;
    }
}
