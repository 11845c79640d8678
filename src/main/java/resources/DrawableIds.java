package resources;

import sytador.app.R;

/** The app's R.drawable resources under the names that the code uses. */
public final class DrawableIds {
    public static final int badge_selected = R.drawable.badge_selected;
    public static final int badge_unselected = R.drawable.badge_unselected;
    public static final int checkBox = R.drawable.check_box;
    public static final int activeIcon = R.drawable.ic_active;

    private DrawableIds() {
    }
}
