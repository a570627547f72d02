/*
 * Reads the reply's meta through ApiResponse, then the four text fields of its nested "bankinfo"
 * object. Each text field has its escaped "\n" sequences turned into real line breaks.
 */
package app.model;

import org.json.JSONObject;

import app.util.AppUtils;

public class BankInfo extends ApiResponse {

    public String bankContent = null;
    public String bankName = null;
    public String bankTitle = null;
    public String iban = null;

    public BankInfo(JSONObject obj) {
        super(obj);
        JSONObject bk = null;
        if (obj != null) {
            try {
                bk = obj.getJSONObject("bankinfo");
            } catch (Exception e) {
            }
            if (bk != null) {
                bankTitle = readText("title", bk);
                bankContent = readText("content", bk);
                bankName = readText("bankinfo", bk);
                iban = readText("iban", bk);
            }
        }
    }

    /**
     * Replaces the two-character sequence backslash-n with a newline. For example, "a\nb" as sent
     * becomes two lines. Null and empty values are returned unchanged.
     */
    private static String readText(String key, JSONObject obj) {
        String t = getString(key, obj);
        if (!AppUtils.isEmpty(t)) {
            t = t.replace("\\n", "\n");
        }
        return t;
    }

}
