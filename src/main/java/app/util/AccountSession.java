/*
 * Holds app-wide account state and helpers as static members. Settings such as the lock flag,
 * passcode hash, biometric flag, dark mode, intro flag and confirm code are read and written
 * through AppUtils preferences. Subscription and plan checks are derived from the current user
 * held by AppSession. Sign-in, credential change and refresh send the device payload from
 * buildUserPayload, and a valid returned User is stored by storeUser. cacheCurrentUser snapshots
 * the current user into pendingUser so that a later logConfirmation can tell whether the account
 * changed and how old it is; logConfirmation then clears the snapshot.
 */
package app.util;

import I0.DefterApi;
import app.model.ApiResponse;
import app.model.Subscription;
import app.model.User;
import app.model.Workspace;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;

import androidx.appcompat.app.AppCompatDelegate;

import com.jalralio.accountbook.services.fcm.HDFirebaseMessagingService;
import com.google.android.gms.common.util.ArrayUtils;

import java.util.Currency;
import java.util.Locale;

import org.json.JSONObject;

public abstract class AccountSession {
    /**
     * Read only by buildUserPayload to pick usage_type; any value other than Personal, Small or
     * Medium, including Undefined, is sent as "small".
     */
    public static Workspace.AccountType plan =
        Workspace.AccountType.Undefined;
    /**
     * When true, logConfirmation logs FirstRegister instead of LateRegister and resets this to
     * false.
     */
    public static boolean firstRegister = false; //consumed once
    /**
     * Snapshot set by cacheCurrentUser and compared with the current user by isOtherAccount;
     * logConfirmation also uses its creation date for the late-day bucket and then sets it back to
     * null.
     */
    private static User pendingUser = null;

    public static boolean loaded = false;

    /**
     * Active only needs the latest subscription to report hasStore, while isSubscriptionValid
     * below requires isGooglePlay; both are false when there is no user or subscription.
     */
    public static boolean isSubscriptionActive() {
        Subscription sub=getSubscription();
        return sub != null && sub.hasStore();
    }
    public static boolean isSubscriptionValid() {
        Subscription sub=getSubscription();
        return sub != null && sub.isGooglePlay();
    }
    public static boolean hasSessionToken() {
        return !AppUtils.isEmpty(AppSession.getToken());
    }
    /**
     * Unlocking writes null, and isLocked treats any non-null stored value as locked.
     */
    public static void setLocked(boolean v) { AppUtils.putPref("locked", v?"1":null); }
    public static boolean isIntroShown() {
        return "1".equals(AppUtils.getPrefString("intro_shown5"));
    }
    public static boolean isLocked() {
        return AppUtils.getPrefString("locked") != null;
    }
    public static boolean hasPasscode() { //passcode set
        return AppUtils.getPrefString("passmd5") != null;
    }
    /**
     * The new passcode is stored as an md5 hash. If a hash already exists, passcode2 must hash to
     * it or nothing changes and false is returned. With no stored hash, passcode2 is not checked.
     */
    public static boolean savePasscode(String passcode, String passcode2) {
        if(passcode == null) return false;
        passcode = AppUtils.md5(passcode);
        String passcode2md5 = AppUtils.md5(passcode2);
        String passmd5=AppUtils.getPrefString("passmd5");
        if(passmd5 != null && !passmd5.equals(passcode2md5))
            return false;
        AppUtils.putPref("passmd5", passcode);
        return true;
    }
    public static boolean isPhoneNumber(String login) {
        if(AppUtils.isEmpty(login)) return false;
        login=login.trim();
        // The match runs on the trimmed text: "+905551234567" passes, while "12345" (five digits)
        // and "555 1234" (inner space) fail.
        return login.matches("^\\+?[0-9]{6,}$");
    }
    public static boolean isValidLogin(String handle) { //mail or phone
        if(AppUtils.isEmpty(handle)) return false;
        String text=handle.trim();
        return (AppUtils.isValidEmail(text) || isPhoneNumber(text));
    }
    public static boolean isConfirmed() {
        User user=getUser();
        return (user!=null && user.phoneConfirmed);
    }
    public static void saveConfirmCode(String code) {
        AppUtils.putPref("WAITING_FOR_CONFIRM_CODE", code);
    }
    public static String getConfirmCode() {
        return AppUtils.getPrefString("WAITING_FOR_CONFIRM_CODE");
    }
    public static String getSubscriptionLabel(boolean withTime) {
        if(getUser() == null) return "??";
        Subscription lastSub=getSubscription();
        if(lastSub == null || lastSub.endDate == null) return("no subs found");
        return Subscription.describe(lastSub, withTime);
    }
    /**
     * "otp" becomes login-otp or signup-otp depending on isOtherAccount, "login" becomes
     * login-pass, and "unconfirmed" keeps its name. Any other action is blanked so it falls into
     * the undefined branch below.
     */
    public static void logConfirmation(String action, String entry) {  //action: otp, login or unconfirmed
        String helperStr="";
        switch(action) {
            case "otp":
                action=isOtherAccount()?"login-otp":"signup-otp";
                helperStr=isOtherAccount()?"login-purpose:"+entry:"signup-purpose:"+entry;
                break;
            case "login":
                action="login-pass";
                helperStr="login-purpose:"+entry;
                break;
            case "unconfirmed":
                helperStr = "unconfirmed-purpose:" + entry;
                break;
            default:
                action="";
                break;
        }
        // Unknown actions get a login or signup "undefined" type with the matching purpose string.
        if(AppUtils.isEmpty(action)) {
            action = isOtherAccount() ? "login-undefined" : "signup-undefined";
            helperStr=isOtherAccount()?"login-purpose:"+entry:"signup-purpose:"+entry;
        }
        // A first registration logs once and consumes the flag. Otherwise LateRegister is logged,
        // but only when there is no snapshot or the snapshot user was not yet phone-confirmed.
        if(firstRegister) {
            Analytics.logEventWithParams("FirstRegister",
                "confirmation-type:"+action,
                helperStr,
                "confirmation-purpose:"+entry);
            firstRegister = false;
        }
        else {
            String howLate="undefined";
            if(pendingUser != null) {
                // Bucket by account age: 0 days gives first-day, 1 gives second-day, 3 gives
                // first-week, 10 gives first-month and 45 gives month-more.
                long ddiff = AppUtils.daysSince(pendingUser.creationDate);
                if(ddiff < 1) howLate="first-day";
                else if(ddiff < 2) howLate="second-day"; //ikinci gün
                else if(ddiff < 7) howLate="first-week"; //bir hafta içinde
                else if(ddiff < 30) howLate="first-month"; //bir ay içinde
                else howLate = "month-more"; //bir aydan fazla önce
            }
            //log only if late register (no current)
            if(pendingUser==null || !pendingUser.phoneConfirmed)
                Analytics.logEventWithParams("LateRegister",
                    "confirmation-type:"+action,
                    helperStr,
                    "confirmation-purpose:"+entry,
                    "late-day-diff:"+howLate);
        }
        // Cleared so the next confirmation does not reuse an old snapshot.
        pendingUser = null;
    }
    /**
     * Returns without calling the callback when the login is neither an email nor a phone number,
     * or the password is empty. The callback receives the user even when storeUser rejects it as
     * invalid.
     */
    public static void signIn(String login, String pass, final DefterApi.Callback callback) {
        if(!isValidLogin(login) || AppUtils.isEmpty(pass)) return;
        AppUtils.getStore().login(login, pass, buildUserPayload(),
            new DefterApi.Callback() {
                @Override public void onResult(Object result) {
                    handle((User) result);
                }
                public void handle(User user) {
                    storeUser(user);
                    if(callback != null) callback.onResult(user);
                }});
    }
    /**
     * The store is only updated for a valid user, but the callback receives the result either way.
     */
    public static void changeCredentials(String login, String password, final DefterApi.Callback callback) {
        AppUtils.getStore().confirmPhoneNumber(login, password, buildUserPayload(),
            new DefterApi.Callback() {
                @Override public void onResult(Object result) {
                    handle((User) result);
                }
                public void handle(User user) {
                    if(user.isValid()) storeUser(user);
                    if(callback != null) callback.onResult(user);
                }});
    }
    /**
     * The response is ignored, so callers get no signal of success or failure.
     */
    public static void updateAccount(String name, String value, boolean toggle) {
        AppUtils.getStore().setUserProperty(name, value, toggle, new DefterApi.Callback() {
            @Override public void onResult(Object result) {
                handle((ApiResponse) result);
            }
            public void handle(ApiResponse response) {
            }});
    }
    /**
     * Returns false for a null response; it is true only for the plan error code.
     */
    public static boolean isSpecialError(ApiResponse apiResponse) {
        if(apiResponse != null && apiResponse.errorCode == PLAN_ERROR) {
            return true;
        }
        return false;
    }
    private final static int PLAN_ERROR= -40338;
    /**
     * Returns the latest subscription's subscriptionType, or 0 when there is no user or
     * subscription.
     */
    public static int getPlanLimit() {
        Subscription sub=getSubscription();
        if(sub == null) return 0;
        return sub.subscriptionType;
    }
    /**
     * Disabling writes an empty string, and isBiometricEnabled accepts only "1".
     */
    public static void setBiometric(boolean value) {
        AppUtils.putPref("biometric", value?"1":"");
    }
    public static boolean isBiometricEnabled() {
        return "1".equals(AppUtils.getPrefString("biometric"));
    }
    public static boolean hasPaidPlan() {
        User user=getUser();
        return (user != null && Subscription.isPaidType(user.subscriptionState));
    }
    /**
     * Returns early when there is no user, the offset is empty, or the offset already equals
     * user.timezone. A stored timezone of "" or "0" with offset "+0000" also counts as unchanged.
     * For example, "0" with "+0300" triggers the update. A valid reply replaces the session user
     * directly, leaving the token and period as they are.
     */
    public static void updateTimezone() {
        User user=getUser();
        final String zoneOffset=AppUtils.getTimeZoneOffset();
        if(user==null || AppUtils.isEmpty(zoneOffset) || ("" + zoneOffset).equals(user.timezone)) return;
        if("".equals(user.timezone) || "0".equals(user.timezone)) {
            if(("" + zoneOffset).equals("+0000")) return;
        }
        AppUtils.getStore().updateTimezone(zoneOffset, new DefterApi.Callback() {
            @Override public void onResult(Object result) {
                handle((User) result);
            }
            public void handle(User user) {
                if(user.isValid())
                    AppSession.getInstance().setUser(user);
            }});
    }
    public static boolean isSpecialPlan() {
        User user=getUser();
        return (user != null && Subscription.isPlanType(user.subscriptionState));
    }
    /**
     * The preference has three states: empty means follow the system, "1" means dark, and "2"
     * (from setDarkMode(false)) means light. System mode reads the uiMode night bits and counts as
     * light when no context is available or reading fails.
     */
    public static boolean isDarkModeOn(Context context) {
        if(AppUtils.isEmpty(AppUtils.getPrefString("dark_mode"))) { //auto:systemSetting
            if(context == null) context=AppUtils.getAppContext();
            int nightModeFlags=0;
            if(context != null) try {
                nightModeFlags=(context.getResources().getConfiguration().uiMode &
                    Configuration.UI_MODE_NIGHT_MASK);
            } catch(Exception e) {}
            return (nightModeFlags == Configuration.UI_MODE_NIGHT_YES);
        }
        return isDarkMode();
    }
    public static boolean isDarkMode() {
        return "1".equals(AppUtils.getPrefString("dark_mode"));
    }
    public static void clearDarkMode() {
        AppUtils.putPref("dark_mode", "");
    }
    public static void markIntroShown() {
        AppUtils.putPref("intro_shown5", "1");
    }
    /**
     * Does nothing while the preference has never been written (null). An empty value, as written
     * by clearDarkMode, maps to follow-system, "1" to night and anything else to day.
     */
    public static void applyDarkModeTheme() {
        if(AppUtils.getPrefString("dark_mode") == null) return;
        int darkModeOrdinal=AppUtils.isEmpty(AppUtils.getPrefString("dark_mode")) ?
            AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM : isDarkMode() ?
            AppCompatDelegate.MODE_NIGHT_YES : AppCompatDelegate.MODE_NIGHT_NO;
        AppCompatDelegate.setDefaultNightMode(darkModeOrdinal);
    }
    public static void setDarkMode(boolean value) {
        AppUtils.putPref("dark_mode", value?"1":"2");
    }
    /**
     * After storing the result, it snapshots the now-current user into pendingUser, so a following
     * logConfirmation compares against this user. If the result is invalid, the snapshot is of the
     * previous user.
     */
    public static void refreshUser(final DefterApi.Callback callback) {
        AppUtils.getStore().registerUser(buildUserPayload(),
            new DefterApi.Callback() {
                @Override public void onResult(Object result) {
                    handle((User) result);
                }
                public void handle(User user) {
                    storeUser(user);
                    cacheCurrentUser();
                    if(callback != null) callback.onResult(user);
                }});
    }
    public static Subscription getSubscription() {
        User user=getUser();
        return (user != null) ? user.getLatestSubscription() : null;
    }
    /**
     * False when either hash is empty, so no input matches while no passcode is saved.
     */
    public static boolean checkPasscode(String passcode2) {
        String passcode1=AppUtils.md5(passcode2),
        passcode2md5=AppUtils.getPrefString("passmd5");
        return !AppUtils.isEmpty(passcode1) && !AppUtils.isEmpty(passcode2md5) &&
            passcode2md5.equals(passcode1);
    }
    public static void cacheCurrentUser() {
        pendingUser=getUser();
    }
    /**
     * True only when both users exist, the snapshot has a real id (not -1), and the ids differ,
     * meaning the sign-in landed on a different account.
     */
    private static boolean isOtherAccount() {
        User user=getUser();
        return (user != null && pendingUser != null &&
            pendingUser.userId != -1 &&
            pendingUser.userId != user.userId);
    }
    /**
     * Workspace (book) of the current period in AppSession; its account type name is reported by
     * logUserProperties.
     */
    private static Workspace getPlanConfig() {
        return AppSession.getInstance().getPeriod().book;
    }
    public static boolean isTurkishLocale() {
        return ArrayUtils.contains(new String[]{"TR"}, ""+Locale.getDefault().getCountry());
    }
    /**
     * Builds the registration payload sent by signIn, changeCredentials and refreshUser. The
     * currency falls back to "USD" when the default locale has no currency, and notif_token is
     * added only when a push token exists. A JSON error leaves a partly filled object. Each call
     * also logs a UserRegister analytics event.
     */
    private static JSONObject buildUserPayload() {
        String planName;
        switch (AccountSession.plan) {
            case Personal:     planName="personal"; break;
            case Small:         planName="small"; break;
            case Medium:        planName="medium"; break;
            default:            planName="small"; break;
        }
        JSONObject userData=new JSONObject();
        String deviceName=Build.MODEL;

        String pushToken=HDFirebaseMessagingService.getPushToken();
        String offsetAsTimezone=AppUtils.getTimeZoneOffset();
        String unitCode="USD";
        try {
            unitCode=Currency.getInstance(Locale.getDefault()).getCurrencyCode();
        } catch(Exception e) {}
        try {
            String osVersion=Build.VERSION.RELEASE;
            String userAgent="android ["+osVersion+"]["+deviceName+"]["+Locale.getDefault()+"][v12.0.4]";
            userData.put("user_agent", userAgent);
            userData.put("os", "android");
            userData.put("app_name", "defter");
            userData.put("version", osVersion); //os version
            userData.put("app_version", "12.0.4");
            userData.put("language", Locale.getDefault());
            userData.put("unit_code", unitCode);
            userData.put("device", deviceName);
            userData.put("timezone", offsetAsTimezone);
            userData.put("usage_type", planName);
            if(!AppUtils.isEmpty(pushToken)) userData.put("notif_token", pushToken);
        } catch(Exception e) {}
        Analytics.logEventWithParams("UserRegister",
            "unit-code:"+unitCode,
            "local-time:"+offsetAsTimezone,
            "usage-type:"+planName);
        return userData;
    }
    private static User getUser() {
        return AppSession.getInstance().getUser();
    }
    /**
     * Invalid users are ignored. The session token is replaced only by a non-empty token, after
     * which a new push token is requested. The period index is reset to 0 for the newly set user.
     */
    private static void storeUser(User user) {
        if(user.isValid()) {
            AppSession appContext=AppSession.getInstance();
            if(!AppUtils.isEmpty(user.token)) {
                AppSession.setToken(user.token);
                HDFirebaseMessagingService.requestPushToken();
            }
            appContext.setUser(user);
            appContext.setPeriod(0);
        }
    }

    public static void markAddTransactionShown() {
        AppUtils.putPref("cm_add_transaction_shown", "1");
    }
    /**
     * Sets the analytics user id and usage type. The subscription label stays "unconfirmed" unless
     * the phone is confirmed; then subscriptionState is mapped to a name, and unlisted codes give
     * "free".
     */
    public static void logUserProperties() {
        User user=getUser();
        if(user == null) return;
        Analytics.setUserId(user.userId);
        Analytics.setUserProperty(Analytics.usageTypeKey, getPlanConfig().getAccountTypeName());
        String usageSt="unconfirmed";
        if(isConfirmed())
            switch(user.subscriptionState) {
                case 6:
                    usageSt="home"; break;
                case 1:
                    usageSt="pro"; break;
                case 2:
                    usageSt="boss"; break;
                case 3:
                    usageSt="boss10"; break;
                case 4:
                    usageSt="boss100"; break;
                case 101:
                    usageSt="mega"; break;
                case 5:
                    usageSt="prop"; break;
                case -2:
                    usageSt="old_subs"; break;
                default: //not sub
                    usageSt="free"; break;
            }
        Analytics.setUserProperty(Analytics.subsTypeKey, usageSt);
    }
}
