package com.elsarix.extension.camerarollextended;

public final class R {
    private R() {}
    public static final class color {
        private color() {}

        public static int default_text_color=0x7f040027;
        public static int folder_text_color=0x7f04002f;
    }
    public static final class dimen {
        private dimen() {}

        public static int folder_cover_size=0x7f05005a;
        public static int image_size=0x7f050062;
        public static int space_size=0x7f050072;
    }
    public static final class drawable {
        private drawable() {}

        public static int action_btn=0x7f060052;
        public static int asv=0x7f060054;
        public static int asy=0x7f060055;
        public static int btn_back=0x7f060057;
        public static int btn_selected=0x7f060060;
        public static int btn_unselected=0x7f060061;
        public static int default_check=0x7f060062;
        public static int default_check_s=0x7f060063;
        public static int default_error=0x7f060064;
        public static int ic_menu_back=0x7f06006a;
        public static int selector_indicator=0x7f06007a;
        public static int text_indicator=0x7f06007e;
    }
    public static final class id {
        private id() {}

        public static int btn_back=0x7f070052;
        public static int btn_back_txt=0x7f070053;
        public static int category_btn=0x7f070058;
        public static int checkmark=0x7f07005e;
        public static int commit=0x7f070063;
        public static int cover=0x7f070066;
        public static int footer=0x7f07007d;
        public static int grid=0x7f070080;
        public static int image=0x7f070087;
        public static int image_grid=0x7f070088;
        public static int indicator=0x7f070089;
        public static int mask=0x7f070092;
        public static int name=0x7f070097;
        public static int preview=0x7f0700a2;
        public static int size=0x7f0700bc;
        public static int timeline_area=0x7f0700d4;
    }
    public static final class layout {
        private layout() {}

        public static int activity_default=0x7f0a001c;
        public static int cmp_customer_actionbar=0x7f0a001f;
        public static int fragment_multi_image=0x7f0a0024;
        public static int list_item_camera=0x7f0a0025;
        public static int list_item_folder=0x7f0a0026;
        public static int list_item_image=0x7f0a0027;
    }
    public static final class string {
        private string() {}

        public static int app_name=0x7f0d0027;
        public static int btn_back=0x7f0d002b;
        public static int btn_category=0x7f0d002c;
        public static int btn_done=0x7f0d002d;
        public static int btn_gone=0x7f0d002e;
        public static int camera_text=0x7f0d0034;
        public static int camerarollextended_extensionid=0x7f0d0035;
        public static int folder_all=0x7f0d003b;
        public static int msg_amount_limit=0x7f0d0040;
        public static int msg_no_camera=0x7f0d0041;
        public static int preview=0x7f0d0042;
        public static int timeline_area=0x7f0d004e;
        public static int timeline_area_date=0x7f0d004f;
    }
}
