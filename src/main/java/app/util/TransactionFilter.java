/*
 * Holds the criteria for a transaction listing and turns them into a display title, a JSON object,
 * and a URL query string built from that JSON. The criteria are transaction type, account type or
 * single account, category, date range, period and sort. Sort parses sort codes, writes them back
 * with toCode, and gets localized labels through the static sortLabel helpers. copy gives a filter
 * whose date range and sort can be changed without touching the source.
 */
package app.util;

import app.model.Account;
import app.model.AccountSnapshot;
import app.model.Category;
import app.model.DateRangeFilter;
import app.model.Period;
import app.model.PeriodTotal;
import app.model.TransactionType;
import app.res.ResourceIds2;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

public class TransactionFilter {
    public enum SortKey {
        None, Date, UpdateDate, Alphabetic, Amount, Price
    }
    public enum SortOrder {
        None, Ascending, Descending
    }
    /**
     * Position 0 holds -99, the "own accounts" pseudo-type, ahead of the real type ids; the
     * remaining entries match accountCodes in the same order.
     */
    public static int[] sortCodes = {-99, 1, 4, 5, 3, 2, 7, 6};
    public static int[] accountCodes = {1, 4, 5, 3, 2, 7};
    public Category category = null;
    // -1: no account type filter, -99: own accounts
    public int accountType = -1;
    /**
     * Sent as account_id only when accountType is -1 and the id is positive. title still shows the
     * account's name whenever it is set.
     */
    public Account account = null;
    public TransactionType txnType = null;
    public DateRangeFilter dateRange = null;
    public PeriodTotal.PeriodType periodType = PeriodTotal.PeriodType.None;
    public Sort sort = new Sort();
    /**
     * Localized period name used by title. None and any unmatched type give an empty string.
     */
    private String periodLabel(){
        switch (periodType){
            case Daily:
                return AppUtils.getString2(ResourceIds2.periodDaily);
            case Weekly:
                return AppUtils.getString2(ResourceIds2.periodWeekly);
            case Monthly:
                return AppUtils.getString2(ResourceIds2.periodMonthly);
            case Annual:
                return AppUtils.getString2(ResourceIds2.periodAnnual);
        }
        return "";
    }
    /**
     * A key and order pair. A new Sort is None/None, which isNone treats as no sort and for which
     * toJson writes nothing.
     */
    public static class Sort {
        public SortKey key = SortKey.None;
        public SortOrder order = SortOrder.None;
        public Sort(){}
        public Sort(SortKey _key, SortOrder _order){
            key = _key;
            order = _order;
        }
        public static Sort parse(String sKey, String sOrder){
            Sort sort = new Sort();
            // Concatenating with "" turns a null key into "null", which falls to the default
            // instead of throwing in the switch. The order switch below does the same.
            switch (""+sKey){
                case "alphabetic":
                    sort.key = SortKey.Alphabetic; break;
                case "date":
                    sort.key = SortKey.Date; break;
                case "update":
                    sort.key = SortKey.UpdateDate; break;
                case "amount":
                    sort.key = SortKey.Amount; break;
                case "price":
                    sort.key = SortKey.Price; break;
                default:
                    sort.key = SortKey.None; break;
            }
            // Any order other than "asc", null included, becomes Descending, so parse never
            // returns order None. For example, ("price", null) gives Price/Descending.
            switch (""+sOrder){
                case "asc":
                    sort.order = SortOrder.Ascending; break;
                case "desc":
                default:
                    sort.order = SortOrder.Descending; break;
            }
            return sort;
        }
        /**
         * Reads the key_order codes that toCode writes, plus three bare codes with fixed orders.
         * For example, "balance_desc" gives Amount/Descending and "update_asc" gives
         * UpdateDate/Ascending. An empty code, or one that does not split into exactly two parts,
         * gives Alphabetic/Ascending.
         */
        public static Sort parseKey(String sKey){
            Sort sort = new Sort();
            if(AppUtils.isEmpty(sKey)) {
                sort.key = SortKey.Alphabetic;
                sort.order = SortOrder.Ascending;
                return sort;
            }
            switch (sKey){
                case "date":
                    sort.key = SortKey.Date;
                    sort.order = SortOrder.Descending;
                    return sort;
                case "alphabetic":
                    sort.key = SortKey.Alphabetic;
                    sort.order = SortOrder.Ascending;
                    return sort;
                // Matched whole before the split, because splitting it on "_" would read "sorting"
                // as an unknown key.
                case "sorting_balance":
                    sort.key = SortKey.Amount;
                    sort.order = SortOrder.Descending;
                    return sort;
                default:
                    String[] arr = sKey.split("_");
                    if(AppUtils.sizeOf(Arrays.asList(arr)) == 2){
                        // An unknown first part such as "price" leaves the key None, while the
                        // order is still set below.
                        switch (arr[0]){
                            case "alphabetic":
                                sort.key = SortKey.Alphabetic;
                                break;
                            case "date":
                                sort.key = SortKey.Date;
                                break;
                            case "balance":
                                sort.key = SortKey.Amount;
                                break;
                            case "update":
                                sort.key = SortKey.UpdateDate;
                                break;
                        }
                        // Only "desc" gives Descending; any other second part gives Ascending.
                        switch (arr[1]){
                            case "desc":
                                sort.order = SortOrder.Descending;
                                break;
                            default:
                                sort.order = SortOrder.Ascending;
                                break;
                        }
                    }
                    else{
                        sort.key = SortKey.Alphabetic;
                        sort.order = SortOrder.Ascending;
                    }
                    break;
            }
            return sort;
        }
        public String labelFor(AccountSnapshot.EntityType type){
            return sortLabel(key, order, type);
        }
        public String detailFor(AccountSnapshot.EntityType type){
            return sortDetail(key, order, type);
        }
        /**
         * Returns "" for None/None. Otherwise it joins heading and detail with ": ", for example
         * the alphabetic heading followed by "A >> Z" for Ascending.
         */
        public String fullLabel(AccountSnapshot.EntityType type){
            if(isNone()) return "";
            return labelFor(type) + ": " + detailFor(type);
        }
        public boolean isNone(){
            return key == SortKey.None && order == SortOrder.None;
        }
        /**
         * Writes the key_order form that parseKey reads. None and Price fall back to "alphabetic",
         * Amount becomes "balance", and any order other than Descending becomes "asc". For
         * example, Amount/Descending gives "balance_desc", which parseKey turns back into
         * Amount/Descending.
         */
        public String toCode(){
            String str = "alphabetic";
            switch (key){
                case Date:
                    str = "date"; break;
                case UpdateDate:
                    str = "update"; break;
                case Amount:
                    str = "balance"; break;
            }
            String sAsc = "asc";
            switch (order){
                case Descending:
                    sAsc = "desc";
                    break;
            }
            return str+"_"+sAsc;
        }
    }
    /**
     * Starts with a reset DateRangeFilter rather than a null range.
     */
    public TransactionFilter(){
        this.dateRange = new DateRangeFilter(); this.dateRange.reset();
    }
    /**
     * Parts appear in the order type, account type, account, category, joined by " • " and
     * upper-cased except the account name. For example, a type labelled "Income" and a category
     * named Food give "INCOME • FOOD".
     */
    public String title(boolean periodTrailing, boolean dateRangeTrailing){
        String str = "";
        if(txnType != null) str = str+(AppUtils.isEmpty(str)?"":" • ")+txnType.getLabel().toUpperCase();
        if(accountType != -1) str = str+(AppUtils.isEmpty(str)?"":" • ")+Account.typeName(accountType).toUpperCase();
        if(account != null) str = str+(AppUtils.isEmpty(str)?"":" • ")+account.name;
        if(category != null) str = str+(AppUtils.isEmpty(str)?"":" • ")+(""+category.name).toUpperCase();
        // The period is appended in brackets only for Daily, Weekly and Annual; Monthly and None
        // are left out.
        if(periodTrailing && periodType != PeriodTotal.PeriodType.Monthly && periodType != PeriodTotal.PeriodType.None) str = str+" ["+periodLabel()+"]";
        if(dateRangeTrailing){
            String dateText = dateRangeText();
            if(!AppUtils.isEmpty(dateText)) str = str+" ["+dateText+"]";
        }
        return str;
    }
    /**
     * Each key becomes key=value, with the value URL-encoded as UTF-8, and the pairs are joined by
     * "&". A key whose value fails to read or encode is skipped.
     */
    public String toQueryString(){
        org.json.JSONObject json = toJson();
        ArrayList<String> arr = new ArrayList<>();
        if(json != null) {
            Iterator<String> itr = json.keys();
            while (itr.hasNext()) {
                String key = itr.next();
                try {
                    arr.add(key + "=" + URLEncoder.encode(json.getString(key), "UTF-8"));
                } catch (Exception e) {
                }
            }
        }
        else return "";
        return String.join("&", arr);
    }
    /**
     * periodType only counts when a date range exists; with dateRange null, the period is not
     * checked at all.
     */
    public boolean isEmpty(){
        if(accountType == -1 && account == null && category == null && txnType == null) {
            if (dateRange == null || (dateRange.startDate == null && dateRange.endDate == null && periodType == PeriodTotal.PeriodType.None)) {
                if (sort == null || sort.isNone()) return true;
            }
        }
        return false;
    }
    /**
     * Keys are written only for criteria that are set, so a filter with nothing set gives an empty
     * object.
     */
    public org.json.JSONObject toJson(){
        org.json.JSONObject json = new org.json.JSONObject();
        if(txnType != null){
            if(txnType.equals(TransactionType.INCOME_ANY))
                AppUtils.putJson(json, "txn_type", "income");
            else if(txnType.equals(TransactionType.EXPENSE_ANY))
                AppUtils.putJson(json, "txn_type", "expense");
            else
                AppUtils.putJson(json, "txn_type", txnType.key);
        }
        // accountType selects one of three outputs. -1 sends the single account's id when it is
        // positive, a positive value sends that type id, and -99 sends "own". Any other negative
        // value writes no account key.
        if(accountType == -1){
            if(account != null && account.id > 0)
                AppUtils.putJson(json, "account_id", ""+account.id);
        }
        else if(accountType > 0)
            AppUtils.putJson(json, "account_type", ""+accountType);
        else if(accountType == -99)
            AppUtils.putJson(json, "account_type", "own");
        if(category != null) AppUtils.putJson(json, "nested_cat_id", ""+category.id);
        if(dateRange != null){
            // Both dates share one try, so a failure formatting the start date also skips the end
            // date.
            try{
                if(dateRange.startDate != null) AppUtils.putJson(json, "start_date", AppUtils.formatIsoDate(dateRange.startDate));
                if(dateRange.endDate != null) AppUtils.putJson(json, "end_date", AppUtils.formatIsoDate(dateRange.endDate));
            }catch (Exception e){}
        }
        if(sort != null){
            // A None key writes no sort key, and a None order writes no sd key.
            switch (sort.key){
                case Date: AppUtils.putJson(json, "sort", "date"); break;
                case UpdateDate: AppUtils.putJson(json, "sort", "update"); break;
                case Alphabetic: AppUtils.putJson(json, "sort", "alphabetic"); break;
                case Amount: AppUtils.putJson(json, "sort", "amount"); break;
                case Price: AppUtils.putJson(json, "sort", "price"); break;
            }
            switch (sort.order){
                case Ascending: AppUtils.putJson(json, "sd", "asc"); break;
                case Descending: AppUtils.putJson(json, "sd", "desc"); break;
            }
        }
        //period type
        if(!AppUtils.isEmpty(periodCode())) AppUtils.putJson(json, "period_type", periodCode());
        return json;
    }
    /**
     * Prefixes the query with "&" so it can be appended to an existing query. A filter with no
     * criteria still yields a lone "&", while a null filter yields "".
     */
    public static String toQueryFragment(TransactionFilter filter){
        if(filter != null)
            return  "&"+filter.toQueryString();
        return "";
    }
    /**
     * With currentYear, the range gets the THIS_YEAR preset. Otherwise it is replaced by a range
     * built with null start and end.
     */
    public void resetDateRange(boolean currentYear){
        dateRange = new DateRangeFilter();
        if(currentYear){
            dateRange.setPreset(DateRangeFilter.DateRangePreset.THIS_YEAR);
        }
        else dateRange = new DateRangeFilter(null, null);
    }
    public boolean hasDateRange(){
        return dateRange != null &&  dateRange.startDate != null && dateRange.endDate != null;
    }
    public String dateRangeText(){
        return dateRange != null ? dateRange.formatForRepeatMode() : "";
    }
    /**
     * category, account and txnType are shared with the source, while the date range and sort are
     * new objects with copied fields. A source with a null dateRange or sort still gives the copy
     * the constructor's reset range and a None/None sort, not null.
     */
    public TransactionFilter copy(){
        TransactionFilter copy = new TransactionFilter();
        copy.category = category;
        copy.account = account;
        copy.accountType = accountType;
        copy.txnType = txnType;
        copy.periodType = periodType;
        if(dateRange != null){
            copy.dateRange = new DateRangeFilter(); copy.dateRange.startDate = dateRange.startDate;
            copy.dateRange.endDate = dateRange.endDate;
            copy.dateRange.setRepeatMode(dateRange.getRepeatMode());
        }
        if(sort != null){
            copy.sort = new Sort(); copy.sort.key = sort.key;
            copy.sort.order = sort.order;
        }
        return copy;
    }
    public static String sortLabel(SortKey sKey, SortOrder sOrder, AccountSnapshot.EntityType entityType){
        return sortLabel(sKey, sOrder, entityType, false);
    }
    public static String sortDetail(SortKey sKey, SortOrder sOrder, AccountSnapshot.EntityType entityType){
        return sortLabel(sKey, sOrder, entityType, true);
    }
    /**
     * returnDetail picks the heading (false) or the direction text (true). For Amount, the heading
     * is balance for accounts and amount otherwise. A None key gives an empty heading but still a
     * value direction, and a None order gives an empty detail.
     */
    private static String sortLabel(SortKey sKey, SortOrder sOrder, AccountSnapshot.EntityType entityType, boolean returnDetail){
        String str = "";
        String detail = "";
        switch (sKey){
            case Date:
                str = AppUtils.getString2(ResourceIds2.sortDate);
                switch (sOrder){
                    case Ascending: detail = AppUtils.getString2(ResourceIds2.dateAscending); break;
                    case Descending: detail = AppUtils.getString2(ResourceIds2.dateDescending); break;
                    default:break;
                }
                break;
            case UpdateDate:
                str = AppUtils.getString2(ResourceIds2.sortUpdateDate);
                switch (sOrder){
                    case Ascending: detail = AppUtils.getString2(ResourceIds2.dateAscending); break;
                    case Descending: detail = AppUtils.getString2(ResourceIds2.dateDescending); break;
                    default:break;
                }
                break;
            case Alphabetic:
                str = AppUtils.getString2(ResourceIds2.sortAlphabetic);
                switch (sOrder){
                    case Ascending: detail = "A >> Z"; break;
                    case Descending: detail = "Z >> A"; break;
                    default:break;
                }
                break;
            case Amount:
                switch (entityType){
                    case account:
                        str = AppUtils.getString2(ResourceIds2.sortBalance);
                        break;
                    default:
                        str = AppUtils.getString2(ResourceIds2.sortAmount);
                }
                switch (sOrder){
                    case Ascending: detail = AppUtils.getString2(ResourceIds2.valueAscending); break;
                    case Descending: detail = AppUtils.getString2(ResourceIds2.valueDescending); break;
                    default:break;
                }
                break;
            case Price:
                str = AppUtils.getString2(ResourceIds2.sortPrice);
                switch(sOrder){
                    case Ascending:
                        detail = AppUtils.getString2(ResourceIds2.valueAscending);
                        break;
                    case Descending:
                        detail = AppUtils.getString2(ResourceIds2.valueDescending);
                        break;
                    default:
                        break;
                }
                break;
            default:
                switch(sOrder){
                    case Ascending:
                        detail = AppUtils.getString2(ResourceIds2.valueAscending);
                        break;
                    case Descending:
                        detail = AppUtils.getString2(ResourceIds2.valueDescending);
                        break;
                    default:
                        break;
                }
        }
        return returnDetail ? detail : str;
    }
    /**
     * Maps the period type to its Period unit for the period_type key. None gives "", which toJson
     * leaves out.
     */
    public String periodCode(){
        switch (periodType){
            case Daily:
                return Period.DAY.unit;
            case Weekly:
                return Period.WEEK.unit;
            case Monthly:
                return Period.MONTH.unit;
            case Annual:
                return Period.YEAR.unit;
        }
        return "";
    }
}
