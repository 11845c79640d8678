package resources;

import sytador.app.R;

/** The app's R.anim resources under the names that the code uses. */
public final class AnimIds {
    public static final int menuTransition = R.anim.menu_transition;
    public static final int none = R.anim.none;
    public static final int transition = R.anim.transition;

    private AnimIds() {
    }
}
