/*
 * Parses a version-check response, decides whether the server reports a release newer than the
 * built-in app version, and normalizes the web address.
 */
package app.model;

import app.util.AppUtils;
import org.json.JSONObject;

public class VersionInfo extends ApiResponse {

    public String version = null;
    public String webUrl = null;
    public boolean critical = false;

    /**
     * The version and critical flag come from a nested version object, so a missing object leaves
     * them null and false; web_url is read from the top level.
     */
    public VersionInfo(JSONObject json) {
        super(json);
        if (json != null) {
            try {
                JSONObject verObj = json.getJSONObject("version");
                this.version = ApiResponse.getString("version", verObj);
                this.critical = ApiResponse.getBoolean("critical", verObj);
            } catch (Exception e) {
            }
        }
        this.webUrl = ApiResponse.getString("web_url", json);
        if (!AppUtils.isEmpty(this.webUrl)) {
            if (!this.webUrl.startsWith("http")) {
                this.webUrl = "https://" + this.webUrl;
            }
        }
    }

    public boolean isUpdateAvailable() {
        // A newer version is reported only for a successful response with a version string.
        if (this.isSuccess() &&
                this.version != null) {
            String appVer = "12.0.4";
            // The version strings are compared numerically, part by part. For example,
            // "12.0.10" sorts above "12.0.4".
            if (compareVersions(appVer, this.version) < 0)
                return true;
        }

        return false;
    }

    /**
     * Compares dot-separated numbers part by part and treats missing parts as 0, so 12.0 equals
     * 12.0.0. If any part is not a number, it falls back to plain string order, which compares
     * characters and need not match numeric order.
     */
    private static int compareVersions(String a, String b) {
        String[] pa = a.split("\\.");
        String[] pb = b.split("\\.");
        try {
            for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
                int na = i < pa.length ? Integer.parseInt(pa[i].trim()) : 0;
                int nb = i < pb.length ? Integer.parseInt(pb[i].trim()) : 0;
                if (na != nb) return na < nb ? -1 : 1;
            }
            return 0;
        } catch (NumberFormatException e) {
            return a.compareTo(b);
        }
    }

}
