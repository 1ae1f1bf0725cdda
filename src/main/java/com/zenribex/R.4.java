package com.zenribex;

public final class R {

    public static final class id {

        private id() {}

        public static int with_icon = 0x7f080358;
    }

    public static final class integer {

        private integer() {}

        public static int abc_config_activityDefaultDur = 0x7f090000;
        public static int abc_config_activityShortDur = 0x7f090001;
        public static int app_bar_elevation_anim_duration = 0x7f090002;
        public static int bottom_sheet_slide_duration = 0x7f090003;
        public static int cancel_button_image_alpha = 0x7f090004;
        public static int config_tooltipAnimTime = 0x7f090005;
        public static int design_snackbar_text_max_lines = 0x7f090006;
        public static int design_tab_indicator_anim_duration_ms = 0x7f090007;
        public static int hide_password_duration = 0x7f090008;
        public static int m3_badge_max_number = 0x7f090009;
        public static int m3_btn_anim_delay_ms = 0x7f09000a;
        public static int m3_btn_anim_duration_ms = 0x7f09000b;
        public static int m3_card_anim_delay_ms = 0x7f09000c;
        public static int m3_card_anim_duration_ms = 0x7f09000d;
        public static int m3_chip_anim_duration = 0x7f09000e;
        public static int m3_sys_motion_duration_extra_long1 = 0x7f09000f;
        public static int m3_sys_motion_duration_extra_long2 = 0x7f090010;
        public static int m3_sys_motion_duration_extra_long3 = 0x7f090011;
        public static int m3_sys_motion_duration_extra_long4 = 0x7f090012;
        public static int m3_sys_motion_duration_long1 = 0x7f090013;
        public static int m3_sys_motion_duration_long2 = 0x7f090014;
        public static int m3_sys_motion_duration_long3 = 0x7f090015;
        public static int m3_sys_motion_duration_long4 = 0x7f090016;
        public static int m3_sys_motion_duration_medium1 = 0x7f090017;
        public static int m3_sys_motion_duration_medium2 = 0x7f090018;
        public static int m3_sys_motion_duration_medium3 = 0x7f090019;
        public static int m3_sys_motion_duration_medium4 = 0x7f09001a;
        public static int m3_sys_motion_duration_short1 = 0x7f09001b;
        public static int m3_sys_motion_duration_short2 = 0x7f09001c;
        public static int m3_sys_motion_duration_short3 = 0x7f09001d;
        public static int m3_sys_motion_duration_short4 = 0x7f09001e;
        public static int m3_sys_motion_path = 0x7f09001f;
        public static int m3_sys_shape_corner_extra_large_corner_family = 0x7f090020;
        public static int m3_sys_shape_corner_extra_small_corner_family = 0x7f090021;
        public static int m3_sys_shape_corner_full_corner_family = 0x7f090022;
        public static int m3_sys_shape_corner_large_corner_family = 0x7f090023;
        public static int m3_sys_shape_corner_medium_corner_family = 0x7f090024;
        public static int m3_sys_shape_corner_small_corner_family = 0x7f090025;
        public static int material_motion_duration_long_1 = 0x7f090026;
        public static int material_motion_duration_long_2 = 0x7f090027;
        public static int material_motion_duration_medium_1 = 0x7f090028;
        public static int material_motion_duration_medium_2 = 0x7f090029;
        public static int material_motion_duration_short_1 = 0x7f09002a;
        public static int material_motion_duration_short_2 = 0x7f09002b;
        public static int material_motion_path = 0x7f09002c;
        public static int mtrl_badge_max_character_count = 0x7f09002d;
        public static int mtrl_btn_anim_delay_ms = 0x7f09002e;
        public static int mtrl_btn_anim_duration_ms = 0x7f09002f;
        public static int mtrl_calendar_header_orientation = 0x7f090030;
        public static int mtrl_calendar_selection_text_lines = 0x7f090031;
        public static int mtrl_calendar_year_selector_span = 0x7f090032;
        public static int mtrl_card_anim_delay_ms = 0x7f090033;
        public static int mtrl_card_anim_duration_ms = 0x7f090034;
        public static int mtrl_chip_anim_duration = 0x7f090035;
        public static int mtrl_switch_thumb_motion_duration = 0x7f090036;
        public static int mtrl_switch_thumb_post_morphing_duration = 0x7f090037;
        public static int mtrl_switch_thumb_pre_morphing_duration = 0x7f090038;
        public static int mtrl_switch_thumb_pressed_duration = 0x7f090039;
        public static int mtrl_switch_thumb_viewport_center_coordinate = 0x7f09003a;
        public static int mtrl_switch_thumb_viewport_size = 0x7f09003b;
        public static int mtrl_switch_track_viewport_height = 0x7f09003c;
        public static int mtrl_switch_track_viewport_width = 0x7f09003d;
        public static int mtrl_tab_indicator_anim_duration_ms = 0x7f09003e;
        public static int mtrl_view_gone = 0x7f09003f;
        public static int mtrl_view_invisible = 0x7f090040;
        public static int mtrl_view_visible = 0x7f090041;
        public static int show_password_duration = 0x7f090042;
        public static int status_bar_notification_info_maxnum = 0x7f090043;
    }

    public static final class layout {

        private layout() {}

        public static int abc_action_bar_title_item = 0x7f0b0000;
        public static int abc_action_bar_up_container = 0x7f0b0001;
        public static int abc_action_menu_item_layout = 0x7f0b0002;
        public static int abc_action_menu_layout = 0x7f0b0003;
        public static int abc_action_mode_bar = 0x7f0b0004;
        public static int abc_action_mode_close_item_material = 0x7f0b0005;
        public static int abc_activity_chooser_view = 0x7f0b0006;
        public static int abc_activity_chooser_view_list_item = 0x7f0b0007;
        public static int abc_alert_dialog_button_bar_material = 0x7f0b0008;
        public static int abc_alert_dialog_material = 0x7f0b0009;
        public static int abc_alert_dialog_title_material = 0x7f0b000a;
        public static int abc_cascading_menu_item_layout = 0x7f0b000b;
        public static int abc_dialog_title_material = 0x7f0b000c;
        public static int abc_expanded_menu_layout = 0x7f0b000d;
        public static int abc_list_menu_item_checkbox = 0x7f0b000e;
        public static int abc_list_menu_item_icon = 0x7f0b000f;
        public static int abc_list_menu_item_layout = 0x7f0b0010;
        public static int abc_list_menu_item_radio = 0x7f0b0011;
        public static int abc_popup_menu_header_item_layout = 0x7f0b0012;
        public static int abc_popup_menu_item_layout = 0x7f0b0013;
        public static int abc_screen_content_include = 0x7f0b0014;
        public static int abc_screen_simple = 0x7f0b0015;
        public static int abc_screen_simple_overlay_action_mode = 0x7f0b0016;
        public static int abc_screen_toolbar = 0x7f0b0017;
        public static int abc_search_dropdown_item_icons_2line = 0x7f0b0018;
        public static int abc_search_view = 0x7f0b0019;
        public static int abc_select_dialog_material = 0x7f0b001a;
        public static int abc_tooltip = 0x7f0b001b;
        public static int activity_ai_config = 0x7f0b001c;
        public static int activity_ai_decision = 0x7f0b001d;
        public static int activity_ai_feedback = 0x7f0b001e;
        public static int activity_bottom_nav = 0x7f0b001f;
        public static int activity_config = 0x7f0b0020;
        public static int activity_daily_report = 0x7f0b0021;
        public static int activity_dosage_helper = 0x7f0b0022;
        public static int activity_health_status = 0x7f0b0023;
        public static int activity_main = 0x7f0b0024;
        public static int activity_meal_state = 0x7f0b0025;
        public static int activity_report = 0x7f0b0026;
        public static int activity_sms_remote = 0x7f0b0027;
        public static int custom_dialog = 0x7f0b0028;
        public static int design_bottom_navigation_item = 0x7f0b0029;
        public static int design_bottom_sheet_dialog = 0x7f0b002a;
        public static int design_layout_snackbar = 0x7f0b002b;
        public static int design_layout_snackbar_include = 0x7f0b002c;
        public static int design_layout_tab_icon = 0x7f0b002d;
        public static int design_layout_tab_text = 0x7f0b002e;
        public static int design_menu_item_action_area = 0x7f0b002f;
        public static int design_navigation_item = 0x7f0b0030;
        public static int design_navigation_item_header = 0x7f0b0031;
        public static int design_navigation_item_separator = 0x7f0b0032;
        public static int design_navigation_item_subheader = 0x7f0b0033;
        public static int design_navigation_menu = 0x7f0b0034;
        public static int design_navigation_menu_item = 0x7f0b0035;
        public static int design_text_input_end_icon = 0x7f0b0036;
        public static int design_text_input_start_icon = 0x7f0b0037;
        public static int dialog_alert_gradient = 0x7f0b0038;
        public static int floating_bubble = 0x7f0b0039;
        public static int fragment_ai = 0x7f0b003a;
        public static int fragment_home = 0x7f0b003b;
        public static int fragment_profile = 0x7f0b003c;
        public static int fragment_report = 0x7f0b003d;
        public static int fragment_tools = 0x7f0b003e;
        public static int glucose_widget = 0x7f0b003f;
        public static int ime_base_split_test_activity = 0x7f0b0040;
        public static int ime_secondary_split_test_activity = 0x7f0b0041;
        public static int m3_alert_dialog = 0x7f0b0042;
        public static int m3_alert_dialog_actions = 0x7f0b0043;
        public static int m3_alert_dialog_title = 0x7f0b0044;
        public static int m3_auto_complete_simple_item = 0x7f0b0045;
        public static int m3_side_sheet_dialog = 0x7f0b0046;
        public static int material_chip_input_combo = 0x7f0b0047;
        public static int material_clock_display = 0x7f0b0048;
        public static int material_clock_display_divider = 0x7f0b0049;
        public static int material_clock_period_toggle = 0x7f0b004a;
        public static int material_clockface_textview = 0x7f0b004c;
        public static int material_clockface_view = 0x7f0b004d;
        public static int material_radial_view_group = 0x7f0b004e;
        public static int material_textinput_timepicker = 0x7f0b004f;
        public static int material_time_chip = 0x7f0b0050;
        public static int material_time_input = 0x7f0b0051;
        public static int material_timepicker = 0x7f0b0052;
        public static int material_timepicker_dialog = 0x7f0b0053;
        public static int material_timepicker_textinput_display = 0x7f0b0054;
        public static int mtrl_alert_dialog = 0x7f0b0055;
        public static int mtrl_alert_dialog_actions = 0x7f0b0056;
        public static int mtrl_alert_dialog_title = 0x7f0b0057;
        public static int mtrl_alert_select_dialog_item = 0x7f0b0058;
        public static int mtrl_alert_select_dialog_multichoice = 0x7f0b0059;
        public static int mtrl_alert_select_dialog_singlechoice = 0x7f0b005a;
        public static int mtrl_auto_complete_simple_item = 0x7f0b005b;
        public static int mtrl_calendar_day = 0x7f0b005c;
        public static int mtrl_calendar_day_of_week = 0x7f0b005d;
        public static int mtrl_calendar_days_of_week = 0x7f0b005e;
        public static int mtrl_calendar_horizontal = 0x7f0b005f;
        public static int mtrl_calendar_month = 0x7f0b0060;
        public static int mtrl_calendar_month_labeled = 0x7f0b0061;
        public static int mtrl_calendar_month_navigation = 0x7f0b0062;
        public static int mtrl_calendar_months = 0x7f0b0063;
        public static int mtrl_calendar_vertical = 0x7f0b0064;
        public static int mtrl_calendar_year = 0x7f0b0065;
        public static int mtrl_layout_snackbar = 0x7f0b0066;
        public static int mtrl_layout_snackbar_include = 0x7f0b0067;
        public static int mtrl_navigation_rail_item = 0x7f0b0068;
        public static int mtrl_picker_actions = 0x7f0b0069;
        public static int mtrl_picker_dialog = 0x7f0b006a;
        public static int mtrl_picker_fullscreen = 0x7f0b006b;
        public static int mtrl_picker_header_dialog = 0x7f0b006c;
        public static int mtrl_picker_header_fullscreen = 0x7f0b006d;
        public static int mtrl_picker_header_selection_text = 0x7f0b006e;
        public static int mtrl_picker_header_title_text = 0x7f0b006f;
        public static int mtrl_picker_header_toggle = 0x7f0b0070;
        public static int mtrl_picker_text_input_date = 0x7f0b0071;
        public static int mtrl_picker_text_input_date_range = 0x7f0b0072;
        public static int mtrl_search_bar = 0x7f0b0073;
        public static int mtrl_search_view = 0x7f0b0074;
        public static int notification_action = 0x7f0b0075;
        public static int notification_action_tombstone = 0x7f0b0076;
        public static int notification_template_custom_big = 0x7f0b0077;
        public static int notification_template_icon_group = 0x7f0b0078;
        public static int notification_template_part_chronometer = 0x7f0b0079;
        public static int notification_template_part_time = 0x7f0b007a;
        public static int select_dialog_item_material = 0x7f0b007b;
        public static int select_dialog_multichoice_material = 0x7f0b007c;
        public static int select_dialog_singlechoice_material = 0x7f0b007d;
        public static int support_simple_spinner_dropdown_item = 0x7f0b007e;
        public static int tab_ai = 0x7f0b007f;
        public static int tab_home = 0x7f0b0080;
        public static int tab_meal = 0x7f0b0081;
        public static int tab_settings = 0x7f0b0082;
        public static int tab_sms = 0x7f0b0083;
    }

    public static final class menu {

        private menu() {}

        public static int bottom_nav_menu = 0x7f0d0000;
    }

    public static final class mipmap {

        private mipmap() {}

        public static int ic_launcher = 0x7f0e0000;
    }

    public static final class raw {

        private raw() {}

        public static int alarm = 0x7f100000;
    }

    public static final class string {

        private string() {}

        public static int abc_action_bar_home_description = 0x7f110000;
        public static int abc_action_bar_up_description = 0x7f110001;
        public static int abc_action_menu_overflow_description = 0x7f110002;
        public static int abc_action_mode_done = 0x7f110003;
        public static int abc_activity_chooser_view_see_all = 0x7f110004;
        public static int abc_activitychooserview_choose_application = 0x7f110005;
        public static int abc_capital_off = 0x7f110006;
        public static int abc_capital_on = 0x7f110007;
        public static int abc_menu_alt_shortcut_label = 0x7f110008;
        public static int abc_menu_ctrl_shortcut_label = 0x7f110009;
        public static int abc_menu_delete_shortcut_label = 0x7f11000a;
        public static int abc_menu_enter_shortcut_label = 0x7f11000b;
        public static int abc_menu_function_shortcut_label = 0x7f11000c;
        public static int abc_menu_meta_shortcut_label = 0x7f11000d;
        public static int abc_menu_shift_shortcut_label = 0x7f11000e;
        public static int abc_menu_space_shortcut_label = 0x7f11000f;
        public static int abc_menu_sym_shortcut_label = 0x7f110010;
        public static int abc_prepend_shortcut_label = 0x7f110011;
        public static int abc_search_hint = 0x7f110012;
        public static int abc_searchview_description_clear = 0x7f110013;
        public static int abc_searchview_description_query = 0x7f110014;
        public static int abc_searchview_description_search = 0x7f110015;
        public static int abc_searchview_description_submit = 0x7f110016;
        public static int abc_searchview_description_voice = 0x7f110017;
        public static int abc_shareactionprovider_share_with = 0x7f110018;
        public static int abc_shareactionprovider_share_with_application = 0x7f110019;
        public static int abc_toolbar_collapse_description = 0x7f11001a;
        public static int androidx_startup = 0x7f11001b;
        public static int app_name = 0x7f11001c;
        public static int appbar_scrolling_view_behavior = 0x7f11001d;
        public static int bottom_sheet_behavior = 0x7f11001e;
        public static int bottomsheet_action_collapse = 0x7f11001f;
        public static int bottomsheet_action_expand = 0x7f110020;
        public static int bottomsheet_action_expand_halfway = 0x7f110021;
        public static int bottomsheet_drag_handle_clicked = 0x7f110022;
        public static int bottomsheet_drag_handle_content_description = 0x7f110023;
        public static int call_notification_answer_action = 0x7f110024;
        public static int call_notification_answer_video_action = 0x7f110025;
        public static int call_notification_decline_action = 0x7f110026;
        public static int call_notification_hang_up_action = 0x7f110027;
        public static int call_notification_incoming_text = 0x7f110028;
        public static int call_notification_ongoing_text = 0x7f110029;
        public static int call_notification_screening_text = 0x7f11002a;
        public static int character_counter_content_description = 0x7f11002b;
        public static int character_counter_overflowed_content_description = 0x7f11002c;
        public static int character_counter_pattern = 0x7f11002d;
        public static int clear_text_end_icon_content_description = 0x7f11002e;
        public static int error_a11y_label = 0x7f110034;
        public static int error_icon_content_description = 0x7f110035;
        public static int exposed_dropdown_menu_content_description = 0x7f110036;
        public static int fab_transformation_scrim_behavior = 0x7f110037;
        public static int fab_transformation_sheet_behavior = 0x7f110038;
        public static int hide_bottom_view_on_scroll_behavior = 0x7f110039;
        public static int icon_content_description = 0x7f11003a;
        public static int item_view_role_description = 0x7f11003d;
        public static int m3_exceed_max_badge_text_suffix = 0x7f11003e;
        public static int m3_ref_typeface_brand_medium = 0x7f11003f;
        public static int m3_ref_typeface_brand_regular = 0x7f110040;
        public static int m3_ref_typeface_plain_medium = 0x7f110041;
        public static int m3_ref_typeface_plain_regular = 0x7f110042;
        public static int m3_sys_motion_easing_emphasized = 0x7f110043;
        public static int m3_sys_motion_easing_emphasized_accelerate = 0x7f110044;
        public static int m3_sys_motion_easing_emphasized_decelerate = 0x7f110045;
        public static int m3_sys_motion_easing_emphasized_path_data = 0x7f110046;
        public static int m3_sys_motion_easing_legacy = 0x7f110047;
        public static int m3_sys_motion_easing_legacy_accelerate = 0x7f110048;
        public static int m3_sys_motion_easing_legacy_decelerate = 0x7f110049;
        public static int m3_sys_motion_easing_linear = 0x7f11004a;
        public static int m3_sys_motion_easing_standard = 0x7f11004b;
        public static int m3_sys_motion_easing_standard_accelerate = 0x7f11004c;
        public static int m3_sys_motion_easing_standard_decelerate = 0x7f11004d;
        public static int material_clock_display_divider = 0x7f110086;
        public static int material_clock_toggle_content_description = 0x7f110087;
        public static int material_hour_24h_suffix = 0x7f110088;
        public static int material_hour_selection = 0x7f110089;
        public static int material_hour_suffix = 0x7f11008a;
        public static int material_minute_selection = 0x7f11008b;
        public static int material_minute_suffix = 0x7f11008c;
        public static int material_motion_easing_accelerated = 0x7f11008d;
        public static int material_motion_easing_decelerated = 0x7f11008e;
        public static int material_motion_easing_emphasized = 0x7f11008f;
        public static int material_motion_easing_linear = 0x7f110090;
        public static int material_motion_easing_standard = 0x7f110091;
        public static int material_slider_range_end = 0x7f110092;
        public static int material_slider_range_start = 0x7f110093;
        public static int material_slider_value = 0x7f110094;
        public static int material_timepicker_am = 0x7f110095;
        public static int material_timepicker_clock_mode_description = 0x7f110096;
        public static int material_timepicker_hour = 0x7f110097;
        public static int material_timepicker_minute = 0x7f110098;
        public static int material_timepicker_pm = 0x7f110099;
        public static int material_timepicker_select_time = 0x7f11009a;
        public static int material_timepicker_text_input_mode_description = 0x7f11009b;
        public static int mtrl_badge_numberless_content_description = 0x7f11009c;
        public static int mtrl_checkbox_button_icon_path_checked = 0x7f11009d;
        public static int mtrl_checkbox_button_icon_path_group_name = 0x7f11009e;
        public static int mtrl_checkbox_button_icon_path_indeterminate = 0x7f11009f;
        public static int mtrl_checkbox_button_icon_path_name = 0x7f1100a0;
        public static int mtrl_checkbox_button_path_checked = 0x7f1100a1;
        public static int mtrl_checkbox_button_path_group_name = 0x7f1100a2;
        public static int mtrl_checkbox_button_path_name = 0x7f1100a3;
        public static int mtrl_checkbox_button_path_unchecked = 0x7f1100a4;
        public static int mtrl_checkbox_state_description_checked = 0x7f1100a5;
        public static int mtrl_checkbox_state_description_indeterminate = 0x7f1100a6;
        public static int mtrl_checkbox_state_description_unchecked = 0x7f1100a7;
        public static int mtrl_chip_close_icon_content_description = 0x7f1100a8;
        public static int mtrl_exceed_max_badge_number_content_description = 0x7f1100a9;
        public static int mtrl_exceed_max_badge_number_suffix = 0x7f1100aa;
        public static int mtrl_picker_a11y_next_month = 0x7f1100ab;
        public static int mtrl_picker_a11y_prev_month = 0x7f1100ac;
        public static int mtrl_picker_announce_current_range_selection = 0x7f1100ad;
        public static int mtrl_picker_announce_current_selection = 0x7f1100ae;
        public static int mtrl_picker_announce_current_selection_none = 0x7f1100af;
        public static int mtrl_picker_cancel = 0x7f1100b0;
        public static int mtrl_picker_confirm = 0x7f1100b1;
        public static int mtrl_picker_date_header_selected = 0x7f1100b2;
        public static int mtrl_picker_date_header_title = 0x7f1100b3;
        public static int mtrl_picker_date_header_unselected = 0x7f1100b4;
        public static int mtrl_picker_day_of_week_column_header = 0x7f1100b5;
        public static int mtrl_picker_end_date_description = 0x7f1100b6;
        public static int mtrl_picker_invalid_format = 0x7f1100b7;
        public static int mtrl_picker_invalid_format_example = 0x7f1100b8;
        public static int mtrl_picker_invalid_format_use = 0x7f1100b9;
        public static int mtrl_picker_invalid_range = 0x7f1100ba;
        public static int mtrl_picker_navigate_to_current_year_description = 0x7f1100bb;
        public static int mtrl_picker_navigate_to_year_description = 0x7f1100bc;
        public static int mtrl_picker_out_of_range = 0x7f1100bd;
        public static int mtrl_picker_range_header_only_end_selected = 0x7f1100be;
        public static int mtrl_picker_range_header_only_start_selected = 0x7f1100bf;
        public static int mtrl_picker_range_header_selected = 0x7f1100c0;
        public static int mtrl_picker_range_header_title = 0x7f1100c1;
        public static int mtrl_picker_range_header_unselected = 0x7f1100c2;
        public static int mtrl_picker_save = 0x7f1100c3;
        public static int mtrl_picker_start_date_description = 0x7f1100c4;
        public static int mtrl_picker_text_input_date_hint = 0x7f1100c5;
        public static int mtrl_picker_text_input_date_range_end_hint = 0x7f1100c6;
        public static int mtrl_picker_text_input_date_range_start_hint = 0x7f1100c7;
        public static int mtrl_picker_text_input_day_abbr = 0x7f1100c8;
        public static int mtrl_picker_text_input_month_abbr = 0x7f1100c9;
        public static int mtrl_picker_text_input_year_abbr = 0x7f1100ca;
        public static int mtrl_picker_today_description = 0x7f1100cb;
        public static int mtrl_picker_toggle_to_calendar_input_mode = 0x7f1100cc;
        public static int mtrl_picker_toggle_to_day_selection = 0x7f1100cd;
        public static int mtrl_picker_toggle_to_text_input_mode = 0x7f1100ce;
        public static int mtrl_picker_toggle_to_year_selection = 0x7f1100cf;
        public static int mtrl_switch_thumb_group_name = 0x7f1100d0;
        public static int mtrl_switch_thumb_path_checked = 0x7f1100d1;
        public static int mtrl_switch_thumb_path_morphing = 0x7f1100d2;
        public static int mtrl_switch_thumb_path_name = 0x7f1100d3;
        public static int mtrl_switch_thumb_path_pressed = 0x7f1100d4;
        public static int mtrl_switch_thumb_path_unchecked = 0x7f1100d5;
        public static int mtrl_switch_track_decoration_path = 0x7f1100d6;
        public static int mtrl_switch_track_path = 0x7f1100d7;
        public static int mtrl_timepicker_cancel = 0x7f1100d8;
        public static int mtrl_timepicker_confirm = 0x7f1100d9;
        public static int password_toggle_content_description = 0x7f1100de;
        public static int path_password_eye = 0x7f1100df;
        public static int path_password_eye_mask_strike_through = 0x7f1100e0;
        public static int path_password_eye_mask_visible = 0x7f1100e1;
        public static int path_password_strike_through = 0x7f1100e2;
        public static int search_menu_title = 0x7f1100e5;
        public static int searchbar_scrolling_view_behavior = 0x7f1100e6;
        public static int searchview_clear_text_content_description = 0x7f1100e7;
        public static int searchview_navigation_content_description = 0x7f1100e8;
        public static int side_sheet_accessibility_pane_title = 0x7f1100ea;
        public static int side_sheet_behavior = 0x7f1100eb;
        public static int status_bar_notification_info_overflow = 0x7f1100ec;
    }

    public static final class style {

        private style() {}

        public static int Theme_Guardian = 0x7f12022a;
        public static int Theme_Guardian_Alert = 0x7f12022b;
        public static int Theme_Guardian_Dark = 0x7f12022c;
        public static int Theme_Guardian_V3 = 0x7f12022d;
    }

    public static final class xml {

        private xml() {}

        public static int file_paths = 0x7f140000;
        public static int glucose_widget_info = 0x7f140001;
        public static int widget_info = 0x7f140002;
    }
}
