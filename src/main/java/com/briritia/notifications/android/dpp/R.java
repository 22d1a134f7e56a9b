package com.briritia.notifications.android.dpp;

/** Automatically generated file. DO NOT MODIFY */
public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int ic_launcher=0x7f020000;
        public static final int ic_menu_refresh=0x7f020001;
        public static final int ic_status=0x7f020002;
        public static final int ic_tab_home=0x7f020003;
        public static final int ic_tab_home_selected=0x7f020004;
        public static final int ic_tab_home_unselected=0x7f020005;
        public static final int ic_tab_list_selected=0x7f020006;
        public static final int ic_tab_list_unselected=0x7f020007;
        public static final int ic_tab_messagelist=0x7f020008;
        public static final int splash=0x7f020009;
    }
    public static final class layout {
        public static final int login=0x7f030000;
        public static final int main=0x7f030001;
        public static final int notification_detail=0x7f030002;
        public static final int notification_list=0x7f030003;
        public static final int notification_list_item=0x7f030004;
        public static final int post_text_entry_dialog=0x7f030005;
        public static final int splash=0x7f030006;
    }
    public static final class id {
        public static final int Login_password=0x7f080002;
        public static final int Login_sign_in_button=0x7f080003;
        public static final int Login_username=0x7f080001;
        public static final int RelativeLayout01=0x7f080000;
        public static final int body=0x7f080008;
        public static final int buttonPanel=0x7f080005;
        public static final int embeddedWebView=0x7f080004;
        public static final int post_text=0x7f08000c;
        public static final int received=0x7f080007;
        public static final int received_date=0x7f08000a;
        public static final int received_time=0x7f08000b;
        public static final int splash_imageView=0x7f08000d;
        public static final int subject=0x7f080006;
        public static final int summary=0x7f080009;
    }
    public static final class color {
        public static final int NotificationListBackplateUnreadColor=0x7f050001;
        public static final int splash_background=0x7f050000;
    }
    public static final class string {
        public static final int about_dialog_message=0x7f060012;
        public static final int about_dialog_title=0x7f060011;
        public static final int account_category_title=0x7f060013;
        public static final int actionwebview_error_dialog_message=0x7f060037;
        public static final int app_name=0x7f060000;
        public static final int cancel=0x7f060005;
        public static final int close=0x7f060003;
        public static final int create_account_button=0x7f060018;
        public static final int current_user_signed_in=0x7f060015;
        public static final int current_user_signed_out=0x7f060014;
        public static final int delete_all_button=0x7f06001a;
        public static final int delete_all_button_summary=0x7f06001b;
        public static final int delete_all_dialog_message=0x7f060008;
        public static final int delete_all_dialog_title=0x7f060007;
        public static final int delete_all_success_message=0x7f060009;
        public static final int done=0x7f060004;
        public static final int fetching_location_message=0x7f06003a;
        public static final int home_tab_title=0x7f06000a;
        public static final int homeview_error_dialog_message=0x7f06000c;
        public static final int location_disabled_dialog_message=0x7f06003c;
        public static final int location_disabled_dialog_title=0x7f06003b;
        public static final int location_send_confirm=0x7f060042;
        public static final int location_send_default_success=0x7f06003e;
        public static final int location_send_error=0x7f06003d;
        public static final int login_failed_message=0x7f060031;
        public static final int login_failed_title=0x7f060030;
        public static final int login_password_label=0x7f06002c;
        public static final int login_progress_message=0x7f06002f;
        public static final int login_sign_in_button=0x7f06002d;
        public static final int login_successful_message=0x7f06002e;
        public static final int login_username_label=0x7f06002b;
        public static final int media_send_default_success=0x7f060040;
        public static final int media_send_error=0x7f06003f;
        public static final int media_send_progress_title=0x7f060041;
        public static final int messages_category_title=0x7f060019;
        public static final int network_category_title=0x7f06001c;
        public static final int network_error=0x7f060006;
        public static final int no=0x7f060002;
        public static final int notification_detail_title=0x7f060032;
        public static final int notification_ringtone_summary=0x7f060025;
        public static final int notification_ringtone_title=0x7f060024;
        public static final int notification_vibration_summary=0x7f060023;
        public static final int notification_vibration_title=0x7f060022;
        public static final int notifications_tab_title=0x7f06000b;
        public static final int options_about_title=0x7f06000e;
        public static final int options_delete_all_title=0x7f060010;
        public static final int options_refresh_title=0x7f06000f;
        public static final int options_settings_title=0x7f06000d;
        public static final int polling_enabled_summary=0x7f06001e;
        public static final int polling_enabled_title=0x7f06001d;
        public static final int polling_interval_dialog_title=0x7f060021;
        public static final int polling_interval_summary=0x7f060020;
        public static final int polling_interval_title=0x7f06001f;
        public static final int post_url_failure_dialog_message=0x7f060034;
        public static final int post_url_failure_dialog_title=0x7f060033;
        public static final int post_url_success_dialog_message=0x7f060036;
        public static final int post_url_success_dialog_title=0x7f060035;
        public static final int sign_in_button=0x7f060016;
        public static final int sign_out_button=0x7f060017;
        public static final int sign_out_cancel_button=0x7f06002a;
        public static final int sign_out_delete_messages_button=0x7f060028;
        public static final int sign_out_dialog_message=0x7f060027;
        public static final int sign_out_dialog_title=0x7f060026;
        public static final int sign_out_keep_messages_button=0x7f060029;
        public static final int status_banner_message=0x7f060038;
        public static final int status_title=0x7f060039;
        public static final int yes=0x7f060001;
    }
    public static final class style {
        public static final int NotificationDetailBody=0x7f070006;
        public static final int NotificationDetailDate=0x7f070005;
        public static final int NotificationDetailSubject=0x7f070004;
        public static final int NotificationListDate=0x7f070002;
        public static final int NotificationListSubject=0x7f070000;
        public static final int NotificationListSummary=0x7f070001;
        public static final int NotificationListTime=0x7f070003;
    }
    public static final class array {
        public static final int polling_interval_labels=0x7f040000;
        public static final int polling_interval_labels_minute=0x7f040002;
        public static final int polling_interval_values=0x7f040001;
        public static final int polling_interval_values_minute=0x7f040003;
    }
}
