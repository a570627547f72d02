/*
 * Reads one help article from an API response. It unwraps a single-entry "help" array or a "help"
 * object when present, and otherwise reads the given object directly, as HelpList does with each
 * element. Alongside the text fields it collects each non-empty image URL together with a matching
 * thumbnail URL that has a "_200" size suffix before the file extension, so both lists stay
 * index-aligned.
 */
package app.model;

import android.text.TextUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class HelpArticle extends ApiResponse
{
    public int          id              = -1;
    public String       lang            = null;
    public String       title           = null;
    public String       icon            = null;
    public String       content         = null;
    public ArrayList<String> imageUrls        = new ArrayList<String>();
    public ArrayList<String> thumbnailUrls    = new ArrayList<String>();
    public int          status          = 1;



    public HelpArticle(JSONObject json)
    {
        super(json);
        if (json != null)
        {
            JSONObject helpJson = null;
            try
            {
                JSONArray array = json.getJSONArray("help");
                // Arrays with zero or several entries are not unwrapped; the next lookup throws
                // and the outer object is used.
                if ((array != null) && (array.length() == 1))
                    helpJson = (JSONObject) array.get(0);
            }
            catch (Exception ex)
            {
            }

            if (helpJson == null)
            {
                try
                {
                    helpJson = json.getJSONObject("help");
                }
                catch (Exception ex)
                {
                }
            }

            if (helpJson != null)
                json = helpJson;

            id = getInt("id", json);
            lang = getString("lang", json);
            title = getString("title", json);
            content = getString("content", json);
            icon = getString("icon", json);

            // A failure anywhere in the image block keeps the pairs added so far and still lets
            // status be read below.
            try
            {
                JSONArray imagesArray = json.getJSONArray("img_url_list");
                for (int i=0; i < imagesArray.length(); i++)
                {
                    String url = imagesArray.get(i).toString();
                    if (!url.equals(""))
                    {
                        imageUrls.add(url);
                        thumbnailUrls.add(addSizeSuffix(url, 200));
                    }
                }
            }
            catch (Exception ex)
            {
            }

            status = getInt("status", json);
        }
    }



    /**
     * Inserts "_" and the size before the last dot, so "photos/cat.jpg" with 200 becomes
     * "photos/cat_200.jpg"; a URL with no dot, or whose only dot is trailing (split drops empty
     * trailing tokens), comes back unchanged.
     */
    private static String addSizeSuffix(String url, int size)
    {
        String[] tokens = url.split("\\.");
        if ((tokens != null) && (tokens.length > 1))
        {
            tokens[tokens.length - 2] += "_" + size;
            url = TextUtils.join(".", tokens);
        }

        return url;
    }
}
