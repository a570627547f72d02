package com.jalralio.accountbook.views;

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
import com.jalralio.accountbook.R;

import util.ThemeColors;
import util.EventLogger;

import app.model.TransactionType;

public class VBottomMenu extends LinearLayout {
    /**
     * Selects which of the two button groups is shown and which branch refreshHighlights takes.
     */
    public enum MenuMode {
        base,
        notes
    }

    /**
     * This field changes only through setMenuMode. If refreshHighlights runs before any
     * setMenuMode call, it colours the base group.
     */
    private MenuMode menuMode = MenuMode.base;

    private ACBook book = null;
    private View personalView = null;
    private View contactsView = null;
    private Button contactsButton = null;
    private ImageView contactsIcon = null;
    private TextView contactsLabel = null;
    private Button accountsButton = null;
    private ImageView accountsIcon = null;
    private TextView accountsLabel = null;
    private Button transactionsButton = null;
    private ImageView transactionsIcon = null;
    private TextView transactionsLabel = null;
    private Button incomeButton = null;
    private Button expenseButton = null;
    private View notesView = null;
    private Button notesButton = null;
    private ImageView notesIcon = null;
    private TextView notesLabel = null;
    private Button accounts2Button = null;
    private ImageView accounts2Icon = null;
    private TextView accounts2Label = null;
    private View todosView = null;
    private Button todosButton = null;
    private ImageView todosIcon = null;
    private TextView todosLabel = null;
    private ImageButton newNoteButton = null;

    public VBottomMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The cast means this view can only be inflated with an ACBook as its context; any other
        // context throws ClassCastException here. Every handler and refreshHighlights reads the
        // book through this reference.
        book = (ACBook) context;

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // With attachToRoot set to true, the layout's children are added under this LinearLayout,
        // so the findViewById lookups below can find them. Those lookups must therefore come after
        // this call.
        inflater.inflate(R.layout.v_bottom_menu, this, true);

        personalView = findViewById(R.id.vPersonal);
        contactsView = findViewById(R.id.vContacts);
        contactsButton = (Button) findViewById(R.id.btnContacts);
        contactsIcon = (ImageView) findViewById(R.id.ivContacts);
        contactsLabel = (TextView) findViewById(R.id.tvContacts);
        accountsButton  =(Button) findViewById(R.id.btnAccounts);
        accountsIcon = (ImageView) findViewById(R.id.ivAccounts);
        accountsLabel = (TextView) findViewById(R.id.tvAccounts);
        transactionsButton = (Button) findViewById(R.id.btnTransactions);
        transactionsIcon = (ImageView) findViewById(R.id.ivTransactions);
        transactionsLabel = (TextView) findViewById(R.id.tvTransactions);
        incomeButton = (Button) findViewById(R.id.btnMainIncome);
        expenseButton = (Button) findViewById(R.id.btnMainExpense);

        notesView = findViewById(R.id.vNotes);
        accounts2Button = (Button) findViewById(R.id.btnAccounts2);
        accounts2Icon = (ImageView) findViewById(R.id.ivAccounts2);
        accounts2Label = (TextView) findViewById(R.id.tvAccounts2);
        notesButton = (Button) findViewById(R.id.btnNotes);
        notesIcon = (ImageView) findViewById(R.id.ivNotes);
        notesLabel = (TextView) findViewById(R.id.tvNotes);
        todosButton = (Button) findViewById(R.id.btnTodos);
        todosIcon = (ImageView) findViewById(R.id.ivTodos);
        todosLabel = (TextView) findViewById(R.id.tvTodos);
        newNoteButton = (ImageButton) findViewById(R.id.btnNote);

        // The expense and income buttons differ only in the TransactionType they pass to
        // book.startAddTransaction and in the event name they log.
        expenseButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                book.startAddTransaction(TransactionType.expense);
                EventLogger.logEvent("Book", "action:add-expense");
            }
        });

        incomeButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                book.startAddTransaction(TransactionType.income);
                EventLogger.logEvent("Book", "action:add-income");
            }
        });

        contactsButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // Contacts opens ACContacts as a separate activity with the extras source "main"
                // and mode 0, instead of switching a section inside the book.
                Intent i = new Intent(book, ACContacts.class);
                i.putExtra("source", "main");
                i.putExtra("mode", 0);
                book.startActivity(i);
                EventLogger.logEvent("Book", "bottom-action:contacts");
            }
        });

        accountsButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                book.showSection(ACBook.MainSection.accounts);
                EventLogger.logEvent("Book", "bottom-action:accounts");
            }
        });

        transactionsButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                book.showSection(ACBook.MainSection.items);
                EventLogger.logEvent("Book", "bottom-action:items");
            }
        });

        // This is the notes group's copy of the accounts entry. It shows the same section as
        // accountsButton but logs no event.
        accounts2Button.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                book.showSection(ACBook.MainSection.accounts);
            }
        });

        notesButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                book.showNotes(ACBook.NoteKind.note, ACBook.ItemState.active);
                refreshHighlights();
                EventLogger.logEvent("Book", "bottom-action:notes");
            }
        });

        todosButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                book.showNotes(ACBook.NoteKind.todo, ACBook.ItemState.active);
                refreshHighlights();
                EventLogger.logEvent("Book", "bottom-action:todo");
            }
        });

        newNoteButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                book.createNote();
                EventLogger.logEvent("Book", "bottom-action:new-note");
            }
        });
    }

    /**
     * First sets every icon and label in the visible group to gray, then turns the one that
     * matches the book's state green. Colours are looked up through ThemeColors on each call. Only
     * the group for the current menuMode is touched, so the hidden group keeps its old colours
     * until setMenuMode switches to it and calls this again.
     */
    public void refreshHighlights() {
        int gray = ThemeColors.getColor(book, R.color.textGreyDark);
        int green = ThemeColors.getColor(book, R.color.textGreen);
        switch (menuMode) {
            case base: {
                contactsIcon.setColorFilter(gray);
                contactsLabel.setTextColor(gray);
                accountsIcon.setColorFilter(gray);
                accountsLabel.setTextColor(gray);
                transactionsIcon.setColorFilter(gray);
                transactionsLabel.setTextColor(gray);
                // If mainSection is neither accounts nor items, all three base entries stay gray.
                switch (book.mainSection) {
                    case accounts:
                        accountsLabel.setTextColor(green);
                        accountsIcon.setColorFilter(green);
                        break;
                    case items:
                        transactionsLabel.setTextColor(green);
                        transactionsIcon.setColorFilter(green);
                        break;
                }
                // The contacts entry is hidden when the book's config asks for it
                if (book.getConfig().isContactsHidden()) {
                    // GONE takes the entry out of layout so it uses no space. The else branch
                    // makes it visible again, so a change in the config shows up on the next
                    // refresh.
                    contactsView.setVisibility(View.GONE);
                } else {
                    contactsView.setVisibility(View.VISIBLE);
                }
            } break;
            case notes: {
                accounts2Icon.setColorFilter(gray);
                accounts2Label.setTextColor(gray);
                notesIcon.setColorFilter(gray);
                notesLabel.setTextColor(gray);
                todosIcon.setColorFilter(gray);
                todosLabel.setTextColor(gray);
                switch (book.noteKind) {
                    case note: {
                        notesLabel.setTextColor(green);
                        notesIcon.setColorFilter(green);
                        break;
                    }
                    case todo: {
                        todosLabel.setTextColor(green);
                        todosIcon.setColorFilter(green);
                        break;
                    }
                }
                break;
            }
        }
    }

    /**
     * The mode is stored before the visibility switch, so the closing refreshHighlights colours
     * the group that has just been shown. One group is always GONE while the other is VISIBLE.
     */
    public void setMenuMode(MenuMode mode) {
        menuMode = mode;
        switch (mode) {
            case base: {
                personalView.setVisibility(View.VISIBLE);
                notesView.setVisibility(View.GONE);
                break;
            }
            case notes: {
                personalView.setVisibility(View.GONE);
                notesView.setVisibility(View.VISIBLE);
                break;
            }
        }
        refreshHighlights();
    }
}
