/*
 * Builds a client-side snapshot of accounts and their related records from one API response. The
 * JSON constructor turns each named array into a list of model objects. It also reads the optional
 * "params" object into an AccountQuery. accountSummaries is derived from the accounts through a
 * throwaway Workspace. merge and applySort replace the account list and then rebuild
 * accountSummaries the same way, so the summaries follow the last change to accounts made through
 * these methods.
 */
package app.model;

import java.util.ArrayList;
import java.util.List;

import app.billing.Invoice;
import app.billing.Product;
import app.util.AppUtils;
import app.util.TransactionFilter;
import org.json.JSONObject;

public class AccountSnapshot extends ApiResponse {

    public AccountSnapshot() {
        super();
    }

    public AccountSnapshot(JSONObject json) {
        super(json);

        // Each raw entry becomes an Account. The list is stored in the field before
        // computeSummaries runs, because that method reads the accounts field.
        List<JSONObject> accounts = getList(json, "account");
        List localAccounts = new ArrayList();
        for (int i = 0; i < accounts.size(); i++) {
            JSONObject accountJson = accounts.get(i);
            localAccounts.add(new Account(accountJson));
        }
        this.accounts = localAccounts;
        // Summaries are built here from accounts alone, so the transactions, products, notes,
        // contacts and invoices parsed below never affect them.
        computeSummaries();

        // A missing or unreadable "params" object is swallowed and leaves query null, so callers
        // must check it before use.
        try {
            JSONObject queryJson = json.getJSONObject("params");
            query = new AccountQuery(queryJson);
        } catch (Exception e) {
        }

        // The remaining arrays follow the same pattern: each field gets a fresh list, filled in
        // array order.
        List transactions = getList(json, "transaction");
        this.transactions = new ArrayList();
        for (int i = 0; i < transactions.size(); i++) {
            JSONObject txnJson = (JSONObject) transactions.get(i);
            this.transactions.add(new Transaction2(txnJson));
        }

        List products = getList(json, "product");
        this.products = new ArrayList();
        for (int i = 0; i < products.size(); i++) {
            JSONObject productJson = (JSONObject) products.get(i);
            this.products.add(new Product(productJson));
        }

        // parse account notes
        List notes = getList(json, "note");
        this.notes = new ArrayList();
        for (int i = 0; i < notes.size(); i++) {
            JSONObject noteJson = (JSONObject) notes.get(i);
            this.notes.add(new Transaction(noteJson));
        }

        // parse account contacts
        List contacts = getList(json, "contact");
        this.contacts = new ArrayList();
        for (int i = 0; i < contacts.size(); i++) {
            JSONObject contactJson = (JSONObject) contacts.get(i);
            this.contacts.add(new Contact2(contactJson));
        }

        // parse account invoices
        List invoices = getList(json, "invoice");
        this.invoices = new ArrayList();
        for (int i = 0; i < invoices.size(); i++) {
            JSONObject invoiceJson = (JSONObject) invoices.get(i);
            this.invoices.add(new Invoice(invoiceJson));
        }

    }


    /**
     * Maps the short type codes sent in "type" to EntityType. Any other code falls back to
     * account, so invoice and product are never produced here.
     */
    public static EntityType parseEntityType(String str) {
        switch (str) {
            case "txn":
                return EntityType.transaction;
            case "note":
                return EntityType.note;
            case "contact":
                return EntityType.contact;
            case "acc":
                return EntityType.account;
        }
        return EntityType.account;
    }

    public AccountQuery query = null;
    private List accounts = null;
    public List accountSummaries = null;
    public List transactions = null;
    public List notes = null;
    public List products = null;
    public List contacts = null;
    public List invoices = null;

    public List getAccounts() {
        return accounts;
    }

    /**
     * Groups the current accounts in a new Workspace and keeps its sections as the summary list.
     * It must be rerun whenever accounts changes.
     */
    public void computeSummaries() {
        Workspace workspace = new Workspace();
        workspace.accounts = accounts;
        workspace.groupAccounts();

        this.accountSummaries = workspace.sections;

    }


    /**
     * An update that is null or has no accounts leaves the snapshot untouched. Otherwise the old
     * accounts are appended to the update's own list, which then becomes this snapshot's list, so
     * newer accounts come first: existing [A, B] merged with [C] gives [C, A, B]. The updated
     * snapshot's list object is changed in place.
     */
    public void merge(AccountSnapshot updatedSnapshot) {
        if (updatedSnapshot != null && AppUtils.sizeOf(updatedSnapshot.getAccounts()) > 0) {
            List accountsUpdated = updatedSnapshot.getAccounts();

            // add previous accounts if any
            if (AppUtils.sizeOf(accounts) > 0)
                accountsUpdated.addAll(accounts);

            accounts = accountsUpdated;
            computeSummaries();
        }

    }

    /**
     * The caller supplies the accounts already sorted. The Workspace only regroups them into
     * sections according to sortType.
     */
    public void applySort(List accountsSorted, TransactionFilter.Sort sortType) {

        this.accounts = accountsSorted;

        // resum summaries according to sort criteria
        Workspace workspace = new Workspace();
        workspace.accounts = this.accounts;
        workspace.applySorting(sortType);
        this.accountSummaries = workspace.sections;

    }

    public enum EntityType {
        account,
        transaction,

        invoice,
        note,
        contact,
        product,
    }

    /**
     * Search parameters echoed back in "params". A null JSON object keeps the defaults: entity
     * type account, offset 0 and bookId -1.
     */
    public static class AccountQuery {

        public EntityType entityType = EntityType.account;
        public String searchText = null;
        public int[] accountTypes = null;

        public TransactionFilter sortSpec = null;

        public int bookId = -1;
        public int offset = 0;

        public boolean noMoreData = false;

        public AccountQuery(JSONObject json) {

            if (json == null)
                return;

            searchText = getString("q", json);
            entityType = parseEntityType(getString("type", json));

            accountTypes = AppUtils.parseIntArray(getString("account_type", json));

            offset = getInt("offset", json);
            bookId = getInt("book_id", json);

            // The sort order is parsed from the "sort" key together with the "sd" key.
            sortSpec = new TransactionFilter();
            sortSpec.sort = TransactionFilter.Sort.parse(getString("sort", json), getString("sd", json));

            noMoreData = getBoolean("no_more_data", json);

        }

    }

}
