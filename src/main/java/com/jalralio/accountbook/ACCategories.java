/*
 * Shows the book's categories as a list so a caller can pick one, or, in edit mode, so the user
 * can add, edit, hide, unhide and delete them. The static launcher starts the screen for a result
 * with a tag that picks the mode ("readonly", "editmode", or plain selection otherwise), then
 * hands the returned Category, or null, to a callback. Categories come from the period's cached
 * user list: applyFilter splits them into visible and hidden lists, buildVisibleList turns those
 * into Option rows, and both the adapter and the click handler map a row position back to a
 * Category through lookupCategory. Each change goes through the storage with the progress bar
 * shown, and on success onSaveFinished closes the form, marks the month dirty and reloads the
 * list.
 */
package com.jalralio.accountbook;

import androidx.core.graphics.ColorUtils;

import I0.DefterApi;

import app.res.ColorIds;
import app.res.DrawableRes;
import app.res.LayoutIds;
import app.res.ResourceIds;
import app.res.StringIds;

import app.util.AccountSession;
import app.util.ActivityHolder;
import app.util.AppSession;
import app.util.AppUtils;
import app.util.ChartUtils;
import app.util.Option;

import app.model.ApiResponse;
import app.model.Category;
import app.model.CategoryList;
import app.model.Workspace;

import com.jalralio.accountbook.views.DialogBuilder;
import com.jalralio.accountbook.views.ListDialogView;

import androidx.activity.result.ActivityResult;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ACCategories extends BaseActivity {

    /**
     * List adapter whose rows come from the rows field, not from its own backing list; see
     * getCount in CategoryAdapter.
     */
    private ArrayAdapter categoryAdapter = null;
    /**
     * Adapter for the icon grid, reused by every form dialog this screen opens.
     */
    private ArrayAdapter iconAdapter = null;

    private ListView listView = null;
    private TextView countLabel = null;
    private Button skipButton = null;
    private ImageButton addButton = null;
    EditText searchBox = null;
    Button clearButton = null;
    /**
     * The form that is open now; onSaveFinished dismisses it once a save, hide or delete
     * completes.
     */
    Dialog formDialog = null;

    /**
     * Rebuilt by every applyFilter call; lookupCategory indexes into these two lists by the
     * position stored in each Option row.
     */
    List visibleCategories = new ArrayList();
    /**
     * Holds only built-in categories marked hidden; hidden custom categories stay in the main list
     * and are drawn greyed out.
     */
    List hiddenCategories = new ArrayList();

    /**
     * Whether the hidden rows expand under their header. A header tap toggles it and any search
     * resets it to false.
     */
    private boolean showHidden = false;

    public enum CategoryMode {
        Selection,
        SelectionReadOnly,
        Edit
    }

    /**
     * Stays Selection unless onCreate finds the "readonly" or "editmode" tag on the launch param.
     */
    CategoryMode mode = CategoryMode.Selection;
    /**
     * Lets the search event be logged once per search, until the clear button resets it.
     */
    private boolean searching = false;
    /**
     * One Option per displayed row, in list order. Adapter positions are indexes into this list.
     */
    private List rows = new ArrayList();
    /**
     * Parent chosen in the open form; null means no parent. Reset each time the form opens and
     * when it is cancelled.
     */
    private Category selectedParent = null;

    /**
     * Opens the screen in plain selection mode, with no callback for the result.
     */
    public static void launch(BaseActivity activity) {
        launchWithCallback(activity, "", null);
    }

    //  Launcher ...
    public static void launchWithCallback(BaseActivity activity, String tag, final DefterApi.Callback callback) {
        // With a null activity nothing starts and the callback is never called.
        if (activity == null) return;

        Intent in = new Intent(activity, ACCategories.class);
        // onCreate reads the tag back from this holder to choose the mode.
        ActivityHolder param = new ActivityHolder("accategories");
        param.tag = tag;

        activity.launchForResult(in, param, new ParamResultListener() {
            @Override
            public void onResult(ActivityResult result, Intent data, ActivityHolder outParam) {
                Category category = null;
                // The callback gets null when the screen was cancelled or the returned data is not
                // a Category.
                if (result.getResultCode() == Activity.RESULT_OK) {
                    ApiResponse response = ActivityHolder.dataOf(outParam);
                    if (response instanceof Category) {
                        category = (Category) response;
                    }
                }
                if (callback != null) {
                    callback.onResult(category);
                }
            }
        });
    }

    /**
     * Rebuilds both category lists from the cached user list and then rebuilds the rows. A null or
     * empty term shows every category; any other term keeps those whose normalized description or
     * name contains the normalized term.
     */
    private void applyFilter(String term) {
        CategoryList categoryList = appState().getPeriod().cachedUser;

        // The usage label appears only when used and limit are both above zero on the special
        // plan, e.g. used 12 and limit 20 give "(12/20)".
        if (categoryList != null && categoryList.used > 0 && categoryList.limit > 0 && AccountSession.isSpecialPlan()) {
            countLabel.setText("(" + categoryList.used + "/" + categoryList.limit + ")");
            countLabel.setVisibility(View.VISIBLE);
        } else {
            countLabel.setVisibility(View.GONE);
        }

        List allRows = new ArrayList();
        // Cleared on every call, so a category hidden or unhidden since the last load moves to the
        // correct list after a reload.
        hiddenCategories = new ArrayList();

        if (categoryList != null && AppUtils.sizeOf(categoryList.categories) > 0) {
            for (Category category : (List<Category>) categoryList.categories) {
                // Only non-custom hidden categories leave the main list. A hidden custom category
                // falls through to allRows.
                if (!category.custom && category.hidden) {
                    hiddenCategories.add(category);
                } else {
                    allRows.add(category);
                }
            }
        }

        // The unfiltered case reuses allRows itself as the visible list.
        if (AppUtils.isEmpty(term)) {
            visibleCategories = allRows;
        } else {
            // Searching collapses the hidden section. Hidden categories are never searched because
            // only allRows is scanned.
            showHidden = false;
            term = AppUtils.normalizeText(term);
            visibleCategories = new ArrayList();
            for (Object obj : allRows) {
                Category cat = (Category) obj;
                // The continue stops a category that matches both description and name from being
                // added twice.
                if (AppUtils.normalizeText(cat.description).contains(term)) {
                    visibleCategories.add(cat);
                    continue;
                }
                if (AppUtils.normalizeText(cat.name).contains(term)) {
                    visibleCategories.add(cat);
                }
            }
        }

        buildVisibleList();
    }

    /**
     * Rebuilds rows from the two lists. Each category row records which list it comes from (index
     * 0 or 1) and its position there, for lookupCategory. The hidden header is a row with enabled
     * true and text "HIDDEN".
     */
    private void buildVisibleList() {
        rows = new ArrayList();

        int visibleCount = AppUtils.sizeOf(visibleCategories);
        if (visibleCount > 0) {
            for (int i = 0; i < visibleCategories.size(); i++) {
                rows.add(new Option(0, i, null));
            }
        }

        // The hidden header appears only in Edit mode and only when at least one hidden built-in
        // exists, so selection modes never show hidden built-ins.
        if (AppUtils.sizeOf(hiddenCategories) > 0 && mode == CategoryMode.Edit) {
            rows.add(new Option(true, 1, 0, "HIDDEN"));
            if (showHidden) {
                for (int j = 0; j < hiddenCategories.size(); j++) {
                    rows.add(new Option(1, j, "HIDDEN"));
                }
            }
        }

        // The adapter counts from rows rather than its backing list, so clearing that empty list
        // and notifying only makes the ListView redraw from the new rows.
        categoryAdapter.clear();
        categoryAdapter.notifyDataSetChanged();
    }

    /**
     * Maps a row position to its Category. Example: 3 visible and 2 hidden categories with
     * showHidden on give 6 rows; position 4 is the second hidden row, with index 1 and limit 0, so
     * it returns hiddenCategories.get(0).
     */
    private Category lookupCategory(int position) {
        Category category = null;
        Option option = (Option) AppUtils.getItemAt(rows, position);
        // Header rows have enabled true and give null. Positions out of range also give null,
        // because getItemAt returns no option for them.
        if (option != null && !option.enabled) {
            if (option.index == 0) {
                category = (Category) AppUtils.getItemAt(visibleCategories, option.limit);
            } else if (option.index == 1) {
                category = (Category) AppUtils.getItemAt(hiddenCategories, option.limit);
            }
        }
        return category;
    }

    /**
     * Opens the add form when category is null, otherwise the edit form for that category.
     * Built-in categories only let the user change the limit or hide or unhide; custom ones also
     * allow name, icon, parent and delete.
     */
    private void showCategoryForm(final Category category) {
        final CategoryList categoryList = appState().getPeriod().cachedUser;
        // Without a cached list there is nothing to edit against, so the whole screen closes
        // instead.
        if (categoryList == null) {
            finish();
            return;
        }

        // Clears any parent left from an earlier form; the parent lookup below sets it again when
        // editing.
        selectedParent = null;
        formDialog = AppUtils.createDialog(this);

        LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View dialogView = layoutInflater.inflate(LayoutIds.dialogCategoryForm, null, false);

        // A one-element array so the anonymous listeners can replace the chosen icon name.
        final String[] currentIcon = {""};

        TextView titleLabel = (TextView) dialogView.findViewById(ResourceIds.formTitle);
        View parentRow = dialogView.findViewById(ResourceIds.formCustomRow);

        final EditText nameField = (EditText) dialogView.findViewById(ResourceIds.formNameInput);
        final EditText amountField = (EditText) dialogView.findViewById(ResourceIds.formAmountInput);
        TextView currencyLabel = (TextView) dialogView.findViewById(ResourceIds.formCurrencyLabel);

        Button saveButton = (Button) dialogView.findViewById(ResourceIds.formSaveButton);
        ImageButton cancelButton = (ImageButton) dialogView.findViewById(ResourceIds.formCancelButton);
        ImageButton deleteButton = (ImageButton) dialogView.findViewById(ResourceIds.formDeleteButton);
        final ImageButton iconButton = (ImageButton) dialogView.findViewById(ResourceIds.formIconButton);

        final GridView iconGrid = (GridView) dialogView.findViewById(ResourceIds.formIconGrid);
        iconGrid.setAdapter(iconAdapter);

        iconGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView parent, View view, int position, long id) {
                // Grid position maps to an icon name through the same iconNameAt call IconAdapter
                // uses to draw that cell, so the tapped cell and the saved icon match.
                currentIcon[0] = ChartUtils.iconNameAt(position);
                iconButton.setImageResource(AppUtils.getDrawableId(ACCategories.this, currentIcon[0]));
                iconGrid.setVisibility(View.GONE);
            }
        });

        // IconAdapter's getCount returns iconCount, so clearing its backing list does not empty
        // the grid; it only triggers a redraw.
        iconAdapter.clear();
        iconAdapter.notifyDataSetChanged();

        currencyLabel.setText(currentSettings().getCurrency().symbol);
        iconGrid.setVisibility(View.GONE);
        titleLabel.setText(StringIds.categoryFormTitle);

        // A new category starts with an editable name, the keyboard on the name field, no delete
        // button and a random icon.
        if (category == null) {
            nameField.setText("");
            saveButton.setText(StringIds.add);
            nameField.setEnabled(true);
            focusWithKeyboard(nameField);
            iconButton.setEnabled(true);
            deleteButton.setVisibility(View.GONE);
            currentIcon[0] = ChartUtils.randomIconName(-1);
        } else {
            nameField.setText(category.name);
            amountField.setText(category.limit > 0
                ? AppUtils.formatNumber(category.limit, currentSettings().getCurrency().isDecimal) : "");
            saveButton.setText(StringIds.save);

            // Custom categories keep the name editable. Built-ins lock name and icon, move focus
            // to the amount, and use the delete button to hide or unhide.
            if (category.custom) {
                parentRow.setVisibility(View.VISIBLE);
                nameField.setEnabled(true);
                focusWithKeyboard(nameField);
                iconButton.setEnabled(true);
                // A custom category with children has no delete button in the form.
                deleteButton.setVisibility(category.hasChildren ? View.GONE : View.VISIBLE);
            } else {
                parentRow.setVisibility(View.GONE);
                titleLabel.setText(category.name);
                nameField.setEnabled(false);
                focusWithKeyboard(amountField);
                iconButton.setEnabled(false);
                deleteButton.setVisibility(View.VISIBLE);
            }

            currentIcon[0] = category.icon;
        }

        iconButton.setImageResource(AppUtils.getDrawableId(this, currentIcon[0]));
        // The category being edited is excluded so it cannot be chosen as its own parent; a new
        // form passes Category.instanceCounter instead of an id.
        final List parentCandidates = categoryList.getCustomCategoriesExcept(
            category != null ? category.id : Category.instanceCounter);

        // The parent row is hidden for built-ins, for categories that have children, and when no
        // candidates exist, the same cases showParentPicker refuses.
        if (category != null && (!category.custom || category.hasChildren || AppUtils.sizeOf(parentCandidates) <= 0)) {
            dialogView.findViewById(ResourceIds.formParentRow).setVisibility(View.GONE);
        } else {
            dialogView.findViewById(ResourceIds.formParentRow).setVisibility(View.VISIBLE);
            final Button parentButton = (Button) dialogView.findViewById(ResourceIds.formParentButton);

            parentButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showParentPicker(category, parentCandidates, parentButton);
                }
            });

            Category parent = null;
            // Stored parentId holds an absolute id, so it is compared with Math.abs of each
            // candidate's id.
            if (category != null && category.parentId != Category.instanceCounter) {
                for (Object obj : parentCandidates) {
                    Category candidate = (Category) obj;
                    if (Math.abs(candidate.id) == category.parentId) {
                        parent = candidate;
                        break;
                    }
                }
            }

            if (parent != null) {
                selectedParent = parent;
                parentButton.setText(parent.name);
            } else {
                parentButton.setText(StringIds.noParent);
            }
        }

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Concatenating with "" turns the Editable into a String. An empty name returns
                // early and leaves the form open.
                String name = "" + nameField.getText();
                if (AppUtils.isEmpty(name)) return;

                // An empty or unparsable amount goes through parseNumber; a limit of 0 or below
                // means no limit, as the row display shows.
                double limit = AppUtils.parseNumber("" + amountField.getText());
                // Editing writes the form values into the cached Category object before the
                // storage call returns.
                if (category != null) {
                    category.name = name;
                    category.limit = limit;
                    category.icon = currentIcon[0];

                    // The parent is sent by absolute id, or Category.instanceCounter when the form
                    // has no parent set.
                    int newParentId = selectedParent != null
                        ? Math.abs(selectedParent.id) : Category.instanceCounter;

                    sendCategoryUpdate(category, newParentId);
                    logEvent("Categories", "action:update");

                } else {
                    // Same parent rule as the update branch: absolute id of the chosen parent, or
                    // Category.instanceCounter for none.
                    addCategory(name, selectedParent != null
                        ? Math.abs(selectedParent.id) : Category.instanceCounter, currentIcon[0], limit);
                    logEvent("Categories", "action:new");
                }

                // The form closes at once, before the storage call finishes; errors are reported
                // through showError.
                formDialog.dismiss();
            }
        });

        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only shown when editing. For a custom category it asks to confirm deletion; for
                // a built-in it flips the hidden flag, e.g. a visible built-in with hidden false
                // calls applyHidden(id, true).
                if (category.custom) {
                    confirmDelete(category);
                    logEvent("Categories", "action:form-delete");
                } else {
                    applyHidden(category.id, !category.hidden);
                    logEvent("Categories", "action:form-hide");
                }
                formDialog.dismiss();
            }
        });

        // Closes the form through onSaveFinished with FALSE, which dismisses it without reloading
        // the list.
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedParent = null;
                dismissFocus(nameField);
                dismissFocus(amountField);
                onSaveFinished(Boolean.FALSE);
                logEvent("Categories", "action:form-cancel");
            }
        });

        // Toggles the icon grid and drops focus from both fields so the keyboard does not cover
        // it.
        iconButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissFocus(nameField);
                dismissFocus(amountField);
                iconGrid.setVisibility(iconGrid.getVisibility() == View.GONE ? View.VISIBLE : View.GONE);
                logEvent("Categories", "action:form-icon");
            }
        });

        // Asks for the soft keyboard to show when the form opens, matching the focus set on the
        // name or amount field above.
        formDialog.getWindow().setSoftInputMode(
            WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        formDialog.setContentView(dialogView);
        formDialog.setTitle("");
        formDialog.show();
    }

    /**
     * Builds a list dialog with a "no parent" entry followed by the candidate categories. The
     * guard matches the rule that hides the parent row, so built-ins and categories with children
     * get no picker.
     */
    private void showParentPicker(Category category, final List categories, final Button parentButton) {
        if (category == null || (category.custom && !category.hasChildren && AppUtils.sizeOf(categories) > 0)) {
            ArrayList items = new ArrayList();

            ListDialogView.ListItem noneItem = new ListDialogView.ListItem(resolveString(StringIds.noParent));
            // The item's count field carries a drawable id here, used as the row icon.
            noneItem.count = DrawableRes.iconNone;
            items.add(noneItem);

            // Candidates start after the "no parent" entry, so offset is 1.
            final int offset = items.size();

            for (Object obj : categories) {
                Category cat = (Category) obj;
                ListDialogView.ListItem item = new ListDialogView.ListItem(("" + cat.name).toUpperCase());
                item.count = AppUtils.getDrawableId(this, cat.icon);

                // For an edited category that already has a parent, the mark goes to the parent
                // picked in this form if one exists, otherwise to the stored parentId.
                if (category != null && category.parentId != Category.instanceCounter) {
                    item.selected = (selectedParent != null && selectedParent.id == cat.id)
                        || (selectedParent == null && category.parentId == Math.abs(cat.id));
                }
                items.add(item);
            }

            ListDialogView.showSimpleDialog(this, resolveString(StringIds.parentPickerTitle), items,
                new ListDialogView.ItemCallback() {
                    @Override
                    public void onItemSelected(ListDialogView.ListItem selectedItem) {
                        // Index is reduced by offset. With offset 1, an item index of 3 gives
                        // categories.get(2), while the "no parent" entry gives -1, which clears
                        // selectedParent. A negative selected index changes nothing.
                        if (selectedItem != null && selectedItem.index > -1) {
                            int index = selectedItem.index - offset;
                            if (index < 0 || index >= categories.size()) {
                                selectedParent = null;
                            } else {
                                selectedParent = (Category) categories.get(index);
                            }

                            if (selectedParent != null) {
                                parentButton.setText(selectedParent.name);
                            } else {
                                parentButton.setText(StringIds.noParent);
                            }
                        }
                    }
                });
        }
    }

    /**
     * Asks before deleting; nothing happens unless the delete button in the prompt is pressed.
     */
    private void confirmDelete(final Category category) {
        DialogBuilder.create(this, category.name, resolveString(StringIds.confirmPrompt))
            .addButton(StringIds.delete, DrawableRes.iconDelete, new ListDialogView.ItemAction() {
                @Override
                public void run() {
                    deleteCategory(category.id);
                }
            }).addCloseButton().show();
    }

    /**
     * Skipped while any storage call is in progress, so repeated taps cannot send a second add.
     */
    private void addCategory(String name, int parentId, String icon, double limit) {
        if (isProgressShowing()) return;

        setProgressVisible(true);
        getStorage().addCategory(name, appState().getBookId(), parentId, icon, limit,
            new DefterApi.Callback() {
                @Override
                public void onResult(Object data) {
                    handleResult((Category) data);
                }

                private void handleResult(Category category) {
                    setProgressVisible(false);
                    // When isSuccess is true, the form closes and the list reloads from the
                    // store. Any other result goes to the error branches below.
                    if (category.isSuccess()) {
                        onSaveFinished(Boolean.TRUE);
                        return;
                    }
                    // Errors that isTypeInFirstSet accepts open the more-features screen with a
                    // message chosen by the error code; every other failure shows a generic error.
                    if (AppUtils.isTypeInFirstSet(category)) {
                        AppUtils.openMoreFeatures(ACCategories.this, "category-requires-pro",
                            AppUtils.getLocalizedSuffix(ACCategories.this, "" + category.errorCode, true));
                        logEvent("Categories", "log:requires-pro");

                    } else {
                        showError(category, "Categories");
                    }
                }
            });
    }

    /**
     * The id is sent negative for custom categories and positive for built-ins, e.g. a custom
     * category with id 7 is sent as -7 and a built-in with id 7 as 7. The session's entry count
     * goes with the request.
     */
    private void sendCategoryUpdate(Category category, int parentId) {
        if (isProgressShowing() || category == null) return;

        setProgressVisible(true);
        getStorage().updateCategory((category.custom ? -1 : 1) * Math.abs(category.id),
            AppSession.getInstance().getEntryCount(), category.name, parentId, category.icon,
            category.limit, new DefterApi.Callback() {
                @Override
                public void onResult(Object data) {
                    handleResult((Category) data);
                }

                private void handleResult(Category category) {
                    setProgressVisible(false);
                    if (category.isSuccess()) {
                        onSaveFinished(Boolean.TRUE);
                    } else {
                        showError(category, "Categories");
                    }
                }
            });
    }

    /**
     * Sets the hidden flag for a category by id; on success the list reloads so the category moves
     * between the visible and hidden sections.
     */
    private void applyHidden(int id, boolean hidden) {
        if (isProgressShowing()) return;

        setProgressVisible(true);
        getStorage().hideCategory(id, hidden, new DefterApi.Callback() {
            @Override
            public void onResult(Object data) {
                handleResult((Category) data);
            }

            private void handleResult(Category category) {
                setProgressVisible(false);
                if (category.isSuccess()) {
                    onSaveFinished(Boolean.TRUE);
                } else {
                    showError(category, "Categories");
                }
            }
        });
    }

    /**
     * Delete always sends the absolute id, whatever sign the category carries.
     */
    private void deleteCategory(int id) {
        if (isProgressShowing()) return;

        setProgressVisible(true);
        getStorage().deleteCategory(Math.abs(id), new DefterApi.Callback() {
            @Override
            public void onResult(Object data) {
                handleResult((Category) data);
            }

            private void handleResult(Category category) {
                setProgressVisible(false);
                if (category.isSuccess()) {
                    onSaveFinished(Boolean.TRUE);
                } else {
                    showError(category, "Categories");
                }
            }
        });
    }

    /**
     * Posted to the UI thread so storage callbacks can call it. TRUE reloads the categories and
     * marks the current month dirty; FALSE only closes the form and keyboard.
     */
    private void onSaveFinished(final Boolean reload) {
        runOnUiThread(new Runnable() {
            public void run() {
                hideCurrentKeyboard();
                if (formDialog != null) {
                    formDialog.dismiss();
                }

                if (reload) {
                    // Flags this month's data as changed so screens that read the period can
                    // refresh after a category change.
                    appState().getPeriod().sessionFlags.thisMonthDirty = true;
                    loadCategories();
                    hideKeyboard(searchBox, false);
                }
            }
        });
    }

    //  Screen ...
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.activityCategories);
        applyStatusBarColor(ColorIds.statusBar);

        attachProgressBar((ProgressBar) findViewById(ResourceIds.progressBar), false);

        countLabel = (TextView) findViewById(ResourceIds.countLabel);
        countLabel.setVisibility(View.GONE);
        listView = (ListView) findViewById(ResourceIds.categoryList);
        skipButton = (Button) findViewById(ResourceIds.skipButton);
        addButton = (ImageButton) findViewById(ResourceIds.addButton);

        // Both adapters must exist before loadCategories, because its result runs applyFilter and
        // the form uses iconAdapter.
        categoryAdapter = new CategoryAdapter();
        iconAdapter = new IconAdapter();
        listView.setAdapter(categoryAdapter);

        // "readonly" picks read-only selection and "editmode" picks editing; any other tag, or no
        // param, keeps Selection.
        currentParam = readParam();
        if (currentParam != null) {
            String tag = "" + currentParam.tag;

            if (tag.equals("readonly")) {
                mode = CategoryMode.SelectionReadOnly;
            } else if (tag.equals("editmode")) {
                mode = CategoryMode.Edit;
            }
        }

        loadCategories();
        setupListeners();

        searchBox = (EditText) findViewById(ResourceIds.searchInput);
        searchBox.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        clearButton = (Button) findViewById(ResourceIds.clearSearchButton);
        clearButton.setVisibility(View.INVISIBLE);

        clearButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                searching = false;
                searchBox.setText("");
                // Passing null restores the full list; searching is reset so the next search is
                // logged again.
                applyFilter(null);
            }
        });

        searchBox.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The clear button shows only while the box holds text.
                if (AppUtils.isEmpty("" + s)) {
                    clearButton.setVisibility(View.INVISIBLE);
                } else {
                    clearButton.setVisibility(View.VISIBLE);
                }
                // Logs the search event once per search, then every keystroke refilters.
                if (!searching) {
                    logEvent("Categories", "action:search");
                    searching = true;
                }
                applyFilter(s.toString());
            }
        });

        // Returns the param without setting any category on it.
        skipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishWithResult(currentParam);
                logEvent("Categories", "action:skipe");
            }
        });

        // Read-only selection has no add button; the other modes open an empty form from it.
        if (mode == CategoryMode.SelectionReadOnly) {
            addButton.setVisibility(View.GONE);
        } else {
            addButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showCategoryForm(null);
                    logEvent("Feature", "feature:category-new");
                }
            });
        }

        // The skip button exists only in plain selection mode.
        if (mode != CategoryMode.Selection) {
            skipButton.setVisibility(View.GONE);
        }

        // Back navigation cancels the request and closes the screen.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                cancelAndFinish();
            }
        });

        logScreenName("Categories");
    }

    /**
     * Marks the param cancelled before returning it, so the caller can tell a back press from a
     * choice.
     */
    private void cancelAndFinish() {
        currentParam.status = ActivityHolder.ActivityStatus.canceled;
        finishWithResult(currentParam);
        finish();
    }

    /**
     * On failure the rows are only redrawn as they are; on success the list is rebuilt with no
     * search term, even if the search box still holds text.
     */
    private void loadCategories() {
        setProgressVisible(true);
        appState().getPeriod().loadUser(new DefterApi.Callback() {
            public void onResult(Object data) {
                handleResult((CategoryList) data);
            }

            private void handleResult(final CategoryList categoryList) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        setProgressVisible(false);
                        if (categoryList == null || !categoryList.isSuccess()) {
                            categoryAdapter.notifyDataSetChanged();
                        } else {
                            applyFilter(null);
                        }
                    }
                });
            }
        });
    }

    private void setupListeners() {
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView parent, View view, int position, long id) {
                // Taps are ignored while a storage call or load is in progress.
                if (isProgressShowing()) return;

                Option option = (Option) AppUtils.getItemAt(rows, position);
                // A tap on the hidden header expands or collapses the hidden rows without
                // reloading.
                if (option != null && option.enabled && "HIDDEN".equals(option.text) && mode == CategoryMode.Edit) {
                    showHidden = !showHidden;
                    buildVisibleList();
                    return;
                }

                final Category category = lookupCategory(position);
                // Outside Edit mode a tap returns that row's category to the caller and closes the
                // screen.
                if (mode != CategoryMode.Edit) {
                    returnCategory(category);
                    logEvent("Categories", "action:select");
                } else if (category != null) {
                    // A hidden built-in opens an unhide prompt instead of the form.
                    if (category.hidden && !category.custom) {
                        DialogBuilder.create(ACCategories.this,
                            category.name.toUpperCase(), resolveString(StringIds.confirmPrompt))
                            .addButton(StringIds.unhide, DrawableRes.iconShow, new ListDialogView.ItemAction() {
                                @Override
                                public void run() {
                                    applyHidden(category.id, !category.hidden);
                                    logEvent("Categories", "action:form-hide");
                                }
                            }).dismiss().show();
                        return;
                    }
                    showCategoryForm(category);
                }
            }
        });
    }

    /**
     * The progress bar stays on while the screen finishes, so further taps are ignored.
     */
    private void returnCategory(Category category) {
        setProgressVisible(true);
        if (currentParam != null) {
            currentParam.setData(category);
        }
        finishWithResult(currentParam);
    }

    //  Category row adapter ...
    private class CategoryAdapter extends ArrayAdapter {

        public CategoryAdapter() {
            // The backing list stays empty; getView, getCount and getItemViewType all read the
            // rows field instead.
            super(ACCategories.this, LayoutIds.rowCategory, new ArrayList());
        }

        public View getView(int position, View view, ViewGroup parent) {
            // Type 1 is the hidden header; type 0 is a category row drawn from lookupCategory.
            int type = getItemViewType(position);
            Option option = (Option) AppUtils.getItemAt(rows, position);

            switch (type) {
                case 0 : {
                    if (view == null) {
                        LayoutInflater inflater = getLayoutInflater();
                        view = inflater.inflate(LayoutIds.rowCategory, parent, false);
                    }

                    Category category = lookupCategory(position);
                    if (category != null) {
                        TextView nameLabel = (TextView) view.findViewById(ResourceIds.rowName);
                        ImageView iconView = (ImageView) view.findViewById(ResourceIds.iconImage);
                        TextView countView = (TextView) view.findViewById(ResourceIds.rowAmount);
                        View statusMark = view.findViewById(ResourceIds.rowCustomMark);

                        nameLabel.setText("" + category.name);
                        iconView.setImageResource(AppUtils.getDrawableId(ACCategories.this, category.icon));
                        statusMark.setVisibility(category.custom ? View.VISIBLE : View.INVISIBLE);
                        // Hidden categories use the hidden text colour whether built-in or custom.
                        nameLabel.setTextColor(colorOf(category.hidden ? ColorIds.textHidden : ColorIds.textNormal));

                        // A row shows its limit when one is set; in Edit mode on the Home plan an
                        // unset limit shows "+" instead; otherwise the amount is blank.
                        if (category.limit > 0) {
                            countView.setVisibility(View.VISIBLE);
                            AppUtils.showAmount(category.limit, currentSettings().getCurrency(), true, countView, null);
                        } else if (mode == CategoryMode.Edit && currentSettings().planSize == Workspace.PlanSize.Home) {
                            countView.setVisibility(View.VISIBLE);
                            countView.setText("+");
                        } else {
                            countView.setVisibility(View.INVISIBLE);
                            countView.setText("");
                        }

                        // Only hidden built-ins keep the default icon colour; other rows take a
                        // colour chosen by row position, so colours follow the row order rather
                        // than the category.
                        int color = colorOf(ColorIds.iconDefault);
                        if (category.custom || !category.hidden) {
                            color = ChartUtils.fallbackColors[position % ChartUtils.seriesColors.length];
                        }

                        iconView.setColorFilter(color);
                        // The icon background uses the same colour at alpha 25 of 255, a faint
                        // tint behind the icon.
                        iconView.setBackgroundTintList(ColorStateList.valueOf(
                            ColorUtils.setAlphaComponent(color, 25)));
                        // The child mark shows unless parentId equals -1.
                        view.findViewById(ResourceIds.rowChildMark).setVisibility(
                            category.parentId == -1 ? View.GONE : View.VISIBLE);
                    }
                    break;
                }
                // Header rows show the hidden-section label when their text is "HIDDEN", else the
                // general categories label.
                case 1 : {
                    if (view == null) {
                        LayoutInflater inflater = getLayoutInflater();
                        view = inflater.inflate(LayoutIds.rowHeader, parent, false);
                    }
                    TextView label = (TextView) view.findViewById(ResourceIds.headerLabel);
                    Option opt = (Option) AppUtils.getItemAt(rows, position);
                    if (opt != null) {
                        String text = "" + opt.text;
                        if (text.equals("HIDDEN")) {
                            label.setText(StringIds.hiddenHeader);
                        } else {
                            label.setText(StringIds.categoriesHeader);
                        }
                    }
                    break;
                }
            }
            return view;
        }

        public int getItemViewType(int position) {
            Option option = (Option) AppUtils.getItemAt(rows, position);
            // Rows with enabled true are headers and get type 1; category rows and out-of-range
            // positions get type 0.
            return (option != null && option.enabled) ? 1 : 0;
        }

        public int getViewTypeCount() {
            return 3;
        }

        public int getCount() {
            // The row count comes from rows, which buildVisibleList replaces before each notify.
            return AppUtils.sizeOf(rows);
        }

        public boolean isEnabled(int position) {
            return true;
        }
    }

    //  Icon row adapter ...
    private class IconAdapter extends ArrayAdapter {

        public IconAdapter() {
            super(ACCategories.this, LayoutIds.cellIcon, new ArrayList());
        }

        /**
         * Draws each icon cell from iconNameAt(position), the same mapping the grid's click
         * handler uses.
         */
        public View getView(int position, View view, ViewGroup parent) {
            int type = getItemViewType(position);
            switch (type) {
                case 0 : {
                    if (view == null) {
                        LayoutInflater inflater = getLayoutInflater();
                        view = inflater.inflate(LayoutIds.cellIcon, parent, false);
                    }
                    ImageView iconView = (ImageView) view.findViewById(ResourceIds.iconImage);
                    iconView.setImageResource(AppUtils.getDrawableId(ACCategories.this, ChartUtils.iconNameAt(position)));

                    // Colour is chosen by position, so the same icon always gets the same colour
                    // in the grid.
                    int color = ChartUtils.fallbackColors[position % ChartUtils.seriesColors.length];
                    iconView.setColorFilter(color);
                    iconView.setBackgroundTintList(ColorStateList.valueOf(
                        ColorUtils.setAlphaComponent(color, 25)));
                    break;
                }
            }
            return view;
        }

        public int getCount() {
            // The grid always has iconCount cells, whatever the backing list holds.
            return ChartUtils.iconCount;
        }

        public int getItemViewType(int position) {
            return 0;
        }

        public int getViewTypeCount() {
            return 1;
        }

        public boolean isEnabled(int position) {
            return true;
        }
    }
}
