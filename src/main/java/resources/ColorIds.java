package resources;

import sytador.app.R;

/** The app's R.color resources under the names that the code uses. */
public final class ColorIds {
    public static final int plan_selected = R.color.plan_selected;
    public static final int plan_unselected = R.color.plan_unselected;

    private ColorIds() {
    }
}
