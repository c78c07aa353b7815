package com.google.vr.widgets.common;

public final class R {
    private R() {
    }

    public static final class color {

        public static final int alignment_marker_color = 0x7f06001b;
        public static final int white_transparent = 0x7f06030c;

        private color() {
        }
    }

    public static final class dimen {

        public static final int alignment_marker_height = 0x7f070053;
        public static final int alignment_marker_thickness = 0x7f070054;
        public static final int button_padding = 0x7f070057;
        public static final int transition_bottom_bar_height = 0x7f07033d;

        private dimen() {
        }
    }

    public static final class drawable {

        public static final int quantum_ic_cardboard_white_24 = 0x7f080248;
        public static final int quantum_ic_close_white_24 = 0x7f080249;
        public static final int quantum_ic_fullscreen_white_24 = 0x7f08024a;
        public static final int quantum_ic_info_white_24 = 0x7f08024b;
        public static final int quantum_ic_settings_white_24 = 0x7f08024c;
        public static final int rippleable = 0x7f08024e;
        public static final int transition = 0x7f080263;

        private drawable() {
        }
    }

    public static final class id {

        public static final int back_button = 0x7f0a0063;
        public static final int control_layout = 0x7f0a0085;
        public static final int divider = 0x7f0a00a0;
        public static final int fullscreen_back_button = 0x7f0a0103;
        public static final int fullscreen_button = 0x7f0a0104;
        public static final int info_button = 0x7f0a011b;
        public static final int transition_bottom_frame = 0x7f0a0228;
        public static final int transition_frame = 0x7f0a022a;
        public static final int transition_icon = 0x7f0a022b;
        public static final int transition_question_text = 0x7f0a022e;
        public static final int transition_switch_action = 0x7f0a0230;
        public static final int transition_text = 0x7f0a0231;
        public static final int transition_top_frame = 0x7f0a0232;
        public static final int ui_alignment_marker = 0x7f0a0235;
        public static final int ui_back_button = 0x7f0a0236;
        public static final int ui_back_button_holder = 0x7f0a0237;
        public static final int ui_settings_button = 0x7f0a0238;
        public static final int ui_settings_button_holder = 0x7f0a0239;
        public static final int vr_mode_button = 0x7f0a0249;
        public static final int vrwidget_inner_view = 0x7f0a024a;

        private id() {
        }
    }

    public static final class layout {

        public static final int back_button = 0x7f0d001e;
        public static final int settings_button = 0x7f0d0084;
        public static final int transition_view = 0x7f0d0089;
        public static final int ui_layer = 0x7f0d008a;
        public static final int ui_layer_with_portrait_support = 0x7f0d008b;
        public static final int ui_view_embed = 0x7f0d008c;

        private layout() {
        }
    }

    public static final class string {

        public static final int back_button_content_description = 0x7f120029;
        public static final int cancel_button = 0x7f120038;
        public static final int dialog_button_got_it = 0x7f120083;
        public static final int dialog_button_open_help_center = 0x7f120084;
        public static final int dialog_message_incompatible_phone = 0x7f120085;
        public static final int dialog_message_no_cardboard = 0x7f120086;
        public static final int dialog_title = 0x7f120087;
        public static final int dialog_title_incompatible_phone = 0x7f120088;
        public static final int dialog_title_vr_core_not_enabled = 0x7f120089;
        public static final int dialog_title_vr_core_not_installed = 0x7f12008a;
        public static final int dialog_title_warning = 0x7f12008b;
        public static final int dialog_vr_core_not_enabled = 0x7f12008c;
        public static final int dialog_vr_core_not_installed = 0x7f12008d;
        public static final int go_to_playstore_button = 0x7f1200d2;
        public static final int go_to_vr_listeners_settings_button = 0x7f1200d3;
        public static final int gvr_vr_mode_component = 0x7f1200d4;
        public static final int no_browser_text = 0x7f12015f;
        public static final int place_your_phone_into_cardboard = 0x7f120176;
        public static final int place_your_viewer_into_viewer_format = 0x7f120177;
        public static final int settings_button_content_description = 0x7f1201cd;
        public static final int setup_button = 0x7f1201ce;
        public static final int switch_viewer_action = 0x7f1201dc;
        public static final int switch_viewer_prompt = 0x7f1201dd;

        private string() {
        }
    }

    public static final class style {

        public static final int ControlButton = 0x7f130129;
        public static final int GvrDialogTheme = 0x7f13014d;
        public static final int NoSystemUI = 0x7f130162;
        public static final int UiButton = 0x7f13031f;
        public static final int VrActivityTheme = 0x7f130320;

        private style() {
        }
    }
}
