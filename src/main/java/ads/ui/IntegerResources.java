/*
 * Holds named int constants marked as integer resource IDs, one per entry, with no state or
 * behaviour of its own.
 */
package ads.ui;

/**
 * 整数値のリソースID
 */
public final class IntegerResources {

    /**
     * Each field is a compile-time constant, so javac copies its value into every class that reads
     * it; changing a value here only takes effect in callers once they are recompiled as well.
     */
    public static final int abc_config_activityDefaultDur = 2131296256;
    public static final int abc_config_activityShortDur = 2131296257;
    public static final int auto_scroll_icon_duration_milli_sec = 2131296259;
    public static final int bottom_sheet_slide_duration = 2131296260;
    public static final int cancel_button_image_alpha = 2131296261;
    public static final int common_retry_duration_milli_sec = 2131296262;
    public static final int connection_timeout_millis_sec = 2131296264;
    public static final int design_snackbar_text_max_lines = 2131296265;
    public static final int gesture_floating_view_exit_animation_duration = 2131296267;
    public static final int google_play_services_version = 2131296268;
    public static final int info_icon_scroll_horizontal_distance = 2131296270;
    public static final int info_icon_start_x = 2131296271;
    public static final int offline_banner_reload_duration_milli_sec = 2131296276;
    public static final int scroll_icon_duration_milli_sec = 2131296277;
    public static final int status_bar_notification_info_maxnum = 2131296279;

}
