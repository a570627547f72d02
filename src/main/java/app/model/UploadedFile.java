/*
 * Reads one uploaded file's id, URL, error text and expiry value from a response object.
 */
package app.model;

import org.json.JSONObject;

public class UploadedFile extends ApiResponse
{
    public int          id          = -1;
    public String       url         = null;
    public String       errorMessage2 = null;
    public int          expires     = -1;



    //----------
    // Creates
    //----------

    public UploadedFile(JSONObject json)
    {
        super(json);

        if (json != null)
        {
            // Fields are read in order, so a throw partway keeps the values read before it and
            // leaves the rest at their defaults.
            try
            {
                id = getInt("id", json);
                url = getString("url", json);
                errorMessage2 = getString("err_msg", json);
                expires = getInt("expires", json);
            }
            catch (Exception ex)
            {
            }
        }
    }
}
