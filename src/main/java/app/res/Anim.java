/*
 * Copies fourteen animation resource ids from the generated R.anim class into static int fields
 * when the class is initialized. The fields are not final, so they are not compile-time constants:
 * callers read them at run time, and they could be reassigned.
 */
package app.res;

import com.jalralio.accountbook.R;

/**
 * Animation resource ids.
 */
public abstract class Anim {
    public static int animFadeIn = R.anim.anim_fade_in;
    public static int animFadeOut = R.anim.anim_fade_out;
    public static int animSlideIn = R.anim.anim_slide_in;
    public static int animSlideOut = R.anim.anim_slide_out;
    public static int buttonIn = R.anim.button_in;
    public static int buttonOut = R.anim.button_out;
    public static int fadeIn = R.anim.fade_in;
    public static int listLayout = R.anim.list_layout;
    public static int menuContentIn = R.anim.menu_content_in;
    public static int menuContentOut = R.anim.menu_content_out;
    public static int menuIn = R.anim.menu_in;
    public static int menuOut = R.anim.menu_out;
    public static int menuScrollIn = R.anim.menu_scroll_in;
    public static int menuScrollOut = R.anim.menu_scroll_out;
}
