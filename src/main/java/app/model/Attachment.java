package app.model;

import org.json.JSONObject;

/**
 * One file attached to an item, read from each element of the item's "files" array.
 */
public class Attachment extends ApiResponse
{
    /**
     * Fields keep -1 or null when json is null; super(json) is still called with the null.
     */
    public int          fileId      = -1;
    public int          itemId      = -1;
    public String       url         = null;



    public Attachment(JSONObject json)
    {
        super(json);

        if (json != null)
        {
            fileId = getInt("id", json);
            itemId = getInt("item_id", json);
            url = getString("url", json);
        }
    }
}
