/*
 * Exposes two raw resource ids as static, non-final int fields.
 */
package app.res;

import com.jalralio.accountbook.R;

/**
 * Raw resource ids.
 */
public abstract class ActionMenu {
    public static int NOTIFICATION_SOUND = R.raw.notification_sound;
    public static int reportTemplate = R.raw.report_template;
}
