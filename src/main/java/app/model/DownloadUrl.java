/*
 * Reads the "url" value from an API response object; url stays null when no JSON object is passed.
 */
package app.model;

import org.json.JSONObject;

public class DownloadUrl extends ApiResponse
{
    public String       url     = null;



    public DownloadUrl(JSONObject json)
    {
        if (json != null)
            url = getString("url", json);
    }



}
