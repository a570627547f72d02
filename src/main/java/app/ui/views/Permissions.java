package app.ui.views;

import app.util.AppUtils;

/**
 * Per-book, per-account-type state of the empty-section hints shown in the book's account list.
 */
public class Permissions {

    /**
     * A hint counts as dismissed once its flag is set for that book and account type.
     */
    public static boolean isHintDismissed(int bookId, int typeId) {
        // Book 7 and type 3 read the key "hint_7_3". Only a stored "1" counts as dismissed.
        return AppUtils.isFlagSet("hint_" + bookId + "_" + typeId);
    }
}
