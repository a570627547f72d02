/*
 * Shows one account's entries and notes, loaded from getStorage in pages of up to 50, and lets the
 * user add, select, share, archive, delete or leave the account. A load runs through
 * loadAccountData, applyLoadedAccount, postRefreshUi and refreshList. refreshList calls
 * rebuildDisplayItems, which flattens the grouped account into displayItems; the inner adapter
 * draws each row from that list by its row type. The fields account, displayItems and selectedTxn,
 * and the flags initialLoad, loadingMore and editAllowed, are shared by these steps, so their
 * order matters: the first completed load opens the edit form and clears initialLoad and
 * editAllowed. reloadAccount, the edit form's save callback and pull-to-refresh all re-enter the
 * same path, and the menu and dialog actions either reload or finish the screen.
 */
package com.jalralio.accountbook;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import I0.DefterApi;
import app.model.Account;
import app.model.ApiResponse;
import app.model.Category;
import app.model.Contact2;
import app.model.DateRangeFilter;
import app.model.MonthlyTotal;
import app.model.Transaction2;
import app.model.Workspace;
import app.model.Totals;
import app.model.Transaction;
import app.res.Anim;
import app.res.ColorIds;
import app.res.DrawableRes;
import app.res.LayoutIds;
import app.res.ResourceIds;
import app.res.ResourceIds2;
import app.ui.views.AccountCoachmark;
import app.ui.views.ViewHost;
import app.util.AccountSession;
import app.util.AppConfig;
import app.util.AppUtils;
import app.util.ContactManager;
import app.util.Option;
import app.util.ActivityHolder;
import app.util.TransactionFilter;

import com.jalralio.accountbook.views.DialogBuilder;
import com.jalralio.accountbook.views.ItemViewHolder;
import com.jalralio.accountbook.views.ListDialogView;
import com.jalralio.accountbook.views.NoteViewHolder;
import com.jalralio.accountbook.views.VContactInfo;
import com.jalralio.accountbook.views.VInfo;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * Account screen: shows one account's entries as a flat list of row descriptors (displayItems),
 * with an edit form for new entries, a note form, and a slide-in menu. The account arrives through
 * the launch ActivityHolder, either directly or through one of its transactions.
 */
public class ACAccount extends BaseActivity implements ViewHost {
    public static Bitmap sharedBitmap;
    /**
     * Starts as an empty Account so that onCreate can give it an items list before the adapter is
     * built. setAccount later replaces it, which also keeps the edit form's reference in step;
     * assigning the field directly elsewhere would leave the form on the old object.
     */
    public Account account = new Account();
    /**
     * Id sent to getStorage for every page and used by leaveAccount. It stays -1 unless the launch
     * holder carries an account with an id, or a positive bare id as a fallback.
     */
    private int accountId = -1;
    /**
     * An id of -1 means no entry to preselect. The value comes from a launching Transaction2 or
     * from the edit form after a save. When the account has no paging cursor, loadAccountData
     * passes it as the final filter argument. applyLoadedAccount searches for it only while
     * editAllowed is still true.
     */
    private int selectedEntryId = -1;
    /**
     * True while an older page is being fetched. It makes applyLoadedAccount merge instead of
     * replace, makes refreshList redraw without scrolling, and makes postRefreshUi stop the
     * refresh spinner instead of reopening the form. postRefreshUi clears it after applying the
     * page, and reloadAccount clears it as well.
     */
    private boolean loadingMore = false;
    /**
     * Stays true until the first successful load has been drawn. While true, the action button,
     * contact header and suggestions box stay hidden, and openEditForm resets, coaches and shows
     * the form instead of only refreshing it.
     */
    private boolean initialLoad = true;
    /**
     * Gates the one-time preselection by selectedEntryId and blocks openAccountProfile.
     * postRefreshUi sets it to false at the end of every pass, so only the first applied load can
     * preselect.
     */
    private boolean editAllowed = true;
    /**
     * Set by updateOrientation. It adds the split positive/negative totals, adds period footers
     * even for type 2 accounts, and hides the edit form after a rotation.
     */
    private boolean landscape = false;
    /**
     * Whether the upcoming and repeating sections (this flag and the next) list their entries.
     * Tapping the section header toggles it, and applyLoadedAccount forces it on when the
     * preselected entry sits in that section, so the row exists to scroll to.
     */
    private boolean upcomingExpanded = false;
    private boolean repeatingExpanded = false;
    /**
     * The single entry whose row shows its action buttons. isSelectedTxn compares it by id rather
     * than by reference, so an equal entry from another list still matches.
     */
    private Transaction2 selectedTxn = null;
    /**
     * Index in displayItems to scroll to after the next refresh. A value of -1 or 0 makes
     * refreshList scroll to the last row instead.
     */
    private int pendingScrollPos = -1;
    private ArrayList itemBuffer = new ArrayList();
    final int pageOffset = 0;
    private TextView titleView = null;
    private ImageButton contactButton = null;
    private RelativeLayout menuPanel = null;
    private SwipeRefreshLayout refreshLayout = null;
    private ArrayAdapter listAdapter = null;
    private ListView listView = null;
    private VForm editForm = null;
    private VNoteForm noteForm = null;
    private Button menuToggleButton = null;
    private ImageButton actionButton = null;
    Dialog shareDialog = null;
    /**
     * Flat row list the adapter reads. Each Option carries a tag in text, a group index in index
     * and a position inside that group's list in limit. Its enabled flag separates headers and
     * footers from rows that resolve to an entry.
     */
    private List displayItems = new ArrayList();
    /**
     * Created when the activity is constructed, ahead of onCreate. Results are meant for the edit
     * form, which receives this launcher in onCreate; a result arriving before the form has been
     * found is dropped.
     */
    public ActivityResultLauncher activityLauncher = createResultLauncher(new ResultListener() {
        @Override
        public void onResult(ActivityResult result, Intent data) {
            if (editForm == null) {
                return;
            }
            editForm.handleActivityResult(result, data);
        }
    });

    /**
     * Adapter whose count and rows come only from displayItems. The list handed to the superclass
     * is not read by getCount or getView, so clear() plus notifyDataSetChanged on it serves to
     * redraw the rows.
     */
    private class AccountAdapter extends ArrayAdapter {
        public AccountAdapter() {
            super(ACAccount.this, LayoutIds.rowTransaction, ACAccount.this.account.items);
        }

        @Override
        public int getCount() {
            return ACAccount.this.displayItems.size();
        }

        @Override
        public boolean isEnabled(int position) {
            // Only transaction rows (0), section headers (4), the load-more row (5) and note rows
            // (6) respond to taps. Totals, type info, period footers, the footer and the external
            // header are inert, so handleItemClick never sees them.
            int type = getItemViewType(position);
            return type == 0 || type == 4 || type == 5 || type == 6;
        }

        @Override
        public int getViewTypeCount() {
            // ListView requires every value from getItemViewType to be below this count. Types run
            // from 0 to 8, so a new row type needs this raised.
            return 9;
        }

        @Override
        public int getItemViewType(int position) {
            // A position with no descriptor falls back to a transaction row.
            Option entry = (Option) AppUtils.getItemAt(ACAccount.this.displayItems, position);
            if (entry == null) {
                return 0;
            }
            // Enabled descriptors are headers and footers. UPCOMING and REPEATING headers share
            // type 4, the EXT_TXN header is type 8, and PERIOD_FOOTER and UPCOMING_PERIOD_FOOTER
            // fall through to type 3.
            if (entry.enabled) {
                if ("REPEATING".equals(entry.text) || "UPCOMING".equals(entry.text)) {
                    return 4;
                }
                if ("EXT_TXN".equals(entry.text)) {
                    return 8;
                }
                return 3;
            } else {
                // Disabled descriptors are matched by tag. The concatenation turns a null tag into
                // "null", so plain entry rows, upcoming and repeating entries and the EXT_TXN
                // entry row all miss every case and become type 0.
                String lowerCase = "" + entry.text;
                // 65535 marks "no match", which sends the second switch to its default.
                char c = 65535;
                switch (lowerCase) {
                    case "TYPE_INFO":
                        c = 0;
                        break;
                    case "LOAD_MORE":
                        c = 1;
                        break;
                    case "NOTE":
                        c = 2;
                        break;
                    case "TOTAL":
                        c = 3;
                        break;
                    case "FOOTER":
                        c = 4;
                        break;
                }
                // Second step of the mapping: TYPE_INFO gives 2, LOAD_MORE gives 5, NOTE gives 6,
                // TOTAL gives 1 and FOOTER gives 7.
                switch (c) {
                    case 0:
                        return 2;
                    case 1:
                        return 5;
                    case 2:
                        return 6;
                    case 3:
                        return 1;
                    case 4:
                        return 7;
                    default:
                        return 0;
                }
            }
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            Transaction note;
            int type = getItemViewType(position);
            final Option display = (Option) AppUtils.getItemAt(ACAccount.this.displayItems, position);
            // Each case inflates its layout only when no recycled view is given, then rebinds the
            // row. A recycled view keeps whatever the previous row of that type set, which is why
            // visibility is set on both branches of each condition.
            switch (type) {
                case 0:
                    View rowView = convertView;
                    ItemViewHolder row = null;
                    // The holder is stored as the view's tag, so a recycled row reuses it through
                    // fromView instead of inflating again.
                    if (rowView == null) {
                        rowView = ACAccount.this.getLayoutInflater().inflate(LayoutIds.rowTransaction, parent, false);
                        row = new ItemViewHolder(rowView);
                        rowView.setTag(row);
                    } else {
                        row = ItemViewHolder.fromView(rowView);
                    }
                    // The entry is resolved through getEntriesFor, so the same code serves grouped
                    // entries, upcoming and repeating entries and the external entry.
                    Transaction2 item = ACAccount.this.getEntryAt(position);
                    boolean selected = ACAccount.this.isSelectedTxn(item);
                    row.bind(item, ACAccount.this.account, true, ACAccount.this.landscape, selected, ACAccount.this);
                    // The overlay marks the last entry of its backing list. For a group of 4
                    // entries, only the row whose limit is 3 gets it.
                    row.setOverlayVisible(ACAccount.this.isLastItem(display));
                    // Only the selected row shows its action buttons and binds them. bindActions
                    // also receives the edit form and this screen as host.
                    row.setActionsVisible(selected);
                    if (ACAccount.this.isSelectedTxn(item)) {
                        row.bindActions(item, ACAccount.this.account, ACAccount.this.editForm, ACAccount.this);
                    }
                    return rowView;
                case 1:
                    View rowView2 = convertView;
                    if (rowView2 == null) {
                        rowView2 = ACAccount.this.getLayoutInflater().inflate(LayoutIds.rowTotal, parent, false);
                    }
                    TextView uiTotal = (TextView) rowView2.findViewById(ResourceIds.totalLabel);
                    TextView uiBalance = (TextView) rowView2.findViewById(ResourceIds.balance);
                    TextView uiExchangeRate = (TextView) rowView2.findViewById(ResourceIds.exchangeBalance);
                    TextView uiPos = (TextView) rowView2.findViewById(ResourceIds.positiveTotal);
                    TextView uiNeg = (TextView) rowView2.findViewById(ResourceIds.negativeTotal);
                    TextView uiPlusMinus = (TextView) rowView2.findViewById(ResourceIds.plusMinus);
                    // Without a unit, the total row keeps whatever it showed before.
                    if (ACAccount.this.account.unit == null) {
                        return rowView2;
                    }
                    // show the balance converted to the workspace currency when a rate is known
                    if (ACAccount.this.account.unit.rate <= 0.0d || ACAccount.this.currentSettings().currency == null || ACAccount.this.currentSettings().currency.currencyId != ACAccount.this.account.unit.rateUnitId) {
                        uiExchangeRate.setVisibility(View.GONE);
                        uiExchangeRate.setText("");
                    } else {
                        uiExchangeRate.setVisibility(View.VISIBLE);
                        uiExchangeRate.setText(AppUtils.formatMoney(Double.valueOf(ACAccount.this.account.balance.total * ACAccount.this.account.unit.rate)));
                    }
                    // Split totals appear only in landscape and only when both sides are present.
                    // For example, positive 500 with negative -200 shows both figures; positive
                    // 500 with negative 0 hides the split and the plus-minus sign.
                    if (ACAccount.this.landscape && ACAccount.this.account.balance.positive > 0.0d && ACAccount.this.account.balance.negative < 0.0d) {
                        uiPos.setVisibility(View.VISIBLE);
                        uiNeg.setVisibility(View.VISIBLE);
                        uiPlusMinus.setVisibility(View.VISIBLE);
                        uiPos.setText(AppUtils.formatWithCurrency(Double.valueOf(ACAccount.this.account.balance.positive), ACAccount.this.account.unit));
                        uiNeg.setText(AppUtils.formatWithCurrency(Double.valueOf(ACAccount.this.account.balance.negative), ACAccount.this.account.unit));
                    } else {
                        uiPos.setVisibility(View.GONE);
                        uiNeg.setVisibility(View.GONE);
                        uiPlusMinus.setVisibility(View.GONE);
                    }
                    uiBalance.setText(AppUtils.formatWithCurrency(Double.valueOf(ACAccount.this.account.balance.total), ACAccount.this.account.unit));
                    // When the currency sign comes first, the separate unit label is hidden and
                    // cleared. Otherwise it shows the currency name if the unit has no symbol, and
                    // unitName() if it has one.
                    if (AppUtils.isCurrencyFirst(ACAccount.this.account.unit)) {
                        uiTotal.setVisibility(View.GONE);
                        uiTotal.setText("");
                    } else {
                        uiTotal.setVisibility(View.VISIBLE);
                        if (ACAccount.this.account.unit != null) {
                            if (AppUtils.isEmpty(ACAccount.this.account.unit.symbol)) {
                                uiTotal.setText(ACAccount.this.account.unit.currencyName);
                            } else {
                                uiTotal.setText(ACAccount.this.account.unitName());
                            }
                        }
                    }
                    // A total of exactly zero is coloured as positive.
                    if (ACAccount.this.account.balance.total < 0.0d) {
                        uiBalance.setTextColor(ACAccount.this.colorOf(ColorIds.negative));
                    } else {
                        uiBalance.setTextColor(ACAccount.this.colorOf(ColorIds.positive));
                    }
                    return rowView2;
                case 2:
                    View rowView3 = convertView;
                    if (rowView3 == null) {
                        rowView3 = ACAccount.this.getLayoutInflater().inflate(LayoutIds.rowTypeInfo, parent, false);
                    }
                    TextView uiLabel = (TextView) rowView3.findViewById(ResourceIds.typeTitle);
                    TextView uiSubLabel = (TextView) rowView3.findViewById(ResourceIds.typeDescription);
                    ImageView uiSubLabelImg = (ImageView) rowView3.findViewById(ResourceIds.typeIcon);
                    if (ACAccount.this.account == null) {
                        uiLabel.setVisibility(View.GONE);
                        uiSubLabelImg.setVisibility(View.GONE);
                        uiSubLabel.setVisibility(View.GONE);
                        return rowView3;
                    }
                    // typeId picks the icon and description. Ids outside 1–7 get the "??" label
                    // and the default icon. Only types 1, 2 and 4 show a description, and types 2
                    // and 4 insert the account name into it.
                    uiLabel.setText(Account.typeLabel(ACAccount.this.account.typeId, true));
                    switch (ACAccount.this.account.typeId) {
                        case 1:
                            uiSubLabel.setVisibility(View.VISIBLE);
                            // Type 1 has its own description on the Home plan size.
                            if (ACAccount.this.currentSettings().planSize == Workspace.PlanSize.Home) {
                                uiSubLabel.setText(ResourceIds2.homeTypeDescription);
                            } else {
                                uiSubLabel.setText(ResourceIds2.typeDescription);
                            }
                            uiSubLabelImg.setImageResource(DrawableRes.icAccountTypeDefault);
                            break;
                        case 2:
                            uiSubLabel.setVisibility(View.VISIBLE);
                            uiSubLabel.setText(ACAccount.this.resolveFormattedString(ResourceIds2.personTypeDescription, ACAccount.this.account.name));
                            uiSubLabelImg.setImageResource(DrawableRes.icAccountTypePerson);
                            break;
                        case 3:
                            uiSubLabelImg.setImageResource(DrawableRes.icAccountType3);
                            uiSubLabel.setVisibility(View.GONE);
                            break;
                        case 4:
                            uiSubLabel.setText(ACAccount.this.resolveFormattedString(ResourceIds2.namedTypeDescription, ACAccount.this.account.name));
                            uiSubLabelImg.setImageResource(DrawableRes.icAccountType4);
                            uiSubLabel.setVisibility(View.VISIBLE);
                            break;
                        case 5:
                            uiSubLabelImg.setImageResource(DrawableRes.icAccountType5);
                            uiSubLabel.setVisibility(View.GONE);
                            break;
                        case 6:
                            uiSubLabelImg.setImageResource(DrawableRes.icAccountType6);
                            uiSubLabel.setVisibility(View.GONE);
                            break;
                        case 7:
                            uiSubLabelImg.setImageResource(DrawableRes.icAccountType7);
                            uiSubLabel.setVisibility(View.GONE);
                            break;
                        default:
                            uiLabel.setText("??");
                            uiSubLabelImg.setImageResource(DrawableRes.icAccountTypeDefault);
                            uiSubLabel.setVisibility(View.GONE);
                            break;
                    }
                    return rowView3;
                case 3:
                    View rowView4 = convertView;
                    if (rowView4 == null) {
                        rowView4 = ACAccount.this.getLayoutInflater().inflate(LayoutIds.rowPeriodFooter, parent, false);
                        // The period title is hidden once, at inflation. Recycled footers keep it
                        // hidden, because nothing in this case shows it again.
                        TextView titleText = (TextView) rowView4.findViewById(ResourceIds.periodTitle);
                        if (titleText != null) {
                            titleText.setVisibility(View.GONE);
                        }
                    }
                    TextView uiMonth = (TextView) rowView4.findViewById(ResourceIds.periodMonth);
                    TextView uiTotal2 = (TextView) rowView4.findViewById(ResourceIds.periodTotal);
                    TextView uiNeg2 = (TextView) rowView4.findViewById(ResourceIds.periodNegative);
                    TextView uiPos2 = (TextView) rowView4.findViewById(ResourceIds.periodPositive);
                    TextView uiPlusMinus2 = (TextView) rowView4.findViewById(ResourceIds.periodPlusMinus);
                    MonthlyTotal period = null;
                    // Upcoming footers index into groupedUpcoming, and all others into
                    // groupedItems. The bounds checks leave the footer as last bound when the
                    // index is out of range or the list is missing.
                    if ("UPCOMING_PERIOD_FOOTER".equals(display.text)) {
                        if (ACAccount.this.account.groupedUpcoming != null && display.index < ACAccount.this.account.groupedUpcoming.size()) {
                            period = (MonthlyTotal) ACAccount.this.account.groupedUpcoming.get(display.index);
                        }
                    } else if (ACAccount.this.account.groupedItems != null && display.index < ACAccount.this.account.groupedItems.size()) {
                        period = (MonthlyTotal) ACAccount.this.account.groupedItems.get(display.index);
                    }
                    if (period != null && ACAccount.this.account.unit != null) {
                        uiTotal2.setText(AppUtils.formatNumber(Double.valueOf(period.balance.total), ACAccount.this.account.unit.isDecimal.booleanValue()));
                        // Each side appears only when it is non-zero. The plus-minus sign and the
                        // net total appear only when both sides do, so a month with only expenses
                        // shows just its negative figure.
                        if (period.balance.negative < 0.0d) {
                            uiNeg2.setText(AppUtils.formatNumber(Double.valueOf(period.balance.negative), ACAccount.this.account.unit.isDecimal.booleanValue()));
                            uiNeg2.setTextColor(ACAccount.this.colorOf(ColorIds.negative));
                            uiNeg2.setVisibility(View.VISIBLE);
                        } else {
                            uiNeg2.setVisibility(View.GONE);
                        }
                        if (period.balance.positive > 0.0d) {
                            uiPos2.setText(AppUtils.formatNumber(Double.valueOf(period.balance.positive), ACAccount.this.account.unit.isDecimal.booleanValue()));
                            uiPos2.setVisibility(View.VISIBLE);
                        } else {
                            uiPos2.setVisibility(View.GONE);
                        }
                        if (period.balance.positive > 0.0d && period.balance.negative < 0.0d) {
                            uiPlusMinus2.setVisibility(View.VISIBLE);
                            uiTotal2.setVisibility(View.VISIBLE);
                        } else {
                            uiPlusMinus2.setVisibility(View.GONE);
                            uiTotal2.setVisibility(View.GONE);
                        }
                        // A year of 0 or less means the group has no month label.
                        if (period.year > 0) {
                            uiMonth.setVisibility(View.VISIBLE);
                            Calendar cal = Calendar.getInstance();
                            int currentYear = cal.get(Calendar.YEAR);
                            // The day is set to 1 before the year and month change. Otherwise, on
                            // the 31st, moving to a 30-day month would roll the date into the
                            // following month and print the wrong name.
                            cal.set(Calendar.DAY_OF_MONTH, 1);
                            cal.set(Calendar.YEAR, period.year);
                            cal.set(Calendar.MONTH, period.month);
                            // The year is prefixed only for groups outside the current year,
                            // giving the pattern "MMMM" this year and "yyyy MMMM" otherwise, in
                            // the device locale.
                            uiMonth.setText(new SimpleDateFormat((currentYear != period.year ? "yyyy " : "") + "MMMM", Locale.getDefault()).format(cal.getTime()));
                        } else {
                            uiMonth.setVisibility(View.GONE);
                            uiMonth.setText("");
                        }
                    }
                    return rowView4;
                case 4:
                    View rowView5 = convertView;
                    if (rowView5 == null) {
                        rowView5 = ACAccount.this.getLayoutInflater().inflate(LayoutIds.rowSection, parent, false);
                    }
                    TextView uiLabel2 = (TextView) rowView5.findViewById(ResourceIds.sectionLabel);
                    TextView uiSubLabel2 = (TextView) rowView5.findViewById(ResourceIds.sectionCount);
                    ImageView uiSubLabelImg2 = (ImageView) rowView5.findViewById(ResourceIds.sectionIcon);
                    ImageView uiUpsToggleImg = (ImageView) rowView5.findViewById(ResourceIds.sectionToggleIcon);
                    // The tag chooses which section list is counted. A null list shows "?" instead
                    // of a count.
                    String optLabel = "" + display.text;
                    boolean show = false;
                    switch (optLabel) {
                        case "UPCOMING":
                            uiLabel2.setText(ResourceIds2.upcoming);
                            uiSubLabel2.setText(ACAccount.this.account.upcoming != null ? "" + ACAccount.this.account.upcoming.size() : "?");
                            uiSubLabelImg2.setImageResource(DrawableRes.icUpcoming);
                            show = ACAccount.this.upcomingExpanded;
                            break;
                        case "REPEATING":
                            uiLabel2.setText(ResourceIds2.repeating);
                            uiSubLabel2.setText(ACAccount.this.account.repeating != null ? "" + ACAccount.this.account.repeating.size() : "?");
                            uiSubLabelImg2.setImageResource(DrawableRes.icRepeating);
                            show = ACAccount.this.repeatingExpanded;
                            break;
                    }
                    // Expanded headers show the toggle icon on the expanded background. Collapsed
                    // ones set the text colour, plain background and icon tint.
                    if (show) {
                        uiUpsToggleImg.setVisibility(View.VISIBLE);
                        rowView5.setBackgroundColor(ACAccount.this.colorOf(ColorIds.sectionExpanded));
                    } else {
                        uiUpsToggleImg.setVisibility(View.GONE);
                        uiLabel2.setTextColor(ACAccount.this.colorOf(ColorIds.sectionText));
                        rowView5.setBackgroundColor(ACAccount.this.colorOf(ColorIds.background));
                        uiSubLabelImg2.setColorFilter(ACAccount.this.colorOf(ColorIds.sectionText));
                    }
                    return rowView5;
                case 5:
                    View rowView6 = convertView;
                    if (rowView6 == null) {
                        rowView6 = ACAccount.this.getLayoutInflater().inflate(LayoutIds.rowLoadMore, parent, false);
                    }
                    TextView uiMessage = (TextView) rowView6.findViewById(ResourceIds.loadMoreMessage);
                    // The message is wrapped in newlines, which adds a blank line above and below
                    // it.
                    uiMessage.setText("\n" + ACAccount.this.resolveString(ResourceIds2.pullToLoadMore) + "\n");
                    return rowView6;
                case 6:
                    View rowView7 = convertView;
                    NoteViewHolder holder = null;
                    if (rowView7 == null) {
                        rowView7 = ACAccount.this.getLayoutInflater().inflate(LayoutIds.rowNote, parent, false);
                        NoteViewHolder row2 = new NoteViewHolder(rowView7);
                        rowView7.setTag(row2);
                        holder = row2;
                    } else {
                        holder = NoteViewHolder.getHolder(rowView7);
                    }
                    // Only NOTE descriptors bind. The note shown is the parent of the entry found
                    // at this position, and nothing is bound if the entry or its parent is
                    // missing.
                    if ("NOTE".equals(display.text)) {
                        Transaction2 item2 = ACAccount.this.getEntryAt(position);
                        if (!(item2 == null || (note = item2.parent) == null)) {
                            holder.bind(note, NoteViewHolder.BindMode.account, ACAccount.this);
                            // owners may edit every note, members only their own
                            boolean canUpdate = ACAccount.this.account.privilege == 1 || ((ACAccount.this.account.privilege == 2 || ACAccount.this.account.privilege == 3) && item2.parent.user.personId == ACAccount.this.appState().getUser().userId);
                            Transaction note2 = item2.parent;
                            // The action buttons reflect whether this note's carrier is the
                            // selected entry, and they allow editing according to canUpdate.
                            holder.bindActionButtons(note2, ACAccount.this, ACAccount.this.isSelectedTxn(item2), canUpdate);
                        }
                    }
                    return rowView7;
                case 7:
                    View rowView8 = convertView;
                    if (rowView8 == null) {
                        rowView8 = ACAccount.this.getLayoutInflater().inflate(LayoutIds.rowFooter, parent, false);
                    }
                    View uiSuggestContainer = rowView8.findViewById(ResourceIds.suggestionsContainer);
                    Button uiSuggestBtn = (Button) rowView8.findViewById(ResourceIds.suggestionsButton);
                    // The click listener is reattached on every bind, replacing the one a recycled
                    // footer carried.
                    uiSuggestBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ACAccount.this.showSuggestions();
                            ACAccount.logEvent("Account", "action:show-suggestions");
                        }
                    });
                    // Suggestions show only after the first load and only while the account has
                    // fewer than 3 entries. With 2 entries the box shows; with 3 it hides.
                    if (AppUtils.sizeOf(ACAccount.this.account.items) >= 3 || ACAccount.this.initialLoad) {
                        uiSuggestContainer.setVisibility(View.GONE);
                    } else {
                        uiSuggestContainer.setVisibility(View.VISIBLE);
                    }
                    return rowView8;
                case 8:
                    View rowView9 = convertView;
                    if (rowView9 == null) {
                        rowView9 = ACAccount.this.getLayoutInflater().inflate(LayoutIds.rowExternalHeader, parent, false);
                    }
                    TextView uiLabel3 = (TextView) rowView9.findViewById(ResourceIds.sectionLabel);
                    uiLabel3.setTextColor(ACAccount.this.colorOf(ColorIds.externalText));
                    uiLabel3.setText(ACAccount.this.resolveString(ResourceIds2.externalTransaction).toUpperCase());
                    rowView9.getRootView().setBackgroundColor(ACAccount.this.colorOf(ColorIds.externalBackground));
                    return rowView9;
                default:
                    return convertView;
            }
        }
    }

    /**
     * Editing needs an account that is not deleted and has privilege 1 or 2. Privilege 3, any
     * other value, or a null account answers false, which keeps the edit form hidden and the
     * starting-balance suggestion out.
     */
    private boolean canEditAccount() {
        return (account == null || account.deleted || (account.privilege != 1 && account.privilege != 2)) ? false : true;
    }

    /**
     * Opens this screen on the entry's account with that entry preselected, while launchAccount
     * opens it with no selection. Both go through startAccountActivity, which does nothing for a
     * null argument.
     */
    public static void launchEntry(Transaction2 entry, BaseActivity activity) {
        startAccountActivity(entry, activity);
    }

    public static void launchAccount(Account acc, BaseActivity activity) {
        startAccountActivity(acc, activity);
    }

    /**
     * Keeps the edit form pointing at the same Account as this screen; the form may still be null
     * early in onCreate.
     */
    private void setAccount(Account acc) {
        this.account = acc;
        if (this.editForm != null) {
            this.editForm.account = acc;
        }
    }

    /**
     * The action button shows only for privilege 1 accounts that already hold entries, after the
     * first load. On the Home plan size it stays hidden unless AccountSession reports the special
     * plan.
     */
    private void updateHeader() {
        if (this.titleView != null) {
            this.titleView.setText(this.account.name);
        }
        if (currentSettings().planSize == Workspace.PlanSize.Home && !AccountSession.isSpecialPlan()) {
            this.actionButton.setVisibility(View.GONE);
        } else if (this.account.privilege != 1 || AppUtils.sizeOf(this.account.items) <= 0 || this.initialLoad) {
            this.actionButton.setVisibility(View.GONE);
        } else {
            this.actionButton.setVisibility(View.VISIBLE);
        }
        // Also hides the editing sections for shared accounts with privilege 2 or 3.
        updateContactSectionVisibility();
    }

    /**
     * Returns whether the orientation is one this screen handles. Landscape (2) sets the flag and
     * drops the rotate hint, and portrait (1) clears the flag. Any other value changes nothing and
     * returns false, so onConfigurationChanged skips its refresh.
     */
    private boolean updateOrientation(Configuration configuration) {
        if (configuration.orientation == 2) {
            this.landscape = true;
            AccountCoachmark.clearRotateHint();
            return true;
        } else if (configuration.orientation != 1) {
            return false;
        } else {
            this.landscape = false;
            return true;
        }
    }

    /**
     * Shows the share card for shared accounts, or for type 2 or 7 accounts that have entries and
     * were created less than 7 days ago. For example, an account created 3 days ago with one entry
     * shows the card; one created 10 days ago hides it.
     */
    private void updateHeaderViews() {
        boolean shared = this.account != null && (this.account.sharedBy != null || (this.account.sharedTo != null && this.account.sharedTo.size() > 0));
        boolean initialBalance = (this.account.typeId == 2 || this.account.typeId == 7) && AppUtils.sizeOf(this.account.items) > 0;
        Date created = this.account.creationDate;
        boolean recent = created != null && AppUtils.daysSince(created) < 7L;
        // 0 and 8 are View.VISIBLE and View.GONE.
        findViewById(ResourceIds.shareCard).setVisibility((shared || (initialBalance && recent)) ? 0 : 8);
        TextView uiShareText = (TextView) findViewById(ResourceIds.shareCardText);
        // A shared account takes precedence: the card lists who it is shared with and opens the
        // profile, and the method returns before the invitation branch.
        if (shared) {
            uiShareText.setText(this.account.sharedWithText());
            ((Button) findViewById(ResourceIds.shareCardButton)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ACAccount.this.openAccountProfile();
                }
            });
            return;
        }
        if (initialBalance && recent) {
            String shareName = this.account.name;
            // The invitation names the first linked contact when there is one, and the account
            // name otherwise.
            if (AppUtils.sizeOf(this.account.contacts) > 0) {
                shareName = ((Contact2) this.account.contacts.get(0)).getFullName();
            }
            uiShareText.setText(resolveFormattedString(ResourceIds2.shareWithName, shareName));
            ((Button) findViewById(ResourceIds.shareCardButton)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ACAccount.this.shareAccountWithContact("top-share");
                }
            });
        }
    }

    /**
     * Runs after every load attempt. Only private accounts past the first load can reveal the
     * section. visibility starts as 8 (GONE) and becomes 0 only in the branches that fill the
     * section, and the header button is hidden first so that only those branches show it.
     */
    private void updateContactHeader() {
        View contactSection = findViewById(ResourceIds.contactSection);
        View addContactButton = (Button) findViewById(ResourceIds.addContactButton);
        View getContactsLabel = (TextView) findViewById(ResourceIds.contactsLabel);
        final VContactInfo uiContactInfo = (VContactInfo) findViewById(ResourceIds.contactInfo);
        int visibility = 8;
        this.contactButton.setVisibility(View.GONE);
        final Contact2 contact = firstContact();
        if (this.account != null && this.account.isPrivate() && !this.initialLoad) {
            // A linked contact is shown on its info card, and both the card and the header button
            // open that contact's screen.
            if (contact != null) {
                uiContactInfo.bind(contact, true, new VContactInfo.ContactInfoListener() {
                    @Override
                    public void onPrimaryClick() {
                        ACContact.startContactActivity(contact, ACAccount.this, false, "top");
                    }

                    @Override
                    public void onRemoveClick() {
                    }
                });
                uiContactInfo.setVisibility(View.VISIBLE);
                getContactsLabel.setVisibility(View.GONE);
                addContactButton.setVisibility(View.GONE);
                this.contactButton.setVisibility(View.VISIBLE);
                this.contactButton.setBackgroundTintList(AppUtils.getColorStateList(this, ColorIds.contactLinked));
                this.contactButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ACContact.startContactActivity(contact, ACAccount.this, false, "top");
                    }
                });
                visibility = 0;
            } else {
                // Without a contact, only type 2 and 7 accounts get the add prompt: the section
                // becomes visible for them, and the header button appears in the missing-contact
                // tint once the account has entries. For other types the section stays hidden even
                // though the label and button inside it are set visible.
                uiContactInfo.setVisibility(View.GONE);
                getContactsLabel.setVisibility(View.VISIBLE);
                addContactButton.setVisibility(View.VISIBLE);
                if (this.account.typeId == 2 || this.account.typeId == 7) {
                    addContactButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ACAccount.this.showContactOptionsDialog("menu");
                        }
                    });
                    if (AppUtils.sizeOf(this.account.items) > 0) {
                        this.contactButton.setVisibility(View.VISIBLE);
                        this.contactButton.setBackgroundTintList(AppUtils.getColorStateList(this, ColorIds.contactMissing));
                        this.contactButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                ACAccount.this.showContactOptionsDialog("top");
                            }
                        });
                    }
                    visibility = 0;
                }
            }
        }
        contactSection.setVisibility(visibility);
    }

    /**
     * For shared accounts with privilege 2 or 3, hides the edit, contact and bottom sections and
     * shows the shared-account description. Accounts with privilege 1 are left unchanged.
     */
    private void updateContactSectionVisibility() {
        if (this.account == null && this.initialLoad) {
            return;
        }
        if (this.account.privilege == 2 || this.account.privilege == 3) {
            View uiEditTop = findViewById(ResourceIds.editTopSection);
            View uiContactSection = findViewById(ResourceIds.contactSection);
            View uiExitSection = findViewById(ResourceIds.bottomSection);
            TextView uiDesc = (TextView) findViewById(ResourceIds.sharedDescription);
            uiDesc.setText(ResourceIds2.sharedAccountDescription);
            uiEditTop.setVisibility(View.GONE);
            uiContactSection.setVisibility(View.GONE);
            uiExitSection.setVisibility(View.GONE);
        }
    }

    /**
     * Unless forced, the coachmark appears only for a logged-in user on a non-Home plan with
     * display mode 0 and a type 2 or 7 account. forceAdd comes from the edit form's simple-mode
     * request and skips every check except the user check.
     */
    private void refreshInfoBanner(boolean forceAdd) {
        if (appState().getUser() != null) {
            if (!forceAdd) {
                if (currentSettings().planSize == Workspace.PlanSize.Home || currentSettings().displayMode != 0) {
                    return;
                }
                if (this.account == null) {
                    return;
                }
                if (this.account.typeId != 2 && this.account.typeId != 7) {
                    return;
                }
            }
            // Captured before the coachmark runs, so the callback compares the reported value with
            // the mode at call time. For example, mode 2 with a reported false resets the form,
            // while mode 0 with false does not.
            final boolean advancedMode = currentSettings().displayMode == 2;
            VInfo.showCoachmark(this, currentSettings(), forceAdd, new DefterApi.Callback() {
                @Override
                public void onResult(Object response) {
                    final Boolean changed = (Boolean) response;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // the form layout depends on the display mode
                            if (advancedMode != changed.booleanValue() && editForm != null) {
                                editForm.resetForm();
                            }
                        }
                    });
                }
            });
        }
    }

    /**
     * Returns the first linked contact, or null when the account is missing or its contact list is
     * empty.
     */
    private Contact2 firstContact() {
        if (this.account != null && AppUtils.sizeOf(this.account.contacts) > 0) {
            return (Contact2) this.account.contacts.get(0);
        }
        return null;
    }

    /**
     * True when the descriptor's position is the last index of its backing list; with 5 entries,
     * only limit 4 qualifies. A null descriptor gives false.
     */
    public boolean isLastItem(Option entry) {
        List input = getEntriesFor(entry);
        return entry != null && AppUtils.sizeOf(input) - 1 == entry.limit;
    }

    public void checkStatus(AccountCoachmark.CoachmarkState status) {
        status.ordinal();
    }

    /**
     * Coachmarks wait for an account that is not deleted, has at least one entry, upcoming item or
     * repeating item, and is not showing progress. bestNext is asked twice: once to test for None
     * and once to choose what to show.
     */
    private void showCoachmarkIfNeeded() {
        if (this.account != null && !this.account.deleted && !isProgressShowing() && (AppUtils.sizeOf(this.account.items) > 0 || AppUtils.sizeOf(this.account.upcoming) > 0 || AppUtils.sizeOf(this.account.repeating) > 0)
                && AccountCoachmark.bestNext(this.account, appState().getUser()) != AccountCoachmark.CoachmarkState.None) {
            AccountCoachmark.show(AccountCoachmark.bestNext(this.account, appState().getUser()), this);
        }
    }

    /**
     * Host callback from the rows; it routes the given note to showNote.
     */
    @Override
    public void applyFilter(Transaction entry) {
        showNote(entry);
    }

    @Override
    public BaseActivity getActivity() {
        return this;
    }

    /**
     * Swaps the edit form for the note form. A null note, which the edit form's cancel passes,
     * still makes the note form visible.
     */
    public void showNote(Transaction entry) {
        if (this.editForm != null) {
            updateFormVisibility(false, false);
        }
        if (this.noteForm != null) {
            this.noteForm.setNote(entry);
            this.noteForm.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Returns to the edit form, unfocused, when the account is editable; otherwise the form stays
     * hidden.
     */
    @Override
    public void dismiss() {
        updateFormVisibility(canEditAccount(), false);
    }

    /**
     * Reopens the edit form, subject to canEditAccount, and reloads from the first page.
     */
    @Override
    public void refresh() {
        updateFormVisibility(true, false);
        reloadAccount();
    }

    /**
     * Resolves a list position to an entry in two steps: getEntriesFor finds the backing list, and
     * limit indexes into it. For example, an untagged Option with index 1 and limit 2 yields item
     * 2 of groupedItems[1].
     */
    public Transaction2 getEntryAt(int position) {
        Option d = (Option) AppUtils.getItemAt(this.displayItems, position);
        List input = getEntriesFor(d);
        if (d != null) {
            return (Transaction2) AppUtils.getItemAt(input, d.limit);
        }
        return null;
    }

    /**
     * Enabled descriptors (headers and footers) have no entries and give null. An account without
     * groupedItems also gives null, even for upcoming or repeating tags.
     */
    public List getEntriesFor(Option entry) {
        if (entry == null || entry.enabled || this.account == null || this.account.groupedItems == null) {
            return null;
        }
        int type = -1;
        String lowerCase = "" + entry.text;
        char c = 65535;
        // UPCOMING reads groupedUpcoming at index, and REPEATING reads the flat repeating list.
        // EXT_TXN builds a one-item list holding extTxn, so limit 0 picks it. NOTE and untagged
        // rows fall to the default and read groupedItems at index.
        switch (lowerCase) {
            case "UPCOMING":
                c = 0;
                break;
            case "EXT_TXN":
                c = 2;
                break;
            case "REPEATING":
                c = 1;
                break;
            case "NOTE":
                c = 4;
                break;
        }
        switch (c) {
            case 0:
                type = 0;
                break;
            case 1:
                type = 1;
                break;
            case 2:
                type = 2;
                break;
            case 4:
                type = 4;
                break;
        }
        switch (type) {
            case 0:
                MonthlyTotal group = (MonthlyTotal) AppUtils.getItemAt(this.account.groupedUpcoming, entry.index);
                if (group != null) {
                    return group.items;
                }
                return null;
            case 1:
                return this.account.repeating;
            case 2:
                List upcomingEntryList = new ArrayList();
                // A new list on each call; adding to it does not change the account.
                upcomingEntryList.add(this.account.extTxn);
                return upcomingEntryList;
            default:
                MonthlyTotal group2 = (MonthlyTotal) AppUtils.getItemAt(this.account.groupedItems, entry.index);
                if (group2 != null) {
                    return group2.items;
                }
                return null;
        }
    }

    /**
     * Empties entries, notes and the paging cursor while keeping the account's identity, then
     * leaves a lone TOTAL row. Clearing nextPage makes the next loadAccountData send
     * selectedEntryId as its filter. It needs listAdapter, actionButton and titleView already
     * found, because setAccount, updateHeader and the clear use them.
     */
    private void resetAccount() {
        if (this.account != null) {
            this.account.nextPage = null;
            this.account.items = new ArrayList();
            this.account.notes = new ArrayList();
            setAccount(this.account);
            updateHeader();
            this.displayItems = new ArrayList();
            this.displayItems.add(new Option(-1, 0, "TOTAL"));
            this.listAdapter.clear();
            this.listAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Builds rows in a fixed order: type info for an empty account, load-more at the top, each
     * group's entries followed by a footer, the external entry, the upcoming and repeating
     * sections, then TOTAL and FOOTER. For example, groups of 3 and 1 entries on a type 1 account
     * with one collapsed upcoming group give LOAD_MORE, 3 rows, a footer, 1 row, a footer,
     * UPCOMING, TOTAL and FOOTER: 10 rows.
     */
    private void rebuildDisplayItems() {
        this.pendingScrollPos = -1;
        this.displayItems = new ArrayList();
        if (AppUtils.sizeOf(this.account.items) == 0 && AppUtils.sizeOf(this.account.notes) == 0) {
            this.displayItems.add(new Option(-1, 0, "TYPE_INFO"));
        }
        // The load-more row is offered while entries exist and the paging cursor has not reported
        // its end.
        if (AppUtils.sizeOf(this.account.items) > 0 && !isLoadPending()) {
            this.displayItems.add(new Option(-1, 0, "LOAD_MORE"));
        }
        if (this.account.groupedItems.size() > 0) {
            for (int y = 0; y < this.account.groupedItems.size(); y++) {
                MonthlyTotal group = (MonthlyTotal) this.account.groupedItems.get(y);
                if (group.items != null && group.items.size() > 0) {
                    for (int i = 0; i < group.items.size(); i++) {
                        // an entry carrying only a note is shown as a note row
                        if (((Transaction2) group.items.get(i)).parent != null) {
                            this.displayItems.add(new Option(y, i, "NOTE"));
                        } else {
                            this.displayItems.add(new Option(y, i, null));
                        }
                        addTxnStateFor((Transaction2) group.items.get(i));
                    }
                    // Period footers appear only when there is more than one group, and for type 2
                    // accounts only in landscape.
                    if ((this.landscape || this.account.typeId != 2) && this.account.groupedItems.size() > 1) {
                        this.displayItems.add(new Option(true, y, 0, "PERIOD_FOOTER"));
                    }
                }
            }
        }
        if (this.account.extTxn != null) {
            // EXT_TXN adds an enabled header row and a disabled entry row under the same tag; only
            // the enabled flag tells them apart in the adapter.
            this.displayItems.add(new Option(true, -1, 0, "EXT_TXN"));
            this.displayItems.add(new Option(-1, 0, "EXT_TXN"));
            addTxnStateFor(this.account.extTxn);
        }
        if (this.account.groupedUpcoming.size() > 0) {
            this.displayItems.add(new Option(true, -1, 0, "UPCOMING"));
            // A collapsed section keeps only its header. Its entries are added, and can become
            // scroll targets, only when expanded.
            if (this.upcomingExpanded) {
                for (int u = 0; u < this.account.groupedUpcoming.size(); u++) {
                    MonthlyTotal group2 = (MonthlyTotal) this.account.groupedUpcoming.get(u);
                    if (group2.items != null && group2.items.size() > 0) {
                        for (int i2 = 0; i2 < group2.items.size(); i2++) {
                            this.displayItems.add(new Option(u, i2, "UPCOMING"));
                            addTxnStateFor((Transaction2) group2.items.get(i2));
                        }
                        if ((this.landscape || this.account.typeId != 2) && this.account.groupedUpcoming.size() > 1) {
                            this.displayItems.add(new Option(true, u, 0, "UPCOMING_PERIOD_FOOTER"));
                        }
                    }
                }
            }
        }
        if (this.account.repeating != null && this.account.repeating.size() > 0) {
            this.displayItems.add(new Option(true, -1, 0, "REPEATING"));
            if (this.repeatingExpanded) {
                for (int i3 = 0; i3 < this.account.repeating.size(); i3++) {
                    this.displayItems.add(new Option(-1, i3, "REPEATING"));
                    addTxnStateFor((Transaction2) this.account.repeating.get(i3));
                }
            }
        }
        this.displayItems.add(new Option(-1, 0, "TOTAL"));
        this.displayItems.add(new Option(-1, 0, "FOOTER"));
    }

    // remembers the row of the selected entry so the list can scroll to it
    private void addTxnStateFor(Transaction2 rec) {
        if (isSelectedTxn(rec)) {
            // Each call follows an add, so size minus one is the index of the row just appended.
            this.pendingScrollPos = AppUtils.sizeOf(this.displayItems) - 1;
        }
    }

    /**
     * True once the cursor exists and reports no further page, which ends paging. A null cursor,
     * as left by resetAccount, counts as not finished.
     */
    private boolean isLoadPending() {
        return this.account != null && this.account.nextPage != null && !this.account.nextPage.hasMore();
    }

    /**
     * Tapping the selected entry again clears the selection, any other entry replaces it, and null
     * is ignored.
     */
    private void selectTxn(Transaction2 rec) {
        if (rec == null) {
            return;
        }
        if (isSelectedTxn(rec)) {
            this.selectedTxn = null;
            return;
        }
        this.selectedTxn = rec;
    }

    /**
     * Entries match by transactionId. Entries with id -1 carry a note and match through their
     * parents' ids instead: two carriers whose parents both have id 42 match, while parent ids of
     * -1 never match.
     */
    private boolean isSelectedTxn(Transaction2 rec) {
        if (rec == null || this.selectedTxn == null) {
            return false;
        }
        if (rec.transactionId != -1 && rec.transactionId == this.selectedTxn.transactionId) {
            return true;
        }
        if (rec.transactionId != -1 || rec.parent == null || rec.parent.transactionId == -1 || this.selectedTxn.parent == null || rec.parent.transactionId != this.selectedTxn.parent.transactionId) {
            return false;
        }
        return true;
    }

    /**
     * Posts the whole reload, including its field resets, to the UI thread.
     */
    public void reloadAccountOnUi() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                reloadAccount();
            }
        });
    }

    /**
     * Starts over from the first page. It clears the selection and the load-more state and gives
     * the account a fresh cursor, so loadAccountData sends -1 as the filter. It then resets the
     * edit form and loads.
     */
    public void reloadAccount() {
        this.selectedTxn = null;
        this.loadingMore = false;
        if (this.account != null) {
            this.account.nextPage = new Account.NextPage();
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (editForm != null) {
                    editForm.resetForm();
                    hideCurrentKeyboard();
                }
                loadAccountData();
            }
        });
        logEvent("Account", "log:reload");
    }

    /**
     * Fetches one page of up to 50 items after the cursor's last entry and last note. A showing
     * progress indicator drops the call; a finished cursor only stops the refresh spinner.
     */
    private void loadAccountData() {
        if (isProgressShowing()) {
            return;
        }
        if (isLoadPending()) {
            this.refreshLayout.setRefreshing(false);
            return;
        }
        setProgressVisible(true);
        Account.NextPage nextPage = new Account.NextPage();
        int typeIdFilter;
        // With no cursor (the first load after resetAccount), the request is narrowed by
        // selectedEntryId; with a cursor, the filter is -1.
        if (this.account != null && this.account.nextPage != null) {
            nextPage = this.account.nextPage;
            typeIdFilter = -1;
        } else {
            typeIdFilter = this.selectedEntryId;
        }
        getStorage().getAccountTransactions(this.accountId, nextPage.lastTxnId, nextPage.lastTxnDate, nextPage.lastNoteId, nextPage.lastNoteDate, nextPage.typeFilter, 50, typeIdFilter, new DefterApi.Callback() {
            @Override
            public void onResult(Object response) {
                Account record = (Account) response;
                setProgressVisible(false);
                // A failed or missing response shows an error and closes the screen once the
                // dialog is answered.
                if (record != null && record.isSuccess()) {
                    record.ensureNextPage();
                    applyLoadedAccount(record);
                } else {
                    showErrorDialog(record, "Account", new DefterApi.Callback() {
                        @Override
                        public void onResult(Object response2) {
                            finish();
                        }
                    });
                }
                // Runs after both success and failure.
                updateContactHeader();
                initEmptyHook();
            }
        });
    }

    /**
     * Non-paging loads replace the account outright. Paging loads replace it only if it had no
     * entries yet, and otherwise mergeFrom adds the page. A paging load that brings nothing keeps
     * the current account unchanged.
     */
    private void applyLoadedAccount(Account record) {
        if (!this.loadingMore) {
            setAccount(record);
        }
        if (record != null && (AppUtils.sizeOf(record.items) > 0 || AppUtils.sizeOf(record.notes) > 0)) {
            if (this.loadingMore) {
                if (this.account != null && this.account.items != null) {
                    if (this.account.items.size() == 0) {
                        setAccount(record);
                    } else {
                        this.account.mergeFrom(record);
                    }
                }
            } else if (this.selectedEntryId != -1 && this.editAllowed) {
                // select the entry the activity was opened for
                this.selectedTxn = null;
                if (this.account != null) {
                    if (this.account.items != null) {
                        Iterator it = this.account.items.iterator();
                        while (it.hasNext()) {
                            Transaction2 item = (Transaction2) it.next();
                            if (item.transactionId == this.selectedEntryId) {
                                this.selectedTxn = item;
                                break;
                            }
                        }
                    }
                    // The external entry is checked after the plain entries and overrides a match
                    // there. Upcoming and repeating entries are searched only if nothing matched
                    // yet, and a hit expands that section so its row is built.
                    if (this.account.extTxn != null && this.account.extTxn.transactionId == this.selectedEntryId) {
                        this.selectedTxn = this.account.extTxn;
                    }
                    if (this.account.upcoming != null && this.selectedTxn == null) {
                        Iterator it2 = this.account.upcoming.iterator();
                        while (it2.hasNext()) {
                            Transaction2 item2 = (Transaction2) it2.next();
                            if (item2.transactionId == this.selectedEntryId) {
                                this.selectedTxn = item2;
                                this.upcomingExpanded = true;
                                break;
                            }
                        }
                    }
                    if (this.account.repeating != null && this.selectedTxn == null) {
                        Iterator it3 = this.account.repeating.iterator();
                        while (it3.hasNext()) {
                            Transaction2 item3 = (Transaction2) it3.next();
                            if (item3.transactionId == this.selectedEntryId) {
                                this.selectedTxn = item3;
                                this.repeatingExpanded = true;
                                break;
                            }
                        }
                    }
                }
            }
        }
        // regroup runs after any merge and before the rows are rebuilt.
        if (this.account != null) {
            this.account.regroup();
        }
        postRefreshUi();
    }

    /**
     * Order matters here. openEditForm must run while initialLoad is still true, so the first load
     * resets and shows the form. updateHeader must follow the flag change, or the action button
     * would stay hidden. editAllowed is cleared on every pass, which ends the one-time
     * preselection.
     */
    private void postRefreshUi() {
        if (this.noteForm != null) {
            this.noteForm.account = this.account;
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                refreshList();
                if (!loadingMore) {
                    refreshInfoBanner(false);
                    openEditForm();
                    initialLoad = false;
                    updateHeader();
                } else {
                    refreshLayout.setRefreshing(false);
                    loadingMore = false;
                }
                editAllowed = false;
            }
        });
    }

    /**
     * Rebuilds the rows, then scrolls to pendingScrollPos. When that is -1, 0 or past the end, it
     * scrolls to the last row instead. For example, a selected entry at row 7 of 12 scrolls to 7,
     * and no selection scrolls to row 11, the footer. Paging loads redraw without scrolling.
     */
    public void refreshList() {
        updateHeaderViews();
        rebuildDisplayItems();
        showCoachmarkIfNeeded();
        if (this.loadingMore) {
            this.listAdapter.clear();
            this.listAdapter.notifyDataSetChanged();
            return;
        }
        this.listAdapter.clear();
        this.listAdapter.notifyDataSetChanged();
        int len = this.listAdapter.getCount();
        if (len > 0) {
            int position = this.pendingScrollPos;
            if (position <= 0 || len <= position) {
                position = len - 1;
            }
            final int finalPosition = position;
            // Posted so the check and scroll apply after the list has taken the new rows; the
            // pending index is reset only then.
            this.listView.post(new Runnable() {
                @Override
                public void run() {
                    ACAccount.this.listView.setItemChecked(finalPosition, true);
                    ACAccount.this.listView.setSelection(finalPosition);
                    ACAccount.this.pendingScrollPos = -1;
                }
            });
        }
    }

    /**
     * Taps on entry and note rows toggle the selection, a tap on load-more fetches the next page,
     * and section headers toggle expansion and rebuild the rows. Hiding the keyboard and
     * unfocusing the edit form run even when no descriptor or grouped data exists.
     */
    public void handleItemClick(AdapterView parent, View childView, int position, long id) {
        Option entry = (Option) AppUtils.getItemAt(this.displayItems, position);
        if (!(entry == null || this.account == null || this.account.groupedItems == null)) {
            logEvent("Account", "action:item-selected");
            if (!entry.enabled) {
                String lowerCase = "" + entry.text;
                if (!lowerCase.equals("LOAD_MORE")) {
                    selectTxn(getEntryAt(position));
                } else {
                    this.loadingMore = true;
                    loadAccountData();
                }
            } else {
                String lowerCase2 = "" + entry.text;
                switch (lowerCase2) {
                    case "UPCOMING":
                        this.upcomingExpanded = !this.upcomingExpanded;
                        rebuildDisplayItems();
                        break;
                    case "REPEATING":
                        this.repeatingExpanded = !this.repeatingExpanded;
                        rebuildDisplayItems();
                        break;
                }
            }
            this.listAdapter.notifyDataSetChanged();
        }
        hideCurrentKeyboard();
        updateEditForm(false);
    }

    /**
     * Only for editable accounts. On the first load it resets the form, shows its coachmark and
     * makes it visible; later loads only refresh it.
     */
    private void openEditForm() {
        if (canEditAccount()) {
            if (this.initialLoad) {
                this.editForm.resetForm();
                this.editForm.showCoachmark();
                this.editForm.setFormVisible(true);
            }
            this.editForm.refreshUi();
        }
    }

    private void initEmptyHook() {
    }

    /**
     * selectTxn with the current selection compares it with itself. That is true for an entry with
     * an id other than -1, or for a note carrier whose parent id is set, so in those cases the
     * selection is cleared along with the list's checked state.
     */
    public void refreshSelection() {
        selectTxn(this.selectedTxn);
        this.listView.clearChoices();
        this.listAdapter.notifyDataSetChanged();
    }

    /**
     * Available only after the first load, once editAllowed is false.
     */
    private void openAccountProfile() {
        if (this.account != null && !this.editAllowed) {
            Intent intent = new Intent(this, ACAccountProfile.class);
            ActivityHolder params = new ACAccountProfile.ProfileArgs();
            params.data = this.account;
            params.message = "account-edit";
            launchForResult(intent, params, new ParamResultListener() {
                @Override
                public void onResult(ActivityResult result, Intent data, ActivityHolder param) {
                    // A deleted account closes this screen with a deleted status, and an update
                    // reloads it.
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        switch (param.status) {
                            case deleted:
                                currentParam.status = ActivityHolder.ActivityStatus.deleted;
                                finishWithResult(currentParam);
                                return;
                            case updated:
                                reloadAccount();
                                return;
                            default:
                                return;
                        }
                    }
                }
            });
        }
    }

    /**
     * The form shows only when asked and the account is editable, and focus needs both adding and
     * shown. Showing the edit form hides the note form, but hiding it leaves the note form as it
     * is.
     */
    private void updateFormVisibility(boolean shown, boolean adding) {
        boolean shown2 = shown && canEditAccount();
        if (this.editForm != null) {
            this.editForm.setFormVisible(shown2);
            this.editForm.setFocusState(adding && shown2);
        }
        if (shown2 && this.noteForm != null) {
            this.noteForm.setVisibility(View.GONE);
        }
    }

    /**
     * The account-share option, marked selected, is offered only at privilege 1. The PDF, Excel
     * and balance-text options are listed for every account.
     */
    private void showActionMenu() {
        DialogBuilder menu = DialogBuilder.create(this, resolveString(ResourceIds2.share).toUpperCase(), "");
        if (this.account != null && this.account.privilege == 1) {
            ListDialogView.ListItem s = new ListDialogView.ListItem(resolveString(ResourceIds2.shareAccount), resolveString(ResourceIds2.shareAccountDescription), "", DrawableRes.icShare, new ListDialogView.ItemAction() {
                @Override
                public void run() {
                    shareAccountWithContact("menu-share");
                    logEvent("Feature", "feature:account-share");
                }
            });
            s.selected = true;
            menu.addItem(s);
        }
        menu.addItem(new ListDialogView.ListItem("PDF " + resolveString(ResourceIds2.share) + " / " + resolveString(ResourceIds2.report), resolveString(ResourceIds2.reportDescription), "", DrawableRes.icPdf, new ListDialogView.ItemAction() {
            @Override
            public void run() {
                shareReport();
                logEvent("Account", "action:menu-share-report");
                logEvent("Feature", "feature:report-account-share");
            }
        })).addItem(new ListDialogView.ListItem("Excel", resolveString(ResourceIds2.excelDescription) + ".\n" + resolveString(ResourceIds2.excelDetails), "", DrawableRes.icExcel, new ListDialogView.ItemAction() {
            @Override
            public void run() {
                ACSendReport.openAccountTxnReport(ACAccount.this, account);
                logEvent("Account", "action:menu-sendreport");
                logEvent("Feature", "feature:account-report-send");
            }
        })).addItem(new ListDialogView.ListItem(resolveString(ResourceIds2.sendBalance), resolveString(ResourceIds2.sendBalanceDescription), "", DrawableRes.icBalance, new ListDialogView.ItemAction() {
            @Override
            public void run() {
                shareBalanceText();
                logEvent("Account", "action:menu-sendbalance");
                logEvent("Feature", "feature:account-share-balance");
            }
        })).show();
    }

    private void showSuggestions() {
        DialogBuilder menu = DialogBuilder.create(this, resolveString(ResourceIds2.help) + " & " + resolveString(ResourceIds2.suggestion), "");
        // Starting balance is suggested only for editable accounts with no positive or negative
        // amounts yet.
        if (canEditAccount() && this.account.balance.positive == 0.0d && this.account.balance.negative == 0.0d) {
            menu.addItem(new ListDialogView.ListItem(resolveString(ResourceIds2.startingBalance), resolveString(ResourceIds2.suggestion), "", DrawableRes.icStartingBalance, new ListDialogView.ItemAction() {
                @Override
                public void run() {
                    editForm.setStartingBalance(true);
                    logEvent("Account", "action:suggestion-show-starting-balance");
                }
            }));
        }
        if (this.account != null && AppUtils.sizeOf(this.account.contacts) == 0 && this.account.privilege == 1
                && (this.account.typeId == 2 || this.account.typeId == 7)) {
            menu.addItem(new ListDialogView.ListItem(resolveString(ResourceIds2.addContact), resolveString(ResourceIds2.suggestion), "", DrawableRes.icContacts, new ListDialogView.ItemAction() {
                @Override
                public void run() {
                    showContactOptionsDialog("suggestions");
                }
            }));
        }
        menu.addItem(new ListDialogView.ListItem(resolveString(ResourceIds2.shareAccount), resolveString(ResourceIds2.suggestion), "", DrawableRes.icShare, new ListDialogView.ItemAction() {
            @Override
            public void run() {
                showActionMenu();
            }
        }));
        // Adds one item for each tour of this account type that has a video for the current
        // locale; tours without one are skipped.
        for (final VInfo.Tour v : (List<VInfo.Tour>) VInfo.getToursForStep(this.account.typeId, this)) {
            final VInfo.TourVideo video = v.getVideoForLocale();
            if (video != null) {
                menu.addItem(new ListDialogView.ListItem(v.title, resolveString(ResourceIds2.watchVideo), "", DrawableRes.icVideo, new ListDialogView.ItemAction() {
                    @Override
                    public void run() {
                        VInfo.openYoutube(ACAccount.this, video.videoId);
                        logEvent("Account", "action:watch-suggestion", "suggestiontype:" + v.id, "suggestionlang:" + video.language);
                    }
                }));
            }
        }
        menu.addItem(new ListDialogView.ListItem(resolveString(ResourceIds2.help), "", "", DrawableRes.icHelp, new ListDialogView.ItemAction() {
            @Override
            public void run() {
                openHelp();
                logEvent("Account", "action:suggestion-show-help");
            }
        }));
        menu.addCancelButton().show();
    }

    /**
     * Needs editForm, which onCreate finds. Called after taps and back presses to drop focus and
     * update the amount state.
     */
    public void updateEditForm(boolean focused) {
        this.editForm.setFocusState(focused);
        this.editForm.updateAmountState();
    }

    /**
     * Only for private accounts. The single button reads archive or unarchive according to
     * deleted, and archiveAccount flips that state.
     */
    private void showArchiveDialog() {
        if (this.account != null && this.account.isPrivate()) {
            DialogBuilder menu = DialogBuilder.create(this, this.account.name, resolveString(ResourceIds2.archiveMessage));
            boolean archived = this.account.deleted;
            menu.addButton(archived ? ResourceIds2.unarchive : ResourceIds2.archive, archived ? DrawableRes.icUnarchive : DrawableRes.icArchive, new ListDialogView.ItemAction() {
                @Override
                public void run() {
                    archiveAccount();
                }
            }).addCloseButton().show();
        }
    }

    /**
     * Offers archiving as an alternative only for accounts not yet archived. The delete button
     * passes false to deleteAccount.
     */
    private void showDeleteDialog() {
        if (this.account != null && this.account.isPrivate()) {
            DialogBuilder menu = DialogBuilder.create(this, this.account.name, resolveString(ResourceIds2.deleteMessage));
            if (!this.account.deleted) {
                menu.addButton(ResourceIds2.archive, DrawableRes.icArchive, new ListDialogView.ItemAction() {
                    @Override
                    public void run() {
                        archiveAccount();
                    }
                });
            }
            menu.addButton(ResourceIds2.delete, DrawableRes.icDelete, new ListDialogView.ItemAction() {
                @Override
                public void run() {
                    deleteAccount(false);
                }
            }).addCancelButton().show();
        }
    }

    private void showLeaveDialog() {
        DialogBuilder.create(this, this.account.name, resolveString(ResourceIds2.leaveMessage)).addButton(ResourceIds2.leave, DrawableRes.icDelete, new ListDialogView.ItemAction() {
            @Override
            public void run() {
                leaveAccount();
            }
        }).addCloseButton().show();
    }

    /**
     * Marks the book data as changed, resetting the period's flags first when the account was not
     * archived, then deletes it and closes the screen on success. The call is ignored while
     * another request shows progress.
     */
    private void deleteAccount(boolean removeExplainVoice) {
        if (!isProgressShowing() && this.account != null) {
            setProgressVisible(true);
            if (this.account.deleted) {
                appState().getPeriod().sessionFlags.bookDirty = true;
            } else {
                appState().getPeriod().resetFlags();
            }
            appState().getPeriod().sessionFlags.bookDirty = true;
            getStorage().deleteAccount(this.account.id, removeExplainVoice, new DefterApi.Callback() {
                @Override
                public void onResult(Object response) {
                    Account record = (Account) response;
                    setProgressVisible(false);
                    if (record.isSuccess()) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                finish();
                            }
                        });
                    } else {
                        showError(record, "Account");
                    }
                }
            });
        }
    }

    private void shareReport() {
        if (!isProgressShowing()) {
            ACReportShare.showAccountReport(this, this.account);
            logEvent("Account", "action:share-up");
        }
    }

    /**
     * Fills shareBalanceMessage with the account name, the formatted total followed by the unit's
     * global symbol, the app name and AppConfig's URL. It needs a non-null unit.
     */
    private String buildShareText() {
        return resolveFormattedString(ResourceIds2.shareBalanceMessage, "" + this.account.name, AppUtils.formatAmount(this.account.balance.total) + " " + this.account.unit.symbolGlobal, resolveString(ResourceIds2.appName), AppConfig.getUrl);
    }

    private void openHistory(Category s) {
        if (s != null) {
            TransactionFilter filter = new TransactionFilter();
            filter.category = s;
            filter.account = this.account;
            ACHistory.open(this, filter);
        }
    }

    private void openCategoryPicker() {
        ACCategories.launchWithCallback(this, "readonly", new DefterApi.Callback() {
            @Override
            public void onResult(Object response) {
                Category s = (Category) response;
                if (s != null) {
                    openHistory(s);
                }
            }
        });
    }

    /**
     * Sends the text as a plain-text SEND intent through the system chooser, with no chooser
     * title.
     */
    private void shareBalanceText() {
        Intent t = new Intent();
        t.setAction("android.intent.action.SEND");
        t.putExtra("android.intent.extra.TEXT", buildShareText());
        t.setType("text/plain");
        startActivity(Intent.createChooser(t, null));
    }

    /**
     * Only at privilege 1. A picked contact that reports success is linked; a failed one shows an
     * error under the given source tag; null, when nothing was picked, does nothing.
     */
    private void selectContact(final String type) {
        if (this.account != null && this.account.privilege == 1) {
            ACContacts.pickContact(this, currentSettings(), type, new DefterApi.Callback() {
                @Override
                public void onResult(Object response) {
                    Contact2 c = (Contact2) response;
                    if (c != null) {
                        if (c.isSuccess()) {
                            addContactAndLink(c);
                            return;
                        }
                        showError(c, type);
                    }
                }
            });
            logEvent("Account", "action:contact-select-" + type);
        }
    }

    /**
     * A contact with a positive id already exists and is linked at once. Otherwise it is first
     * saved through ContactManager in the current book, and linking follows only if that save
     * succeeds.
     */
    private void addContactAndLink(final Contact2 contact) {
        if (!(this.account == null || contact == null)) {
            if (contact.contactId > 0) {
                linkContactToAccount(contact);
                return;
            }
            setProgressVisible(true);
            ContactManager.updateContact(appState().getBookId(), contact, new DefterApi.Callback() {
                @Override
                public void onResult(Object response) {
                    Contact2 contact1 = (Contact2) response;
                    setProgressVisible(false);
                    if (contact1.isSuccess()) {
                        linkContactToAccount(contact1);
                        return;
                    }
                    logEvent("Account", "log:new-contact-failed");
                }
            });
            logEvent("Account", "log:contact-from-phone");
        }
    }

    /**
     * Contacts without a positive id are refused. On success the contact is appended locally
     * (creating the list when it is empty), its screen opens and the header is redrawn, so no
     * reload is needed.
     */
    private void linkContactToAccount(final Contact2 contact) {
        if (!(this.account == null || contact == null || contact.contactId <= 0)) {
            setProgressVisible(true);
            getStorage().addContactLink(contact.contactId, this.account.id, new DefterApi.Callback() {
                @Override
                public void onResult(Object response) {
                    ApiResponse record = (ApiResponse) response;
                    setProgressVisible(false);
                    if (record.isSuccess()) {
                        if (AppUtils.sizeOf(account.contacts) > 0) {
                            account.contacts.add(contact);
                        } else {
                            account.contacts = new ArrayList();
                            account.contacts.add(contact);
                        }
                        ACContact.startContactActivity(contact, ACAccount.this, true, "new-link");
                        updateContactHeader();
                        return;
                    }
                    logEvent("Contact", "log:linked-account-update-failed");
                    showError(record, "Contact");
                }
            });
            logEvent("Account", "log:contact-linked");
        }
    }

    /**
     * Only at privilege 1. Success reloads the account so its sharing state is fetched again, and
     * dismisses shareDialog if one is set.
     */
    private void shareAccountWithContact(final String source) {
        if (this.account != null && this.account.privilege == 1) {
            ACContacts.shareProfile(this, currentSettings(), this.account, new DefterApi.Callback() {
                @Override
                public void onResult(Object response) {
                    ApiResponse errorResponse = (ApiResponse) response;
                    if (errorResponse != null) {
                        if (errorResponse.isSuccess()) {
                            reloadAccount();
                            if (shareDialog != null) {
                                shareDialog.dismiss();
                                return;
                            }
                        } else {
                            showError(errorResponse, "share-account");
                        }
                    }
                }
            });
        }
    }

    /**
     * Sends the inverse of deleted, so it archives an active account and restores an archived one,
     * and closes the screen on success. Book and period flags are marked before the request.
     */
    private void archiveAccount() {
        if (!isProgressShowing() && this.account != null) {
            setProgressVisible(true);
            appState().getPeriod().sessionFlags.bookDirty = true;
            appState().getPeriod().resetFlags();
            getStorage().archiveAccount(this.account.id, !this.account.deleted, new DefterApi.Callback() {
                @Override
                public void onResult(Object response) {
                    ApiResponse record = (ApiResponse) response;
                    setProgressVisible(false);
                    if (record.isSuccess()) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                finish();
                            }
                        });
                        return;
                    }
                    showError(record, "Account");
                }
            });
        }
    }

    /**
     * Calls unshareAccount for accountId with a null second argument. The result is handled on the
     * UI thread: on success it resets the period's flags and closes; on failure or no response it
     * shows an error.
     */
    private void leaveAccount() {
        if (!isProgressShowing()) {
            setProgressVisible(true);
            getStorage().unshareAccount(this.accountId, null, new DefterApi.Callback() {
                @Override
                public void onResult(Object response) {
                    final ApiResponse record = (ApiResponse) response;
                    setProgressVisible(false);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (record == null || !record.isSuccess()) {
                                showError(record, "Account");
                                return;
                            }
                            appState().getPeriod().resetFlags();
                            finish();
                        }
                    });
                }
            });
        }
    }

    /**
     * Both choices tag their source as "account-" plus c, for example "account-top" from the
     * header button.
     */
    private void showContactOptionsDialog(final String c) {
        DialogBuilder.createWithTitleAndMessage(this, ResourceIds2.addContact, ResourceIds2.addContactMessage).addButton(ResourceIds2.selectFromContacts, DrawableRes.icContacts, new ListDialogView.ItemAction() {
            @Override
            public void run() {
                selectContact("account-" + c);
            }
        }).addButton(ResourceIds2.newContact, DrawableRes.icNewContact, new ListDialogView.ItemAction() {
            @Override
            public void run() {
                openContactProfile("account-" + c);
            }
        }).addCancelButton().show();
    }

    /**
     * A contact returned with RESULT_OK is passed to addContactAndLink, which saves it if it has
     * no id yet and then links it.
     */
    private void openContactProfile(String source) {
        Intent intent = new Intent(this, ACContactProfile.class);
        ActivityHolder params = new ActivityHolder("accontactprofile");
        params.message = source;
        launchForResult(intent, params, new ParamResultListener() {
            @Override
            public void onResult(ActivityResult result, Intent data, ActivityHolder param) {
                if (result.getResultCode() == Activity.RESULT_OK) {
                    ApiResponse created = ActivityHolder.dataOf(param);
                    if (created instanceof Contact2) {
                        addContactAndLink((Contact2) created);
                    }
                }
            }
        });
    }

    public void openHelp() {
        startActivity(new Intent(this, ACHelp.class));
    }

    /**
     * Does nothing unless both arguments are non-null. The result listener is empty, so the caller
     * ignores what this screen returns.
     */
    private static void startAccountActivity(ApiResponse data, BaseActivity parent) {
        if (data != null && parent != null) {
            Intent intent = new Intent(parent, ACAccount.class);
            ActivityHolder params = new ActivityHolder("acaccount");
            params.data = data;
            parent.launchForResult(intent, params, new ParamResultListener() {
                @Override
                public void onResult(ActivityResult result, Intent resultData, ActivityHolder param) {
                }
            });
        }
    }

    /**
     * Closing plays the out animations and sets the panel GONE only when the scroll animation
     * ends, so the panel stays visible while it plays. Opening updates the archive label, starts
     * the in animations and shows the panel at once.
     */
    public void toggleMenu() {
        Animation a;
        View contentScrollView = (ScrollView) findViewById(ResourceIds.menuScroll);
        if (this.menuPanel.getVisibility() == View.VISIBLE) {
            Animation a2 = AnimationUtils.loadAnimation(this, Anim.menuScrollOut);
            a2.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    ACAccount.this.menuPanel.setVisibility(View.GONE);
                }
            });
            contentScrollView.startAnimation(a2);
            a = AnimationUtils.loadAnimation(this, Anim.menuContentOut);
            this.menuPanel.findViewById(ResourceIds.menuContent).startAnimation(a);
            return;
        }
        if (this.account != null) {
            ((TextView) findViewById(ResourceIds.archiveLabel)).setText(this.account.deleted ? ResourceIds2.unarchive : ResourceIds2.archive);
        }
        contentScrollView.startAnimation(AnimationUtils.loadAnimation(this, Anim.menuScrollIn));
        a = AnimationUtils.loadAnimation(this, Anim.menuContentIn);
        this.menuPanel.findViewById(ResourceIds.menuContent).startAnimation(a);
        this.menuPanel.setVisibility(View.VISIBLE);
    }

    /**
     * Wires every menu button once, from onCreate; most of them close the menu before acting. The
     * panel starts hidden.
     */
    private void bindMenuButtons() {
        this.menuPanel.setVisibility(View.GONE);
        Button toggleMenu = (Button) findViewById(ResourceIds.btnMenuCancel);
        Button toggleEdit = (Button) findViewById(ResourceIds.btnMenuEdit);
        Button archiveAccount = (Button) findViewById(ResourceIds.btnMenuArchive);
        Button deleteAccount = (Button) findViewById(ResourceIds.btnMenuDelete);
        Button shareAccountContact = (Button) findViewById(ResourceIds.btnMenuShare);
        Button shareBalance = (Button) findViewById(ResourceIds.btnMenuShareContact);
        Button shareReport = (Button) findViewById(ResourceIds.btnMenuSaveReport);
        TextView umenu2 = (TextView) findViewById(ResourceIds.menuReportsLabel);
        Button sendReport2 = (Button) findViewById(ResourceIds.btnMenuCategoryReport);
        Button sendReport = (Button) findViewById(ResourceIds.btnMenuPeriodicReport);
        Button filterAccount = (Button) findViewById(ResourceIds.btnMenuFilter);
        umenu2.setText(resolveString(ResourceIds2.report) + " / " + resolveString(ResourceIds2.statistics));
        toggleMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleMenu();
                logEvent("Account", "action:menu-cancel");
            }
        });
        toggleEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleMenu();
                openAccountProfile();
                logEvent("Account", "action:menu-edit");
                logEvent("Feature", "feature:account-settings");
            }
        });
        archiveAccount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!(account == null || !account.isPrivate())) {
                    showArchiveDialog();
                    logEvent("Account", "action:menu-archive");
                    logEvent("Feature", "feature:account-archive");
                }
            }
        });
        deleteAccount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Privilege 1 gets the delete dialog, and privilege 2 or 3 gets the leave dialog;
                // other values do nothing.
                if (account != null) {
                    if (account.privilege == 1) {
                        showDeleteDialog();
                        logEvent("Account", "action:menu-delete");
                        logEvent("Feature", "feature:account-delete");
                    } else if (account.privilege == 2 || account.privilege == 3) {
                        showLeaveDialog();
                        logEvent("Account", "action:menu-unshare");
                        logEvent("Feature", "feature:account-unshare");
                    }
                }
            }
        });
        shareAccountContact.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleMenu();
                hideCurrentKeyboard();
                showActionMenu();
                logEvent("Account", "action:menu-share");
            }
        });
        // This button opens the share-with-contact flow, the same one the action menu's
        // account-share option uses.
        shareBalance.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleMenu();
                hideCurrentKeyboard();
                shareAccountWithContact("menu-share");
                logEvent("Feature", "feature:account-share");
            }
        });
        shareReport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareReport();
                logEvent("Account", "action:menu-save-report");
            }
        });
        filterAccount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleMenu();
                if (account != null) {
                    openCategoryPicker();
                    logEvent("Account", "action:menu-filter");
                    logEvent("Feature", "feature:account-category-filter");
                }
            }
        });
        sendReport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleMenu();
                TransactionFilter filter = new TransactionFilter();
                filter.account = account;
                // The periodic report opens on this year's date range for this account.
                filter.dateRange = new DateRangeFilter();
                filter.dateRange.setPreset(DateRangeFilter.DateRangePreset.THIS_YEAR);
                ACReport2.openReport(ACAccount.this, filter);
                logEvent("Account", "action:menu-showreport");
                logEvent("Feature", "feature:report-periodic-account-show");
            }
        });
        sendReport2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleMenu();
                TransactionFilter filter = new TransactionFilter();
                filter.account = account;
                ACReportCategory.launch(ACAccount.this, filter);
                logEvent("Account", "action:menu-showreport");
                logEvent("Feature", "feature:report-category-account-show");
            }
        });
    }

    /**
     * From API 30 on, no storage permission is asked. Below it, returns true if already granted (0
     * is PERMISSION_GRANTED). Otherwise it requests the permission with code 0 and returns false,
     * and onRequestPermissionsResult continues the flow.
     */
    public boolean hasStoragePermission() {
        if (Build.VERSION.SDK_INT >= 30) {
            return true;
        }
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") == 0) {
            return true;
        }
        ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, 0);
        return false;
    }

    /**
     * The edit form is hidden in landscape and shown in portrait for editable accounts, then the
     * rows are rebuilt for the new layout.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (updateOrientation(newConfig)) {
            updateFormVisibility(canEditAccount() && !this.landscape, false);
            refreshList();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.activityAccount);
        setupToolbar();
        hideCurrentKeyboard();
        applyStatusBarColor(ColorIds.background);
        try {
            // A missing action bar is ignored.
            getActionBar().setDisplayHomeAsUpEnabled(true);
        } catch (Exception e) {
        }
        // The account comes from the ActivityHolder: an Account directly, or a Transaction's account with
        // that entry to select. A bare id is the fallback when no account with a positive id
        // arrived.
        this.currentParam = readParam();
        if (this.currentParam != null) {
            if (this.currentParam.data != null) {
                if (this.currentParam.data instanceof Account) {
                    this.account = (Account) this.currentParam.data;
                } else if (this.currentParam.data instanceof Transaction2) {
                    Transaction2 entry = (Transaction2) this.currentParam.data;
                    if (entry.account != null) {
                        this.account = entry.account;
                        this.selectedEntryId = entry.transactionId;
                    }
                }
                if (this.account != null) {
                    this.accountId = this.account.id;
                }
            }
            if (this.accountId <= 0 && this.currentParam.id > 0) {
                this.accountId = this.currentParam.id;
            }
        }
        this.titleView = (TextView) findViewById(ResourceIds.title);
        this.titleView.setText("");
        this.contactButton = (ImageButton) findViewById(ResourceIds.contactButton);
        this.contactButton.setVisibility(View.GONE);
        attachProgressBar((ProgressBar) findViewById(ResourceIds.progressBar), false);
        this.menuPanel = (RelativeLayout) findViewById(ResourceIds.menuPanel);
        this.refreshLayout = (SwipeRefreshLayout) findViewById(ResourceIds.swipeRefresh);
        this.listView = (ListView) findViewById(ResourceIds.list);
        LayoutAnimationController lac = AnimationUtils.loadLayoutAnimation(this, Anim.listLayout);
        this.listView.setLayoutAnimation(lac);
        // Gives the initial account a list before the adapter receives it.
        account.items = new ArrayList();
        this.actionButton = (ImageButton) findViewById(ResourceIds.actionButton);
        this.actionButton.setVisibility(View.GONE);
        this.actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showActionMenu();
            }
        });
        // The adapter must exist before resetAccount, which clears it; editForm is found next so
        // that setAccount can update it.
        this.listAdapter = new AccountAdapter();
        this.listView.setAdapter(this.listAdapter);
        this.editForm = (VForm) findViewById(ResourceIds.editForm);
        if (this.account != null) {
            resetAccount();
        } else {
            setAccount(new Account());
        }
        this.editForm.activity = this;
        this.editForm.setupViews();
        this.editForm.activityLauncher = this.activityLauncher;
        // After a save, the new entry becomes the preselection target and the account reloads.
        // Cancel swaps to the note form, image picking goes through the storage permission check,
        // and simple mode forces the info banner.
        this.editForm.listener = new VForm.Listener() {
            @Override
            public void onItemChanged(Transaction2 added) {
                if (added != null) {
                    selectedTxn = null;
                    selectedEntryId = added.transactionId;
                }
                reloadAccount();
            }

            @Override
            public void onCancel() {
                showNote(null);
            }

            @Override
            public boolean canPickImage() {
                return hasStoragePermission();
            }

            @Override
            public void onSimpleMode() {
                refreshInfoBanner(true);
            }
        };
        this.editForm.setVisibility(View.GONE);
        this.noteForm = (VNoteForm) findViewById(ResourceIds.noteForm);
        this.noteForm.bind(this);
        this.noteForm.account = this.account;
        this.noteForm.setVisibility(View.GONE);
        this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView parent, View childView, int position, long id) {
                handleItemClick(parent, childView, position, id);
            }
        });
        // Pull-to-refresh fetches the next older page rather than reloading from the start, and it
        // stops at once if a request is in progress.
        this.refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (isProgressShowing()) {
                    refreshLayout.setRefreshing(false);
                    return;
                }
                loadingMore = true;
                loadAccountData();
                logEvent("Account", "action:loadmore");
            }
        });
        initEmptyHook();
        this.menuToggleButton = (Button) findViewById(ResourceIds.menuToggleButton);
        this.menuToggleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        toggleMenu();
                        logEvent("Account", "action:menu-toggle");
                    }
                });
            }
        });
        bindMenuButtons();
        // Orientation is read before the first load, so rows and footers are built for the current
        // layout.
        updateOrientation(getResources().getConfiguration());
        updateHeaderViews();
        loadAccountData();
        logScreenName("Account");
        VInfo.promptRateApp(this);
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                handleBackPress();
            }
        });
    }

    /**
     * Back closes the screen unless the form is editing an entry or waiting for an account
     * selection; in those cases it resets the form instead.
     */
    private void handleBackPress() {
        if (this.editForm == null || (!this.editForm.isEditingItem() && !this.editForm.needsAccountSelection())) {
            finish();
            return;
        }
        this.editForm.resetForm();
        hideCurrentKeyboard();
        updateEditForm(false);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The menu key toggles the menu. The back key closes the menu only while it is open.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            toggleMenu();
            return true;
        } else if (keyCode != KeyEvent.KEYCODE_BACK || this.menuPanel == null || this.menuPanel.getVisibility() != View.VISIBLE) {
            return super.onKeyDown(keyCode, event);
        } else {
            toggleMenu();
            return true;
        }
    }

    /**
     * Request code 0 is the storage request from hasStoragePermission. A denial or an empty result
     * offers the app settings, and a grant continues to the form's image menu.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 0) {
            if (grantResults.length <= 0 || grantResults[0] != 0) {
                DialogBuilder.create(this, resolveString(ResourceIds2.permissionRequired), resolveFormattedString(ResourceIds2.permissionMessage, resolveString(ResourceIds2.appName))).addButton(ResourceIds2.openSettings, DrawableRes.icSettings, new ListDialogView.ItemAction() {
                    @Override
                    public void run() {
                        VInfo.openAppSettings(ACAccount.this);
                        logEvent("Account", "log:goto-permission-settings");
                    }
                }).addButton(ResourceIds2.cancel, DrawableRes.icClose, null).show();
            } else if (this.editForm != null) {
                this.editForm.showImageMenuAction();
            }
        }
    }

    @Override
    protected void onRestart() {
        hideCurrentKeyboard();
        super.onRestart();
    }

    @Override
    protected void onResume() {
        this.editForm.isFocused();
        super.onResume();
    }
}
