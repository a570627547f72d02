/*
 * Defines journal entry kinds as static instances, each with a key, a label and two arrays of
 * account type ids allowed on the left and right sides. resolve finds the type id of a
 * transaction's counter account and hands it to match. match uses the sign of the amount to decide
 * which account is on the left, then returns the first entry of ALL_TYPES whose arrays accept
 * both, with fallbacks when none does. typesFor builds the ordered list of choices for one account
 * type from the current workspace's mode and stock section. fromKey and getLabel map keys and
 * labels.
 */
package app.model;

import java.util.ArrayList;

import app.res.R;
import app.util.AppSession;
import app.util.AppUtils;

public class TransactionType {

    /**
     * Both sides are null, so match returns this only when both type ids are negative. Every
     * earlier entry of ALL_TYPES has a positive-id array on at least one side, so none of them can
     * match in that case.
     */
    public final static TransactionType INIT = new TransactionType("init", R.string.lbl_init_journal_entry,
            null, null);

    public final static TransactionType INCOME_DIRECT = new TransactionType("income_direct",
            R.string.lbl_income_journal_entry, null, new int[]{1, 4, 3, 5});

    public final static TransactionType INCOME_RECEIPT = new TransactionType("income_receipt",
            R.string.lbl_income_receipt_journal_entry, null, new int[]{2});

    public final static TransactionType INCOME_RECEIPT_STOCK = new TransactionType("income_receipt_stock",
            R.string.lbl_income_receipt_journal_entry, new int[]{6}, new int[]{1, 4, 3, 2});

    public final static TransactionType INCOME_INVENTORY = new TransactionType("income_inventory",
            R.string.lbl_income_receipt_journal_entry, null, new int[]{2});


    public final static TransactionType EXPENSE_DIRECT = new TransactionType("expense_direct",
            R.string.lbl_expense_journal_entry, new int[]{1, 4, 3}, null);

    public final static TransactionType EXPENSE_CARD = new TransactionType("expense_card",
            R.string.lbl_expense_journal_entry, new int[]{5}, null);

    public final static TransactionType EXPENSE_BILL = new TransactionType("expense_bill",
            R.string.lbl_expense_bill_entry, new int[]{2}, null);

    public final static TransactionType EXPENSE_BILL_STOCK = new TransactionType("expense_bill_stock",
            R.string.lbl_expense_bill_entry, new int[]{1, 4, 3, 5, 2}, new int[]{6});

    public final static TransactionType EXPENSE_INVENTORY = new TransactionType("expense_inventory",
            R.string.lbl_expense_bill_entry, new int[]{2}, null);

    public final static TransactionType EXPENSE_EMPLOYEE = new TransactionType("expense_employee",
            R.string.lbl_expense_employee_entry, new int[]{7}, null);


    public final static TransactionType TRANSFER = new TransactionType("transfer",
            R.string.lbl_transfer_journal_entry, new int[]{1, 4, 3}, new int[]{1, 4, 3});

    public final static TransactionType PAYMENT = new TransactionType("payment",
            R.string.lbl_payment_journal_entry, new int[]{1, 4, 5, 3}, new int[]{5, 7, 2});

    /**
     * Shares the key payment with PAYMENT, so fromKey returns PAYMENT, which comes first in
     * ALL_TYPES. This type is reached through match or typesFor.
     */
    public final static TransactionType PAYMENT_ALT = new TransactionType("payment",
            R.string.lbl_too_much_payment_journal_entry, new int[]{1, 4, 3}, new int[]{5});

    public final static TransactionType LEND = new TransactionType("lend",
            R.string.lbl_lend_journal_entry, new int[]{1, 4, 3}, new int[]{7, 2});

    public final static TransactionType COLLECTION = new TransactionType("collection",
            R.string.lbl_collection_entry, new int[]{2, 7, 5}, new int[]{1, 4, 3});

    public final static TransactionType BORROW = new TransactionType("borrow",
            R.string.lbl_borrowing, new int[]{2, 7, 5}, new int[]{1, 4, 3});


    /**
     * The search order for match and fromKey: the first entry that fits wins, so reordering
     * changes results. Types declared after the static block are not registered here.
     */
    public static final ArrayList ALL_TYPES = new ArrayList();

    static {
        ALL_TYPES.add(INCOME_DIRECT);
        ALL_TYPES.add(INCOME_RECEIPT);
        ALL_TYPES.add(INCOME_RECEIPT_STOCK);
        ALL_TYPES.add(INCOME_INVENTORY);
        ALL_TYPES.add(EXPENSE_DIRECT);
        ALL_TYPES.add(EXPENSE_CARD);
        ALL_TYPES.add(EXPENSE_BILL);
        ALL_TYPES.add(EXPENSE_BILL_STOCK);
        ALL_TYPES.add(EXPENSE_INVENTORY);
        ALL_TYPES.add(EXPENSE_EMPLOYEE);
        ALL_TYPES.add(TRANSFER);
        ALL_TYPES.add(PAYMENT);
        ALL_TYPES.add(PAYMENT_ALT);
        ALL_TYPES.add(LEND);
        ALL_TYPES.add(COLLECTION);
        ALL_TYPES.add(BORROW);
        ALL_TYPES.add(INIT);
    }


    /**
     * Declared before the constants that use it because static fields initialise in text order.
     * Placed after them, those constants would get null arrays.
     */
    private final static int[] POSSIBLE_ALL_ITEMS = new int[]{
            1,
            4,
            3,
            5,
            6,
            7,
            2,
    };

    /**
     * Not added to ALL_TYPES, so neither match nor fromKey can return this or the constants below
     * it. The exceptions are TRANSFER_ANY, INCOME_ANY and EXPENSE_ANY, which resolve and match
     * return as fallbacks.
     */
    public final static TransactionType EXPENSE_MIXED = new TransactionType("", R.string.lbl_expense_journal_entry,
            new int[]{1, 4, 3, 5}, null);

    public final static TransactionType TRANSFER_FEE = new TransactionType("", R.string.lbl_transfer_journal_entry,
            new int[]{2, 7}, new int[]{2, 7});

    public final static TransactionType TRANSFER_ANY = new TransactionType("", R.string.lbl_transfer_journal_entry,
            POSSIBLE_ALL_ITEMS, POSSIBLE_ALL_ITEMS);

    /**
     * Shares the key transfer with TRANSFER, so fromKey finds TRANSFER instead.
     */
    public final static TransactionType TRANSFER_CASH = new TransactionType("transfer",
            R.string.lbl_transfer_journal_entry, new int[]{1, 4, 3, 5}, new int[]{1, 4, 3});

    public final static TransactionType TRANSFER_BANK = new TransactionType("transfer",
            R.string.lbl_transfer_journal_entry, new int[]{1, 4, 3}, new int[]{1, 4, 3});

    public final static TransactionType TRANSFER_STOCK = new TransactionType("", R.string.lbl_transfer_journal_entry,
            new int[]{6}, new int[]{6});

    public final static TransactionType INCOME_ANY = new TransactionType("", R.string.lbl_income_journal_entry,
            null, POSSIBLE_ALL_ITEMS);

    public final static TransactionType INCOME_FEE = new TransactionType("", R.string.lbl_income_fee_entry,
            null, new int[]{2, 7});

    public final static TransactionType EXPENSE_FEE = new TransactionType("", R.string.lbl_expense_fee_entry,
            new int[]{2, 7}, null);

    public final static TransactionType EXPENSE_ANY = new TransactionType("", R.string.lbl_expense_journal_entry,
            POSSIBLE_ALL_ITEMS, null);

    public final static TransactionType OTHER_ANY = new TransactionType("", R.string.lbl_other_entry,
            null, POSSIBLE_ALL_ITEMS);

    public final static TransactionType OTHER_MIXED = new TransactionType("", R.string.lbl_other_mixed_entry,
            POSSIBLE_ALL_ITEMS, null);

    /**
     * INCOME_STOCK_SALE and EXPENSE_STOCK_PURCHASE repeat the keys and arrays of
     * INCOME_RECEIPT_STOCK and EXPENSE_BILL_STOCK with other labels, so fromKey returns the
     * registered pair.
     */
    public final static TransactionType INCOME_STOCK_SALE = new TransactionType("income_receipt_stock",
            R.string.lbl_income_stock_journal_entry, new int[]{6}, new int[]{1, 4, 3, 2});

    public final static TransactionType EXPENSE_STOCK_PURCHASE = new TransactionType("expense_bill_stock",
            R.string.lbl_expense_stock_bill_entry, new int[]{1, 4, 3, 5, 2}, new int[]{6});


    /**
     * These combined types use the text constructor, so AppUtils.getString reads their labels once
     * while the class initialises, and getLabel returns that fixed text.
     */
    public final static TransactionType INCOME_EXPENSE =
            new TransactionType("income_expense", AppUtils.getString(R.string.lbl_income_journal_entry) +
                    " - " + AppUtils.getString(R.string.lbl_expense_journal_entry), null, null);

    public final static TransactionType IN_OUT =
            new TransactionType("in_out", AppUtils.getString(R.string.lbl_payment_journal_entry) +
                    " - " + AppUtils.getString(R.string.lbl_collection_entry), null, null);

    public final static TransactionType SELL_COLLECT =
            new TransactionType("sell_collect", AppUtils.getString(R.string.lbl_income_receipt_journal_entry) +
                    " - " + AppUtils.getString(R.string.lbl_collection_entry), null, null);

    public final static TransactionType BUY_SELL =
            new TransactionType("buy_sell", AppUtils.getString(R.string.lbl_expense_bill_entry) +
                    " - " + AppUtils.getString(R.string.lbl_income_receipt_journal_entry), null, null);


    public final String key;
    /**
     * A value of 0 marks a text label, and getLabel then returns fallbackLabel.
     */
    private final int labelRes;
    private final String fallbackLabel;
    /**
     * TRANSFER_ANY, INCOME_ANY, EXPENSE_ANY, OTHER_ANY and OTHER_MIXED all hold the one
     * POSSIBLE_ALL_ITEMS array, so a write into its contents shows in each of them.
     */
    public final int[] leftIds;
    public final int[] rightIds;

    public TransactionType(String key, int labelRes, int[] leftIds, int[] rightIds) {
        this.key = key;
        this.labelRes = labelRes;
        this.fallbackLabel = "";
        this.leftIds = leftIds;
        this.rightIds = rightIds;
    }

    public TransactionType(String key, String fallbackLabel, int[] leftIds, int[] rightIds) {
        this.key = key;
        this.labelRes = 0;
        this.fallbackLabel = fallbackLabel;
        this.leftIds = leftIds;
        this.rightIds = rightIds;
    }

    /**
     * True only when both arrays are non-empty as counted by AppUtils.lengthOf.
     */
    public boolean hasBothSides() {
        return hasLeftIds() && hasRightIds();
    }

    public boolean hasLeftIds() {
        return AppUtils.lengthOf(leftIds) > 0;
    }

    public boolean hasRightIds() {
        return AppUtils.lengthOf(rightIds) > 0;
    }

    /**
     * Returns null when either argument is null. The counter account's typeId is used when it is 0
     * or more. Otherwise the account is looked up by id in the session's current period, and if
     * that fails TRANSFER_ANY is returned without matching. With no counter item or no counter
     * account, the counter type stays -1.
     */
    public static TransactionType resolve(Transaction2 transaction2, Account account) {

        if (transaction2 == null || account == null) {
            return null;
        }

        int accountTypeId = -1;

        if (transaction2.counterItem != null && transaction2.counterItem.account != null) {

            if (transaction2.counterItem.account.typeId >= 0) {
                accountTypeId = transaction2.counterItem.account.typeId;
            } else {
                Account realAccount = AppSession.getInstance().getPeriod()
                        .findAccount(transaction2.counterItem.account.id);
                if (realAccount == null) {
                    return TransactionType.TRANSFER_ANY;
                } else {
                    accountTypeId = realAccount.typeId;
                }
            }

        }

        return TransactionType.match(account.typeId, accountTypeId, transaction2.amount);
    }

    // Returns the first registered type whose left and right ids accept the two account types.
    private static TransactionType match(int _accountTypeId, int counterTypeId, double _amount) {

        // A negative amount puts the given account on the left and the counter account on the
        // right; zero or positive swaps them. Example: own type 1, counter type 2 and amount 50
        // give left 2 and right 1. The scan skips EXPENSE_BILL, whose null right side needs a
        // negative id, and EXPENSE_BILL_STOCK, whose right side lacks 1, and returns COLLECTION.
        int accountTypeId;
        int oppositeAccountTypeId;

        if (_amount < 0) {
            //amount is negative
            accountTypeId = _accountTypeId;
            oppositeAccountTypeId = counterTypeId;
        } else {
            accountTypeId = counterTypeId;
            oppositeAccountTypeId = _accountTypeId;
        }

        int len = ALL_TYPES.size();
        for (int i = 0; i < len; i++) {

            boolean b = false;
            boolean o = false;

            Object object = ALL_TYPES.get(i);
            TransactionType transactionTypeX = (TransactionType) object;
            // A side with ids matches only an equal id, while a null or empty side matches only a
            // negative type id. Example: own type 1, no counter and amount -20 give left 1 and
            // right -1, and the scan returns EXPENSE_DIRECT.
            if (transactionTypeX.leftIds != null && transactionTypeX.leftIds.length > 0) {
                for (int id : transactionTypeX.leftIds) {
                    if (id == accountTypeId) {
                        b = true;
                        break;
                    }
                }
            } else {
                if (accountTypeId < 0) {
                    b = true;
                }
            }

            if (transactionTypeX.rightIds != null && transactionTypeX.rightIds.length > 0) {
                for (int id : transactionTypeX.rightIds) {
                    if (id == oppositeAccountTypeId) {
                        o = true;
                        break;
                    }
                }
            } else {
                if (oppositeAccountTypeId < 0) {
                    o = true;
                }
            }

            if (b && o) {
                return transactionTypeX;
            }

        }

        // No entry fitted. Two type ids of 0 or more give TRANSFER_ANY; otherwise the sign picks
        // income or expense, and an amount of exactly 0 falls to EXPENSE_ANY.
        if (accountTypeId > -1 && oppositeAccountTypeId > -1) {
            return TransactionType.TRANSFER_ANY;
        }

        if (_amount > 0) {
            return INCOME_ANY;
        }

        return EXPENSE_ANY;

    }

    /**
     * Ignores its argument: the switch has only a default branch, so every call returns a new list
     * holding OTHER_ANY then OTHER_MIXED.
     */
    public static ArrayList defaultTypes(int type) {

        ArrayList list = new ArrayList();

        switch (type) {
            default:

                list.add(OTHER_ANY);
                list.add(OTHER_MIXED);

        }

        return list;
    }

    /**
     * Matches keys exactly against ALL_TYPES in order and returns null when none fits. If the
     * first dot comes after the first character, every dot becomes an underscore, so expense.bill
     * finds EXPENSE_BILL. A key whose first dot is its first character is left unchanged.
     */
    public static TransactionType fromKey(String t) {

        if (AppUtils.isEmpty(t)) {
            return null;
        }

        if (t.indexOf('.') > 0) t = t.replace('.', '_');

        int len = ALL_TYPES.size();
        for (int i = 0; i < len; i++) {
            Object object = ALL_TYPES.get(i);
            TransactionType transactionType = (TransactionType) object;
            if (t.equals(transactionType.key)) {
                return transactionType;
            }
        }

        return null;

    }

    public static ArrayList typesFor(int accountTypeId, double amount) {

        ArrayList list = new ArrayList();

        // simpleMode comes from the Home plan size and compactMode from isCompact; with no
        // workspace, both are false. _stock is set only outside simpleMode when the workspace's
        // section 6 has items, and it adds the stock types in the branches below.
        Workspace current = AppSession.getInstance().getPeriod().book;

        boolean simpleMode = (current != null
                && current.planSize == Workspace.PlanSize.Home);

        boolean compactMode = (current != null
                && current.isCompact());

        boolean _stock = false;

        if (AppSession.getInstance().getPeriod().book != null && !simpleMode) {

            Workspace.Section section = AppSession.getInstance().getPeriod().
                    book.findSection(6);

            if (section != null && AppUtils.sizeOf(section.items) > 0) {
                _stock = true;
            }

        }

        // Within every branch, the amount changes only the order of the choices, never which types
        // appear.
        switch (accountTypeId) {
            case 1:
            case 3:
            case 4:

                list.add(EXPENSE_DIRECT);
                list.add(INCOME_DIRECT);

                if (!simpleMode) {

                    list.add(PAYMENT);
                    list.add(COLLECTION);

                }

                if (_stock) {

                    list.add(INCOME_RECEIPT_STOCK);
                    list.add(EXPENSE_BILL_STOCK);
                }

                list.add(TRANSFER);
                break;
            case 2:

                // compactMode is checked first and ends the branch, so it overrides simpleMode.
                if (compactMode) {

                    list.add(INCOME_FEE);
                    list.add(EXPENSE_FEE);
                    break;

                }

                if (simpleMode) {

                    list.add(INCOME_RECEIPT);
                    list.add(EXPENSE_BILL);
                    list.add(COLLECTION);
                    list.add(PAYMENT);
                    list.add(TRANSFER_FEE);

                } else {

                    if (amount == 0d) {

                        list.add(INCOME_RECEIPT);
                        list.add(EXPENSE_BILL);

                        if (_stock) {
                            list.add(INCOME_STOCK_SALE);
                            list.add(EXPENSE_STOCK_PURCHASE);
                        }

                        list.add(COLLECTION);
                        list.add(PAYMENT);

                    } else if (amount > 0) {

                        // Example: outside simpleMode, with stock items and amount 30, the list is
                        // INCOME_RECEIPT, INCOME_STOCK_SALE, COLLECTION, EXPENSE_BILL,
                        // EXPENSE_STOCK_PURCHASE, PAYMENT, then TRANSFER_FEE.
                        list.add(INCOME_RECEIPT);
                        if (_stock) {
                            list.add(INCOME_STOCK_SALE);
                        }
                        list.add(COLLECTION);

                        list.add(EXPENSE_BILL);
                        if (_stock) {
                            list.add(EXPENSE_STOCK_PURCHASE);
                        }
                        list.add(PAYMENT);

                    } else {

                        list.add(EXPENSE_BILL);
                        if (_stock) {
                            list.add(EXPENSE_STOCK_PURCHASE);
                        }
                        list.add(PAYMENT);
                        list.add(INCOME_RECEIPT);
                        list.add(COLLECTION);
                        if (_stock) {
                            list.add(INCOME_STOCK_SALE);
                        }
                    }

                    list.add(TRANSFER_FEE);
                }

                break;

            case 6:

                if (compactMode) {

                    list.add(OTHER_ANY);
                    list.add(OTHER_MIXED);

                    break;

                }

                if (amount > 0.0) {
                    list.add(INCOME_RECEIPT_STOCK);
                    list.add(EXPENSE_BILL_STOCK);
                } else {
                    list.add(EXPENSE_BILL_STOCK);
                    list.add(INCOME_RECEIPT_STOCK);
                }

                list.add(OTHER_ANY);
                list.add(OTHER_MIXED);
                list.add(TRANSFER_STOCK);

                break;

            case 7:

                if (compactMode) {

                    if (amount > 0.0) {
                        list.add(EXPENSE_FEE);
                        list.add(INCOME_FEE);
                    } else {
                        list.add(INCOME_FEE);
                        list.add(EXPENSE_FEE);
                    }

                    break;

                }

                if (amount < 0.0) {
                    list.add(PAYMENT);
                    list.add(EXPENSE_EMPLOYEE);
                } else {
                    list.add(EXPENSE_EMPLOYEE);
                    list.add(PAYMENT);
                }
                list.add(COLLECTION);
                list.add(TRANSFER_FEE);
                break;

           case 5:
                // EXPENSE_CARD is added before the compact check, so compactMode yields
                // EXPENSE_CARD then OTHER_ANY.
                list.add(EXPENSE_CARD);
                if (compactMode) {
                    list.add(OTHER_ANY);
                    break;
                }
                list.add(PAYMENT_ALT);

                if (_stock) {

                    list.add(EXPENSE_BILL_STOCK);
                }

                list.add(TRANSFER_CASH);
                list.add(INCOME_DIRECT);

                break;

            default:
                // Any other type id returns the ALL_TYPES list object itself, not a new list, so
                // the caller sees the full registry in match order.
                return ALL_TYPES;

        }

        return list;

    }

    /**
     * Returns -1 when accountTypeId appears only in leftIds, 1 when only in rightIds, and 0 when
     * in both or neither. For TRANSFER, type 1 is in both and gives 0.
     */
    public int sideOf(int accountTypeId) {

        boolean l = false;
        boolean r = false;

        if (leftIds != null && leftIds.length > 0) {

            for (int id : leftIds) {
                if (id == accountTypeId) {
                    l = true;
                    break;
                }
            }

        }

        if (rightIds != null && rightIds.length > 0) {

            for (int id : rightIds) {
                if (id == accountTypeId) {
                    r = true;
                    break;
                }
            }

        }

        if (r && l) return 0;
        if (l) return -1;
        if (r) return 1;

        return 0;
    }

    /**
     * A non-zero labelRes is resolved through AppUtils.getString on each call; otherwise the text
     * stored at construction is returned.
     */
    public String getLabel() {
        if (labelRes != 0) {
            return AppUtils.getString(labelRes);
        }
        return fallbackLabel;
    }

}
