package com.galrinix.gatemobile.operator;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}
        public static int launch_screen = 2131165376;
        public static int rn_edit_text_material = 2131165454;
        public static int src_assets_cbologo = 2131165459;
        public static int splash_background = 2131165456;
        public static int splash_icon = 2131165457;
        public static int splash_mark = 2131165458;
        public static int __node_modules_reactnative_libraries_logbox_ui_logboximages_alerttriangle = 2131165224;
        public static int __node_modules_reactnative_libraries_logbox_ui_logboximages_chevronleft = 2131165225;
        public static int __node_modules_reactnative_libraries_logbox_ui_logboximages_chevronright = 2131165226;
        public static int __node_modules_reactnative_libraries_logbox_ui_logboximages_close = 2131165227;
        public static int __node_modules_reactnative_libraries_logbox_ui_logboximages_loader = 2131165228;
        public static int __node_modules_reactnavigation_elements_lib_module_assets_backicon = 2131165229;
        public static int __node_modules_reactnavigation_elements_lib_module_assets_backiconmask = 2131165230;
        public static int __node_modules_reactnavigation_elements_lib_module_assets_clearicon = 2131165231;
        public static int __node_modules_reactnavigation_elements_lib_module_assets_closeicon = 2131165232;
        public static int __node_modules_reactnavigation_elements_lib_module_assets_searchicon = 2131165233;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_round = 2131558401;
    }

    public static final class raw {
        private raw() {}
        public static int keep = 2131689472;
    }

    public static final class string {
        private string() {}
        public static int app_name = 2131755037;
        public static int react_native_dev_server_ip = 2131755239;
    }

    public static final class integer {
        private integer() {}
        public static int react_native_dev_server_port = 2131296326;
    }

    public static final class style {
        private style() {}
        public static int AppTheme = 2131820557;
        public static int LaunchTheme = 2131820844;
    }

    public static final class color {
        private color() {}
        public static int splash_background = 2131035061;
        public static int splash_blue = 2131035062;
        public static int splash_gold = 2131035063;
        public static int splash_panel = 2131035064;
        public static int splash_teal = 2131035065;
        public static int splash_white = 2131035066;
    }

    public static final class xml {
        private xml() {}
        public static int network_security_config = 2131951621;
    }
}
