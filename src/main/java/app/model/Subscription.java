/*
 * Parses one subscription record and answers questions about its plan and the store that issued
 * it. Codes read from JSON are checked against fixed sets, and unknown ones are reset: receipt
 * status to -1 and subscription type to 0. Static helpers classify and label plan codes and build
 * a readable description. The instance methods derive the store from receiptType.
 */
package app.model;

import java.util.Date;

import app.res.ResourceIds2;
import app.util.AccountSession;
import app.util.AppUtils;
import org.json.JSONObject;

public class Subscription extends ApiResponse {

    public boolean active = true;
    public Date startDate = null;
    public Date endDate = null;
    public Date creationDate = null;

    public String receiptType = null;
    public String receiptSubType = null;

    public int subscriptionType = 0;

    public int receiptStatus = -1;


    public Subscription(JSONObject json) {
        super(json);

        if (json != null) {
            // Concatenating with "" turns a null from getString into the text "null", so
            // receiptType is not null after this constructor runs with JSON.
            receiptType = "" + getString("receipt_type", json); //  "android.renew"
            startDate = getDate("start_date", json);
            endDate = getDate("end_date", json);
            creationDate = getDate("creation_date", json);

            // Only status 1 counts as active; any other value is inactive.
            active = getInt("status", json) == 1 ? true : false;

            int currentReceiptStatus = getInt("receipt_status", json);
            // Receipt statuses 0–5 are kept; anything else becomes -1.
            if (currentReceiptStatus == 0
                    || currentReceiptStatus == 1
                    || currentReceiptStatus == 2
                    || currentReceiptStatus == 3
                    || currentReceiptStatus == 4
                    || currentReceiptStatus == 5 )
                receiptStatus = currentReceiptStatus;
            else
                receiptStatus = -1;

            // Uses the same null-to-text conversion as receiptType.
            receiptSubType = "" + getString("receipt_substype", json);

            subscriptionType = getInt("subs_type", json);

            // Plan codes 1–6, 101 and 102 are kept; anything else becomes 0.
            switch (subscriptionType) {
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 101:
                case 102:
                    break;
                default:
                    subscriptionType = 0;
            }
        }
    }


    /**
     * Code 1 is not paid, while 2–6, 101 and 102 are. Every other code, including 0, is not paid.
     */
    public static boolean isPaidType(int subscriptionType) {
        switch (subscriptionType) {
            case 1:
                return false;

            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 101:
            case 102:
                return true;
        }

        return false;
    }


    /**
     * Unknown codes map to "??".
     */
    public static String typeLabel(int type) {
        switch (type) {
            case 4:
                return "BOOK100";
            case 3:
                return "BOOK10";
            case 2:
                return "BOOK5";
            case 6:
                return "HOME";
            case 1:
                return "PRO";
            case 5:
                return "BOSS";
            case 101:
                return "MEGA";
            case 102:
                return "MEGA+";
        }

        return "??";
    }

    /**
     * Returns "??" for a null argument. The end date and day count come from
     * AccountSession.getSubscription(), while the plan label and store come from the argument.
     * numDays is the absolute day distance, so past and future end dates both give a positive
     * count. Store text is appended after a blank line only when requested and only when the
     * receipt came from a known store.
     */
    public static String describe(Subscription subscription, boolean appendStoreInfo) {

        if (subscription == null)
            return "??";

        if (AccountSession.getSubscription() == null || AccountSession.getSubscription().endDate == null)
            return "no subs found";

        String endDateStr = AppUtils.formatDate(AccountSession.getSubscription().endDate);
        long numDays = Math.abs(AppUtils.daysSince(AccountSession.getSubscription().endDate));

        String typeLabel = "??";
        if (isPlanType(subscription.subscriptionType))
            typeLabel = typeLabel(subscription.subscriptionType);

        String storeLabel = subscription.isGooglePlay() ? "Google Play" : subscription.isAppStore() ? "AppStore" : "Manual";

        String result = AppUtils.getFormattedString(ResourceIds2.subscriptionDetails, typeLabel, endDateStr, "" + numDays);

        if (appendStoreInfo && subscription.hasStore()) {
            result += "\n\n" + AppUtils.getFormattedString(ResourceIds2.subscriptionStore, storeLabel);
        }

        return result;
    }

    public static boolean isPlanType(int type) {
        switch (type) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 101:
            case 102:
                return true;
        }
        return false;
    }

    // maps the receipt type to the store that issued it
    public String storeName() {
        // Any other receipt type yields null. isGooglePlay and isAppStore call equals on the
        // literal, so a null result just gives false.
        switch (receiptType) {
            case "android.new":
            case "android.renew":
                return "Google";
            case "ios.snew":
            case "ios.srenew":
                return "Apple";
        }

        return null;
    }

    public boolean isGooglePlay() {
        return "Google".equals(storeName());
    }

    public boolean isAppStore() {
        return "Apple".equals(storeName());
    }

    public boolean hasStore() {
        // Prefixing "" turns a null store name into "null" before the switch, because switching on
        // a null String throws NullPointerException.
        switch ("" + storeName()) {
            case "Apple":
            case "Google":
                return true;
        }

        return false;
    }

}
