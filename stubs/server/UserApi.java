// Replacement for the app's backend, which cannot be had: the user endpoints A1–A11 (register, profile,
// login, one-time codes by phone, passwords, user props, receipt check). No SMS or mail goes out: codes are
// printed to the console ("OTP for <msisdn>: <code>") and kept for StubServer.lastOtp.
package server;

import java.time.ZoneId;

import org.json.JSONArray;
import org.json.JSONObject;

import server.Api.Req;
import server.Store.Code;
import server.Store.User;

import static server.Api.obj;

final class UserApi {
    private static final String[] DEVICE_KEYS = {"user_agent", "os", "app_name", "version", "app_version", "language", "device"};
    private final Store s;

    private UserApi(Store s) { this.s = s; }

    static void register(Api.Router r, Store s) {
        UserApi u = new UserApi(s);
        r.add("POST", "/user", false, u::saveUser);
        r.add("GET", "/user", true, q -> u.reply(q.user, q.token));
        r.add("POST", "/user/login", false, u::login);
        r.add("POST", "/otp", false, u::sendOtp);
        r.add("POST", "/otp/check", false, u::checkOtp);
        r.add("POST", "/password/change", true, u::changePassword);
        r.add("POST", "/password/lost", true, u::lostPassword);
        r.add("POST", "/password/reset", true, u::resetPassword);
        r.add("POST", "/user/prop/{key}", true, u::setProp);
        r.add("POST", "/subs/verify-android-receipt", true, q -> {
            throw Api.fail(Api.NOT_VERIFIED, 402, "The purchase could not be verified, so your plan was not changed.");
        });
    }

    /** The USER shape: {"user":{...}} with the session token the client should keep. */
    JSONObject reply(User u, String token) {
        Seeds.Unit unit = Seeds.unitOf(u);
        return obj("user", obj("id", u.id, "token", token, "name", u.name, "surname", u.surname,
            "creation_date", Api.date(u.created), "msisdn", u.msisdn, "msisdn_confirmed", u.msisdnConfirmed,
            "email", u.email, "email_confirmed", u.emailConfirmed, "setpwd", u.pwdHash != null,
            "timezone", u.timezone, "usage_type", u.usageType, "full_accounting", 1,
            "unit", Seeds.unitJson(unit, unit), "is_subscribed", u.subsType, "subs", new JSONArray()));
    }

    /** A1 without a token: a new anonymous user (and default book). A2 with one: updates what was sent. */
    JSONObject saveUser(Req q) {
        if (q.token != null && q.user == null) throw Api.session();
        if (q.user == null) {
            User u = newUser(q.params);
            return reply(u, s.newToken(u));
        }
        User u = q.user;
        JSONObject p = q.params;
        // Check everything first so a bad field changes nothing.
        String name = text(q, "name", 100), surname = text(q, "surname", 100);
        String email = q.str("email");
        if (email != null) {
            if (!Api.isEmail(email)) throw Api.bad("Invalid e-mail address: " + email);
            User other = s.userByLogin(email);
            if (other != null && other != u) throw Api.fail(Api.CONFLICT, 409, "This e-mail address is used by another account.");
        }
        String tz = p.has("timezone") ? timezone(q.str("timezone")) : null;
        if (p.has("name") || p.has("surname")) { u.name = name; u.surname = surname; }
        if (p.has("email") && !(email == null ? "" : email).equalsIgnoreCase(u.email == null ? "" : u.email)) {
            u.email = email;
            u.emailConfirmed = false;                 // no mail goes out, so it stays unconfirmed
        }
        if (tz != null) u.timezone = tz;
        saveDevice(u, p);
        return reply(u, q.token);
    }

    /** A3: login by confirmed phone number or e-mail + password; a new token for that user. */
    JSONObject login(Req q) {
        String login = q.need("login", "Phone number or e-mail"), password = q.need("password", "Password");
        if (Api.phone(login) == null && !Api.isEmail(login)) throw Api.bad("Enter a phone number or an e-mail address.");
        User u = s.userByLogin(Api.isEmail(login) ? login : Api.phone(login));
        if (u == null || !s.checkPassword(u, password))
            throw Api.fail(Api.BAD_LOGIN, 401, "Wrong phone number, e-mail or password.");
        if (!u.msisdnConfirmed)
            throw Api.fail(Api.UNCONFIRMED, 403, "This account has no confirmed phone number. Sign in with your phone number and the SMS code.");
        saveDevice(u, q.params);
        return reply(u, s.newToken(u));
    }

    /** A4: sends (prints) a 6-digit code for the number; with a session the code belongs to that user. */
    JSONObject sendOtp(Req q) {
        if (q.token != null && q.user == null) throw Api.session();
        String msisdn = msisdn(q);
        Code c = s.issueCode("otp", q.user == null ? 0 : q.user.id, msisdn);
        if (q.user != null) s.phoneCodeByUser.put(q.user.id, c);
        s.phoneCodeByKey.put(Api.key(msisdn), c);
        System.out.println("OTP for " + msisdn + ": " + c.code);
        return null;
    }

    /**
     * A5. With a session (token + code): confirms the number the code was sent to and attaches it to the
     * user, unless another account already holds it: then that account is signed in (new token). Without a
     * session (msisdn + code): signs in the number's user, or creates one with the number confirmed.
     */
    JSONObject checkOtp(Req q) {
        if (q.token != null && q.user == null) throw Api.session();
        String entered = q.need("code", "Code");
        Code c;
        if (q.user != null) {
            c = s.phoneCodeByUser.get(q.user.id);
        } else {
            c = s.phoneCodeByKey.get(Api.key(msisdn(q)));
        }
        verify(c, entered, Api.WRONG_CODE, "The code is not correct.");
        s.phoneCodeByKey.remove(Api.key(c.target));
        if (c.userId > 0) s.phoneCodeByUser.remove(c.userId);
        User owner = s.userByLogin(c.target);
        if (q.user != null && (owner == null || owner == q.user)) {
            q.user.msisdn = c.target;
            q.user.msisdnConfirmed = true;
            return reply(q.user, q.token);
        }
        if (owner == null) {
            owner = newUser(q.params);
            owner.msisdn = c.target;
            owner.msisdnConfirmed = true;
        } else {
            saveDevice(owner, q.params);
        }
        return reply(owner, s.newToken(owner));
    }

    /** A7: sets the password; when one is set already the current one (oldpassword) must match. */
    JSONObject changePassword(Req q) {
        String password = password(q);
        if (q.user.pwdHash != null) {
            String old = q.raw("oldpassword");
            if (old == null || old.isEmpty()) throw Api.bad("Enter your current password.");
            if (!s.checkPassword(q.user, old)) throw Api.fail(Api.BAD_OLD_PASSWORD, 400, "The current password is not correct.");
        }
        s.setPassword(q.user, password);
        return null;
    }

    /** A8: sends (prints) a reset code to the user's phone number, or e-mail when there is no phone. */
    JSONObject lostPassword(Req q) {
        User u = q.user;
        if (u.msisdn == null && u.email == null)
            throw Api.bad("Add a phone number or an e-mail address to your account first.");
        Code c = s.issueCode("reset", u.id, u.msisdn != null ? u.msisdn : u.email, u.email);
        s.resetCodeByUser.put(u.id, c);
        System.out.println("OTP for " + c.target + ": " + c.code + " (password reset)");
        return null;
    }

    /** A9: sets a new password with the reset code from A8. */
    JSONObject resetPassword(Req q) {
        String password = password(q);
        String entered = q.need("confirm_code", "Reset code");
        Code c = s.resetCodeByUser.get(q.user.id);
        verify(c, entered, Api.BAD_RESET_CODE, "The reset code is not correct.");
        s.resetCodeByUser.remove(q.user.id);
        s.setPassword(q.user, password);
        return null;
    }

    /** A10: stores property {key} = property_value, with its hidden flag. */
    JSONObject setProp(Req q) {
        String key = q.var("key");
        if (!key.matches("[A-Za-z0-9_.-]{1,64}")) throw Api.bad("Invalid property name: " + key);
        String value = q.raw("property_value");
        q.user.props.put(key, obj("value", value == null ? "" : value, "hidden", q.flag("hidden")));
        return null;
    }

    // ---- helpers ----

    private User newUser(JSONObject p) {
        Req q = new Req("POST", "", p, null);
        Seeds.Unit unit = Seeds.currency(q.str("unit_code"));
        String usage = q.str("usage_type");
        if (usage == null || !usage.matches("personal|small|medium")) usage = "small";
        String tz = q.str("timezone");
        try { tz = timezone(tz); } catch (Api.Fail e) { tz = null; }
        User u = s.createUser(unit != null ? unit.id() : Seeds.USD, usage, tz);
        saveDevice(u, p);
        return u;
    }

    private void saveDevice(User u, JSONObject p) {
        for (String k : DEVICE_KEYS) if (p.has(k)) Api.put(u.device, k, String.valueOf(p.opt(k)));
        if (p.has("notif_token")) { u.notifToken = p.optString("notif_token"); u.os = p.optString("os", u.os); }
    }

    /** Checks a code: missing, expired or tried too often → NO_CODE; different → {@code wrongCode}. */
    private static void verify(Code c, String entered, int wrongCode, String wrongMessage) {
        if (c == null || c.expired() || c.wrongTries >= Store.CODE_TRIES)
            throw Api.fail(Api.NO_CODE, 400, "There is no valid code for this request. Please ask for a new code.");
        if (!c.code.equals(entered.trim())) {
            c.wrongTries++;
            throw Api.fail(wrongCode, 400, wrongMessage);
        }
    }

    /** The request's msisdn, normalised; a missing or invalid number is refused. */
    private static String msisdn(Req q) {
        String msisdn = Api.phone(q.need("msisdn", "Phone number"));
        if (msisdn == null) throw Api.bad("Invalid phone number: " + q.str("msisdn"));
        return msisdn;
    }

    private static String password(Req q) {
        String p = q.raw("password");
        if (p == null || p.length() < 5) throw Api.bad("The password must have at least 5 characters.");
        if (p.length() > 128) throw Api.bad("The password is too long.");
        return p;
    }

    private static String text(Req q, String key, int max) {
        String v = q.str(key);
        if (v != null && v.length() > max) throw Api.bad(key + " is too long (at most " + max + " characters).");
        return v;
    }

    /** "+0300", "+03:00" or a zone id such as "Europe/Istanbul"; null stays null. */
    private static String timezone(String tz) {
        if (tz == null) return null;
        if (tz.matches("[+-](0\\d|1[0-4]):?[0-5]\\d")) return tz;
        try { ZoneId.of(tz); return tz; } catch (Exception e) { throw Api.bad("Invalid timezone: " + tz); }
    }
}
