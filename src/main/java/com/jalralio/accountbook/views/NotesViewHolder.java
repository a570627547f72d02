/*
 * Presents the notes page of the top slider: six buttons that each switch the activity to a fixed
 * section and status pair, plus two count labels filled from the current book's cached entry. All
 * listeners are installed once in the constructor, and each calls ACBook.setBookSectionAndStatus
 * and then logs an analytics event carrying a note-selection-type parameter. onShown is the only
 * method that reads data, so the labels keep their layout values until the slider reports the page
 * as shown.
 */
package com.jalralio.accountbook.views;

import app.res.ResourceIds;
import app.util.Analytics;
import app.util.EntryCache;

import com.jalralio.accountbook.ACBook;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

public class NotesViewHolder extends RecyclerView.ViewHolder implements VTopSlider.TopSliderItem {
    /**
     * Target of every button action and the source of app state for onShown.
     */
    private ACBook book;
    public View itemView;

    private TextView primaryCountText = null;

    private TextView secondaryCountText = null;

    private Button todoButton = null;
    private Button orderButton = null;
    private Button myTodosButton = null;
    private Button deferredButton = null;
    private Button completedButton = null;
    private Button deletedButton = null;

    /**
     * All six button ids must exist in the inflated layout, because each looked-up view
     * immediately gets a listener and a missing one would fail here.
     */
    public NotesViewHolder(View view, ACBook aCBook) {
        super(view);
        this.book = aCBook;
        this.itemView = view;
        this.primaryCountText = (TextView) view.findViewById(ResourceIds.notesPrimaryCount);
        this.secondaryCountText = (TextView) this.itemView.findViewById(ResourceIds.notesSecondaryCount);
        this.todoButton = (Button) this.itemView.findViewById(ResourceIds.todoButton);
        this.orderButton = (Button) this.itemView.findViewById(ResourceIds.ordersButton);
        this.myTodosButton = (Button) this.itemView.findViewById(ResourceIds.myTodosButton);
        this.deferredButton = (Button) this.itemView.findViewById(ResourceIds.deferredButton);
        this.completedButton = (Button) this.itemView.findViewById(ResourceIds.completedButton);
        this.deletedButton = (Button) this.itemView.findViewById(ResourceIds.deletedButton);
        this.todoButton.setOnClickListener(new View.OnClickListener() {
            @Override // android.view.View.OnClickListener
            public void onClick(View view2) {
                NotesViewHolder.this.book.setBookSectionAndStatus(ACBook.BookSection.todo, ACBook.TodoStatus.active);
                Analytics.logEventWithParams("Book", "topaction:notes", "note-selection-type:todo");
            }
        });
        this.orderButton.setOnClickListener(new View.OnClickListener() {
            @Override // android.view.View.OnClickListener
            public void onClick(View view2) {
                // Orders reuse the active status but select the order section.
                NotesViewHolder.this.book.setBookSectionAndStatus(ACBook.BookSection.order, ACBook.TodoStatus.active);
                Analytics.logEventWithParams("Book", "topaction:notes", "note-selection-type:order");
            }
        });
        this.myTodosButton.setOnClickListener(new View.OnClickListener() {
            @Override // android.view.View.OnClickListener
            public void onClick(View view2) {
                NotesViewHolder.this.book.setBookSectionAndStatus(ACBook.BookSection.todo, ACBook.TodoStatus.mytodos);
                Analytics.logEventWithParams("Book", "topaction:notes", "note-selection-type:my-todos");
            }
        });
        this.deferredButton.setOnClickListener(new View.OnClickListener() {
            @Override // android.view.View.OnClickListener
            public void onClick(View view2) {
                NotesViewHolder.this.book.setBookSectionAndStatus(ACBook.BookSection.todo, ACBook.TodoStatus.deferred);
                Analytics.logEventWithParams("Book", "topaction:notes", "note-selection-type:todo-deferred");
            }
        });
        this.completedButton.setOnClickListener(new View.OnClickListener() {
            @Override // android.view.View.OnClickListener
            public void onClick(View view2) {
                NotesViewHolder.this.book.setBookSectionAndStatus(ACBook.BookSection.todo, ACBook.TodoStatus.completed);
                Analytics.logEventWithParams("Book", "topaction:notes", "note-selection-type:completed");
            }
        });
        this.deletedButton.setOnClickListener(new View.OnClickListener() {
            @Override // android.view.View.OnClickListener
            public void onClick(View view2) {
                NotesViewHolder.this.book.setBookSectionAndStatus(ACBook.BookSection.note, ACBook.TodoStatus.deleted);
                Analytics.logEventWithParams("Book", "topaction:notes", "note-selection-type:deleted");
            }
        });
    }

    @Override // com.jalralio.accountbook.views.VTopSlider.TopSliderItem
    public void onShown() {
        // Looks up the entry cache for the book id currently held in app state, so the labels
        // follow whichever book is open when the page is shown.
        EntryCache entry = this.book.appState().getCategories().cacheFor(this.book.appState().getBookId());
        // Concatenating with an empty string turns the numeric fields into text; the primary label
        // shows sortOrder and the secondary shows filterType.
        this.primaryCountText.setText(entry.sortOrder + "");
        this.secondaryCountText.setText(entry.filterType + "");
    }

    /**
     * Nothing to rebind here; the labels change only through onShown.
     */
    public void refresh() {
    }

    @Override // com.jalralio.accountbook.views.VTopSlider.TopSliderItem
    public void reset() {
    }
}
