package garledex.system.development;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int icon=0x7f020000;
    }
    public static final class id {
        public static final int item_desc=0x7f060007;
        public static final int item_detail_desc=0x7f060002;
        public static final int item_detail_orderTime=0x7f060000;
        public static final int item_detail_title=0x7f060001;
        public static final int item_orderTime=0x7f060005;
        public static final int item_title=0x7f060006;
        public static final int linearLayout1=0x7f060004;
        public static final int return_button=0x7f060003;
    }
    public static final class layout {
        public static final int item_detail=0x7f030000;
        public static final int item_row=0x7f030001;
        public static final int main=0x7f030002;
    }
    public static final class string {
        public static final int app_name=0x7f050001;
        public static final int edit_text_key=0x7f050003;
        public static final int hello=0x7f050000;
        public static final int settings_message=0x7f050005;
        public static final int settings_preference_category=0x7f050002;
        public static final int settings_title=0x7f050004;
        public static final int url=0x7f050006;
    }
    public static final class xml {
        public static final int settings_preference=0x7f040000;
    }
}
