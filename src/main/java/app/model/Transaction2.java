/*
 * Turns a JSON response into a transaction or scheduled payment, and can expand a repeat rule into
 * one-off upcoming copies. The constructor accepts the record as the object itself, under "item",
 * or as the first element of an "item" array. It decodes the numeric is_upcoming code into two
 * flags, which upcomingState encodes back. Each nested part (category, account, user, counter
 * item, files) is parsed on its own, and a failure only leaves that part unset. Repeat expansion
 * needs two calls in order: generateRepeats fills repeatDates, then expandRepeats builds copies
 * from them.
 */
package app.model;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Transaction2 extends ApiResponse {
    public Transaction2() { }
    /**
     * super receives the outer object before any unwrapping. The fields below are read from the
     * unwrapped record when one is found.
     */
    public Transaction2(JSONObject o) {
        super(o);
        if (o != null) {
            JSONObject item = null;
            try {
                item = o.getJSONObject("item");
            } catch(Exception ex) { }
            if (item == null) {
                try {
                    JSONArray a = o.getJSONArray("item");
                    if (a != null) {
                        // Only the first element of an "item" array is used; any others are
                        // ignored.
                        item = (JSONObject) a.get(0);
                    }
                } catch(Exception ex) { }
            }

            if (item != null) {
                o = item;
            }

            transactionId = getInt("id", o);
            accountId = getInt("account_id", o);
            amount = getDouble("amount", o);
            convertedAmount = getDouble("camount", o);

            description = getString("description", o);
            type = getString("type", o);

            itemDate = getDate("item_date", o);
            dueDate = getDate("due_date", o);

            int is_upcoming = getInt("is_upcoming", o);
            // Code 1 means upcoming but unconfirmed, and 2 means upcoming and confirmed. Any other
            // value is a normal transaction with both flags false.
            switch(is_upcoming) {
                case 1: { // Pending
                    upcoming = true;
                    confirmed = false;
                    break;
                }
                case 2: {
                    upcoming = true; // upcoming
                    confirmed = true;
                    break;
                }
                default: {
                    upcoming = false; // normal transaction
                    confirmed = false;
                }
            }

            repeatRule = Schedule.fromRule(getString("repeat_rule", o));
            repeatingTxnId = getInt("repeating_txn_id", o);


            try {
                category = new Category(o.getJSONObject("category"));
            } catch(Exception ex) {
                // When there is no usable "category" object, a positive cat_id still gives a stub
                // Category carrying only its id.
                int catId = getInt("cat_id", o);
                if (catId > 0) {
                    category = new Category();
                    category.id = catId;
                }
            }

            try {
                account = new Account(o.getJSONObject("account"));
            } catch(Exception ex) {

            }
            try {
                user = new SharedContact(o.getJSONObject("user"), true);
            } catch(Exception ex) { }

            try {
                JSONObject item2 = o.getJSONObject("counter_item");
                counterItem = new Payment(item2);
            } catch(Exception ex) { }

            // Created before parsing, so after this constructor files is never null. Attachments
            // added before a failing element are kept.
            files = new ArrayList<Attachment>();
            try {
                JSONArray a = o.getJSONArray("files");
                if (a != null) {
                    for(int i=0;i<a.length();i++) {
                        files.add(new Attachment((JSONObject) a.get(i)));
                    }
                }
            } catch(Exception ex) { }
        }
    }

    /**
     * -1 marks a transaction not read from JSON, such as the copies made by expandRepeats.
     */
    public int transactionId = -1;
    public int accountId = -1;

    public Account account = null;

    public double amount = 0;
    /**
     * Read from the "camount" key.
     */
    public double convertedAmount = 0;

    public String description = null;
    public String type = null;

    public Date itemDate = null;
    public Date dueDate = null;

    public boolean upcoming = false;
    public boolean confirmed = false;

    public Transaction parent = null;
    public SharedContact user = null;
    public Payment counterItem = null;
    public Category category = null;
    public List<Attachment> files = null;
    public Totals details = new Totals();

    public Schedule repeatRule = null;
    public List<Date> repeatDates = null;
    public int repeatingTxnId = -1;

    public boolean isSplit() {
        return false;
    }

    /**
     * Prefers this transaction's own type, then the counter item's type, else null.
     */
    public String getTypeName() {
        if (type != null) {
            return type;
        }
        if (counterItem != null && counterItem.type != null) {
            return counterItem.type;
        }

        return null;
    }

    /**
     * Falls back from item date to due date to the parent's creation date.
     */
    public Date getDisplayDate() {
        if (itemDate != null) {
            return itemDate;
        } else if (dueDate != null) {
            return dueDate;
        } else if (parent != null) {
            return parent.creationDate;
        }
        return null;
    }

    /**
     * Only an upcoming item with both a repeat rule and a due date gets dates up to endCycle;
     * otherwise repeatDates is left as it was.
     */
    public void generateRepeats(Date endCycle) {
        if (this.upcoming && this.repeatRule != null && dueDate != null) {
            this.repeatDates = this.repeatRule.generateDates(dueDate, endCycle, null);
        }
    }

    /**
     * Builds one copy per generated date, with that date as its dueDate and repeatingTxnId
     * pointing at this transaction. The counter item is copied with only its account. The list is
     * empty if generateRepeats has not filled repeatDates.
     */
    public List<Transaction2> expandRepeats() {
        List<Transaction2> items = new ArrayList<>();
        if (repeatDates != null) {
            for(Date d : repeatDates) {
                Transaction2 r = new Transaction2();
                r.amount = amount;
                r.description = description;
                r.repeatingTxnId = transactionId;
                r.upcoming = upcoming;
                r.confirmed = confirmed;
                r.dueDate = d;
                r.category = category;
                if (counterItem != null) {
                    r.counterItem = new Payment();
                    r.counterItem.account = counterItem.account;
                }
                items.add(r);
            }
        }
        return items;
    }

    /**
     * The repeat rule is checked first, so a repeating upcoming item reports Repeating. Its
     * expanded copies have no rule and report Upcoming.
     */
    public EntryKind getKind() {
        if (repeatRule != null) {
            return EntryKind.Repeating;
        } else if (upcoming && dueDate != null) {
            return EntryKind.Upcoming;
        }
        return EntryKind.Transaction;
    }

    /**
     * Uses the type name when it maps to a TransactionType; otherwise TransactionType.resolve
     * decides, using predictLeft.
     */
    public TransactionType resolveIcon(Account predictLeft) {
        TransactionType icon = TransactionType.fromKey(getTypeName());
        if (icon != null) {
            return icon;
        }
        return TransactionType.resolve(this, predictLeft);
    }

    public TransactionType findIcon() {
        TransactionType icon = TransactionType.fromKey(getTypeName());
        return icon;
    }

    /**
     * Inverse of the constructor's is_upcoming decoding: (true, true) gives 2, (true, false) gives
     * 1, and false gives 0 whatever c is.
     */
    public static int upcomingState(boolean u, boolean c) {
        if (u) {
            return c ? 2 : 1;
        }
        return 0;
    }

    public enum EntryKind {
        Transaction,
        Upcoming,
        Repeating
    }
}
