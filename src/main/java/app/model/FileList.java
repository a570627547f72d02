/*
 * Converts the "files" array of an upload response into UploadedFile objects, keeping files null
 * when the array is missing.
 */
package app.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class FileList extends ApiResponse
{
    public ArrayList        files   = null;



    //----------
    // Creates
    //----------

    public FileList(JSONObject json)
    {
        super(json);
        // A null json makes getJSONArray throw, which the catch absorbs; a non-object element ends
        // the loop but keeps the files already added.
        try
        {
            JSONArray array = json.getJSONArray("files");
            if (array != null)
            {
                files = new ArrayList();
                for (int i=0; i < array.length(); i++)
                    files.add(new UploadedFile((JSONObject) array.get(i)));
            }
        }
        catch (Exception ex)
        {
        }
    }
}
