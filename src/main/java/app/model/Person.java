/*
 * Wraps a person record from the API: id, name parts, phone, and a subscription state limited to a
 * known set of codes. getPhone supplies the signed-in user's phone for that user's own record when
 * no phone was stored.
 */
package app.model;

import app.util.AppSession;
import app.util.AppUtils;
import org.json.JSONObject;

public class Person extends ApiResponse {


    public int personId = -1;

    public String firstName = null;
    public String lastName = null;

    public int subscriptionState = 0;

    private String phone = null;


    public Person() {
        super();
    }

    public Person(JSONObject json) {
        super(json);

        if (json != null) {

            personId = getInt("id", json);

            firstName = getString("name", json);
            lastName = getString("surname", json);

            phone = getString("phone", json);

            // Only codes 1–6, 101 and 102 are kept; any other value becomes 0.
            int state = getInt("is_subscribed", json);
            if (state == 101 ||
                    state == 102 ||
                    state == 1 ||
                    state == 2 ||
                    state == 3 ||
                    state == 4 ||
                    state == 5 ||
                    state == 6)
                subscriptionState = state;
            else
                subscriptionState = 0;

        }
    }

    public String getFullName() {
        return AppUtils.joinNames(firstName, lastName);
    }

    public String getPhone() {

        // The fallback applies only when the stored phone is empty and personId equals the session
        // user's userId.
        if (AppUtils.isEmpty(phone) && personId == AppSession.getInstance().getUser().userId)
            return AppSession.getInstance().getUser().phone;

        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

}
