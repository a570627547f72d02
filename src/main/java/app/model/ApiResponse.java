/*
 * Base class for JSON reply models. The JSON constructor reads the "meta" block into the request
 * id, HTTP status, error code and message. The static readers give subclasses lenient field
 * access: a missing or mistyped field becomes a default value (null, false, 0.0 or -1) instead of
 * an exception. Only subclasses that pass their object to super(obj) get the meta fields filled
 * in.
 */
package app.model;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import app.util.AppUtils;

public class ApiResponse {

    /**
     * Starts at -1, and isSuccess treats -1 as success, so a reply without a meta errorCode counts
     * as successful.
     */
    public int errorCode = -1;
    public String errorMessage = null;
    public int httpStatusCode = -1;
    public String requestId = null;

    public ApiResponse() {

    }

    /**
     * Any parse failure is swallowed, so a null or malformed object leaves errorCode -1, which
     * isSuccess reports as true.
     */
    public ApiResponse(JSONObject obj) {
        if (obj != null) {
            try {
                JSONObject meta = obj.getJSONObject("meta");
                requestId = getString("requestId", meta);
                httpStatusCode = getInt("httpStatusCode", meta);
                errorCode = getInt("errorCode", meta);
                errorMessage = getString("errorMessage", meta);
            } catch (Exception ignore) {
            }
        }
    }

    /**
     * The value is read as text, and only "true" or "1" count as true. A missing field or a read
     * failure gives false, so callers cannot tell absent from false.
     */
    protected static Boolean getBoolean(String name, JSONObject obj) {
        try {
            String val = obj.getString(name);
            return "true".equals(val) || "1".equals(val);
        } catch (Exception ignore) {
            return false;
        }
    }

    /**
     * Both a missing field and the literal text "null" give null. A parse failure in
     * AppUtils.parseIsoDate also gives null.
     */
    protected static Date getDate(String name, JSONObject obj) {
        try {
            String val = obj.getString(name);
            if ("null".equals(val)) {
                return null;
            } else {
                return AppUtils.parseIsoDate(val);
            }
        } catch (Exception ignore) {
            return null;
        }
    }

    /**
     * A missing or non-numeric field gives 0.0, so callers cannot tell absent from zero.
     */
    protected static double getDouble(String name, JSONObject obj) {
        try {
            return obj.getDouble(name);
        } catch (Exception ignore) {
            return 0.0;
        }
    }

    /**
     * -1 is the sentinel for a missing or non-integer field. Callers such as setSubsType and
     * normalizeMode then map that value to their own defaults.
     */
    protected static int getInt(String name, JSONObject obj) {
        try {
            return obj.getInt(name);
        } catch (Exception ignore) {
            return -1;
        }
    }

    // A single-element array is unwrapped; otherwise the named object, or the given object itself.
    protected static JSONObject getJsonObject(JSONObject obj, String name) {
        JSONObject detail = null;
        try {
            JSONArray arr = obj.getJSONArray(name);
            if (arr != null && arr.length() == 1) {
                // If the single element is not an object, the cast throws, the exception is
                // swallowed, and the code falls through to the named-object lookup.
                detail = (JSONObject) arr.get(0);
            }
        } catch (Exception ignore) {
        }
        if (detail == null) {
            detail = obj;
            try {
                detail = obj.getJSONObject(name);
            } catch (Exception ignore) {
            }
        }
        return detail;
    }

    /**
     * Maps both a missing field and the literal text "null" to null, so callers see one value for
     * absent.
     */
    protected static String getString(String name, JSONObject obj) {
        String val = null;
        try {
            val = obj.getString(name);
        } catch (Exception ignore) {
            return null;
        }
        if ("null".equals(val)) {
            return null;
        }
        return val;
    }

    /**
     * Returns an untyped list of JSONObjects, empty when the array is missing. A non-object
     * element stops the loop, and elements added before it are kept.
     */
    protected static List getList(JSONObject obj, String name) {
        List result = new ArrayList<JSONObject>();
        try {
            JSONArray arr = obj.getJSONArray(name);
            for (int i = 0; i < arr.length(); i++) {
                result.add((JSONObject) arr.get(i));
            }
        } catch (Exception ignore) {
        }
        return result;
    }

    public boolean isSessionError() {
        return errorCode == -4041 || errorCode == -40338;
    }

    public boolean isUnknownError() {
        return errorCode == -1;
    }

    /**
     * A reply succeeded when its meta error code is -1, the same test as isUnknownError().
     */
    public boolean isSuccess() {
        return isUnknownError();
    }

    /**
     * Same test as isSuccess, so an error code of -1 is also what makes a reply valid.
     */
    public boolean isValid() {
        return isSuccess();
    }

}
