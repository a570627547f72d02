package app.res;

import com.jalralio.accountbook.R;

/**
 * Animation resource ids.
 */
public abstract class Anim {
    public static int fadeIn = R.anim.fade_in;
    public static int listLayout = R.anim.list_layout;
    public static int menuContentIn = R.anim.menu_content_in;
    public static int menuContentOut = R.anim.menu_content_out;
    public static int menuScrollIn = R.anim.menu_scroll_in;
    public static int menuScrollOut = R.anim.menu_scroll_out;
}
