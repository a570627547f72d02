/*
 * Shows accounts in a ListView, grouped under header rows. Each row is described by an Option in
 * the static entries list: enabled marks a header, index picks a section of accountTree (or, when
 * -1, the flat pendingTree account list), and limit picks the account inside it. The adapter reads
 * entries for the row count and row type, and resolveItem turns a row's Option into the Account to
 * draw. Entries and both trees must therefore agree for rows to show real data.
 */
package com.jalralio.accountbook;

import app.model.Account;
import app.model.Contact2;
import app.model.Workspace;
import app.res.ColorIds;
import app.res.DrawableRes;
import app.res.LayoutIds;
import app.res.ResourceIds;
import app.res.ResourceIds2;
import app.util.AppUtils;
import app.util.Option;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class ACAccountList extends BaseActivity {
    /**
     * Row descriptors backing the list. Being static, one list is shared by every instance of this
     * activity and outlives any one of them.
     */
    private static List entries = new ArrayList();
    /**
     * Sectioned accounts, addressed by an Option's index (section) and limit (position within the
     * section).
     */
    private Workspace accountTree = new Workspace();
    /**
     * Flat account list used for rows whose Option index is -1, which render under the ungrouped
     * header.
     */
    private Workspace pendingTree = new Workspace();
    private String searchText = "";
    private String lastQuery = "";
    private int selectedIndex = -1;
    private int[] expandedIds = null;
    private boolean changed = false;
    private boolean showEmptyState = true;
    private ArrayAdapter adapter = null;
    private ListView listView = null;
    private ImageButton addButton = null;
    private View emptyView = null;
    private EditText searchField = null;
    private Button saveButton = null;
    private TextView totalView = null;
    private Button closeButton = null;
    private Contact2 selectionListener = null;

    /**
     * Maps a list position to an Account through its Option, with bounds checks on each lookup.
     * Example: Option{index 2, limit 0} returns the first item of section 2, or null when
     * accountTree has only two sections. Returns null when the position has no Option.
     */
    private Account resolveItem(int position) {
        Option option = (Option) AppUtils.getItemAt(entries, position);
        if (option != null) {
            if (option.index == -1) {
                if (AppUtils.sizeOf(pendingTree.accounts) > option.limit) {
                    return pendingTree.accounts.get(option.limit);
                }
            } else if (AppUtils.sizeOf(accountTree.sections) > option.index) {
                Workspace.Section section = accountTree.sections.get(option.index);
                if (AppUtils.sizeOf(section.items) > option.limit) {
                    return section.items.get(option.limit);
                }
            }
        }
        return null;
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(LayoutIds.activityAccountList);
        setupToolbar();
        attachProgressBar((ProgressBar) findViewById(ResourceIds.progressBar), false);
        applyStatusBarColor(ColorIds.accountListStatusBar);
        setTitle(ResourceIds2.accountListTitle);
        setToolbarIcon(DrawableRes.accountListIcon);
        listView = (ListView) findViewById(ResourceIds.accountListView);
        // The adapter is built over the static entries list, so the rows shown are whatever that
        // list holds when the ListView asks for them.
        AccountListAdapter accountAdapter = new AccountListAdapter();
        adapter = accountAdapter;
        listView.setAdapter(accountAdapter);
        totalView = (TextView) findViewById(ResourceIds.totalText);
        closeButton = (Button) findViewById(ResourceIds.closeButton);
    }

    private class AccountListAdapter extends ArrayAdapter {
        public AccountListAdapter() {
            super(ACAccountList.this, LayoutIds.accountListItem, entries);
        }

        @Override
        public int getCount() {
            return entries.size();
        }

        // 1 = group header row, 0 = account row
        @Override
        public int getItemViewType(int position) {
            Option option = (Option) AppUtils.getItemAt(entries, position);
            if (option != null) {
                return option.enabled ? 1 : 0;
            }
            // A position with no Option is drawn as a header, which isEnabled then makes
            // non-clickable.
            return 1;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            // Type 1 builds a header row and type 0 an account row; any other value hands back the
            // given view untouched.
            int type = getItemViewType(position);
            String str = "";
            if (type != 0) {
                if (type != 1) {
                    return view;
                }
                // With two view types, ListView only passes back a recycled view of the same type,
                // so reusing it without checking its layout is consistent.
                if (view == null) {
                    view = getLayoutInflater().inflate(LayoutIds.accountListHeader, parent, false);
                }
                TextView view1 = view.findViewById(ResourceIds.headerTitle);

                TextView header = view.findViewById(ResourceIds.headerSubtitle);
                // Subtitle and detail are blanked on every bind because a recycled header may
                // still hold text from an earlier row.
                header.setText("");
                TextView footer = view.findViewById(ResourceIds.headerDetail);
                footer.setText("");
                Option option = (Option) AppUtils.getItemAt(entries, position);
                String text2;
                if (option != null) {
                    // The header title is the ungrouped label for index -1, the section's type
                    // name for a valid index, and "-" otherwise.
                    if (option.index == -1) {
                        text2 = resolveString(ResourceIds2.ungroupedAccounts);
                    } else if (AppUtils.sizeOf(accountTree.sections) > option.index) {
                        Workspace.Section section = accountTree.sections.get(option.index);
                        text2 = Account.typeName(section.typeId);
                    } else {
                        text2 = "-";
                    }
                } else {
                    text2 = "-";
                }
                view1.setText(text2);
                return view;
            }
            if (view == null) {
                view = getLayoutInflater().inflate(LayoutIds.accountListItem, parent, false);
            }
            Account account = resolveItem(position);
            TextView nameView = view.findViewById(ResourceIds.accountName);
            // An unresolvable row shows "??" and returns early, leaving any text colors from the
            // recycled view's previous use.
            if (account == null) {
                nameView.setText("??");
                return view;
            }
            TextView balanceView = view.findViewById(ResourceIds.accountBalance);
            TextView currencyView = view.findViewById(ResourceIds.accountCurrency);
            AppUtils.setAmountText(account.balance.total, account.unit, true, false, balanceView, currencyView);
            // Colors are set on both branches because recycled views keep the colors of whatever
            // row they showed before.
            if (account.balance.total < 0.0d) {
                nameView.setTextColor(colorOf(ColorIds.negativeAmount));
                balanceView.setTextColor(colorOf(ColorIds.negativeAmount));
                currencyView.setTextColor(colorOf(ColorIds.negativeAmount));
            } else {
                nameView.setTextColor(colorOf(ColorIds.accountNameText));
                balanceView.setTextColor(colorOf(ColorIds.amountText));
                currencyView.setTextColor(colorOf(ColorIds.amountText));
            }
            Option option = (Option) AppUtils.getItemAt(entries, position);
            // This runs after the balance coloring, so a pending row's name always uses the
            // pending color, while a negative balance keeps its amount colors.
            if (option != null && option.index == -1) {
                nameView.setTextColor(colorOf(ColorIds.pendingAccountText));
            }
            // An id of -1 gets a "*" suffix. Example: "Cash" with id -1 shows "Cash*", but if its
            // typeId is 2 the text is replaced by "+ Cash" without the star.
            if (account.id != -1) {
                nameView.setText(account.name);
                return view;
            }
            StringBuilder builder = new StringBuilder();
            builder.append(account.name);
            if (account.id == -1) {
                str = "*";
            }
            builder.append(str);
            nameView.setText(builder.toString());
            if (account.typeId == 2) {
                nameView.setText("+ " + account.name);
            }
            return view;
        }

        @Override
        public int getViewTypeCount() {
            // Matches the two values getItemViewType returns, giving ListView one recycle pool per
            // row kind.
            return 2;
        }

        @Override
        public boolean isEnabled(int position) {
            // Only account rows respond to clicks; header rows do not.
            return getItemViewType(position) == 0;
        }
    }
}
