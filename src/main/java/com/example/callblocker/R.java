package com.example.callblocker;

public final class R {

    public static final class drawable {
        public static int ic_block = 0x7f060000;

        public static int ic_dialpad = 0x7f060007;

        public static int ic_history = 0x7f060008;

        public static int ic_shield_check = 0x7f060009;

        public static int ic_shield_off = 0x7f06000a;

        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0a0000;

        public static int ic_launcher_foreground = 0x7f0a0001;

        public static int ic_launcher_monochrome = 0x7f0a0002;

        public static int ic_launcher_round = 0x7f0a0003;

        private mipmap() {}
    }

    public static final class plurals {
        public static int ai_list_status = 0x7f0b0000;

        public static int ai_warning_reports = 0x7f0b0001;

        public static int conflict_detail = 0x7f0b0002;

        public static int restore_done = 0x7f0b0003;

        public static int restore_offer_detail = 0x7f0b0004;

        private plurals() {}
    }

    public static final class string {
        public static int account_deleted = 0x7f0c0000;

        public static int account_signed_in = 0x7f0c0001;

        public static int account_signed_out = 0x7f0c0002;

        public static int account_signed_out_detail = 0x7f0c0003;

        public static int account_signed_out_title = 0x7f0c0004;

        public static int action_add_number = 0x7f0c0005;

        public static int action_allow = 0x7f0c0006;

        public static int action_back = 0x7f0c0007;

        public static int action_back_to_sign_in = 0x7f0c0008;

        public static int action_back_up = 0x7f0c0009;

        public static int action_cancel = 0x7f0c000a;

        public static int action_change_password = 0x7f0c000b;

        public static int action_clear = 0x7f0c000c;

        public static int action_clear_field = 0x7f0c000d;

        public static int action_clear_history = 0x7f0c000e;

        public static int action_close = 0x7f0c000f;

        public static int action_create_account = 0x7f0c0010;

        public static int action_delete = 0x7f0c0011;

        public static int action_delete_account = 0x7f0c0012;

        public static int action_different_email = 0x7f0c0013;

        public static int action_enable_screening = 0x7f0c0014;

        public static int action_forgot_password = 0x7f0c0015;

        public static int action_have_account = 0x7f0c0016;

        public static int action_hide_password = 0x7f0c0017;

        public static int action_keep_this_phone = 0x7f0c0018;

        public static int action_no_account = 0x7f0c0019;

        public static int action_not_now = 0x7f0c001a;

        public static int action_ok = 0x7f0c001b;

        public static int action_pause = 0x7f0c001c;

        public static int action_remove = 0x7f0c001d;

        public static int action_resend_code = 0x7f0c001e;

        public static int action_restore = 0x7f0c001f;

        public static int action_resume = 0x7f0c0020;

        public static int action_retry = 0x7f0c0021;

        public static int action_save = 0x7f0c0022;

        public static int action_see_all = 0x7f0c0023;

        public static int action_send_code = 0x7f0c0024;

        public static int action_set_up = 0x7f0c0025;

        public static int action_show_password = 0x7f0c0026;

        public static int action_sign_in = 0x7f0c0027;

        public static int action_sign_out = 0x7f0c0028;

        public static int action_turn_on = 0x7f0c0029;

        public static int action_use_backup = 0x7f0c002a;

        public static int action_verify = 0x7f0c002b;

        public static int add_block_hint = 0x7f0c002c;

        public static int add_series_hint = 0x7f0c002d;

        public static int add_trust_hint = 0x7f0c002e;

        public static int ai_list_never = 0x7f0c002f;

        public static int ai_list_update = 0x7f0c0030;

        public static int ai_list_updated = 0x7f0c0031;

        public static int ai_mode_block = 0x7f0c0032;

        public static int ai_mode_block_detail = 0x7f0c0033;

        public static int ai_mode_off = 0x7f0c0034;

        public static int ai_mode_off_detail = 0x7f0c0035;

        public static int ai_mode_warn = 0x7f0c0036;

        public static int ai_mode_warn_detail = 0x7f0c0037;

        public static int ai_title = 0x7f0c0038;

        public static int ai_warning_spoofed = 0x7f0c0039;

        public static int ai_warning_title = 0x7f0c003a;

        public static int app_name = 0x7f0c003c;

        public static int auth_code_resent = 0x7f0c003d;

        public static int auth_code_sent = 0x7f0c003e;

        public static int auth_enter_password_again = 0x7f0c003f;

        public static int auth_password_changed = 0x7f0c0040;

        public static int auth_reset_confirm_title = 0x7f0c0041;

        public static int auth_reset_detail = 0x7f0c0042;

        public static int auth_reset_title = 0x7f0c0043;

        public static int auth_sign_in_detail = 0x7f0c0044;

        public static int auth_sign_in_title = 0x7f0c0045;

        public static int auth_sign_up_detail = 0x7f0c0046;

        public static int auth_sign_up_title = 0x7f0c0047;

        public static int auth_verify_title = 0x7f0c0048;

        public static int backup_done = 0x7f0c0049;

        public static int backup_last = 0x7f0c004a;

        public static int backup_never = 0x7f0c004b;

        public static int backup_title = 0x7f0c004c;

        public static int call_blocked = 0x7f0c004d;

        public static int call_incoming = 0x7f0c004e;

        public static int call_missed = 0x7f0c004f;

        public static int call_other = 0x7f0c0057;

        public static int call_outgoing = 0x7f0c0058;

        public static int call_prompt_block = 0x7f0c0059;

        public static int call_prompt_blocked = 0x7f0c005a;

        public static int call_prompt_channel = 0x7f0c005b;

        public static int call_prompt_channel_detail = 0x7f0c005c;

        public static int call_prompt_report = 0x7f0c005d;

        public static int call_prompt_report_failed = 0x7f0c005e;

        public static int call_prompt_report_sign_in = 0x7f0c005f;

        public static int call_prompt_reported = 0x7f0c0060;

        public static int call_prompt_rule_label = 0x7f0c0061;

        public static int call_prompt_text = 0x7f0c0062;

        public static int call_prompt_title = 0x7f0c0063;

        public static int call_prompt_undo = 0x7f0c0064;

        public static int call_rejected = 0x7f0c0065;

        public static int caller_number_hint = 0x7f0c0066;

        public static int card_call_ended = 0x7f0c0067;

        public static int card_colour = 0x7f0c0068;

        public static int card_description = 0x7f0c0069;

        public static int card_name_by_caller = 0x7f0c006a;

        public static int card_preview_hint = 0x7f0c006b;

        public static int card_preview_no_name = 0x7f0c006c;

        public static int card_preview_show = 0x7f0c006d;

        public static int card_style = 0x7f0c006e;

        public static int card_style_classic = 0x7f0c006f;

        public static int card_style_compact = 0x7f0c0070;

        public static int card_style_spotlight = 0x7f0c0071;

        public static int card_theme_gold = 0x7f0c0072;

        public static int card_theme_midnight = 0x7f0c0073;

        public static int card_theme_neon = 0x7f0c0074;

        public static int card_theme_ocean = 0x7f0c0075;

        public static int card_theme_rose = 0x7f0c0076;

        public static int card_theme_royal = 0x7f0c0077;

        public static int card_theme_sunset = 0x7f0c0078;

        public static int card_verified = 0x7f0c0079;

        public static int clear_detail = 0x7f0c007a;

        public static int clear_title = 0x7f0c007b;

        public static int conflict_title = 0x7f0c007e;

        public static int contact_add_existing = 0x7f0c007f;

        public static int contact_add_to = 0x7f0c0080;

        public static int contact_create = 0x7f0c0081;

        public static int contact_new = 0x7f0c0082;

        public static int contact_no_app = 0x7f0c0083;

        public static int contact_save = 0x7f0c0084;

        public static int contacts_granted = 0x7f0c0085;

        public static int contacts_missing = 0x7f0c0086;

        public static int country_search = 0x7f0c0087;

        public static int delete_account_detail = 0x7f0c008a;

        public static int delete_confirm_detail = 0x7f0c008b;

        public static int delete_confirm_title = 0x7f0c008c;

        public static int error_generic = 0x7f0c008e;

        public static int error_network = 0x7f0c008f;

        public static int error_signed_out = 0x7f0c0090;

        public static int field_caller_number = 0x7f0c0091;

        public static int field_city = 0x7f0c0092;

        public static int field_code = 0x7f0c0093;

        public static int field_country = 0x7f0c0094;

        public static int field_date_of_birth = 0x7f0c0095;

        public static int field_display_name = 0x7f0c0096;

        public static int field_email = 0x7f0c0097;

        public static int field_label = 0x7f0c0098;

        public static int field_new_password = 0x7f0c0099;

        public static int field_number = 0x7f0c009a;

        public static int field_password = 0x7f0c009b;

        public static int field_series = 0x7f0c009c;

        public static int filter_all = 0x7f0c009d;

        public static int filter_blocked = 0x7f0c009e;

        public static int filter_trusted = 0x7f0c009f;

        public static int history_empty = 0x7f0c00a0;

        public static int history_empty_title = 0x7f0c00a1;

        public static int history_note = 0x7f0c00a2;

        public static int history_private_number = 0x7f0c00a3;

        public static int history_report_ai = 0x7f0c00a4;

        public static int history_today = 0x7f0c00a5;

        public static int history_unknown_number = 0x7f0c00a6;

        public static int history_yesterday = 0x7f0c00a7;

        public static int home_add_detail = 0x7f0c00a8;

        public static int home_add_title = 0x7f0c00a9;

        public static int last_caller_already = 0x7f0c00ac;

        public static int last_caller_blocked = 0x7f0c00ad;

        public static int last_caller_none = 0x7f0c00ae;

        public static int msg_added = 0x7f0c00e8;

        public static int msg_changed = 0x7f0c00e9;

        public static int msg_invalid = 0x7f0c00ea;

        public static int msg_invalid_series = 0x7f0c00eb;

        public static int msg_unchanged = 0x7f0c00ec;

        public static int other_app_detail = 0x7f0c00ef;

        public static int other_app_dismiss = 0x7f0c00f0;

        public static int other_app_fix = 0x7f0c00f1;

        public static int other_app_open_settings = 0x7f0c00f2;

        public static int other_app_steps = 0x7f0c00f3;

        public static int other_app_steps_title = 0x7f0c00f4;

        public static int other_app_title = 0x7f0c00f5;

        public static int password_hint = 0x7f0c00f6;

        public static int phone_call = 0x7f0c00f7;

        public static int phone_contacts = 0x7f0c00f8;

        public static int phone_contacts_permission = 0x7f0c00f9;

        public static int phone_contacts_permission_title = 0x7f0c00fa;

        public static int phone_delete = 0x7f0c00fb;

        public static int phone_keypad = 0x7f0c00fc;

        public static int phone_more = 0x7f0c00fd;

        public static int phone_no_contacts = 0x7f0c00fe;

        public static int phone_recents = 0x7f0c00ff;

        public static int phone_recents_empty = 0x7f0c0100;

        public static int phone_recents_empty_title = 0x7f0c0101;

        public static int phone_recents_permission = 0x7f0c0102;

        public static int phone_recents_permission_title = 0x7f0c0103;

        public static int phone_search_contacts = 0x7f0c0104;

        public static int photo_change = 0x7f0c0105;

        public static int photo_choose = 0x7f0c0106;

        public static int photo_description = 0x7f0c0107;

        public static int photo_no_camera = 0x7f0c0108;

        public static int photo_remove = 0x7f0c0109;

        public static int photo_sheet_title = 0x7f0c010a;

        public static int photo_take = 0x7f0c010b;

        public static int photo_unreadable = 0x7f0c010c;

        public static int photo_updated = 0x7f0c010d;

        public static int privacy_note = 0x7f0c010e;

        public static int profile_card_detail = 0x7f0c010f;

        public static int profile_card_section = 0x7f0c0110;

        public static int profile_card_switch = 0x7f0c0111;

        public static int profile_edit_hint = 0x7f0c0112;

        public static int profile_private_note = 0x7f0c0113;

        public static int profile_saved = 0x7f0c0114;

        public static int profile_title = 0x7f0c0115;

        public static int quick_block_detail = 0x7f0c0116;

        public static int quick_hidden = 0x7f0c0117;

        public static int quick_hidden_detail = 0x7f0c0118;

        public static int quick_international = 0x7f0c0119;

        public static int quick_international_detail = 0x7f0c011a;

        public static int quick_international_unknown = 0x7f0c011b;

        public static int quick_telemarketing = 0x7f0c011c;

        public static int quick_telemarketing_detail = 0x7f0c011d;

        public static int quick_telemarketing_label = 0x7f0c011e;

        public static int quick_unknown = 0x7f0c011f;

        public static int quick_unknown_detail = 0x7f0c0120;

        public static int quick_unknown_warning = 0x7f0c0121;

        public static int reason_ai = 0x7f0c0124;

        public static int reason_blocked = 0x7f0c0125;

        public static int reason_hidden = 0x7f0c0126;

        public static int reason_international = 0x7f0c0127;

        public static int reason_series = 0x7f0c0128;

        public static int reason_spoofed = 0x7f0c0129;

        public static int reason_strict = 0x7f0c012a;

        public static int recent_unblock = 0x7f0c012b;

        public static int remove_detail = 0x7f0c012c;

        public static int remove_title = 0x7f0c012d;

        public static int report_needs_sign_in = 0x7f0c012e;

        public static int report_sent = 0x7f0c012f;

        public static int restore_confirm_detail = 0x7f0c0130;

        public static int restore_confirm_title = 0x7f0c0131;

        public static int restore_detail = 0x7f0c0132;

        public static int restore_offer_title = 0x7f0c0133;

        public static int restore_title = 0x7f0c0134;

        public static int rule_blocked = 0x7f0c0135;

        public static int rule_series = 0x7f0c0136;

        public static int rule_series_title = 0x7f0c0137;

        public static int rule_trusted = 0x7f0c0138;

        public static int rule_type_block = 0x7f0c0139;

        public static int rule_type_series = 0x7f0c013a;

        public static int rule_type_trust = 0x7f0c013b;

        public static int rules_empty = 0x7f0c013c;

        public static int rules_empty_title = 0x7f0c013d;

        public static int rules_filter_empty = 0x7f0c013e;

        public static int section_about = 0x7f0c013f;

        public static int section_account = 0x7f0c0140;

        public static int section_add = 0x7f0c0141;

        public static int section_after_call = 0x7f0c0142;

        public static int section_blocking = 0x7f0c0143;

        public static int section_caller_cards = 0x7f0c0144;

        public static int section_history = 0x7f0c0145;

        public static int section_numbers_format = 0x7f0c0146;

        public static int section_permissions = 0x7f0c0147;

        public static int section_quick_block = 0x7f0c0148;

        public static int section_recent = 0x7f0c0149;

        public static int setting_call_prompt = 0x7f0c014b;

        public static int setting_call_prompt_detail = 0x7f0c014c;

        public static int setting_contacts = 0x7f0c014d;

        public static int setting_country = 0x7f0c014e;

        public static int setting_country_detail = 0x7f0c014f;

        public static int setting_notifications_off = 0x7f0c0150;

        public static int setting_overlay = 0x7f0c0151;

        public static int setting_overlay_off = 0x7f0c0152;

        public static int setting_overlay_on = 0x7f0c0153;

        public static int setting_privacy = 0x7f0c0154;

        public static int setting_protection = 0x7f0c0155;

        public static int setting_protection_detail = 0x7f0c0156;

        public static int setting_screening = 0x7f0c0157;

        public static int setting_screening_off = 0x7f0c0158;

        public static int setting_screening_on = 0x7f0c0159;

        public static int setting_show_cards = 0x7f0c015a;

        public static int setting_show_cards_detail = 0x7f0c015b;

        public static int setting_version = 0x7f0c015c;

        public static int setting_voice = 0x7f0c015d;

        public static int setting_voice_detail = 0x7f0c015e;

        public static int shortcut_block_last_long = 0x7f0c015f;

        public static int shortcut_block_last_short = 0x7f0c0160;

        public static int sign_out_detail = 0x7f0c0161;

        public static int stat_blocked = 0x7f0c0162;

        public static int stat_rejected = 0x7f0c0163;

        public static int stat_rejected_period = 0x7f0c0164;

        public static int stat_trusted = 0x7f0c0165;

        public static int status_active = 0x7f0c0169;

        public static int status_active_detail = 0x7f0c016a;

        public static int status_needs_role = 0x7f0c016c;

        public static int status_needs_role_detail = 0x7f0c016d;

        public static int status_paused = 0x7f0c016e;

        public static int status_paused_detail = 0x7f0c016f;

        public static int status_role_unavailable = 0x7f0c0170;

        public static int tab_history = 0x7f0c0173;

        public static int tab_home = 0x7f0c0174;

        public static int tab_numbers = 0x7f0c0175;

        public static int tab_phone = 0x7f0c0176;

        public static int tab_settings = 0x7f0c0177;

        public static int update_check = 0x7f0c017b;

        public static int update_checksum = 0x7f0c017c;

        public static int update_detail = 0x7f0c017d;

        public static int update_downloading = 0x7f0c017e;

        public static int update_failed = 0x7f0c017f;

        public static int update_later = 0x7f0c0180;

        public static int update_none = 0x7f0c0181;

        public static int update_now = 0x7f0c0182;

        public static int update_required = 0x7f0c0183;

        public static int update_title = 0x7f0c0184;

        public static int uses_call_blocker = 0x7f0c0185;

        private string() {}
    }

    public static final class style {
        public static int Theme_CallBlocker = 0x7f0d000a;

        private style() {}
    }

    public static final class xml {
        public static int data_extraction_rules = 0x7f0f0000;

        public static int file_paths = 0x7f0f0001;

        public static int network_security_config = 0x7f0f0002;

        public static int shortcuts = 0x7f0f0003;

        private xml() {}
    }

    public static final class array {
        public static int block_last_caller_names = 0x7f010000;

        private array() {}
    }

    public static final class color {
        public static int brand_on_primary = 0x7f040002;

        public static int brand_primary = 0x7f040003;

        public static int ic_launcher_background = 0x7f040006;

        public static int splash_background_dark = 0x7f040009;

        public static int splash_background_light = 0x7f04000a;

        private color() {}
    }

    private R() {}
}
