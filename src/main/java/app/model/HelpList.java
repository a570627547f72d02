/*
 * Builds a list of HelpArticle objects from the "help" array of a response, in response order and
 * with no size cap.
 */
package app.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class HelpList extends ApiResponse
{
    public List         articles    = null;



    //----------
    // Creates
    //----------

    public HelpList()
    {
        super();
        articles = new ArrayList<HelpArticle>();
    }



    public HelpList(JSONObject json)
    {
        super(json);
        if (json != null)
        {
            // articles stays null when the JSON is null or lacks a "help" array; an element that
            // is not an object ends the loop but keeps the articles already added.
            try
            {
                JSONArray array = json.getJSONArray("help");
                if (array != null)
                {
                    articles = new ArrayList<HelpArticle>();

                    for (int i=0; i < array.length(); i++)
                        articles.add(new HelpArticle((JSONObject) array.get(i)));
                }
            }
            catch (Exception ex)
            {
            }
        }
    }

}
