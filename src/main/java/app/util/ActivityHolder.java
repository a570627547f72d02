/*
 * Carries a named result (id, tag, message, status, filter and an ApiResponse) and parks holders
 * in one static map keyed by name, so a holder saved in one place can be picked up in another.
 * save stores a holder under its own activityName through register, and take hands it back once,
 * removing it. The static as... helpers and unwrap start from the holder a caller received and
 * fall back to the one pending under "acsearch" when given null, so that entry must be registered
 * before they are called with null.
 */
package app.util;

import app.model.ApiResponse;

import com.jalralio.accountbook.ACAccountProfile;
import com.jalralio.accountbook.ACContacts;
import com.jalralio.accountbook.ACRegister;
import com.jalralio.accountbook.ACSearch;
import com.jalralio.accountbook.ACUnits;

import java.util.HashMap;

public class ActivityHolder {
    public String activityName = "hdactivity";
    public int      id = -1;
    public String   tag = null;
    public String   message = "";
    public ApiResponse data = null;
    public ActivityStatus status = ActivityStatus.none;
    public TransactionFilter filter = null;
    public ActivityHolder(String name){
        this.activityName = name;
    }
    /**
     * Returns the holder itself when it is a ContactRequest. Anything else, including a null left
     * after the fallback take, yields a fresh default ContactRequest, so callers never get null.
     * The other as... methods follow the same steps for their own types.
     */
    public static ACContacts.ContactRequest asContactRequest(ActivityHolder rawData){
        if(null == rawData){
            rawData = take("acsearch");
        }
        if(rawData instanceof ACContacts.ContactRequest){
            return (ACContacts.ContactRequest)rawData;
        }
        return new ACContacts.ContactRequest();
    }
    public static ACAccountProfile.ProfileArgs asProfileArgs(ActivityHolder rawData){
        if(null == rawData){
            rawData = take("acsearch");
        }
        if(rawData instanceof ACAccountProfile.ProfileArgs){
            return (ACAccountProfile.ProfileArgs)rawData;
        }
        return new ACAccountProfile.ProfileArgs();
    }
    public static ACRegister.RegisterArgs asRegisterArgs(ActivityHolder rawData){
        if(null == rawData){
            rawData = take("acsearch");
        }
        if(rawData instanceof ACRegister.RegisterArgs){
            return (ACRegister.RegisterArgs)rawData;
        }
        return new ACRegister.RegisterArgs();
    }
    public static ACSearch.SearchArguments asSearchArguments(ActivityHolder rawData){
        if(null == rawData){
            rawData = take("acsearch");
        }
        if(rawData instanceof ACSearch.SearchArguments){
            return (ACSearch.SearchArguments)rawData;
        }
        return new ACSearch.SearchArguments();
    }
    public static ACUnits.SavedState asSavedState(ActivityHolder rawData){
        if(null == rawData){
            rawData = take("acsearch");
        }
        if(rawData instanceof ACUnits.SavedState){
            return (ACUnits.SavedState)rawData;
        }
        return new ACUnits.SavedState();
    }
    /**
     * The holder a result listener got, or, when that is null, the one pending under "acsearch"
     * (removed as it is read). May return null.
     */
    public static ActivityHolder unwrap(ActivityHolder rawData){
        if(null == rawData){
            rawData = take("acsearch");
        }
        return rawData;
    }
    /**
     * getData reads the value stored by setData, not the public data field, so only responses
     * passed to setData are seen here.
     */
    public static ApiResponse dataOf(ActivityHolder rawData){
        if(rawData == null || rawData.getData() == null) return null;
        return rawData.getData();
    }
    /**
     * Shared by every holder and keyed by name. A second register under the same name replaces the
     * first.
     */
    public static HashMap pending = new HashMap();
    /**
     * Each pending holder is handed out once: it is removed as it is read, so a second take for
     * the same name returns null. An empty name returns null and leaves the map alone.
     */
    public static ActivityHolder take(String name){
        ActivityHolder holder = null;
        if(!AppUtils.isEmpty(name)){
            holder = (ActivityHolder) pending.get(name);
            pending.remove(name);
        }
        return holder;
    }
    public static void register(String name, ActivityHolder holder){
        if(!AppUtils.isEmpty(name)){
            pending.put(name, holder);
        }
    }
    /**
     * Parks this holder under its own activityName, replacing any holder already pending there.
     */
    public void save(){
        register(activityName, this);
    }
    private ApiResponse cachedData = null;

    public ApiResponse getData() {
        return cachedData;
    }

    public void setData(ApiResponse response){
        cachedData = response;
    }

    public enum ActivityStatus{
        none,
        canceled,
        newlyCreated,
        updated,
        deleted
    }
}
