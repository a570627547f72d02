/*
 * Static holders for the theme colors that code reads instead of R. All but channelLightColor hold
 * color resource ids, which still need resolving, such as through AppUtils.getColor.
 */
package app.res;

import com.jalralio.accountbook.R;

/**
 * Theme colors used by code.
 */
public abstract class Settings {
    public static int accentColor = R.color.accent;
    public static int backgroundColor = R.color.surface;
    public static int button_text = R.color.textPrimary;
    /**
     * Unlike its neighbours, this is not a resource id, so passing it to getColor would fail.
     */
    public static int channelLightColor = 0xFF1565C0; // a color value (setLightColor takes ARGB), the primary color
    public static int COLOR_PRIMARY = R.color.primary;
    public static int light_background = R.color.background;
    public static int normal_background = R.color.button_inactive;
    public static int secondaryTextColor = R.color.textSecondary;
    public static int selected_background = R.color.selectedBackground;
    public static int selectedTextColor = R.color.selectedText;
    /**
     * Same resource as button_text.
     */
    public static int textColor = R.color.textPrimary;
}
