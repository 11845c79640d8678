package resources;

import sytador.app.R;

/** The app's R.layout resources under the names that the code uses. */
public final class LayoutIds {
    public static final int activityFiles = R.layout.activity_files;
    public static final int activityMain = R.layout.activity_main;
    public static final int activityMenu = R.layout.activity_menu;
    public static final int activity_purchase_info = R.layout.activity_purchase_info;
    public static final int activity_remove_ads = R.layout.activity_remove_ads;
    public static final int dialog = R.layout.dialog;
    public static final int fileItem = R.layout.file_item;
    public static final int filesPanel = R.layout.files_panel;
    public static final int activityTriggerConfig = R.layout.activity_trigger_config;
    public static final int activityAuth = R.layout.activity_auth;

    private LayoutIds() {
    }
}
