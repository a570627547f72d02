/*
 * Builds a list-style dialog from a title, a message and a list of items. The static factories
 * resolve string resources through the activity and call the constructor, which creates the dialog
 * with AppUtils and installs a ListDialogView as its content. The add methods only append to
 * items, which reaches the view when show runs, so items must be added before show. When the
 * content view reports a selection, the constructor's callback clears the activity reference and
 * dismisses the dialog.
 */
package com.jalralio.accountbook.views;

import app.res.StringIds;

import app.util.AppUtils;

import com.jalralio.accountbook.BaseActivity;

import android.app.Dialog;

import java.util.ArrayList;
import java.util.List;

public class DialogBuilder
{
    /**
     * Used to resolve string resources for added buttons; the selection callback sets it to null,
     * so the resource-id add methods belong before any item is picked.
     */
    BaseActivity activity = null;
    Dialog dialog = null;
    ListDialogView contentView = null;
    /**
     * The raw list goes to the content view only when show runs, so items added after show appear
     * only on a later show.
     */
    List items = new ArrayList<>();
    String title = null;
    String message = null;

    public static DialogBuilder createWithTitle(BaseActivity activity, int titleResId)
    {
        return new DialogBuilder(activity, activity.resolveString(titleResId), "");
    }

    public static DialogBuilder createWithTitleAndMessage(BaseActivity activity, int titleResId, int messageResId)
    {
        return new DialogBuilder(activity, activity.resolveString(titleResId), activity.resolveString(messageResId));
    }

    public static DialogBuilder create(BaseActivity activity, String title, String message)
    {
        return new DialogBuilder(activity, title, message);
    }

    public static void showDialog(BaseActivity activity, String title, String message, ListDialogView.ItemAction action)
    {
        create(activity, title, message).
                setItemListener(action).
                show();
    }

    public DialogBuilder(BaseActivity activity, String title, String message)
    {
        this.activity = activity;
        dialog = AppUtils.createDialog(activity);

        contentView = new ListDialogView(activity, null);
        // On any selection reported by the content view, the activity reference is cleared and the
        // dialog dismissed.
        contentView.listener = new ListDialogView.ItemCallback() {
            @Override
            public void onItemSelected(ListDialogView.ListItem item) {
                DialogBuilder.this.activity = null;
                dialog.dismiss();
            }
        };

        dialog.setContentView(contentView);
        dialog.setCancelable(true);
        this.title = title;
        this.message = message;
    }

    public DialogBuilder addCloseButton()
    {
        // Adds a close-labelled item with no action of its own.
        addButton(StringIds.close, null);
        return this;
    }

    public DialogBuilder addCancelButton()
    {
        // Produces the same item as addCloseButton; no separate cancel label is used.
        return addCloseButton();
    }

    public DialogBuilder addButton(int titleResId, int iconResId, ListDialogView.ItemAction action)
    {
        items.add(new ListDialogView.ListItem(activity.resolveString(titleResId), "", "", iconResId, action));
        return this;
    }
    
    public DialogBuilder addButton(int titleResId, ListDialogView.ItemAction action)
    {
        items.add(new ListDialogView.ListItem(activity.resolveString(titleResId), "", "", action));
        return this;
    }

    public DialogBuilder addItem(ListDialogView.ListItem item)
    {
        items.add(item);
        return this;
    }

    public DialogBuilder addButton(String title, ListDialogView.ItemAction action)
    {
        items.add(new ListDialogView.ListItem(title, "", "", action));
        return this;
    }

    /**
     * Keeps the caller's list instead of copying it, so later add calls append to that same list.
     */
    public DialogBuilder setItems(List items) {
        this.items = items;
        return this;
    }

    public DialogBuilder setItemListener(ListDialogView.ItemAction action) {
        // Gives the action to the content view's first button, with no title, rather than to the
        // items.
        contentView.setFirstButton(null, action);
        return this;
    }

    public DialogBuilder dismiss()
    {
        // Only the content view's buttons are reset; dismiss is not called on the dialog here.
        this.contentView.resetButtons();
        return this;
    }

    public DialogBuilder show()
    {
        // Title, message and the current items are pushed to the view right before the dialog
        // becomes visible.
        contentView.setData(title, message, items);
        dialog.show();
        return this;
    }
}
