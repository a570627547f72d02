/*
 * Sorts an account's transactions into four due-date buckets relative to the current time. After
 * the Account constructor fills items, groupByMonth links each transaction to its account from the
 * session period where possible. It then adds every transaction to exactly one bucket, updating
 * that bucket's running totals and its per-currency BalanceSummary list. After a run over non-null
 * items, groups holds the four buckets in the fixed order Past, CurrentMonth, NextMonth, Others.
 */
package app.model;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import app.res.ResourceIds2;
import app.util.AppSession;
import app.util.AppUtils;
import org.json.JSONObject;

public class MonthlyTransactions extends Account {

    /**
     * One display group: items holds the transactions, balance their combined totals, and
     * transactions the per-currency BalanceSummary entries for those same transactions.
     */
    public class MonthBucket extends MonthlyTotal {

        public List transactions = new ArrayList();
        public BucketType bucket = BucketType.Undefined;

        public String getLabel() {
            switch (bucket) {
                case Past:
                    return AppUtils.getString2(ResourceIds2.pastLabel);
                case CurrentMonth:
                    return AppUtils.getString2(ResourceIds2.currentMonthLabel);
                case NextMonth:
                    return AppUtils.getString2(ResourceIds2.nextMonthLabel);
                case Others:
                    return AppUtils.getString2(ResourceIds2.othersLabel);
            }

            // Undefined has no label and yields "??".
            return "??";
        }


    }

    public enum BucketType {
        Undefined,
        Past,
        CurrentMonth,
        NextMonth,
        Others;
    }


    public List<MonthBucket> groups = new ArrayList();

    public MonthlyTransactions() {

    }

    public MonthlyTransactions(JSONObject json) {
        super(json);
        groupByMonth();
    }


    /**
     * Creates the bucket's items and totals on first use, then adds the amount. Negatives go to
     * negative, zero and positives to positive, and every amount goes to total.
     */
    private static void addToGroup(MonthBucket bucket, Transaction2 transaction) {
        if (bucket.balance == null)
            bucket.balance = new Totals();
        if (bucket.items == null)
            bucket.items = new ArrayList();
        bucket.items.add(transaction);

        double amount = transaction.amount;

        if (amount < 0) {
            bucket.balance.negative += amount;
        } else {
            bucket.balance.positive += amount;
        }

        bucket.balance.total += amount;
    }

    public void groupByMonth() {
        // With no items the method returns before groups is rebuilt, so any earlier groups stay.
        if (items == null)
            return;

        // Accounts are looked up only when the session book has some. A transaction whose account
        // is not found keeps its previous account value.
        if (AppSession.getInstance().getPeriod().book != null && AppSession.getInstance().getPeriod().book.accounts != null && AppSession.getInstance().getPeriod().book.accounts.size() > 0) {
            if (items != null) {
                for (Object txnObj : items) {
                    Transaction2 txn = (Transaction2) txnObj;
                    Account acc = AppSession.getInstance().getPeriod().findAccount(txn.accountId);
                    if (acc != null)
                        txn.account = acc;
                }
            }
        }


        groups = new ArrayList();

        MonthBucket lastMonthsBucket = new MonthBucket();
        lastMonthsBucket.bucket = BucketType.Past;
        lastMonthsBucket.items = new ArrayList();
        lastMonthsBucket.balance = new Totals();

        MonthBucket currentMonthBucket = new MonthBucket();
        currentMonthBucket.bucket = BucketType.CurrentMonth;
        currentMonthBucket.items = new ArrayList();
        currentMonthBucket.balance = new Totals();

        MonthBucket nextMonthBucket = new MonthBucket();
        nextMonthBucket.bucket = BucketType.NextMonth;
        nextMonthBucket.items = new ArrayList();
        nextMonthBucket.balance = new Totals();

        MonthBucket othersBucket = new MonthBucket();
        othersBucket.bucket = BucketType.Others;
        othersBucket.items = new ArrayList();
        othersBucket.balance = new Totals();


        groups.add(lastMonthsBucket);
        groups.add(currentMonthBucket);
        groups.add(nextMonthBucket);
        groups.add(othersBucket);

        // The instant is read once, so every transaction is compared against the same now.
        Date now = new Date();

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(now);
        int month = calendar.get(Calendar.MONTH);
        int year = calendar.get(Calendar.YEAR);


        for (Transaction2 orderItem2 : (List<Transaction2>) items) {
            Calendar dueDateCal = Calendar.getInstance();
            dueDateCal.setTime(orderItem2.dueDate);

            // Past is decided by exact instant, so a due date earlier today or earlier this month
            // lands in Past, not CurrentMonth.
            if (orderItem2.dueDate.getTime() < now.getTime()) {
                addToGroup(lastMonthsBucket, orderItem2);
                // A transaction without an account still enters items and balance through
                // addToGroup, but addTransactionTotal leaves it out of the per-currency list.
                BalanceSummary.addTransactionTotal(orderItem2, lastMonthsBucket.transactions);
            } else if (dueDateCal.get(1) != year || dueDateCal.get(2) != month) {
                // Calendar fields 1 and 2 are YEAR and the 0-based MONTH. This branch takes the
                // same year with the month one higher. With current month 2, a due month of 3 goes
                // to NextMonth, while a due month of 5 falls through to Others.
                if (dueDateCal.get(1) == year && dueDateCal.get(2) - 1 == month) {
                    addToGroup(nextMonthBucket, orderItem2);
                    BalanceSummary.addTransactionTotal(orderItem2, nextMonthBucket.transactions);
                } else if (month != 11 || dueDateCal.get(2) != 0 || dueDateCal.get(1) - 1 != year) {
                    // Reached unless the current month is 11 and the due date lies in month 0 of
                    // the following year.
                    addToGroup(othersBucket, orderItem2);
                    BalanceSummary.addTransactionTotal(orderItem2, othersBucket.transactions);
                } else {
                    // December: January of the following year is the next month
                    addToGroup(nextMonthBucket, orderItem2);
                    BalanceSummary.addTransactionTotal(orderItem2, nextMonthBucket.transactions);
                }
            } else {
                addToGroup(currentMonthBucket, orderItem2);
                BalanceSummary.addTransactionTotal(orderItem2, currentMonthBucket.transactions);
            }
        }

    }

}
