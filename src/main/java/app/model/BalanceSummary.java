/*
 * Holds per-currency balance totals and merges amounts into lists of them. A summary parsed from
 * JSON carries a count, positive, negative and total amounts, and a currency unit. Each static
 * helper takes an account, a transaction or another summary and finds the list entry whose unit
 * has the same currencyId. If none exists it creates one, then adds the amount into that entry.
 * Lists built this way hold at most one entry per currencyId, in order of first appearance, except
 * where the workspace currency is moved to the front.
 */
package app.model;

import java.util.ArrayList;
import java.util.List;

import app.util.AppSession;
import app.util.AppUtils;
import org.json.JSONObject;

public class BalanceSummary extends ApiResponse {

    public int count = 0;
    public Totals balance = null;
    public CurrencyInfo unit = null;

    public BalanceSummary() {
        super();
    }

    public BalanceSummary(JSONObject json) {
        // Calls super() without the JSON, so only the fields read below are set from it.
        super();
        JSONObject balanceJson;

        // The unit is only read after balance parses. If "balance" is missing, the catch leaves
        // both balance and unit null.
        if (json != null) {
            count = getInt("count", json);

            try {
                balanceJson = json.getJSONObject("balance");
                balance = new Totals(balanceJson);

                JSONObject unitJson = null;
                try {
                    unitJson = json.getJSONObject("unit");
                } catch (Exception parseError) {
                }
                // Without a "unit" object, a bare CurrencyInfo is built that carries only the
                // "unit_id" number.
                if (unitJson != null)
                    unit = new CurrencyInfo(unitJson);
                else {
                    // create unit
                    unit = new CurrencyInfo();
                    unit.currencyId = getInt("unit_id", json);
                }
            } catch (Exception errorParser) {
            }
        }
    }

    public static void addAccountTotal(Account account, List balanceSummaries) {
        if (balanceSummaries == null)
            balanceSummaries = new ArrayList();

        // Stays -1 when the session book reports no currency.
        int workspaceCurrencyId = -1;

        CurrencyInfo workspaceCurrency = AppSession.getInstance().getPeriod().book.getCurrency();
        if (workspaceCurrency != null)
            workspaceCurrencyId = workspaceCurrency.currencyId;

        // check if we have current amount
        BalanceSummary matchingSummary = null;
        for (BalanceSummary summary : (List<BalanceSummary>) balanceSummaries) {
            if (account.unit.currencyId == summary.unit.currencyId) {
                matchingSummary = summary;
                break;
            }
        }
        if (matchingSummary == null) {
            matchingSummary = new BalanceSummary();
            matchingSummary.unit = account.unit;
            matchingSummary.balance = new Totals();

            // workspace currency is first
            if (balanceSummaries.size() > 0 && workspaceCurrencyId == account.unit.currencyId) {
                // A new entry for the workspace currency goes to index 0 only when the list
                // already has entries. Into an empty list it is simply appended, which also puts
                // it first.
                balanceSummaries.add(0, matchingSummary);
            } else
                balanceSummaries.add(matchingSummary);
        }

        // Positive balances add to positive, while zero and negative ones add to negative. For
        // example, accounts of 50 and -20 in the same currency give positive 50, negative -20,
        // total 30, count 2.
        double finalTotal = account.balance.total;
        if (finalTotal > 0)
            matchingSummary.balance.positive += finalTotal;
        else
            matchingSummary.balance.negative += finalTotal;

        matchingSummary.balance.total += finalTotal;
        matchingSummary.count++;
    }

    public static void addTransactionTotal(Transaction2 orderItem, List balanceSummaries) {

        if (balanceSummaries == null)
            balanceSummaries = new ArrayList();

        // A transaction without a resolved account has no currency to group by, so it is skipped
        // entirely.
        if (orderItem.account == null)
            return;

        // check if we have current amount
        BalanceSummary matchingSummary = null;
        for (BalanceSummary summary : (List<BalanceSummary>) balanceSummaries) {
            if (orderItem.account.unit.currencyId == summary.unit.currencyId) {
                matchingSummary = summary;
                break;
            }
        }
        // Unlike addAccountTotal, new currencies here are always appended, so order follows first
        // appearance.
        if (matchingSummary == null) {
            matchingSummary = new BalanceSummary();
            matchingSummary.unit = orderItem.account.unit;
            matchingSummary.balance = new Totals();
            balanceSummaries.add(matchingSummary);
        }


        double finalTotal = orderItem.amount;
        if (finalTotal > 0)
            matchingSummary.balance.positive += finalTotal;
        else
            matchingSummary.balance.negative += finalTotal;

        matchingSummary.balance.total += finalTotal;
        matchingSummary.count++;
    }

    /**
     * Folds a whole summary into the list: its three amounts are summed in, and its count is added
     * rather than 1.
     */
    public static void mergeBalance(BalanceSummary balance, List balanceSummaries, CurrencyInfo workspaceCurrency) {
        if (balanceSummaries == null)
            balanceSummaries = new ArrayList();

        // check if we have current amount
        BalanceSummary matchingSummary = null;
        for (BalanceSummary summary : (List<BalanceSummary>) balanceSummaries) {
            if (balance.unit.currencyId == summary.unit.currencyId) {
                matchingSummary = summary;
                break;
            }
        }
        // When a new currency arrives and the list is not empty, workspaceCurrency must be
        // non-null, since its currencyId is read next.
        if (matchingSummary == null) {
            matchingSummary = new BalanceSummary();
            matchingSummary.unit = balance.unit;
            matchingSummary.balance = new Totals();

            // workspace currency is first
            if (balanceSummaries.size() > 0 && workspaceCurrency.currencyId == balance.unit.currencyId) {
                // The incoming summary's unit is replaced by workspaceCurrency when its
                // symbolGlobal is empty.
                if (AppUtils.isEmpty(balance.unit.symbolGlobal))
                    balance.unit = workspaceCurrency;
                balanceSummaries.add(0, matchingSummary);
            } else
                balanceSummaries.add(matchingSummary);
        }


        matchingSummary.balance.positive += balance.balance.positive;
        matchingSummary.balance.negative += balance.balance.negative;

        matchingSummary.balance.total += balance.balance.total;
        matchingSummary.count += balance.count;
    }

}
