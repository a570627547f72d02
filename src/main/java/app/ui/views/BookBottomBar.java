/*
 * Bottom bar of the book screen, inflated from a layout into itself, with four button groups:
 * home, notes, report and debt. setMode stores the mode and shows one group. In accounts mode it
 * picks among home, report and debt by the plan size, then calls updateBottomIcons to restyle the
 * home buttons. Click listeners forward to the hosting ACBook, taken from the constructor's
 * context, to switch view modes or open forms, notes, search or other screens, and most log an
 * analytics event. The mode field is state shared by the notes button listener and
 * updateBottomIcons.
 */
package app.ui.views;

import app.res.DrawableRes;
import app.res.LayoutIds;
import app.res.ResourceIds;
import app.res.StringIds;

import app.util.Analytics;
import app.util.TransactionFilter;

import app.model.AccountSnapshot;
import app.model.TransactionType;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalralio.accountbook.ACBook;
import com.jalralio.accountbook.ACContacts;
import com.jalralio.accountbook.ACHistory;
import com.jalralio.accountbook.ACReportMain;

public class BookBottomBar extends LinearLayout {

    /**
     * The host chooses the mode through setMode. It decides which container is visible and where
     * the notes button leads.
     */
    public static enum BottomBarMode { home, notes, accounts };

    private BottomBarMode mode = BottomBarMode.home;
    /**
     * Host activity. The context passed to the constructor must be an ACBook, or the cast fails.
     */
    private ACBook book = null;

    // Home mode views
    private View homeContainer = null;
    private Button notesButton = null;
    private ImageView notesIcon = null;
    private TextView notesLabel = null;
    private Button itemsButton = null;
    private ImageView itemsIcon = null;
    private TextView itemsLabel = null;
    private Button addIncomeButton = null;
    private Button addExpenseButton = null;

    // Notes mode views
    private View notesContainer = null;
    private Button noteButton = null;
    private ImageView noteIcon = null;
    private TextView noteLabel = null;
    private Button accountsButton = null;
    private ImageView accountsIcon = null;
    private TextView accountsLabel = null;

    // Mega plan views
    private View reportContainer = null;
    private Button notesTabButton = null;
    private Button itemsTabButton = null;
    private Button reportButton = null;
    private Button contactsButton = null;
    private Button debtSearchButton = null;

    // MegaPlus plan views
    private View debtContainer = null;
    private Button debtAddButton = null;
    private Button debtListButton = null;
    private Button debtFilterButton = null;
    private Button settingsButton = null;
    private Button accountsTabButton = null;

    private View todoContainer = null;
    private Button todoButton = null;
    private ImageView todoIcon = null;
    private TextView todoLabel = null;

    /**
     * Button in the notes group that starts a new note.
     */
    private ImageButton newNoteButton = null;

    public BookBottomBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The cast runs before inflation so that the listeners below can reach the host.
        book = (ACBook)context;

        final LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // attachToRoot true adds the layout's children to this bar, which is why findViewById on
        // this finds them.
        inflater.inflate(LayoutIds.bookBottomBar, this, true);

        // Home mode
        homeContainer = this.findViewById(ResourceIds.homeContainer);
        // Each lookup assumes the inflated layout has the id. A missing id leaves a null field,
        // and setting a listener on it below fails.
        notesButton = (Button)this.findViewById(ResourceIds.notesButton);
        notesIcon = (ImageView)this.findViewById(ResourceIds.notesIcon);
        notesLabel = (TextView)this.findViewById(ResourceIds.notesLabel);
        itemsButton = (Button)this.findViewById(ResourceIds.itemsButton);
        itemsIcon = (ImageView)this.findViewById(ResourceIds.itemsIcon);
        itemsLabel = (TextView)this.findViewById(ResourceIds.itemsLabel);
        addIncomeButton = (Button)this.findViewById(ResourceIds.addIncomeButton);
        addExpenseButton = (Button)this.findViewById(ResourceIds.addExpenseButton);

        // Notes mode
        notesContainer = this.findViewById(ResourceIds.notesContainer);
        accountsButton = (Button) this.findViewById(ResourceIds.accountsButton);
        accountsIcon = (ImageView) this.findViewById(ResourceIds.accountsIcon);
        accountsLabel = (TextView)this.findViewById(ResourceIds.accountsLabel);
        noteButton = (Button)this.findViewById(ResourceIds.noteButton);
        noteIcon = (ImageView)this.findViewById(ResourceIds.noteIcon);
        noteLabel = (TextView)this.findViewById(ResourceIds.noteLabel);
        todoButton = (Button)this.findViewById(ResourceIds.todoButton);
        todoIcon = (ImageView)this.findViewById(ResourceIds.todoIcon);
        todoLabel = (TextView)this.findViewById(ResourceIds.todoLabel);
        newNoteButton = (ImageButton)this.findViewById(ResourceIds.newNoteButton);

        // Mega plan
        reportContainer = this.findViewById(ResourceIds.reportContainer);
        notesTabButton = (Button) this.findViewById(ResourceIds.notesTabButton);
        itemsTabButton = (Button) this.findViewById(ResourceIds.itemsTabButton);
        reportButton = (Button)this.findViewById(ResourceIds.reportButton);
        contactsButton = (Button)this.findViewById(ResourceIds.contactsButton);
        debtSearchButton = (Button)this.findViewById(ResourceIds.debtSearchButton);

        // MegaPlus plan
        debtContainer = this.findViewById(ResourceIds.debtContainer);
        debtAddButton = (Button) this.findViewById(ResourceIds.debtAddButton);
        debtListButton = (Button)this.findViewById(ResourceIds.debtListButton);
        debtFilterButton = (Button)this.findViewById(ResourceIds.debtFilterButton);
        settingsButton = (Button)this.findViewById(ResourceIds.settingsButton);
        accountsTabButton = (Button)this.findViewById(ResourceIds.accountsTabButton);

        // Listeners
        addExpenseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the entry form for a mixed expense. The income button below uses the
                // direct income type instead.
                book.openForm(TransactionType.EXPENSE_MIXED);
                Analytics.logEventWithParams("Book", "action:add-expense");
            }
        });
        addIncomeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                book.openForm(TransactionType.INCOME_DIRECT);
                Analytics.logEventWithParams("Book", "action:add-income");
            }
        });
        notesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In home mode this button leads to the accounts view and logs that. In any other
                // mode it leads to notes.
                if (mode != BottomBarMode.home) {
                    book.switchViewMode(ACBook.ViewMode.notes);
                    Analytics.logEventWithParams("Book", "bottom-action:notes");
                } else {
                    book.switchViewMode(ACBook.ViewMode.accounts);
                    Analytics.logEventWithParams("Book", "bottom-action:accounts");
                }
            }
        });
        itemsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Always switches the host to its items view, whatever the bar's mode.
                book.switchViewMode(ACBook.ViewMode.items);
                Analytics.logEventWithParams("Book", "bottom-action:items");
            }
        });
        accountsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This tab switch logs no analytics event.
                book.switchViewMode(ACBook.ViewMode.accounts);
            }
        });
        noteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both section buttons select the active status and refresh the icons at once,
                // without waiting for a mode change.
                book.setBookSectionAndStatus(ACBook.BookSection.note, ACBook.TodoStatus.active);
                updateBottomIcons();
                Analytics.logEventWithParams("Book", "bottom-action:notes");
            }
        });
        todoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                book.setBookSectionAndStatus(ACBook.BookSection.todo, ACBook.TodoStatus.active);
                updateBottomIcons();
                Analytics.logEventWithParams("Book", "bottom-action:todo");
            }
        });
        newNoteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                book.openNewNote();
                Analytics.logEventWithParams("Book", "bottom-action:new-note");
            }
        });
        notesTabButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unlike notesButton, this tab always leads to notes whatever the mode.
                book.switchViewMode(ACBook.ViewMode.notes);
                Analytics.logEventWithParams("Book", "bottom-action:notes");
            }
        });
        itemsTabButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the history screen with a new TransactionFilter instead of changing the
                // book's view mode.
                ACHistory.open(book, new TransactionFilter());
                Analytics.logEventWithParams("Book", "action:show-history");
            }
        });
        reportButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starts the report screen as a new activity on top of the book.
                Intent intent = new Intent(book, ACReportMain.class);
                book.startActivity(intent);
                Analytics.logEventWithParams("Book", "action:show-report");
            }
        });
        contactsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The query string records that the contacts screen was opened from the bottom
                // menu.
                ACContacts.openWithQuery(book, "bottom-menu");
                Analytics.logEventWithParams("Book", "action:show-contacts");
            }
        });
        debtSearchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Searches accounts restricted to type id 2. The filter button below runs the same
                // search but logs nothing.
                book.openSearchFiltered(AccountSnapshot.EntityType.account, new int[]{2});
                Analytics.logEventWithParams("Book", "action:show-search-debt");
            }
        });
        debtFilterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                book.openSearchFiltered(AccountSnapshot.EntityType.account, new int[]{2});
            }
        });
        debtAddButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leads to the host's product search.
                book.openProductSearch();
            }
        });


    }

    /**
     * Restyles the home group's items and notes buttons for the current mode. Home mode sets the
     * active items icon and the notes label; accounts mode sets active icons for both and the
     * journal label.
     */
    public void updateBottomIcons() {
        switch (mode) {
        case home:
            this.itemsIcon.setImageResource(DrawableRes.activeIcon);
            this.notesIcon.setImageResource(DrawableRes.homeNotesIcon);
            this.notesLabel.setText(StringIds.title_my_notes_lower);
            break;
        case notes:
            switch (book.bookSection) {
            case note:
            case todo:
            default:
                break;
            }
            break;
        case accounts:
            this.itemsIcon.setImageResource(DrawableRes.itemsIconActive);
            this.notesIcon.setImageResource(DrawableRes.notesIconActive);
            this.notesLabel.setText(StringIds.title_my_journal_lower);
            break;
        }
    }

    public void setMode(BottomBarMode mode) {
        // Stored before anything else, because updateBottomIcons and the notes listener read this
        // field.
        this.mode = mode;
        switch (mode) {
        case home:
            this.homeContainer.setVisibility(View.VISIBLE);
            this.notesContainer.setVisibility(View.GONE);
            this.reportContainer.setVisibility(View.GONE);
            this.debtContainer.setVisibility(View.GONE);
            break;
        case accounts:
            this.notesContainer.setVisibility(View.GONE);
            // Example: plan size Mega shows only the report group and MegaPlus only the debt
            // group. Any other size shows the home group while the mode stays accounts, so the
            // notes button then leads to notes and the icons take the accounts styling.
            switch (book.currentSettings().planSize) {
            case Mega:
                this.homeContainer.setVisibility(View.GONE);
                this.reportContainer.setVisibility(View.VISIBLE);
                this.debtContainer.setVisibility(View.GONE);
                break;
            case MegaPlus:
                this.homeContainer.setVisibility(View.GONE);
                this.reportContainer.setVisibility(View.GONE);
                this.debtContainer.setVisibility(View.VISIBLE);
                break;
            default:
                this.homeContainer.setVisibility(View.VISIBLE);
                this.reportContainer.setVisibility(View.GONE);
                this.debtContainer.setVisibility(View.GONE);
                break;
            }
            break;
        case notes:
            this.homeContainer.setVisibility(View.GONE);
            this.notesContainer.setVisibility(View.VISIBLE);
            this.reportContainer.setVisibility(View.GONE);
            this.debtContainer.setVisibility(View.GONE);
            break;
        }
        // Icons are refreshed on every mode change, including a repeat of the current mode.
        updateBottomIcons();
    }
}
