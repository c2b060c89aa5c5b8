package com.veldevan.privacypro;

public final class R {
  private R() {}

  public static final class color {
    public static int black = 0x7f060022;

    public static int purple_200 = 0x7f0603d7;

    public static int purple_500 = 0x7f0603d8;

    public static int purple_700 = 0x7f0603d9;

    public static int teal_200 = 0x7f060430;

    public static int teal_700 = 0x7f060431;

    public static int white = 0x7f060443;

    private color() {}
  }

  public static final class drawable {
    public static int auth_logo_1password = 0x7f080089;

    public static int auth_logo_2fas = 0x7f08008a;

    public static int auth_logo_aegis = 0x7f08008b;

    public static int auth_logo_authy = 0x7f08008c;

    public static int auth_logo_bitwarden = 0x7f08008d;

    public static int auth_logo_facebook = 0x7f08008e;

    public static int auth_logo_google = 0x7f08008f;

    public static int auth_logo_google_authenticator = 0x7f080090;

    public static int auth_logo_microsoft = 0x7f080091;

    public static int auth_logo_other = 0x7f080092;

    public static int ic_launcher_background = 0x7f0800da;

    public static int ic_launcher_foreground = 0x7f0800db;

    public static int vault_browser_brave = 0x7f08020f;

    public static int vault_browser_bromite = 0x7f080210;

    public static int vault_browser_chrome = 0x7f080211;

    public static int vault_browser_duckduckgo = 0x7f080212;

    public static int vault_browser_edge = 0x7f080213;

    public static int vault_browser_firefox = 0x7f080214;

    public static int vault_browser_kiwi = 0x7f080215;

    public static int vault_browser_opera = 0x7f080216;

    public static int vault_browser_other = 0x7f080217;

    public static int vault_browser_samsung = 0x7f080218;

    public static int vault_browser_tor = 0x7f080219;

    public static int vault_browser_uc = 0x7f08021a;

    public static int vault_browser_via = 0x7f08021b;

    public static int vault_browser_vivaldi = 0x7f08021c;

    public static int vault_browser_yandex = 0x7f08021d;

    public static int vault_logo_amex = 0x7f08021e;

    public static int vault_logo_card_other = 0x7f08021f;

    public static int vault_logo_diners = 0x7f080220;

    public static int vault_logo_discover = 0x7f080221;

    public static int vault_logo_jcb = 0x7f080222;

    public static int vault_logo_mastercard = 0x7f080223;

    public static int vault_logo_unionpay = 0x7f080224;

    public static int vault_logo_visa = 0x7f080225;

    public static int welcome_icon_ai = 0x7f080226;

    public static int welcome_icon_privacy = 0x7f080227;

    public static int welcome_icon_scam = 0x7f080228;

    public static int welcome_icon_vault = 0x7f080229;

    private drawable() {}
  }

  public static final class id {
    public static int autofill_row_subtitle = 0x7f0a006e;

    public static int autofill_row_title = 0x7f0a006f;

    private id() {}
  }

  public static final class layout {
    public static int autofill_suggestion_row = 0x7f0d001c;

    private layout() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 0x7f100000;

    public static int ic_launcher_foreground = 0x7f100001;

    public static int ic_launcher_round = 0x7f100002;

    private mipmap() {}
  }

  public static final class string {
    public static int action_add_card = 0x7f13001b;

    public static int action_back = 0x7f13001c;

    public static int action_cancel = 0x7f13001d;

    public static int action_copy = 0x7f13001e;

    public static int action_done = 0x7f13001f;

    public static int action_next = 0x7f130020;

    public static int action_open = 0x7f130021;

    public static int action_remove = 0x7f130022;

    public static int action_retry_hint = 0x7f130023;

    public static int action_run = 0x7f130024;

    public static int action_select = 0x7f130025;

    public static int action_send = 0x7f130026;

    public static int action_sending = 0x7f130027;

    public static int action_sent = 0x7f130028;

    public static int action_settings = 0x7f130029;

    public static int app_name = 0x7f13002d;

    public static int auth_action_export_subtitle = 0x7f13002f;

    public static int auth_action_export_title = 0x7f130030;

    public static int auth_action_import_subtitle = 0x7f130031;

    public static int auth_action_import_title = 0x7f130032;

    public static int auth_add = 0x7f130033;

    public static int auth_agree_and = 0x7f130034;

    public static int auth_agree_prefix = 0x7f130035;

    public static int auth_agree_privacy_label = 0x7f130036;

    public static int auth_agree_terms = 0x7f130037;

    public static int auth_agree_terms_label = 0x7f130038;

    public static int auth_competitor_1password = 0x7f130039;

    public static int auth_competitor_2fas = 0x7f13003a;

    public static int auth_competitor_aegis = 0x7f13003b;

    public static int auth_competitor_authy = 0x7f13003c;

    public static int auth_competitor_bitwarden = 0x7f13003d;

    public static int auth_competitor_google = 0x7f13003e;

    public static int auth_competitor_microsoft = 0x7f13003f;

    public static int auth_competitor_other = 0x7f130040;

    public static int auth_confirm_email_prefix = 0x7f130041;

    public static int auth_create_account = 0x7f130042;

    public static int auth_creating = 0x7f130043;

    public static int auth_creds_required = 0x7f130044;

    public static int auth_cta_add_code = 0x7f130045;

    public static int auth_email = 0x7f130046;

    public static int auth_email_invalid = 0x7f130047;

    public static int auth_email_typo = 0x7f130048;

    public static int auth_empty_subtitle = 0x7f130049;

    public static int auth_empty_title = 0x7f13004a;

    public static int auth_export_empty = 0x7f13004b;

    public static int auth_export_error = 0x7f13004c;

    public static int auth_export_success_fmt = 0x7f13004d;

    public static int auth_export_success_one = 0x7f13004e;

    public static int auth_facebook = 0x7f13004f;

    public static int auth_facebook_signin_cancelled = 0x7f130050;

    public static int auth_facebook_signin_failed = 0x7f130051;

    public static int auth_forgot_password = 0x7f130052;

    public static int auth_full_name = 0x7f130053;

    public static int auth_full_name_required = 0x7f130054;

    public static int auth_google = 0x7f130055;

    public static int auth_google_not_implemented = 0x7f130056;

    public static int auth_google_signin_cancelled = 0x7f130057;

    public static int auth_google_signin_dev_error = 0x7f130058;

    public static int auth_google_signin_failed = 0x7f130059;

    public static int auth_have_account = 0x7f13005a;

    public static int auth_import_empty = 0x7f13005b;

    public static int auth_import_parse_error = 0x7f13005c;

    public static int auth_import_permission_error = 0x7f13005d;

    public static int auth_import_success_fmt = 0x7f13005e;

    public static int auth_import_success_one = 0x7f13005f;

    public static int auth_instructions_1password = 0x7f130060;

    public static int auth_instructions_2fas = 0x7f130061;

    public static int auth_instructions_aegis = 0x7f130062;

    public static int auth_instructions_authy = 0x7f130063;

    public static int auth_instructions_authy_warn = 0x7f130064;

    public static int auth_instructions_bitwarden = 0x7f130065;

    public static int auth_instructions_continue = 0x7f130066;

    public static int auth_instructions_google = 0x7f130067;

    public static int auth_instructions_microsoft = 0x7f130068;

    public static int auth_instructions_other = 0x7f130069;

    public static int auth_instructions_title = 0x7f13006a;

    public static int auth_manual_create = 0x7f13006b;

    public static int auth_manual_divider = 0x7f13006c;

    public static int auth_manual_issuer_label = 0x7f13006d;

    public static int auth_manual_issuer_placeholder = 0x7f13006e;

    public static int auth_manual_label_label = 0x7f13006f;

    public static int auth_manual_label_placeholder = 0x7f130070;

    public static int auth_manual_secret_label = 0x7f130071;

    public static int auth_manual_secret_placeholder = 0x7f130072;

    public static int auth_manual_title = 0x7f130073;

    public static int auth_mfa_cancel = 0x7f130074;

    public static int auth_mfa_code_hint = 0x7f130075;

    public static int auth_mfa_failed = 0x7f130076;

    public static int auth_mfa_subtitle = 0x7f130077;

    public static int auth_mfa_title = 0x7f130078;

    public static int auth_mfa_verify = 0x7f130079;

    public static int auth_mfa_verifying = 0x7f13007a;

    public static int auth_no_account = 0x7f13007b;

    public static int auth_not_implemented = 0x7f13007c;

    public static int auth_oauth_exchange_failed = 0x7f13007d;

    public static int auth_or = 0x7f13007e;

    public static int auth_password = 0x7f13007f;

    public static int auth_password_reset_not_implemented = 0x7f130080;

    public static int auth_pick_mime_prompt = 0x7f130081;

    public static int auth_pick_paste_cta = 0x7f130082;

    public static int auth_pick_paste_hint = 0x7f130083;

    public static int auth_pick_paste_placeholder = 0x7f130084;

    public static int auth_pick_paste_title = 0x7f130085;

    public static int auth_picker_paste_subtitle = 0x7f130086;

    public static int auth_picker_paste_title = 0x7f130087;

    public static int auth_picker_pick_file = 0x7f130088;

    public static int auth_picker_subtitle = 0x7f130089;

    public static int auth_picker_title = 0x7f13008a;

    public static int auth_qr_failed = 0x7f13008b;

    public static int auth_qr_invalid = 0x7f13008c;

    public static int auth_qr_subtitle = 0x7f13008d;

    public static int auth_qr_title = 0x7f13008e;

    public static int auth_rate_limited = 0x7f13008f;

    public static int auth_remember_me = 0x7f130090;

    public static int auth_reset_back = 0x7f130091;

    public static int auth_reset_code_hint = 0x7f130092;

    public static int auth_reset_cta = 0x7f130093;

    public static int auth_reset_email_hint = 0x7f130094;

    public static int auth_reset_email_required = 0x7f130095;

    public static int auth_reset_link_parse_failed = 0x7f130096;

    public static int auth_reset_link_parsed = 0x7f130097;

    public static int auth_reset_no_code_banner = 0x7f130098;

    public static int auth_reset_open_email = 0x7f130099;

    public static int auth_reset_paste_clipboard = 0x7f13009a;

    public static int auth_reset_paste_link = 0x7f13009b;

    public static int auth_reset_resend_cta = 0x7f13009c;

    public static int auth_reset_sending = 0x7f13009d;

    public static int auth_reset_sent = 0x7f13009e;

    public static int auth_reset_subtitle = 0x7f13009f;

    public static int auth_reset_title = 0x7f1300a0;

    public static int auth_setpw_confirm_hint = 0x7f1300a1;

    public static int auth_setpw_cta = 0x7f1300a2;

    public static int auth_setpw_hint = 0x7f1300a3;

    public static int auth_setpw_mismatch = 0x7f1300a4;

    public static int auth_setpw_required = 0x7f1300a5;

    public static int auth_setpw_subtitle = 0x7f1300a6;

    public static int auth_setpw_success = 0x7f1300a7;

    public static int auth_setpw_title = 0x7f1300a8;

    public static int auth_setpw_too_short = 0x7f1300a9;

    public static int auth_setpw_updating = 0x7f1300aa;

    public static int auth_sheet_add_title = 0x7f1300ab;

    public static int auth_sign_in = 0x7f1300ac;

    public static int auth_sign_up = 0x7f1300ad;

    public static int auth_signin_busy = 0x7f1300ae;

    public static int auth_signin_failed = 0x7f1300af;

    public static int auth_signin_subtitle = 0x7f1300b0;

    public static int auth_signing_in = 0x7f1300b1;

    public static int auth_signup_cooldown = 0x7f1300b2;

    public static int auth_signup_disabled = 0x7f1300b3;

    public static int auth_signup_failed = 0x7f1300b4;

    public static int auth_signup_subtitle = 0x7f1300b5;

    public static int auth_signup_too_many = 0x7f1300b6;

    public static int auth_terms_required = 0x7f1300b7;

    public static int auth_verify_back_to_signin = 0x7f1300b8;

    public static int auth_verify_clipboard_applied = 0x7f1300b9;

    public static int auth_verify_clipboard_empty = 0x7f1300ba;

    public static int auth_verify_code_invalid = 0x7f1300bb;

    public static int auth_verify_cta = 0x7f1300bc;

    public static int auth_verify_hint = 0x7f1300bd;

    public static int auth_verify_link_parse_failed = 0x7f1300be;

    public static int auth_verify_link_parsed = 0x7f1300bf;

    public static int auth_verify_no_code_banner = 0x7f1300c0;

    public static int auth_verify_open_email = 0x7f1300c1;

    public static int auth_verify_paste_clipboard = 0x7f1300c2;

    public static int auth_verify_paste_link = 0x7f1300c3;

    public static int auth_verify_resend = 0x7f1300c4;

    public static int auth_verify_resending = 0x7f1300c5;

    public static int auth_verify_resent = 0x7f1300c6;

    public static int auth_verify_subtitle = 0x7f1300c7;

    public static int auth_verify_success = 0x7f1300c8;

    public static int auth_verify_title = 0x7f1300c9;

    public static int auth_verify_verifying = 0x7f1300ca;

    public static int auth_welcome_back = 0x7f1300cb;

    public static int autofix_action1_detail = 0x7f1300cc;

    public static int autofix_action1_title = 0x7f1300cd;

    public static int autofix_action2_detail = 0x7f1300ce;

    public static int autofix_action2_title = 0x7f1300cf;

    public static int autofix_action3_detail = 0x7f1300d0;

    public static int autofix_action3_title = 0x7f1300d1;

    public static int autofix_action4_detail = 0x7f1300d2;

    public static int autofix_action4_title = 0x7f1300d3;

    public static int autofix_action5_detail = 0x7f1300d4;

    public static int autofix_action5_title = 0x7f1300d5;

    public static int autofix_action6_detail = 0x7f1300d6;

    public static int autofix_action6_title = 0x7f1300d7;

    public static int autofix_action7_detail = 0x7f1300d8;

    public static int autofix_action7_title = 0x7f1300d9;

    public static int autofix_cta = 0x7f1300da;

    public static int autofix_err_open_settings = 0x7f1300db;

    public static int autofix_msg_none = 0x7f1300dc;

    public static int autofix_msg_prepared = 0x7f1300dd;

    public static int autofix_no_action = 0x7f1300de;

    public static int autofix_open_settings = 0x7f1300df;

    public static int autofix_step_header = 0x7f1300e0;

    public static int autofix_working = 0x7f1300e1;

    public static int badge_free = 0x7f1300e2;

    public static int badge_premium = 0x7f1300e3;

    public static int bucket_attention = 0x7f1300ef;

    public static int bucket_best = 0x7f1300f0;

    public static int bucket_danger = 0x7f1300f1;

    public static int credits_action_purchase = 0x7f13012a;

    public static int credits_insufficient = 0x7f13012b;

    public static int credits_pack_large_price = 0x7f13012c;

    public static int credits_pack_large_title = 0x7f13012d;

    public static int credits_pack_medium_price = 0x7f13012e;

    public static int credits_pack_medium_title = 0x7f13012f;

    public static int credits_pack_small_price = 0x7f130130;

    public static int credits_pack_small_title = 0x7f130131;

    public static int credits_purchase_success_fmt = 0x7f130132;

    public static int credits_quota_lifetime = 0x7f130133;

    public static int credits_quota_monthly = 0x7f130134;

    public static int credits_quota_none = 0x7f130135;

    public static int credits_quota_yearly = 0x7f130136;

    public static int credits_selected_pack_prefix = 0x7f130137;

    public static int credits_tooltip_title = 0x7f130138;

    public static int credits_topup_about_title = 0x7f130139;

    public static int credits_topup_packs_header = 0x7f13013a;

    public static int credits_topup_savings_per_credit_fmt = 0x7f13013b;

    public static int credits_topup_sheet_header = 0x7f13013c;

    public static int credits_topup_sheet_subtitle = 0x7f13013d;

    public static int credits_topup_success_added_fmt = 0x7f13013e;

    public static int credits_unit = 0x7f13013f;

    public static int default_web_client_id = 0x7f130143;

    public static int devices_add_cta = 0x7f130144;

    public static int devices_discount_active_fmt = 0x7f130145;

    public static int devices_discount_hint = 0x7f130146;

    public static int devices_empty = 0x7f130147;

    public static int devices_last_seen_fmt = 0x7f130148;

    public static int devices_limit_add = 0x7f130149;

    public static int devices_limit_body_fmt = 0x7f13014a;

    public static int devices_limit_manage = 0x7f13014b;

    public static int devices_limit_retry = 0x7f13014c;

    public static int devices_limit_title = 0x7f13014d;

    public static int devices_list_header = 0x7f13014e;

    public static int devices_loading = 0x7f13014f;

    public static int devices_remove = 0x7f130150;

    public static int devices_remove_failed = 0x7f130151;

    public static int devices_removed_fmt = 0x7f130152;

    public static int devices_sign_out = 0x7f130153;

    public static int devices_slot_extra = 0x7f130154;

    public static int devices_slot_included = 0x7f130155;

    public static int devices_subtitle = 0x7f130156;

    public static int devices_this_device = 0x7f130157;

    public static int devices_title = 0x7f130158;

    public static int devices_used_fmt = 0x7f130159;

    public static int facebook_app_id = 0x7f130160;

    public static int facebook_client_token = 0x7f130161;

    public static int fb_login_protocol_scheme = 0x7f130165;

    public static int feature_authenticator_subtitle = 0x7f130167;

    public static int feature_authenticator_title = 0x7f130168;

    public static int feature_privacy_ai_subtitle = 0x7f130169;

    public static int feature_privacy_ai_title = 0x7f13016a;

    public static int feature_scam_subtitle = 0x7f13016b;

    public static int feature_scam_title = 0x7f13016c;

    public static int feature_scan_subtitle = 0x7f13016d;

    public static int feature_scan_title = 0x7f13016e;

    public static int feature_vault_subtitle = 0x7f13016f;

    public static int feature_vault_title = 0x7f130170;

    public static int features_count_premium_format = 0x7f130171;

    public static int features_count_settings_format = 0x7f130172;

    public static int features_error_not_found_subtitle = 0x7f130173;

    public static int features_error_not_found_title = 0x7f130174;

    public static int features_header_subtitle = 0x7f130175;

    public static int feedback_category = 0x7f130176;

    public static int feedback_category_bug = 0x7f130177;

    public static int feedback_category_feature = 0x7f130178;

    public static int feedback_category_general = 0x7f130179;

    public static int feedback_category_question = 0x7f13017a;

    public static int feedback_email = 0x7f13017b;

    public static int feedback_email_label = 0x7f13017c;

    public static int feedback_intro = 0x7f13017d;

    public static int feedback_live_chat_action = 0x7f13017e;

    public static int feedback_live_chat_subtitle = 0x7f13017f;

    public static int feedback_live_chat_title = 0x7f130180;

    public static int feedback_message = 0x7f130181;

    public static int feedback_message_label = 0x7f130182;

    public static int feedback_name = 0x7f130183;

    public static int feedback_name_label = 0x7f130184;

    public static int feedback_or_message = 0x7f130185;

    public static int feedback_subject = 0x7f130186;

    public static int feedback_subject_label = 0x7f130187;

    public static int feedback_title = 0x7f130188;

    public static int fs_ai_browser_subtitle = 0x7f130190;

    public static int fs_ai_browser_title = 0x7f130191;

    public static int fs_ai_links_subtitle = 0x7f130192;

    public static int fs_ai_links_title = 0x7f130193;

    public static int fs_ai_sms_subtitle = 0x7f130194;

    public static int fs_ai_sms_title = 0x7f130195;

    public static int fs_auth_expiry_subtitle = 0x7f130196;

    public static int fs_auth_expiry_title = 0x7f130197;

    public static int fs_group_ai_subtitle = 0x7f130198;

    public static int fs_group_ai_title = 0x7f130199;

    public static int fs_group_auth_subtitle = 0x7f13019a;

    public static int fs_group_auth_title = 0x7f13019b;

    public static int fs_group_scan_subtitle = 0x7f13019c;

    public static int fs_group_scan_title = 0x7f13019d;

    public static int fs_group_vault_subtitle = 0x7f13019e;

    public static int fs_group_vault_title = 0x7f13019f;

    public static int fs_scan_auto_open_subtitle = 0x7f1301a0;

    public static int fs_scan_auto_open_title = 0x7f1301a1;

    public static int fs_scan_notifications_subtitle = 0x7f1301a2;

    public static int fs_scan_notifications_title = 0x7f1301a3;

    public static int fs_scan_third_party_subtitle = 0x7f1301a4;

    public static int fs_scan_third_party_title = 0x7f1301a5;

    public static int fs_vault_autofill_subtitle = 0x7f1301a6;

    public static int fs_vault_autofill_title = 0x7f1301a7;

    public static int fs_vault_autolock_subtitle = 0x7f1301a8;

    public static int fs_vault_autolock_title = 0x7f1301a9;

    public static int fs_vault_biometric_subtitle = 0x7f1301aa;

    public static int fs_vault_biometric_title = 0x7f1301ab;

    public static int fs_vault_clipboard_subtitle = 0x7f1301ac;

    public static int fs_vault_clipboard_title = 0x7f1301ad;

    public static int group_cloud_ai = 0x7f1301b2;

    public static int group_features = 0x7f1301b3;

    public static int group_features_subtitle = 0x7f1301b4;

    public static int group_general = 0x7f1301b5;

    public static int group_general_subtitle = 0x7f1301b6;

    public static int group_vault_protection = 0x7f1301b7;

    public static int group_vault_protection_subtitle = 0x7f1301b8;

    public static int hero_attention = 0x7f1301b9;

    public static int hero_best = 0x7f1301ba;

    public static int hero_danger = 0x7f1301bb;

    public static int hero_see_more = 0x7f1301bc;

    public static int live_chat_connecting = 0x7f1301c2;

    public static int live_chat_failed = 0x7f1301c3;

    public static int live_chat_retry = 0x7f1301c4;

    public static int live_chat_subtitle = 0x7f1301c5;

    public static int live_chat_title = 0x7f1301c6;

    public static int manage_plan_billed_monthly = 0x7f13021c;

    public static int manage_plan_billed_once = 0x7f13021d;

    public static int manage_plan_billed_yearly = 0x7f13021e;

    public static int manage_plan_billing_note = 0x7f13021f;

    public static int manage_plan_billing_period_label = 0x7f130220;

    public static int manage_plan_change_plan = 0x7f130221;

    public static int manage_plan_contact_support = 0x7f130222;

    public static int manage_plan_credits_balance_fmt = 0x7f130223;

    public static int manage_plan_credits_note = 0x7f130224;

    public static int manage_plan_credits_title = 0x7f130225;

    public static int manage_plan_current = 0x7f130226;

    public static int manage_plan_current_plan_label = 0x7f130227;

    public static int manage_plan_email_label = 0x7f130228;

    public static int manage_plan_free_hint = 0x7f130229;

    public static int manage_plan_purchases_restored = 0x7f13022a;

    public static int manage_plan_restore_purchases = 0x7f13022b;

    public static int manage_plan_status_active = 0x7f13022c;

    public static int manage_plan_status_free = 0x7f13022d;

    public static int manage_plan_status_label = 0x7f13022e;

    public static int manage_plan_summary_subtitle = 0x7f13022f;

    public static int manage_plan_switch_lifetime = 0x7f130230;

    public static int manage_plan_switch_monthly = 0x7f130231;

    public static int manage_plan_switch_yearly = 0x7f130232;

    public static int manage_plan_title = 0x7f130233;

    public static int manage_plan_top_up_credits = 0x7f130234;

    public static int manage_plan_upgrade_cta = 0x7f130235;

    public static int notifications_clear = 0x7f13029e;

    public static int notifications_empty_subtitle = 0x7f13029f;

    public static int notifications_empty_title = 0x7f1302a0;

    public static int notifications_mark_all_read = 0x7f1302a1;

    public static int notifications_subtitle = 0x7f1302a2;

    public static int notifications_total = 0x7f1302a3;

    public static int notifications_unread = 0x7f1302a4;

    public static int open_source_license_link = 0x7f1302a5;

    public static int open_source_project_link = 0x7f1302a6;

    public static int pb_address_placeholder = 0x7f1302ac;

    public static int pb_block_3p_cookies_subtitle = 0x7f1302ad;

    public static int pb_block_3p_cookies_title = 0x7f1302ae;

    public static int pb_block_all_cookies_subtitle = 0x7f1302af;

    public static int pb_block_all_cookies_title = 0x7f1302b0;

    public static int pb_clear_data_cta = 0x7f1302b1;

    public static int pb_clear_on_exit_subtitle = 0x7f1302b2;

    public static int pb_clear_on_exit_title = 0x7f1302b3;

    public static int pb_https_only_subtitle = 0x7f1302b4;

    public static int pb_https_only_title = 0x7f1302b5;

    public static int pb_javascript_subtitle = 0x7f1302b6;

    public static int pb_javascript_title = 0x7f1302b7;

    public static int pb_settings_header = 0x7f1302b8;

    public static int picker_language = 0x7f1302b9;

    public static int privacy_ai_ask_button = 0x7f1302ba;

    public static int privacy_ai_ask_title_chatgpt = 0x7f1302bb;

    public static int privacy_ai_ask_title_local = 0x7f1302bc;

    public static int privacy_ai_chat_ask_placeholder = 0x7f1302bd;

    public static int privacy_ai_chat_empty = 0x7f1302be;

    public static int privacy_ai_chat_empty_state = 0x7f1302bf;

    public static int privacy_ai_chat_placeholder = 0x7f1302c0;

    public static int privacy_ai_chat_placeholder_report = 0x7f1302c1;

    public static int privacy_ai_chat_send = 0x7f1302c2;

    public static int privacy_ai_cloud_disabled_banner = 0x7f1302c3;

    public static int privacy_ai_conversation_new = 0x7f1307c3;

    public static int privacy_ai_conversation_remove_fmt = 0x7f1307c4;

    public static int privacy_ai_conversation_rename = 0x7f1307c5;

    public static int privacy_ai_disable = 0x7f1302c4;

    public static int privacy_ai_disclaimer = 0x7f1302c5;

    public static int privacy_ai_error_ai_failed = 0x7f1302c6;

    public static int privacy_ai_error_cloud_failed = 0x7f1302c7;

    public static int privacy_ai_error_sign_in = 0x7f1302c8;

    public static int privacy_ai_error_sign_in_required = 0x7f1302c9;

    public static int privacy_ai_fallback_local = 0x7f1302ca;

    public static int privacy_ai_include_summary = 0x7f1302cb;

    public static int privacy_ai_insight_accessibility = 0x7f1302cc;

    public static int privacy_ai_insight_accessibility_detail = 0x7f1302cd;

    public static int privacy_ai_insight_dev_options = 0x7f1302ce;

    public static int privacy_ai_insight_dev_options_detail = 0x7f1302cf;

    public static int privacy_ai_insight_nonstandard_build = 0x7f1302d0;

    public static int privacy_ai_insight_nonstandard_build_detail = 0x7f1302d1;

    public static int privacy_ai_insight_patch_attention = 0x7f1302d2;

    public static int privacy_ai_insight_patch_attention_detail = 0x7f1302d3;

    public static int privacy_ai_insight_update_device = 0x7f1302d4;

    public static int privacy_ai_insight_update_device_detail = 0x7f1302d5;

    public static int privacy_ai_insight_usb_debug = 0x7f1302d6;

    public static int privacy_ai_insight_usb_debug_detail = 0x7f1302d7;

    public static int privacy_ai_mode_ai_chat = 0x7f1302d8;

    public static int privacy_ai_mode_local = 0x7f1302d9;

    public static int privacy_ai_no_issues = 0x7f1302da;

    public static int privacy_ai_recommendations_title = 0x7f1302db;

    public static int privacy_ai_refresh = 0x7f1302dc;

    public static int privacy_ai_reply_accessibility = 0x7f1302dd;

    public static int privacy_ai_reply_adb = 0x7f1302de;

    public static int privacy_ai_reply_browser = 0x7f1302df;

    public static int privacy_ai_reply_default = 0x7f1302e0;

    public static int privacy_ai_reply_permissions = 0x7f1302e1;

    public static int privacy_ai_reply_updates = 0x7f1302e2;

    public static int privacy_ai_report_headline_high = 0x7f1302e3;

    public static int privacy_ai_report_headline_low = 0x7f1302e4;

    public static int privacy_ai_report_headline_medium = 0x7f1302e5;

    public static int privacy_ai_run_checkup = 0x7f1302e6;

    public static int privacy_ai_score_generating = 0x7f1302e7;

    public static int privacy_ai_score_subcaption = 0x7f1302e8;

    public static int privacy_ai_setup_api_key_label = 0x7f1302e9;

    public static int privacy_ai_setup_api_key_placeholder = 0x7f1302ea;

    public static int privacy_ai_setup_api_key_saved = 0x7f1302eb;

    public static int privacy_ai_setup_enable_button = 0x7f1302ec;

    public static int privacy_ai_setup_error_api_key_required = 0x7f1302ed;

    public static int privacy_ai_setup_explanation = 0x7f1302ee;

    public static int privacy_ai_setup_footer_note = 0x7f1302ef;

    public static int privacy_ai_setup_model_label = 0x7f1302f0;

    public static int privacy_ai_setup_preview_hide = 0x7f1302f1;

    public static int privacy_ai_setup_preview_label = 0x7f1302f2;

    public static int privacy_ai_setup_preview_show = 0x7f1302f3;

    public static int privacy_ai_setup_title = 0x7f1302f4;

    public static int privacy_ai_status_default_local = 0x7f1302f5;

    public static int privacy_ai_status_enabled = 0x7f1302f6;

    public static int privacy_company_address = 0x7f1302f7;

    public static int privacy_contact_email = 0x7f1302f8;

    public static int privacy_contact_security_email = 0x7f1302f9;

    public static int privacy_policy_effective_date_fmt = 0x7f1302fa;

    public static int privacy_policy_footer = 0x7f1307c2;

    public static int privacy_policy_last_updated_fmt = 0x7f1302fb;

    public static int privacy_policy_subtitle = 0x7f1302fc;

    public static int privacy_section_accessibility_body = 0x7f1302fd;

    public static int privacy_section_accessibility_title = 0x7f1302fe;

    public static int privacy_section_account_body = 0x7f1302ff;

    public static int privacy_section_account_title = 0x7f130300;

    public static int privacy_section_ack_body = 0x7f130301;

    public static int privacy_section_ack_title = 0x7f130302;

    public static int privacy_section_ai_body = 0x7f130303;

    public static int privacy_section_ai_title = 0x7f130304;

    public static int privacy_section_analytics_body = 0x7f130305;

    public static int privacy_section_analytics_title = 0x7f130306;

    public static int privacy_section_autofill_body = 0x7f130307;

    public static int privacy_section_autofill_title = 0x7f130308;

    public static int privacy_section_billing_body = 0x7f130309;

    public static int privacy_section_billing_title = 0x7f13030a;

    public static int privacy_section_changes_body = 0x7f13030b;

    public static int privacy_section_changes_title = 0x7f13030c;

    public static int privacy_section_children_body = 0x7f13030d;

    public static int privacy_section_children_title = 0x7f13030e;

    public static int privacy_section_cloudsync_body = 0x7f13030f;

    public static int privacy_section_cloudsync_title = 0x7f130310;

    public static int privacy_section_controller_body = 0x7f130311;

    public static int privacy_section_controller_title = 0x7f130312;

    public static int privacy_section_international_body = 0x7f130313;

    public static int privacy_section_international_title = 0x7f130314;

    public static int privacy_section_notifications_body = 0x7f130315;

    public static int privacy_section_notifications_title = 0x7f130316;

    public static int privacy_section_oauth_body = 0x7f130317;

    public static int privacy_section_oauth_title = 0x7f130318;

    public static int privacy_section_overview_body = 0x7f130319;

    public static int privacy_section_overview_title = 0x7f13031a;

    public static int privacy_section_retention_body = 0x7f13031b;

    public static int privacy_section_retention_title = 0x7f13031c;

    public static int privacy_section_rights_body = 0x7f13031d;

    public static int privacy_section_rights_title = 0x7f13031e;

    public static int privacy_section_scan_body = 0x7f13031f;

    public static int privacy_section_scan_title = 0x7f130320;

    public static int privacy_section_security_body = 0x7f130321;

    public static int privacy_section_security_title = 0x7f130322;

    public static int privacy_section_vault_body = 0x7f130323;

    public static int privacy_section_vault_title = 0x7f130324;

    public static int profile_guest = 0x7f130325;

    public static int profile_hello_prefix = 0x7f130326;

    public static int profile_manage_plan = 0x7f130327;

    public static int profile_sign_in = 0x7f130328;

    public static int profile_sign_in_hint = 0x7f130329;

    public static int profile_sign_out = 0x7f13032a;

    public static int profile_signed_in = 0x7f13032b;

    public static int profile_thanks = 0x7f13032c;

    public static int profile_upgrade = 0x7f13032d;

    public static int protect_device_intro = 0x7f13032e;

    public static int protect_device_title = 0x7f13032f;

    public static int protect_step1_detail = 0x7f130330;

    public static int protect_step1_title = 0x7f130331;

    public static int protect_step2_detail = 0x7f130332;

    public static int protect_step2_title = 0x7f130333;

    public static int protect_step3_detail = 0x7f130334;

    public static int protect_step3_title = 0x7f130335;

    public static int protect_step4_detail = 0x7f130336;

    public static int protect_step4_title = 0x7f130337;

    public static int protect_step5_detail = 0x7f130338;

    public static int protect_step5_title = 0x7f130339;

    public static int quick_actions_header = 0x7f13033a;

    public static int quick_scam_phishing = 0x7f13033b;

    public static int row_devices = 0x7f13033e;

    public static int row_devices_subtitle = 0x7f13033f;

    public static int row_help = 0x7f130340;

    public static int row_help_subtitle = 0x7f130341;

    public static int row_language = 0x7f130342;

    public static int row_language_subtitle = 0x7f130343;

    public static int row_permissions = 0x7f130344;

    public static int row_permissions_subtitle = 0x7f130345;

    public static int scam_advice_malware = 0x7f130346;

    public static int scam_advice_phishing = 0x7f130347;

    public static int scam_advice_safe = 0x7f130348;

    public static int scam_advice_scam = 0x7f130349;

    public static int scam_advice_spam = 0x7f13034a;

    public static int scam_advice_title = 0x7f13034b;

    public static int scam_cat_account = 0x7f13034c;

    public static int scam_cat_advance_fee = 0x7f13034d;

    public static int scam_cat_authority = 0x7f13034e;

    public static int scam_cat_billing = 0x7f13034f;

    public static int scam_cat_crypto = 0x7f130350;

    public static int scam_cat_delivery = 0x7f130351;

    public static int scam_cat_job = 0x7f130352;

    public static int scam_cat_otp = 0x7f130353;

    public static int scam_cat_prize = 0x7f130354;

    public static int scam_cat_romance = 0x7f130355;

    public static int scam_cat_tech_support = 0x7f130356;

    public static int scam_cloud_clean = 0x7f130357;

    public static int scam_cloud_failed = 0x7f130358;

    public static int scam_cloud_matched = 0x7f130359;

    public static int scam_cloud_off = 0x7f13035a;

    public static int scam_cloud_running = 0x7f13035b;

    public static int scam_cloud_threat_harmful = 0x7f13035c;

    public static int scam_cloud_threat_malware = 0x7f13035d;

    public static int scam_cloud_threat_social = 0x7f13035e;

    public static int scam_cloud_threat_unknown = 0x7f13035f;

    public static int scam_cloud_threat_unwanted = 0x7f130360;

    public static int scam_cloud_title = 0x7f130361;

    public static int scam_confidence_high = 0x7f130362;

    public static int scam_confidence_label = 0x7f130363;

    public static int scam_confidence_low = 0x7f130364;

    public static int scam_confidence_medium = 0x7f130365;

    public static int scam_domain_label = 0x7f130366;

    public static int scam_fast_rules = 0x7f130367;

    public static int scam_link_check = 0x7f130368;

    public static int scam_link_checker_subtitle = 0x7f130369;

    public static int scam_link_checker_title = 0x7f13036a;

    public static int scam_link_placeholder = 0x7f13036b;

    public static int scam_links_checked = 0x7f13036c;

    public static int scam_no_signals = 0x7f13036d;

    public static int scam_no_url = 0x7f13036e;

    public static int scam_reason_at = 0x7f13036f;

    public static int scam_reason_backslash = 0x7f130370;

    public static int scam_reason_brand_impersonation = 0x7f130371;

    public static int scam_reason_brand_in_host = 0x7f130372;

    public static int scam_reason_credential_path = 0x7f130373;

    public static int scam_reason_dangerous_file = 0x7f130374;

    public static int scam_reason_double_extension = 0x7f130375;

    public static int scam_reason_double_scheme = 0x7f130376;

    public static int scam_reason_encoded_at = 0x7f130377;

    public static int scam_reason_encoded_payload = 0x7f130378;

    public static int scam_reason_free_host = 0x7f130379;

    public static int scam_reason_homoglyph = 0x7f13037a;

    public static int scam_reason_http = 0x7f13037b;

    public static int scam_reason_hyphens = 0x7f13037c;

    public static int scam_reason_ip = 0x7f13037d;

    public static int scam_reason_long_host = 0x7f13037e;

    public static int scam_reason_long_url = 0x7f13037f;

    public static int scam_reason_many_digits = 0x7f130380;

    public static int scam_reason_many_subdomain_levels = 0x7f130381;

    public static int scam_reason_msg_account = 0x7f130382;

    public static int scam_reason_msg_advance_fee = 0x7f130383;

    public static int scam_reason_msg_authority = 0x7f130384;

    public static int scam_reason_msg_billing = 0x7f130385;

    public static int scam_reason_msg_crypto = 0x7f130386;

    public static int scam_reason_msg_delivery = 0x7f130387;

    public static int scam_reason_msg_greeting = 0x7f130388;

    public static int scam_reason_msg_job = 0x7f130389;

    public static int scam_reason_msg_otp = 0x7f13038a;

    public static int scam_reason_msg_prize = 0x7f13038b;

    public static int scam_reason_msg_romance = 0x7f13038c;

    public static int scam_reason_msg_tech_support = 0x7f13038d;

    public static int scam_reason_msg_urgency = 0x7f13038e;

    public static int scam_reason_nonascii_host = 0x7f13038f;

    public static int scam_reason_nonstandard_port = 0x7f130390;

    public static int scam_reason_official_domain = 0x7f130391;

    public static int scam_reason_open_redirect = 0x7f130392;

    public static int scam_reason_punycode = 0x7f130393;

    public static int scam_reason_script_file = 0x7f130394;

    public static int scam_reason_script_scheme = 0x7f130395;

    public static int scam_reason_shortener = 0x7f130396;

    public static int scam_reason_subdomains = 0x7f130397;

    public static int scam_reason_suspicious_tld = 0x7f130398;

    public static int scam_reason_typosquat = 0x7f130399;

    public static int scam_reasons_title = 0x7f13039a;

    public static int scam_result_dangerous = 0x7f13039b;

    public static int scam_result_safe = 0x7f13039c;

    public static int scam_result_suspicious = 0x7f13039d;

    public static int scam_risk_score = 0x7f13039e;

    public static int scam_tip_1 = 0x7f13039f;

    public static int scam_tip_2 = 0x7f1303a0;

    public static int scam_tip_3 = 0x7f1303a1;

    public static int scam_tip_4 = 0x7f1303a2;

    public static int scam_tip_5 = 0x7f1303a3;

    public static int scam_type_label = 0x7f1303a4;

    public static int scam_verdict_malware = 0x7f1303a5;

    public static int scam_verdict_phishing = 0x7f1303a6;

    public static int scam_verdict_safe = 0x7f1303a7;

    public static int scam_verdict_scam = 0x7f1303a8;

    public static int scam_verdict_spam = 0x7f1303a9;

    public static int scan_av_cat_adware = 0x7f1303aa;

    public static int scan_av_cat_malware = 0x7f1303ab;

    public static int scan_av_cat_riskware = 0x7f1303ac;

    public static int scan_av_cat_spyware = 0x7f1303ad;

    public static int scan_av_cat_trojan = 0x7f1303ae;

    public static int scan_av_defs_check = 0x7f1303af;

    public static int scan_av_defs_failed = 0x7f1303b0;

    public static int scan_av_defs_header = 0x7f1303b1;

    public static int scan_av_defs_installing = 0x7f1303b2;

    public static int scan_av_defs_none = 0x7f1303b3;

    public static int scan_av_defs_see_more = 0x7f1303b4;

    public static int scan_av_defs_unavailable_detail = 0x7f1303b5;

    public static int scan_av_defs_unavailable_title = 0x7f1303b6;

    public static int scan_av_defs_updated_toast = 0x7f1303b7;

    public static int scan_av_defs_uptodate_toast = 0x7f1303b8;

    public static int scan_av_defs_version_fmt = 0x7f1303b9;

    public static int scan_av_no_threats_detail = 0x7f1303ba;

    public static int scan_av_no_threats_title = 0x7f1303bb;

    public static int scan_av_threat_detail_fmt = 0x7f1303bc;

    public static int scan_av_threat_title_fmt = 0x7f1303bd;

    public static int scan_choose_storage = 0x7f1303be;

    public static int scan_disclaimer = 0x7f1303bf;

    public static int scan_fix_about_phone = 0x7f1303c0;

    public static int scan_fix_accessibility = 0x7f1303c1;

    public static int scan_fix_admins = 0x7f1303c2;

    public static int scan_fix_app_info = 0x7f1303c3;

    public static int scan_fix_developer = 0x7f1303c4;

    public static int scan_fix_face_unlock = 0x7f1303c5;

    public static int scan_fix_fingerprint = 0x7f1303c6;

    public static int scan_fix_open_location = 0x7f1303c7;

    public static int scan_fix_play_protect = 0x7f1303c8;

    public static int scan_fix_review = 0x7f1303c9;

    public static int scan_fix_screen_lock = 0x7f1303ca;

    public static int scan_fix_security = 0x7f1303cb;

    public static int scan_fix_settings = 0x7f1303cc;

    public static int scan_fix_uninstall = 0x7f1303cd;

    public static int scan_fix_unknown_sources = 0x7f1303ce;

    public static int scan_issue_accessibility_detail = 0x7f1303cf;

    public static int scan_issue_accessibility_title = 0x7f1303d0;

    public static int scan_issue_adb_detail = 0x7f1303d1;

    public static int scan_issue_adb_good_detail = 0x7f1303d2;

    public static int scan_issue_adb_good_title = 0x7f1303d3;

    public static int scan_issue_adb_title = 0x7f1303d4;

    public static int scan_issue_admin_detail = 0x7f1303d5;

    public static int scan_issue_admin_title = 0x7f1303d6;

    public static int scan_issue_biometric_detail = 0x7f1303d7;

    public static int scan_issue_biometric_good_detail = 0x7f1303d8;

    public static int scan_issue_biometric_good_title = 0x7f1303d9;

    public static int scan_issue_biometric_title = 0x7f1303da;

    public static int scan_issue_dev_options_detail = 0x7f1303db;

    public static int scan_issue_dev_options_title = 0x7f1303dc;

    public static int scan_issue_encrypt_detail = 0x7f1303dd;

    public static int scan_issue_encrypt_good_detail = 0x7f1303de;

    public static int scan_issue_encrypt_good_title = 0x7f1303df;

    public static int scan_issue_encrypt_title = 0x7f1303e0;

    public static int scan_issue_huge_files_detail = 0x7f1303e1;

    public static int scan_issue_huge_files_title = 0x7f1303e2;

    public static int scan_issue_installs_detail = 0x7f1303e3;

    public static int scan_issue_installs_title = 0x7f1303e4;

    public static int scan_issue_no_files_detail = 0x7f1303e5;

    public static int scan_issue_no_files_title = 0x7f1303e6;

    public static int scan_issue_patch_detail = 0x7f1303e7;

    public static int scan_issue_patch_good_detail = 0x7f1303e8;

    public static int scan_issue_patch_good_title = 0x7f1303e9;

    public static int scan_issue_patch_old_title = 0x7f1303ea;

    public static int scan_issue_patch_update_title = 0x7f1303eb;

    public static int scan_issue_permissions_detail = 0x7f1303ec;

    public static int scan_issue_permissions_title = 0x7f1303ed;

    public static int scan_issue_root_detail = 0x7f1303ee;

    public static int scan_issue_root_good_detail = 0x7f1303ef;

    public static int scan_issue_root_good_title = 0x7f1303f0;

    public static int scan_issue_root_title = 0x7f1303f1;

    public static int scan_issue_screenlock_detail = 0x7f1303f2;

    public static int scan_issue_screenlock_good_detail = 0x7f1303f3;

    public static int scan_issue_screenlock_good_title = 0x7f1303f4;

    public static int scan_issue_screenlock_title = 0x7f1303f5;

    public static int scan_issue_storage_limited_detail = 0x7f1303f6;

    public static int scan_issue_storage_limited_title = 0x7f1303f7;

    public static int scan_issue_suspicious_files_detail = 0x7f1303f8;

    public static int scan_issue_suspicious_files_title = 0x7f1303f9;

    public static int scan_issue_test_build_detail = 0x7f1303fa;

    public static int scan_issue_test_build_title = 0x7f1303fb;

    public static int scan_issue_verify_detail = 0x7f1303fc;

    public static int scan_issue_verify_good_detail = 0x7f1303fd;

    public static int scan_issue_verify_good_title = 0x7f1303fe;

    public static int scan_issue_verify_title = 0x7f1303ff;

    public static int scan_mark_done = 0x7f130400;

    public static int scan_mode_full_subtitle = 0x7f130401;

    public static int scan_mode_full_title = 0x7f130402;

    public static int scan_mode_quick_subtitle = 0x7f130403;

    public static int scan_mode_quick_title = 0x7f130404;

    public static int scan_mode_selective_subtitle = 0x7f130405;

    public static int scan_mode_selective_title = 0x7f130406;

    public static int scan_no_findings = 0x7f130407;

    public static int scan_privacy_note = 0x7f130408;

    public static int scan_pua_detail_fmt = 0x7f130409;

    public static int scan_pua_title_fmt = 0x7f13040a;

    public static int scan_result_disclaimer = 0x7f13040b;

    public static int scan_result_fix_all_cta = 0x7f13040c;

    public static int scan_result_good_prefix = 0x7f13040d;

    public static int scan_result_no_risks = 0x7f13040e;

    public static int scan_result_risks_prefix = 0x7f13040f;

    public static int scan_result_score_prefix = 0x7f130410;

    public static int scan_result_title = 0x7f130411;

    public static int scan_risk_score_prefix = 0x7f130412;

    public static int scan_running_title = 0x7f130413;

    public static int scan_selected_prefix = 0x7f130414;

    public static int scan_start = 0x7f130415;

    public static int scan_step_apps = 0x7f130416;

    public static int scan_step_completed = 0x7f130417;

    public static int scan_step_finalizing = 0x7f130418;

    public static int scan_step_integrity = 0x7f130419;

    public static int scan_step_settings = 0x7f13041a;

    public static int scan_step_storage = 0x7f13041b;

    public static int scan_step_threats = 0x7f13041c;

    public static int scan_what_full = 0x7f13041d;

    public static int scan_what_header = 0x7f13041e;

    public static int scan_what_quick = 0x7f13041f;

    public static int scan_what_selective = 0x7f130420;

    public static int screen_about_privacy_pro = 0x7f130421;

    public static int screen_about_privacy_pro_subtitle = 0x7f130422;

    public static int screen_all_features = 0x7f130423;

    public static int screen_authenticator = 0x7f130424;

    public static int screen_features = 0x7f130425;

    public static int screen_help_feedback = 0x7f130426;

    public static int screen_home = 0x7f130427;

    public static int screen_notifications = 0x7f130428;

    public static int screen_open_source_licenses = 0x7f130429;

    public static int screen_open_source_licenses_note = 0x7f13042a;

    public static int screen_open_source_licenses_subtitle = 0x7f13042b;

    public static int screen_privacy_ai = 0x7f13042c;

    public static int screen_privacy_policy = 0x7f13042d;

    public static int screen_scam_phishing = 0x7f13042e;

    public static int screen_scan_device = 0x7f13042f;

    public static int screen_settings = 0x7f130430;

    public static int screen_terms_conditions = 0x7f130431;

    public static int screen_upgrade_pro = 0x7f130432;

    public static int screen_vault = 0x7f130433;

    public static int screen_whats_new = 0x7f130434;

    public static int search_features_placeholder = 0x7f130435;

    public static int settings_about_privacy_pro_subtitle = 0x7f13043b;

    public static int settings_about_privacy_pro_title = 0x7f13043c;

    public static int settings_cloud_ai_free_hint = 0x7f13043d;

    public static int settings_cloud_ai_subtitle_off = 0x7f13043e;

    public static int settings_cloud_ai_subtitle_on = 0x7f13043f;

    public static int settings_cloud_ai_title = 0x7f130440;

    public static int settings_cloud_ai_toggle_off = 0x7f130441;

    public static int settings_cloud_ai_toggle_on = 0x7f130442;

    public static int settings_legal_licenses_subtitle = 0x7f130443;

    public static int settings_legal_licenses_title = 0x7f130444;

    public static int settings_legal_privacy_policy_subtitle = 0x7f130445;

    public static int settings_legal_privacy_policy_title = 0x7f130446;

    public static int settings_legal_section_title = 0x7f130447;

    public static int settings_legal_terms_subtitle = 0x7f130448;

    public static int settings_legal_terms_title = 0x7f130449;

    public static int tab_all_features = 0x7f1305bf;

    public static int tab_home = 0x7f1305c0;

    public static int tab_settings = 0x7f1305c1;

    public static int tab_vault = 0x7f1305c2;

    public static int terms_section_acceptance_body = 0x7f1305c4;

    public static int terms_section_acceptance_title = 0x7f1305c5;

    public static int terms_section_account_body = 0x7f1305c6;

    public static int terms_section_account_title = 0x7f1305c7;

    public static int terms_section_ai_body = 0x7f1305c8;

    public static int terms_section_ai_title = 0x7f1305c9;

    public static int terms_section_billing_body = 0x7f1305ca;

    public static int terms_section_billing_title = 0x7f1305cb;

    public static int terms_section_changes_body = 0x7f1305cc;

    public static int terms_section_changes_title = 0x7f1305cd;

    public static int terms_section_content_body = 0x7f1305ce;

    public static int terms_section_content_title = 0x7f1305cf;

    public static int terms_section_disclaimer_body = 0x7f1305d0;

    public static int terms_section_disclaimer_title = 0x7f1305d1;

    public static int terms_section_eligibility_body = 0x7f1305d2;

    public static int terms_section_eligibility_title = 0x7f1305d3;

    public static int terms_section_ip_body = 0x7f1305d4;

    public static int terms_section_ip_title = 0x7f1305d5;

    public static int terms_section_law_body = 0x7f1305d6;

    public static int terms_section_law_title = 0x7f1305d7;

    public static int terms_section_liability_body = 0x7f1305d8;

    public static int terms_section_liability_title = 0x7f1305d9;

    public static int terms_section_license_body = 0x7f1305da;

    public static int terms_section_license_title = 0x7f1305db;

    public static int terms_section_termination_body = 0x7f1305dc;

    public static int terms_section_termination_title = 0x7f1305dd;

    public static int terms_section_thirdparty_body = 0x7f1305de;

    public static int terms_section_thirdparty_title = 0x7f1305df;

    public static int terms_section_use_body = 0x7f1305e0;

    public static int terms_section_use_title = 0x7f1305e1;

    public static int terms_subtitle = 0x7f1305e2;

    public static int update_reminder_body = 0x7f1305e5;

    public static int update_reminder_skip = 0x7f1305e6;

    public static int update_reminder_starting = 0x7f1305e7;

    public static int update_reminder_title = 0x7f1305e8;

    public static int update_reminder_update = 0x7f1305e9;

    public static int update_reminder_version = 0x7f1305ea;

    public static int upgrade_add_device_cta = 0x7f1305eb;

    public static int upgrade_add_device_note = 0x7f1305ec;

    public static int upgrade_add_device_plan_fmt = 0x7f1305ed;

    public static int upgrade_add_device_sheet_fmt = 0x7f1305ee;

    public static int upgrade_add_device_subtitle = 0x7f1305ef;

    public static int upgrade_add_device_title = 0x7f1305f0;

    public static int upgrade_badge_active = 0x7f1305f1;

    public static int upgrade_badge_lifetime_limited = 0x7f1305f2;

    public static int upgrade_badge_monthly_50_off = 0x7f1305f3;

    public static int upgrade_badge_yearly_50_off = 0x7f1305f4;

    public static int upgrade_best_value = 0x7f1305f5;

    public static int upgrade_cta_continue = 0x7f1305f6;

    public static int upgrade_cta_pay_now = 0x7f1305f7;

    public static int upgrade_cta_select_plan = 0x7f1305f8;

    public static int upgrade_err_billing_context = 0x7f1305f9;

    public static int upgrade_err_stripe_context = 0x7f1305fa;

    public static int upgrade_hero_subtitle = 0x7f1305fb;

    public static int upgrade_hero_title = 0x7f1305fc;

    public static int upgrade_method_google_play = 0x7f1305fd;

    public static int upgrade_method_header = 0x7f1305fe;

    public static int upgrade_method_stripe = 0x7f1305ff;

    public static int upgrade_plan_lifetime = 0x7f130600;

    public static int upgrade_plan_lifetime_sub = 0x7f130601;

    public static int upgrade_plan_monthly = 0x7f130602;

    public static int upgrade_plan_monthly_sub = 0x7f130603;

    public static int upgrade_plan_yearly = 0x7f130604;

    public static int upgrade_plan_yearly_sub = 0x7f130605;

    public static int upgrade_premium_activated = 0x7f130606;

    public static int upgrade_price_lifetime_original = 0x7f130607;

    public static int upgrade_price_lifetime_sale = 0x7f130608;

    public static int upgrade_price_monthly_original = 0x7f130609;

    public static int upgrade_price_monthly_sale = 0x7f13060a;

    public static int upgrade_price_yearly_original = 0x7f13060b;

    public static int upgrade_price_yearly_sale = 0x7f13060c;

    public static int upgrade_selected_plan_prefix = 0x7f13060d;

    public static int vault_a11y_chrome_snack = 0x7f13060e;

    public static int vault_a11y_panel_close = 0x7f13060f;

    public static int vault_a11y_panel_subtitle = 0x7f130610;

    public static int vault_a11y_panel_title = 0x7f130611;

    public static int vault_a11y_service_description = 0x7f130612;

    public static int vault_a11y_service_label = 0x7f130613;

    public static int vault_a11y_settings_snack = 0x7f130614;

    public static int vault_a11y_settings_subtitle = 0x7f130615;

    public static int vault_a11y_settings_title = 0x7f130616;

    public static int vault_a11y_untitled = 0x7f130617;

    public static int vault_action_export_passwords_subtitle = 0x7f130618;

    public static int vault_action_export_passwords_title = 0x7f130619;

    public static int vault_action_import_passwords_subtitle = 0x7f13061a;

    public static int vault_action_import_passwords_title = 0x7f13061b;

    public static int vault_add_new = 0x7f13061c;

    public static int vault_address_copied_full = 0x7f13061d;

    public static int vault_address_copy_full = 0x7f13061e;

    public static int vault_autofill_address_title = 0x7f13061f;

    public static int vault_autofill_card_title = 0x7f130620;

    public static int vault_autofill_generate_subtitle = 0x7f130621;

    public static int vault_autofill_open_app = 0x7f130622;

    public static int vault_autofill_otp_title = 0x7f130623;

    public static int vault_autofill_save_failed = 0x7f1307c6;

    public static int vault_autofill_settings_snack = 0x7f130624;

    public static int vault_autolock_opt_10m = 0x7f130625;

    public static int vault_autolock_opt_1m = 0x7f130626;

    public static int vault_autolock_opt_30m = 0x7f130627;

    public static int vault_autolock_opt_5m = 0x7f130628;

    public static int vault_autolock_opt_60m = 0x7f130629;

    public static int vault_autolock_opt_never = 0x7f13062a;

    public static int vault_autolock_opt_now = 0x7f13062b;

    public static int vault_autolock_snack_locked = 0x7f13062c;

    public static int vault_biometric_canceled = 0x7f13062d;

    public static int vault_biometric_error_unsupported = 0x7f13062e;

    public static int vault_biometric_error_unsupported_hw = 0x7f13062f;

    public static int vault_biometric_prompt_description = 0x7f130630;

    public static int vault_biometric_prompt_subtitle = 0x7f130631;

    public static int vault_biometric_prompt_title = 0x7f130632;

    public static int vault_biometric_verifying = 0x7f130633;

    public static int vault_brand_amex = 0x7f130634;

    public static int vault_brand_diners = 0x7f130635;

    public static int vault_brand_discover = 0x7f130636;

    public static int vault_brand_jcb = 0x7f130637;

    public static int vault_brand_mastercard = 0x7f130638;

    public static int vault_brand_other = 0x7f130639;

    public static int vault_brand_selector_default = 0x7f13063a;

    public static int vault_brand_selector_label = 0x7f13063b;

    public static int vault_brand_unionpay = 0x7f13063c;

    public static int vault_brand_visa = 0x7f13063d;

    public static int vault_browser_continue = 0x7f13063e;

    public static int vault_browser_instructions_brave = 0x7f13063f;

    public static int vault_browser_instructions_bromite = 0x7f130640;

    public static int vault_browser_instructions_chrome = 0x7f130641;

    public static int vault_browser_instructions_duckduckgo = 0x7f130642;

    public static int vault_browser_instructions_edge = 0x7f130643;

    public static int vault_browser_instructions_firefox = 0x7f130644;

    public static int vault_browser_instructions_kiwi = 0x7f130645;

    public static int vault_browser_instructions_opera = 0x7f130646;

    public static int vault_browser_instructions_other = 0x7f130647;

    public static int vault_browser_instructions_samsung = 0x7f130648;

    public static int vault_browser_instructions_title = 0x7f130649;

    public static int vault_browser_instructions_tor = 0x7f13064a;

    public static int vault_browser_instructions_uc = 0x7f13064b;

    public static int vault_browser_instructions_via = 0x7f13064c;

    public static int vault_browser_instructions_vivaldi = 0x7f13064d;

    public static int vault_browser_instructions_yandex = 0x7f13064e;

    public static int vault_card_copied_number = 0x7f13064f;

    public static int vault_card_copy_number = 0x7f130650;

    public static int vault_card_cvv_unknown = 0x7f130651;

    public static int vault_card_expires = 0x7f130652;

    public static int vault_card_number_unknown = 0x7f130653;

    public static int vault_card_reveal_number = 0x7f130654;

    public static int vault_card_scan_button = 0x7f130655;

    public static int vault_card_scan_failed = 0x7f130656;

    public static int vault_card_scan_hint = 0x7f130657;

    public static int vault_card_scan_success = 0x7f130658;

    public static int vault_card_scan_unavailable = 0x7f130659;

    public static int vault_cat_addresses = 0x7f13065a;

    public static int vault_cat_addresses_sub = 0x7f13065b;

    public static int vault_cat_cards = 0x7f13065c;

    public static int vault_cat_cards_sub = 0x7f13065d;

    public static int vault_cat_files = 0x7f13065e;

    public static int vault_cat_files_sub = 0x7f13065f;

    public static int vault_cat_passkeys = 0x7f130660;

    public static int vault_cat_passkeys_sub = 0x7f130661;

    public static int vault_cat_passwords = 0x7f130662;

    public static int vault_cat_passwords_sub = 0x7f130663;

    public static int vault_cat_subtitle_export = 0x7f130664;

    public static int vault_cat_subtitle_import = 0x7f130665;

    public static int vault_cat_title_export = 0x7f130666;

    public static int vault_cat_title_import = 0x7f130667;

    public static int vault_clipboard_cleared_after_30s = 0x7f130668;

    public static int vault_coming_soon_subtitle = 0x7f130669;

    public static int vault_coming_soon_title = 0x7f13066a;

    public static int vault_copied = 0x7f13066b;

    public static int vault_cta_add_address = 0x7f13066c;

    public static int vault_cta_add_card = 0x7f13066d;

    public static int vault_cta_add_file = 0x7f13066e;

    public static int vault_cta_add_folder = 0x7f13066f;

    public static int vault_cta_add_passkey = 0x7f130670;

    public static int vault_cta_add_password = 0x7f130671;

    public static int vault_delete_card_body = 0x7f130672;

    public static int vault_delete_card_title = 0x7f130673;

    public static int vault_delete_password_body = 0x7f130674;

    public static int vault_delete_password_title = 0x7f130675;

    public static int vault_deleted = 0x7f130676;

    public static int vault_edit_card_title = 0x7f130677;

    public static int vault_edit_password_title = 0x7f130678;

    public static int vault_empty_addresses_subtitle = 0x7f130679;

    public static int vault_empty_addresses_title = 0x7f13067a;

    public static int vault_empty_cards_subtitle = 0x7f13067b;

    public static int vault_empty_cards_title = 0x7f13067c;

    public static int vault_empty_files_subtitle = 0x7f13067d;

    public static int vault_empty_files_title = 0x7f13067e;

    public static int vault_empty_folders_subtitle = 0x7f13067f;

    public static int vault_empty_folders_title = 0x7f130680;

    public static int vault_empty_passkeys_title = 0x7f130681;

    public static int vault_empty_passwords_subtitle = 0x7f130682;

    public static int vault_empty_passwords_title = 0x7f130683;

    public static int vault_export_empty = 0x7f130684;

    public static int vault_export_failed = 0x7f130685;

    public static int vault_export_result_empty = 0x7f130686;

    public static int vault_export_result_fmt = 0x7f130687;

    public static int vault_export_success_fmt = 0x7f130688;

    public static int vault_export_success_one = 0x7f130689;

    public static int vault_file_action_copy_name = 0x7f13068a;

    public static int vault_file_action_open = 0x7f13068b;

    public static int vault_file_encrypted_flag = 0x7f13068c;

    public static int vault_file_size_bytes = 0x7f13068d;

    public static int vault_file_size_kb = 0x7f13068e;

    public static int vault_file_size_mb = 0x7f13068f;

    public static int vault_filter_addresses = 0x7f130690;

    public static int vault_filter_all = 0x7f130691;

    public static int vault_filter_cards = 0x7f130692;

    public static int vault_filter_files = 0x7f130693;

    public static int vault_filter_folders = 0x7f130694;

    public static int vault_filter_passkeys = 0x7f130695;

    public static int vault_filter_passwords = 0x7f130696;

    public static int vault_folder_back_all = 0x7f130697;

    public static int vault_folder_items_fmt = 0x7f130698;

    public static int vault_folder_label_selector = 0x7f130699;

    public static int vault_folder_selector_none = 0x7f13069a;

    public static int vault_import_empty = 0x7f13069b;

    public static int vault_import_failed = 0x7f13069c;

    public static int vault_import_from_browsers_empty_subtitle = 0x7f13069d;

    public static int vault_import_from_browsers_empty_title = 0x7f13069e;

    public static int vault_import_from_browsers_title = 0x7f13069f;

    public static int vault_import_from_file_btn = 0x7f1306a0;

    public static int vault_import_from_file_subtitle = 0x7f1306a1;

    public static int vault_import_from_file_title = 0x7f1306a2;

    public static int vault_import_from_managers_subtitle = 0x7f1306a3;

    public static int vault_import_from_managers_title = 0x7f1306a4;

    public static int vault_import_limit_fmt = 0x7f1306a5;

    public static int vault_import_permission = 0x7f1306a6;

    public static int vault_import_preview_cancel = 0x7f1306a7;

    public static int vault_import_preview_continue = 0x7f1306a8;

    public static int vault_import_preview_duplicates = 0x7f1306a9;

    public static int vault_import_preview_more = 0x7f1306aa;

    public static int vault_import_preview_subtitle = 0x7f1306ab;

    public static int vault_import_preview_summary = 0x7f1306ac;

    public static int vault_import_preview_title = 0x7f1306ad;

    public static int vault_import_preview_type_password = 0x7f1306ae;

    public static int vault_import_result_fmt = 0x7f1306af;

    public static int vault_import_result_none = 0x7f1306b0;

    public static int vault_import_skipped_fmt = 0x7f1306b1;

    public static int vault_import_subtitle = 0x7f1306b2;

    public static int vault_import_success_fmt = 0x7f1306b3;

    public static int vault_import_success_one = 0x7f1306b4;

    public static int vault_import_title = 0x7f1306b5;

    public static int vault_lock_mode_biometric = 0x7f1306b6;

    public static int vault_lock_mode_password = 0x7f1306b7;

    public static int vault_lock_mode_password_biometric = 0x7f1306b8;

    public static int vault_lock_mode_pattern = 0x7f1306b9;

    public static int vault_lock_mode_pin = 0x7f1306ba;

    public static int vault_lock_mode_pin_biometric = 0x7f1306bb;

    public static int vault_lock_now = 0x7f1306bc;

    public static int vault_lock_required_note = 0x7f1306bd;

    public static int vault_lock_setup_subtitle = 0x7f1306be;

    public static int vault_lock_setup_title = 0x7f1306bf;

    public static int vault_lock_skip = 0x7f1306c0;

    public static int vault_lock_skip_warn = 0x7f1306c1;

    public static int vault_menu_copy_card_expiry = 0x7f1306c2;

    public static int vault_menu_copy_card_last4 = 0x7f1306c3;

    public static int vault_menu_copy_card_name = 0x7f1306c4;

    public static int vault_menu_copy_card_number = 0x7f1306c5;

    public static int vault_menu_copy_password = 0x7f1306c6;

    public static int vault_menu_copy_username = 0x7f1306c7;

    public static int vault_menu_delete = 0x7f1306c8;

    public static int vault_menu_edit = 0x7f1306c9;

    public static int vault_menu_more = 0x7f1306ca;

    public static int vault_menu_move_folder = 0x7f1306cb;

    public static int vault_menu_open_website = 0x7f1306cc;

    public static int vault_menu_password_check = 0x7f1306cd;

    public static int vault_menu_password_generator = 0x7f1306ce;

    public static int vault_menu_share = 0x7f1306cf;

    public static int vault_menu_usage_unlimited_fmt = 0x7f1306d0;

    public static int vault_move_folder_title = 0x7f1306d1;

    public static int vault_moved_to_folder_fmt = 0x7f1306d2;

    public static int vault_moved_to_no_folder = 0x7f1306d3;

    public static int vault_no_username = 0x7f1306d4;

    public static int vault_passkey_ask_to_save = 0x7f1306d5;

    public static int vault_passkey_badge_passkey = 0x7f1306d6;

    public static int vault_passkey_badge_synced = 0x7f1306d7;

    public static int vault_passkey_card_unknown_provider = 0x7f1306d8;

    public static int vault_passkey_copied_credential_id = 0x7f1306d9;

    public static int vault_passkey_empty = 0x7f1306da;

    public static int vault_passkey_header = 0x7f1306db;

    public static int vault_passkey_label_aaguid = 0x7f1306dc;

    public static int vault_passkey_label_created_at = 0x7f1306dd;

    public static int vault_passkey_label_credential_id = 0x7f1306de;

    public static int vault_passkey_label_discoverable = 0x7f1306df;

    public static int vault_passkey_label_note = 0x7f1306e0;

    public static int vault_passkey_label_public_key = 0x7f1306e1;

    public static int vault_passkey_label_rp_name = 0x7f1306e2;

    public static int vault_passkey_label_synced = 0x7f1306e3;

    public static int vault_passkey_label_user_display = 0x7f1306e4;

    public static int vault_passkey_label_user_handle = 0x7f1306e5;

    public static int vault_passkey_label_username = 0x7f1306e6;

    public static int vault_passkey_label_website = 0x7f1306e7;

    public static int vault_passkey_placeholder_credential_id = 0x7f1306e8;

    public static int vault_passkey_placeholder_public_key = 0x7f1306e9;

    public static int vault_passkey_placeholder_user_handle = 0x7f1306ea;

    public static int vault_passkey_required_fields = 0x7f1306eb;

    public static int vault_passkey_saved = 0x7f1306ec;

    public static int vault_passkey_title_add = 0x7f1306ed;

    public static int vault_password_limit_body_free = 0x7f1306ee;

    public static int vault_password_limit_body_lifetime = 0x7f1306ef;

    public static int vault_password_limit_cta = 0x7f1306f0;

    public static int vault_password_limit_not_now = 0x7f1306f1;

    public static int vault_password_limit_title = 0x7f1306f2;

    public static int vault_password_quota_fmt = 0x7f1306f3;

    public static int vault_pattern_clear = 0x7f1306f4;

    public static int vault_pattern_master_cta = 0x7f1306f5;

    public static int vault_pattern_master_empty = 0x7f1306f6;

    public static int vault_pattern_master_hint = 0x7f1306f7;

    public static int vault_pattern_master_saved = 0x7f1306f8;

    public static int vault_pattern_master_subtitle = 0x7f1306f9;

    public static int vault_pattern_master_title = 0x7f1306fa;

    public static int vault_pattern_master_wrong = 0x7f1306fb;

    public static int vault_pattern_selected_count_fmt = 0x7f1306fc;

    public static int vault_pin_master_cta = 0x7f1306fd;

    public static int vault_pin_master_empty = 0x7f1306fe;

    public static int vault_pin_master_hint = 0x7f1306ff;

    public static int vault_pin_master_saved = 0x7f130700;

    public static int vault_pin_master_skip = 0x7f130701;

    public static int vault_pin_master_skipped = 0x7f130702;

    public static int vault_pin_master_subtitle = 0x7f130703;

    public static int vault_pin_master_title = 0x7f130704;

    public static int vault_pin_master_wrong = 0x7f130705;

    public static int vault_placeholder_address_city = 0x7f130706;

    public static int vault_placeholder_address_country = 0x7f130707;

    public static int vault_placeholder_address_label = 0x7f130708;

    public static int vault_placeholder_address_postal = 0x7f130709;

    public static int vault_placeholder_address_recipient = 0x7f13070a;

    public static int vault_placeholder_address_state = 0x7f13070b;

    public static int vault_placeholder_address_street1 = 0x7f13070c;

    public static int vault_placeholder_address_street2 = 0x7f13070d;

    public static int vault_placeholder_card_bin = 0x7f13070e;

    public static int vault_placeholder_card_cvv = 0x7f13070f;

    public static int vault_placeholder_card_exp = 0x7f130710;

    public static int vault_placeholder_card_label = 0x7f130711;

    public static int vault_placeholder_card_last4 = 0x7f130712;

    public static int vault_placeholder_card_name = 0x7f130713;

    public static int vault_placeholder_card_number = 0x7f130714;

    public static int vault_placeholder_file_label = 0x7f130715;

    public static int vault_placeholder_file_note = 0x7f130716;

    public static int vault_placeholder_file_pick = 0x7f130717;

    public static int vault_placeholder_folder_name = 0x7f130718;

    public static int vault_placeholder_folder_parent = 0x7f130719;

    public static int vault_placeholder_password = 0x7f13071a;

    public static int vault_placeholder_title = 0x7f13071b;

    public static int vault_placeholder_username = 0x7f13071c;

    public static int vault_placeholder_website = 0x7f13071d;

    public static int vault_pm_instructions_1password = 0x7f13071e;

    public static int vault_pm_instructions_bitwarden = 0x7f13071f;

    public static int vault_pm_instructions_dashlane = 0x7f130720;

    public static int vault_pm_instructions_keepass = 0x7f130721;

    public static int vault_pm_instructions_other = 0x7f130722;

    public static int vault_pm_instructions_samsungpass = 0x7f130723;

    public static int vault_pm_instructions_stickypassword = 0x7f130724;

    public static int vault_pm_instructions_title = 0x7f130725;

    public static int vault_pm_instructions_web = 0x7f130726;

    public static int vault_pm_open_app = 0x7f130727;

    public static int vault_pm_row_subtitle = 0x7f130728;

    public static int vault_pwcheck_all_good_subtitle = 0x7f130729;

    public static int vault_pwcheck_all_good_title = 0x7f13072a;

    public static int vault_pwcheck_card_all_clear = 0x7f13072b;

    public static int vault_pwcheck_card_cta = 0x7f13072c;

    public static int vault_pwcheck_card_issues_fmt = 0x7f13072d;

    public static int vault_pwcheck_empty = 0x7f13072e;

    public static int vault_pwcheck_empty_count_fmt = 0x7f13072f;

    public static int vault_pwcheck_empty_detail = 0x7f130730;

    public static int vault_pwcheck_fix = 0x7f130731;

    public static int vault_pwcheck_old_count_fmt = 0x7f130732;

    public static int vault_pwcheck_old_detail_fmt = 0x7f130733;

    public static int vault_pwcheck_reused_count_fmt = 0x7f130734;

    public static int vault_pwcheck_reused_group_title_fmt = 0x7f130735;

    public static int vault_pwcheck_reused_section = 0x7f130736;

    public static int vault_pwcheck_score_fair = 0x7f130737;

    public static int vault_pwcheck_score_fmt = 0x7f130738;

    public static int vault_pwcheck_score_strong = 0x7f130739;

    public static int vault_pwcheck_score_weak = 0x7f13073a;

    public static int vault_pwcheck_strength_fair = 0x7f13073b;

    public static int vault_pwcheck_strength_good = 0x7f13073c;

    public static int vault_pwcheck_strength_strong = 0x7f13073d;

    public static int vault_pwcheck_strength_very_weak = 0x7f13073e;

    public static int vault_pwcheck_strength_weak = 0x7f13073f;

    public static int vault_pwcheck_title = 0x7f130740;

    public static int vault_pwcheck_weak_count_fmt = 0x7f130741;

    public static int vault_pwcheck_weak_section = 0x7f130742;

    public static int vault_pwgen_at_least_one_set = 0x7f130743;

    public static int vault_pwgen_copied_message = 0x7f130744;

    public static int vault_pwgen_copy = 0x7f130745;

    public static int vault_pwgen_digits = 0x7f130746;

    public static int vault_pwgen_exclude_ambiguous = 0x7f130747;

    public static int vault_pwgen_length_fmt = 0x7f130748;

    public static int vault_pwgen_length_label = 0x7f130749;

    public static int vault_pwgen_lower_case = 0x7f13074a;

    public static int vault_pwgen_regenerate = 0x7f13074b;

    public static int vault_pwgen_symbols = 0x7f13074c;

    public static int vault_pwgen_title = 0x7f13074d;

    public static int vault_pwgen_upper_case = 0x7f13074e;

    public static int vault_quick_setup_continue = 0x7f13074f;

    public static int vault_quick_setup_enable = 0x7f130750;

    public static int vault_quick_setup_enabled = 0x7f130751;

    public static int vault_quick_setup_subtitle = 0x7f130752;

    public static int vault_quick_setup_title = 0x7f130753;

    public static int vault_restore_success = 0x7f130754;

    public static int vault_save = 0x7f130755;

    public static int vault_saved = 0x7f130756;

    public static int vault_search_empty_subtitle = 0x7f130757;

    public static int vault_search_empty_title = 0x7f130758;

    public static int vault_search_hint = 0x7f130759;

    public static int vault_settings_action_change_password_subtitle = 0x7f13075a;

    public static int vault_settings_action_change_password_title = 0x7f13075b;

    public static int vault_settings_action_change_pattern_subtitle = 0x7f13075c;

    public static int vault_settings_action_change_pattern_title = 0x7f13075d;

    public static int vault_settings_action_change_pin_subtitle = 0x7f13075e;

    public static int vault_settings_action_change_pin_title = 0x7f13075f;

    public static int vault_settings_action_set_password_title = 0x7f130760;

    public static int vault_settings_action_set_pattern_title = 0x7f130761;

    public static int vault_settings_action_set_pin_title = 0x7f130762;

    public static int vault_settings_action_sync_now_subtitle = 0x7f130763;

    public static int vault_settings_action_sync_now_title = 0x7f130764;

    public static int vault_settings_lock_disabled_account = 0x7f130765;

    public static int vault_settings_lock_reset_account = 0x7f130766;

    public static int vault_setup_include_biometric = 0x7f130767;

    public static int vault_setup_password_hint_1 = 0x7f130768;

    public static int vault_setup_password_hint_2 = 0x7f130769;

    public static int vault_setup_password_subtitle = 0x7f13076a;

    public static int vault_setup_password_title = 0x7f13076b;

    public static int vault_setup_pattern_hint_1 = 0x7f13076c;

    public static int vault_setup_pattern_hint_2 = 0x7f13076d;

    public static int vault_setup_pattern_subtitle = 0x7f13076e;

    public static int vault_setup_pattern_title = 0x7f13076f;

    public static int vault_setup_pin_hint_1 = 0x7f130770;

    public static int vault_setup_pin_hint_2 = 0x7f130771;

    public static int vault_setup_pin_subtitle = 0x7f130772;

    public static int vault_setup_pin_title = 0x7f130773;

    public static int vault_setup_save = 0x7f130774;

    public static int vault_setup_save_failed = 0x7f130775;

    public static int vault_setup_saved = 0x7f130776;

    public static int vault_share_card_message = 0x7f130777;

    public static int vault_share_chooser = 0x7f130778;

    public static int vault_share_chooser_card = 0x7f130779;

    public static int vault_share_label_card_cvv = 0x7f13077a;

    public static int vault_share_label_card_expiry = 0x7f13077b;

    public static int vault_share_label_card_name = 0x7f13077c;

    public static int vault_share_label_card_number = 0x7f13077d;

    public static int vault_share_label_password = 0x7f13077e;

    public static int vault_share_label_username = 0x7f13077f;

    public static int vault_share_label_website = 0x7f130780;

    public static int vault_share_password_message = 0x7f130781;

    public static int vault_sync_now_done_fmt = 0x7f130782;

    public static int vault_sync_now_failed = 0x7f130783;

    public static int vault_sync_now_locked = 0x7f130784;

    public static int vault_sync_now_up_to_date = 0x7f130785;

    public static int vault_unlock_cta_biometric = 0x7f130786;

    public static int vault_unlock_cta_password = 0x7f130787;

    public static int vault_unlock_cta_pattern = 0x7f130788;

    public static int vault_unlock_cta_pin = 0x7f130789;

    public static int vault_unlock_empty = 0x7f13078a;

    public static int vault_unlock_hint_password = 0x7f13078b;

    public static int vault_unlock_hint_pin = 0x7f13078c;

    public static int vault_unlock_lock_mode_biometric = 0x7f13078d;

    public static int vault_unlock_lock_mode_biometric_password = 0x7f13078e;

    public static int vault_unlock_lock_mode_biometric_pin = 0x7f13078f;

    public static int vault_unlock_lock_mode_none = 0x7f130790;

    public static int vault_unlock_lock_mode_password = 0x7f130791;

    public static int vault_unlock_lock_mode_pin = 0x7f130792;

    public static int vault_unlock_min_password = 0x7f130793;

    public static int vault_unlock_min_pattern = 0x7f130794;

    public static int vault_unlock_min_pin = 0x7f130795;

    public static int vault_unlock_password_mismatch = 0x7f130796;

    public static int vault_unlock_pattern_hint = 0x7f130797;

    public static int vault_unlock_pattern_mismatch = 0x7f130798;

    public static int vault_unlock_pin_mismatch = 0x7f130799;

    public static int vault_unlock_subtitle = 0x7f13079a;

    public static int vault_unlock_subtitle_password = 0x7f13079b;

    public static int vault_unlock_subtitle_pattern = 0x7f13079c;

    public static int vault_unlock_subtitle_pin = 0x7f13079d;

    public static int vault_unlock_title = 0x7f13079e;

    public static int vault_unlock_too_many = 0x7f13079f;

    public static int vault_unlock_wrong_password = 0x7f1307a0;

    public static int vault_unlock_wrong_pattern = 0x7f1307a1;

    public static int vault_unlock_wrong_pin = 0x7f1307a2;

    public static int vault_validation_address_required = 0x7f1307a3;

    public static int vault_validation_card_required = 0x7f1307a4;

    public static int vault_validation_file_required = 0x7f1307a5;

    public static int vault_validation_folder_required = 0x7f1307a6;

    public static int vault_validation_password_required = 0x7f1307a7;

    public static int welcome_brand_tagline = 0x7f1307a9;

    public static int welcome_get_started = 0x7f1307aa;

    public static int welcome_next = 0x7f1307ab;

    public static int welcome_skip = 0x7f1307ac;

    public static int welcome_slide_ai_body = 0x7f1307ad;

    public static int welcome_slide_ai_title = 0x7f1307ae;

    public static int welcome_slide_privacy_body = 0x7f1307af;

    public static int welcome_slide_privacy_title = 0x7f1307b0;

    public static int welcome_slide_scam_body = 0x7f1307b1;

    public static int welcome_slide_scam_title = 0x7f1307b2;

    public static int welcome_slide_vault_body = 0x7f1307b3;

    public static int welcome_slide_vault_title = 0x7f1307b4;

    public static int whats_new_badge_release = 0x7f1307b5;

    public static int whats_new_chip_new_prefix = 0x7f1307b6;

    public static int whats_new_chip_releases_prefix = 0x7f1307b7;

    public static int whats_new_empty_subtitle = 0x7f1307b8;

    public static int whats_new_empty_title = 0x7f1307b9;

    public static int whats_new_filter_all = 0x7f1307ba;

    public static int whats_new_filter_feature = 0x7f1307bb;

    public static int whats_new_filter_improvement = 0x7f1307bc;

    public static int whats_new_filter_new_tool = 0x7f1307bd;

    public static int whats_new_filter_premium = 0x7f1307be;

    public static int whats_new_filter_security = 0x7f1307bf;

    public static int whats_new_subtitle = 0x7f1307c0;

    public static int whats_new_tap_dismiss = 0x7f1307c1;

    private string() {}
  }

  public static final class style {
    public static int Theme_PrivacyPro = 0x7f140391;

    private style() {}
  }

  public static final class xml {
    public static int autofill_service_metadata = 0x7f160000;

    public static int backup_rules = 0x7f160001;

    public static int data_extraction_rules = 0x7f160003;

    public static int file_paths = 0x7f160004;

    public static int vault_accessibility_service_config = 0x7f16000b;

    private xml() {}
  }
}
