/*
 * Builds a list of Feedback items from the "messages" array of a response, keeping at most the
 * first 50 and then reversing their order.
 */
package app.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class FeedbackList extends ApiResponse
{
    /**
     * Null when the JSON is null or has no "messages" array.
     */
    public List         messages    = null;



    //----------
    // Creates
    //----------

    public FeedbackList()
    {
        super();

        messages = new ArrayList<Feedback>();
    }



    public FeedbackList(JSONObject json)
    {
        super(json);
        if (json != null)
        {
            try
            {
                JSONArray array = json.getJSONArray("messages");
                if (array != null)
                {
                    messages = new ArrayList<Feedback>();

                    // The i != 50 bound caps the list at 50 entries; an element that is not an
                    // object throws and ends the loop, which also skips the reverse below, leaving
                    // earlier entries in response order.
                    for (int i=0; (i < array.length()) && (i != 50); i++)
                        messages.add(new Feedback((JSONObject) array.get(i)));

                    Collections.reverse(messages);
                }
            }
            catch (Exception ex)
            {
            }
        }
    }

}
