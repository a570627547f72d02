/*
 * Parses the account holder's profile, settings and subscription list from the API. The fields may
 * arrive wrapped in a "user" object or at the top level of the response, and the same parsing
 * applies to both. The subscription state is filtered through setSubscriptionState, which also
 * keeps a separate subscribed flag.
 */
package app.model;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import app.util.AppUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class User extends ApiResponse {


    public int userId = -1;

    public String token = null;

    public String firstName = null;
    public String lastName = null;

    public String phone = null;
    public Boolean phoneConfirmed = false;


    public String email = null;
    public boolean emailConfirmed = false;
    public boolean passwordSet = false;

    public Date creationDate = null;


    public CurrencyInfo baseUnit = null;
    public String timezone = null;


    public int subscriptionState = 0;

    public Workspace.AccountType usageType = Workspace.AccountType.Undefined;
    public int accountingMode = 0;

    public List subscriptions = new ArrayList();

    private boolean subscribed = false;


    public User() {
        super();
    }

    public User(JSONObject json) {
        super(json);
        JSONObject userJson;

        if (json != null) {

            // A response without a "user" object is read as the user object itself.
            try {
                userJson = json.getJSONObject("user");
            } catch (Exception parseError) {
                userJson = json;
            }

            userId = getInt("id", userJson);
            token = getString("token", userJson);


            firstName = getString("name", userJson);
            lastName = getString("surname", userJson);

            creationDate = getDate("creation_date", userJson);

            phone = getString("msisdn", userJson);
            phoneConfirmed = getBoolean("msisdn_confirmed", userJson);

            email = getString("email", userJson);
            emailConfirmed = getBoolean("email_confirmed", userJson);
            passwordSet = getBoolean("setpwd", userJson);

            timezone = getString("timezone", userJson);

            // usage type
            usageType = Workspace.parseType(getString("usage_type", userJson));
            accountingMode = Workspace.normalizeMode(getInt("full_accounting", userJson));

            // Without a "unit" object, baseUnit stays null.
            try {
                JSONObject baseUnitJson = userJson.getJSONObject("unit");
                baseUnit = new CurrencyInfo(baseUnitJson);
            } catch (Exception errorParser) {
            }


            setSubscriptionState(getInt("is_subscribed", userJson));

            // Subscriptions are added in array order. A bad entry stops the loop but keeps those
            // already added.
            try {
                JSONArray subscriptionsJson = userJson.getJSONArray("subs");
                for (int i = 0; i < subscriptionsJson.length(); i++) {
                    JSONObject subscriptionJson = (JSONObject) subscriptionsJson.get(i);
                    subscriptions.add(new Subscription(subscriptionJson));
                }
            } catch (Exception e2) {

            }

        }
    }


    /**
     * The first entry of subscriptions is taken as the latest.
     */
    public Subscription getLatestSubscription() {
        return (Subscription) AppUtils.getItemAt(subscriptions, 0);
    }

    public String getFullName() {
        return AppUtils.joinNames(firstName, lastName);
    }

    public boolean isSubscribed() {
        return subscribed;
    }

    /**
     * State -2 marks the user as subscribed and is kept as is. States 0–6, 101 and 102 are kept,
     * and anything else becomes 0. The subscribed flag is only ever set to true here; no other
     * state resets it.
     */
    public void setSubscriptionState(int state) {
        if (state == -2) {
            subscribed = true;

            subscriptionState = -2;
        } else if (state == 101 ||
                state == 102 ||
                state == 0 ||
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
