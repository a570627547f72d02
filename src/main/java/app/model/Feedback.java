/*
 * Reads one feedback message from an API response. It takes the message from a "messages" array
 * holding exactly one object, from a "messages" object, or, if neither exists, from the given
 * object itself. The fields are then read from whichever object was found; FeedbackList relies on
 * the last case when it passes each array element directly.
 */
package app.model;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class Feedback extends ApiResponse
{
    public int      id                  = -1;
    public int      userId              = -1;
    public String   deviceId            = null;
    public String   feedback            = null;
    public Date     creationDate        = null;
    public boolean  isReply             = false;



    //----------
    // Creates
    //----------

    public Feedback()
    {
        super();
    }



    public Feedback(JSONObject json)
    {
        super(json);
        if (json != null)
        {
            JSONObject feedbackJson = null;
            try
            {
                JSONArray array = json.getJSONArray("messages");
                // An array with zero or several entries is not unwrapped; the getJSONObject call
                // below then throws, so the fields come from the outer object.
                if ((array != null) && (array.length() == 1))
                    feedbackJson = (JSONObject) array.get(0);
            }
            catch (Exception ex)
            {
            }

            if (feedbackJson == null)
            {
                try
                {
                    feedbackJson = json.getJSONObject("messages");
                }
                catch (Exception ex)
                {
                }
            }

            // Only the local variable changes; super(json) above has already received the outer
            // object.
            if (feedbackJson != null)
                json = feedbackJson;

            id = getInt("id", json);
            userId = getInt("user_id", json);
            deviceId = getString("device_id", json);
            feedback = getString("feedback", json);
            creationDate = getDate("creation_date", json);
            isReply = getBoolean("is_reply", json);
        }
    }
}
