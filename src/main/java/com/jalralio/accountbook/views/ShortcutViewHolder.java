/*
 * Builds a top-slider page that holds either a shortcut panel or a report panel, depending on the
 * workspace plan size. create inflates the layout and sizes it to the parent, and the constructor
 * only looks up views. onShown decides which panel is visible and attaches the click listeners for
 * that panel, so the buttons do nothing until the slider has shown the page at least once.
 * Shortcut buttons open grid menus through openMenu or jump to other screens, report buttons build
 * a TransactionFilter and open a report or history screen, and each tap except account search logs
 * an analytics event.
 */
package com.jalralio.accountbook.views;

import app.model.AccountSnapshot;
import app.model.DateRangeFilter;
import app.model.TransactionType;
import app.model.Workspace;
import app.res.LayoutIds;
import app.res.MenuGridView;
import app.res.ResourceIds;
import app.res.StringIds;
import app.util.Analytics;
import app.util.AppUtils;
import app.util.TransactionFilter;

import com.jalralio.accountbook.ACBook;
import com.jalralio.accountbook.ACContacts;
import com.jalralio.accountbook.ACHistory;
import com.jalralio.accountbook.ACReport2;
import com.jalralio.accountbook.ACReportCategory;
import com.jalralio.accountbook.ACSummaryReport;
import com.jalralio.accountbook.ACUpcomingItems;

import android.app.Dialog;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

public class ShortcutViewHolder extends RecyclerView.ViewHolder implements VTopSlider.TopSliderItem {
    private ACBook book;
    public View itemView;

    /**
     * Container of the non-Mega buttons; onShown keeps exactly one of this panel and reportsPanel
     * visible.
     */
    private View shortcutsPanel = null;

    /**
     * Typed as TextView, so the layout may use any TextView subclass for these two ids.
     */
    private TextView accountsText = null;

    private TextView accountSearchText = null;
    private Button contactsButton = null;
    private Button inventoryButton = null;
    private Button invoiceButton = null;
    private Button ordersButton = null;
    private Button notesButton = null;
    /**
     * Container of the Mega plan report buttons declared below.
     */
    private View reportsPanel = null;
    private Button summaryButton = null;
    private Button monthlyButton = null;
    private Button profitButton = null;
    private Button categoriesButton = null;
    private Button salesButton = null;
    private Button purchasesButton = null;
    private Button cashflowButton = null;
    private Button upcomingButton = null;

    /**
     * Only binds views and attaches no listener, since onShown picks the panel and its handlers.
     */
    public ShortcutViewHolder(View view, ACBook aCBook) {
        super(view);
        this.book = aCBook;
        this.itemView = view;
        this.shortcutsPanel = view.findViewById(ResourceIds.shortcutsPanel);
        this.accountsText = (TextView) this.itemView.findViewById(ResourceIds.accountsButton);
        this.accountSearchText = (TextView) this.itemView.findViewById(ResourceIds.accountSearchButton);
        this.contactsButton = (Button) this.itemView.findViewById(ResourceIds.contactsButton);
        this.inventoryButton = (Button) this.itemView.findViewById(ResourceIds.inventoryButton);
        this.invoiceButton = (Button) this.itemView.findViewById(ResourceIds.invoiceButton);
        this.ordersButton = (Button) this.itemView.findViewById(ResourceIds.ordersButton);
        this.notesButton = (Button) this.itemView.findViewById(ResourceIds.notesButton);
        this.reportsPanel = this.itemView.findViewById(ResourceIds.reportsPanel);
        this.summaryButton = (Button) this.itemView.findViewById(ResourceIds.summaryButton);
        this.monthlyButton = (Button) this.itemView.findViewById(ResourceIds.monthlyButton);
        this.profitButton = (Button) this.itemView.findViewById(ResourceIds.profitButton);
        this.categoriesButton = (Button) this.itemView.findViewById(ResourceIds.categoriesButton);
        this.salesButton = (Button) this.itemView.findViewById(ResourceIds.salesButton);
        this.purchasesButton = (Button) this.itemView.findViewById(ResourceIds.purchasesButton);
        this.cashflowButton = (Button) this.itemView.findViewById(ResourceIds.cashflowButton);
        this.upcomingButton = (Button) this.itemView.findViewById(ResourceIds.upcomingButton);
    }

    /**
     * Inflates with attachToRoot false so the RecyclerView can attach the view itself, then copies
     * the parent's layout width onto the new view; the parent must already have layout params. A
     * parent width of MATCH_PARENT, for example, makes the page match the slider.
     */
    public static ShortcutViewHolder create(ViewGroup viewGroup, ACBook aCBook) {
        View inflate = LayoutInflater.from(viewGroup.getContext()).inflate(LayoutIds.topShortcuts, viewGroup, false);
        inflate.getLayoutParams().width = viewGroup.getLayoutParams().width;
        return new ShortcutViewHolder(inflate, aCBook);
    }

    public void openMenu(String str) {
        // A new dialog and grid are built on every call, so nothing is kept between menu openings.
        Dialog createDialog = AppUtils.createDialog(this.book);
        MenuGridView menuGridView = new MenuGridView(this.book, null);
        // Keys are the literal strings passed by the shortcut listeners; an unknown key leaves the
        // grid without content but the dialog is still shown.
        switch (str) {
            case "inventory":
                menuGridView.setContent(menuGridView.getInventoryMenu(), this.book.resolveString(StringIds.inventoryMenuTitle));
                break;
            case "account":
                menuGridView.setContent(menuGridView.getAccountMenu(), this.book.resolveString(StringIds.accountMenuTitle));
                break;
            case "add_new":
                menuGridView.setContent(menuGridView.getAddMenu(), this.book.resolveString(StringIds.addMenuTitle));
                break;
            case "invoice":
                menuGridView.setContent(menuGridView.getInvoiceMenu(), this.book.resolveString(StringIds.invoiceMenuTitle));
                break;
            default:
                break;
        }
        createDialog.setContentView(menuGridView);
        // A cancelable dialog can be dismissed with the back button or a tap outside it.
        createDialog.setCancelable(true);
        createDialog.show();
    }

    @Override // com.jalralio.accountbook.views.VTopSlider.TopSliderItem
    public void onShown() {
        // The plan size is read on each show, so moving a workspace to or from Mega changes the
        // panel the next time the page is shown.
        Workspace.PlanSize type = this.book.currentSettings().planSize;
        Workspace.PlanSize megaType = Workspace.PlanSize.Mega;
        if (type != megaType) {
            this.shortcutsPanel.setVisibility(View.VISIBLE);
            this.reportsPanel.setVisibility(View.GONE);
            // Listeners are reassigned on every onShown call, and each setOnClickListener replaces
            // the previous one, so showing the page repeatedly does not stack handlers.
            this.accountsText.setOnClickListener(new View.OnClickListener() {
                @Override // android.view.View.OnClickListener
                public void onClick(View view) {
                    ShortcutViewHolder.this.openMenu("account");
                    Analytics.logEvent("Book", "topmainaction:accounts");
                }
            });
            this.inventoryButton.setOnClickListener(new View.OnClickListener() {
                @Override // android.view.View.OnClickListener
                public void onClick(View view) {
                    ShortcutViewHolder.this.openMenu("inventory");
                    Analytics.logEvent("Book", "topmainaction:inventory");
                }
            });
            this.invoiceButton.setOnClickListener(new View.OnClickListener() {
                @Override // android.view.View.OnClickListener
                public void onClick(View view) {
                    ShortcutViewHolder.this.openMenu("invoice");
                    Analytics.logEvent("Book", "topmainaction:invoices");
                }
            });
            // This button opens the add_new menu, while its analytics label is orders.
            this.ordersButton.setOnClickListener(new View.OnClickListener() {
                @Override // android.view.View.OnClickListener
                public void onClick(View view) {
                    ShortcutViewHolder.this.openMenu("add_new");
                    Analytics.logEvent("Book", "topmainaction:orders");
                }
            });
            // Opens search restricted to account entities with the given filter array, and logs no
            // analytics event.
            this.accountSearchText.setOnClickListener(new View.OnClickListener() {
                @Override // android.view.View.OnClickListener
                public void onClick(View view) {
                    ShortcutViewHolder.this.book.openSearchFiltered(AccountSnapshot.EntityType.account, new int[]{2});
                }
            });
            this.contactsButton.setOnClickListener(new View.OnClickListener() {
                @Override // android.view.View.OnClickListener
                public void onClick(View view) {
                    ACContacts.openWithQuery(ShortcutViewHolder.this.book, "topmain");
                    Analytics.logEvent("Book", "topmainaction:contacts");
                }
            });
            this.notesButton.setOnClickListener(new View.OnClickListener() {
                @Override // android.view.View.OnClickListener
                public void onClick(View view) {
                    ShortcutViewHolder.this.book.switchViewMode(ACBook.ViewMode.notes);
                    Analytics.logEvent("Book", "topmainaction:notes");
                }
            });
            return;
        }
        // Reached only when the plan is Mega, since every other plan returned above.
        if (megaType == type) {
            this.reportsPanel.setVisibility(View.VISIBLE);
            this.shortcutsPanel.setVisibility(View.GONE);
            this.summaryButton.setOnClickListener(new View.OnClickListener() {
                @Override // android.view.View.OnClickListener
                public void onClick(View view) {
                    // Summary and upcoming start their activities directly with the book as
                    // context; the other report buttons go through static helpers with a filter.
                    Intent intent = new Intent(ShortcutViewHolder.this.book, ACSummaryReport.class);
                    ShortcutViewHolder.this.book.startActivity(intent);
                    Analytics.logEvent("Book", "topmainaction:summary");
                }
            });
            this.monthlyButton.setOnClickListener(new View.OnClickListener() {
                @Override // android.view.View.OnClickListener
                public void onClick(View view) {
                    // The monthly view is a dialog on the book activity rather than a new screen.
                    ShortcutViewHolder.this.book.showSummaryDialog();
                    Analytics.logEvent("Book", "topmainaction:monthly");
                }
            });
            this.profitButton.setOnClickListener(new View.OnClickListener() {
                @Override // android.view.View.OnClickListener
                public void onClick(View view) {
                    // A new filter is built on each tap, and only txnType is changed from its
                    // defaults.
                    TransactionFilter transactionFilter = new TransactionFilter();
                    transactionFilter.txnType = TransactionType.INCOME_EXPENSE;
                    ACReport2.openReport(ShortcutViewHolder.this.book, transactionFilter);
                    Analytics.logEvent("Book", "topmainaction:profit");
                }
            });
            this.categoriesButton.setOnClickListener(new View.OnClickListener() {
                @Override // android.view.View.OnClickListener
                public void onClick(View view) {
                    TransactionFilter transactionFilter = new TransactionFilter();
                    // Categories is the only report button that also narrows the date range, here
                    // to the current month preset.
                    transactionFilter.dateRange = new DateRangeFilter();
                    transactionFilter.dateRange.setPreset(DateRangeFilter.DateRangePreset.THIS_MONTH);
                    transactionFilter.txnType = TransactionType.INCOME_EXPENSE;
                    ACReportCategory.launch(ShortcutViewHolder.this.book, transactionFilter);
                    Analytics.logEvent("Book", "topmainaction:categories");
                }
            });
            this.salesButton.setOnClickListener(new View.OnClickListener() {
                @Override // android.view.View.OnClickListener
                public void onClick(View view) {
                    TransactionFilter transactionFilter = new TransactionFilter();
                    // Sales, purchases and cash flow all open the history screen and differ only
                    // in transaction type: INCOME_RECEIPT, EXPENSE_BILL and IN_OUT.
                    transactionFilter.txnType = TransactionType.INCOME_RECEIPT;
                    ACHistory.open(ShortcutViewHolder.this.book, transactionFilter);
                    Analytics.logEvent("Book", "topmainaction:sales");
                }
            });
            this.purchasesButton.setOnClickListener(new View.OnClickListener() {
                @Override // android.view.View.OnClickListener
                public void onClick(View view) {
                    TransactionFilter transactionFilter = new TransactionFilter();
                    transactionFilter.txnType = TransactionType.EXPENSE_BILL;
                    ACHistory.open(ShortcutViewHolder.this.book, transactionFilter);
                    Analytics.logEvent("Book", "topmainaction:purchases");
                }
            });
            this.cashflowButton.setOnClickListener(new View.OnClickListener() {
                @Override // android.view.View.OnClickListener
                public void onClick(View view) {
                    TransactionFilter transactionFilter = new TransactionFilter();
                    transactionFilter.txnType = TransactionType.IN_OUT;
                    ACHistory.open(ShortcutViewHolder.this.book, transactionFilter);
                    Analytics.logEvent("Book", "topmainaction:cashflow");
                }
            });
            this.upcomingButton.setOnClickListener(new View.OnClickListener() {
                @Override // android.view.View.OnClickListener
                public void onClick(View view) {
                    Intent intent = new Intent(ShortcutViewHolder.this.book, ACUpcomingItems.class);
                    ShortcutViewHolder.this.book.startActivity(intent);
                    Analytics.logEvent("Book", "topmainaction:upcoming");
                }
            });
        }
    }

    /**
     * Empty because the page is set up entirely in onShown.
     */
    public void refresh() {
    }

    /**
     * Nothing to clear; listeners and panel visibility stay as they are until the next onShown.
     */
    @Override // com.jalralio.accountbook.views.VTopSlider.TopSliderItem
    public void reset() {
    }
}
