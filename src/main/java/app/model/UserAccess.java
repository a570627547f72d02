/*
 * Describes one user's access rights: a role, an edit scope, feature flags, and the account types
 * the user may see. The JSON constructor maps numeric codes to these fields. In the query methods,
 * Admin, and for account types also Operator, bypasses the individual settings. toJson writes the
 * rights back in the same numeric form, and setRole resets the dependent fields to the preset of
 * the chosen role.
 */
package app.model;

import java.util.ArrayList;
import java.util.List;

import app.util.AppUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class UserAccess extends ApiResponse {

    public enum EditScope {
        All,
        Own,
        None;
    }

    public enum AccessRole {
        Admin,
        Operator,
        Custom,
        None;
    }

    /**
     * Holds account type ids 1 through 7, filled once in the static block. setRole assigns this
     * same list object to accountTypeIds, not a copy. Changing accountTypeIds after that changes
     * the list for every instance.
     */
    public static List allAccountTypes;

    static {
        allAccountTypes = new ArrayList();
        for (int _typeId : new int[]{1, 2, 3, 4, 5, 6, 7}) {
            allAccountTypes.add(Integer.valueOf(_typeId));
        }
    }

    public int flags = 0;
    public AccessRole role = AccessRole.Admin;
    public EditScope editScope = EditScope.All;

    public boolean active = true;
    public boolean canViewReports = false;
    public boolean canEditNotes = false;
    public boolean canEditContacts = false;

    public List accountTypeIds = new ArrayList();
    public List extraAccounts = new ArrayList();

    public boolean locked = false;
    public SharedContact sharedBy;

    public UserAccess() {
        super();
        sharedBy = null;
    }

    public UserAccess(JSONObject json) {
        super(json);
        sharedBy = null;

        // Type 1 is Admin, 2 Operator, 3 Custom; any other value gives None.
        int accessType = ApiResponse.getInt("type", json);
        switch (accessType) {
            case 1:
                role = AccessRole.Admin;
                break;
            case 2:
                role = AccessRole.Operator;
                break;
            case 3:
                role = AccessRole.Custom;
                break;
            default:
                role = AccessRole.None;
                break;
        }

        // A missing "shared_by" leaves sharedBy null.
        try {
            JSONObject sharedByJson = json.getJSONObject("shared_by");
            sharedBy = new SharedContact(sharedByJson, false);
        } catch (Exception e) {
        }

        // Everything under "privilege" is read in one try block. If the object is missing, the
        // defaults stay: edit scope All, flags false, no account types. If only "account_types" is
        // missing, the flags read above remain set and accountTypeIds keeps its initial empty
        // list.
        try {
            JSONObject privilege = json.getJSONObject("privilege");

            int editPrivilege = ApiResponse.getInt("edit", privilege);
            switch (editPrivilege) {
                case 1:
                    editScope = EditScope.All;
                    break;
                case 2:
                    editScope = EditScope.Own;
                    break;
                default:
                    editScope = EditScope.None;
                    break;
            }

            canViewReports = ApiResponse.getBoolean("reports", privilege);
            canEditContacts = ApiResponse.getBoolean("contacts", privilege);
            canEditNotes = ApiResponse.getBoolean("notes", privilege);

            JSONArray types = privilege.getJSONArray("account_types");
            accountTypeIds = new ArrayList();

            // Concatenating with "" lets each entry be either a JSON number or a numeric string.
            for (int i = 0; i < types.length(); i++)
                accountTypeIds.add(Integer.parseInt("" + types.get(i)));
        } catch (Exception error) {
        }

    }


    /**
     * Admin and Operator see every type; other roles see only the listed ids.
     */
    public boolean hasAccountType(int type) {

        if (isAdminOrOperator())
            return true;

        for (Integer num : (List<Integer>) accountTypeIds) {

            int typeId = num.intValue();

            if (typeId == type)
                return true;
        }

        return false;

    }

    public boolean hasAnyAccountType() {

        if (isAdminOrOperator())
            return true;

        return AppUtils.sizeOf(accountTypeIds) > 0;
    }

    /**
     * Only Admin bypasses the flag here and in canManageReports. Operator depends on the flags
     * just like Custom.
     */
    public boolean canManageNotes() {
        return role == AccessRole.Admin || canEditNotes;
    }

    public boolean canManageReports() {
        return role == AccessRole.Admin || canViewReports;
    }

    /**
     * A non-admin can edit with scope All or Own; scope None denies.
     */
    public boolean canEdit() {
        if (role == AccessRole.Admin)
            return true;
        switch (editScope) {
            case All:
            case Own:
                break;
            default:
                return false;
        }
        return true;
    }

    public boolean canAccessAccountType(int type) {
        return hasAccountType(type);
    }

    public boolean isAdminOrOperator() {
        return role == AccessRole.Admin || role == AccessRole.Operator;
    }

    /**
     * Admin writes type 1 and Operator type 2. Both Custom and None write type 3 with the detailed
     * privileges, so a None role is sent as Custom. The privilege object is always included and
     * stays empty for Admin and Operator. Flags are written as "1" only when true, and scope None
     * writes no "edit" key.
     */
    public JSONObject toJson() {

        JSONObject jsonObject = new JSONObject();
        JSONObject privilege = new JSONObject();


        try {
            switch (role) {
                case Admin:
                    jsonObject.put("type", 1);
                    break;
                case Operator:
                    jsonObject.put("type", 2);
                    break;
                default:
                    jsonObject.put("type", 3);
                    switch (editScope) {
                        case All:
                            privilege.put("edit", "1");
                            break;
                        case Own:
                            privilege.put("edit", "2");
                            break;
                    }
                    if (canViewReports)
                        privilege.put("reports", "1");
                    if (canEditNotes)
                        privilege.put("notes", "1");
                    if (canEditContacts)
                        privilege.put("contacts", "1");

                    if (AppUtils.sizeOf(accountTypeIds) > 0)
                        privilege.put("account_types", new JSONArray(accountTypeIds));

                    break;
            }
            jsonObject.put("privilege", privilege);
        } catch (Exception e) {
        }

        return jsonObject;
    }

    /**
     * Custom and None keep the current detailed settings. Admin and Operator overwrite them with
     * fixed presets and clear extraAccounts.
     */
    public void setRole(AccessRole role) {
        this.role = role;
        switch (role) {
            case Custom:
                break;
            case Admin:
                editScope = EditScope.All;
                accountTypeIds = allAccountTypes;
                canViewReports = true;
                canEditContacts = true;
                canEditNotes = true;
                extraAccounts = new ArrayList();
                break;
            case Operator:
                editScope = EditScope.Own;
                accountTypeIds = allAccountTypes;
                canViewReports = false;
                canEditContacts = true;
                canEditNotes = true;
                extraAccounts = new ArrayList();
                break;
        }
    }


}
