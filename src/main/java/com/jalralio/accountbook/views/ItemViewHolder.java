/*
 * Caches the child views of one transaction row and fills them from a Transaction2 and its
 * Account, choosing texts, colours and visibility from the sign, dates, repeat rule and counter
 * account. bind() and bindSubItem() store the activity used for colours and strings, and bind()
 * ends by hiding the action bar, so bindActions() must run after it. bindActions() wires the bar's
 * buttons to static helpers that open a dialog or call the activity's storage. Those helpers
 * return at once while progress is showing, turn progress on before the request and off in the
 * callback, so one request runs at a time, and reload the account on success.
 */
package com.jalralio.accountbook.views;

import I0.DefterApi.Callback;

import app.model.Account;
import app.model.Attachment;
import app.model.DownloadUrl;
import app.model.CurrencyInfo;
import app.model.Payment;
import app.model.Schedule;
import app.model.Transaction2;
import app.model.TransactionType;

import app.res.ColorIds;
import app.res.DrawableRes;
import app.res.LayoutIds;
import app.res.ResourceIds;
import app.res.ResourceIds2;

import app.util.Analytics;
import app.util.AppUtils;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalralio.accountbook.ACAccount;
import com.jalralio.accountbook.ACImageGallery;
import com.jalralio.accountbook.BaseActivity;
import com.jalralio.accountbook.VForm;

import java.util.ArrayList;
import java.util.Date;

public class ItemViewHolder {

	public Button actionButton;
	public TextView noteText;
	public TextView amountText;
	public TextView balanceText;
	public TextView dateText;
	public View dateIndicator;
	public TextView payeeText;
	public TextView categoryText;
	public TextView periodText;
	public TextView previousText;
	public ImageView arrowImage;
	public TextView nextText;
	public TextView detailText;
	public ImageView repeatIcon;
	public ImageView imageIcon;
	public ImageView flagIcon;
	public LinearLayout actionBar;
	public LinearLayout extraBar;
	public TextView extraText;
	public View overlay;

	/**
	 * Set by bind() and bindSubItem() and read for every colour and string lookup, so it is null
	 * until one of them has run.
	 */
	private BaseActivity activity;

	/**
	 * Each lookup casts to the widget type the layout must provide; both bars start hidden so a
	 * fresh row shows no actions or extra total.
	 */
	public ItemViewHolder(View v) {
		actionButton = (Button)v.findViewById(ResourceIds.itemActionButton);
		noteText = (TextView)v.findViewById(ResourceIds.itemNote);
		amountText = (TextView)v.findViewById(ResourceIds.itemAmount);
		balanceText = (TextView)v.findViewById(ResourceIds.itemBalance);
		dateText = (TextView)v.findViewById(ResourceIds.itemDate);
		dateIndicator = v.findViewById(ResourceIds.itemDateIndicator);
		payeeText = (TextView)v.findViewById(ResourceIds.itemPayee);
		categoryText = (TextView)v.findViewById(ResourceIds.itemCategory);
		periodText = (TextView)v.findViewById(ResourceIds.itemPeriod);
		previousText = (TextView)v.findViewById(ResourceIds.itemPrevious);
		arrowImage = (ImageView)v.findViewById(ResourceIds.itemArrow);
		nextText = (TextView)v.findViewById(ResourceIds.itemNext);
		detailText = (TextView)v.findViewById(ResourceIds.itemDetail);
		repeatIcon = (ImageView)v.findViewById(ResourceIds.itemRepeatIcon);
		imageIcon = (ImageView)v.findViewById(ResourceIds.itemImageIcon);
		flagIcon = (ImageView)v.findViewById(ResourceIds.itemFlagIcon);

		actionBar = (LinearLayout)v.findViewById(ResourceIds.itemActionBar);
		extraBar = (LinearLayout)v.findViewById(ResourceIds.itemExtraBar);
		extraText = (TextView)v.findViewById(ResourceIds.itemExtra);

		overlay = v.findViewById(ResourceIds.itemOverlay);

		actionBar.setVisibility(View.GONE);
		extraBar.setVisibility(View.GONE);
	}

	public static ItemViewHolder fromView(View v) {
		if (isHolder(v))
			return (ItemViewHolder)v.getTag();
		return null;
	}

	/**
	 * Compares the exact class rather than using instanceof, so a subclass tag gives false and
	 * fromView() returns null.
	 */
	public static boolean isHolder(View v) {
		return v != null && v.getTag() != null && v.getTag().getClass() == ItemViewHolder.class;
	}

	/**
	 * Fills the previous and next labels with the row's account and the counter account. Outside
	 * compact mode the order follows the sign: amount -50 puts the row account left and the
	 * counter right, amount 50 swaps them, and the arrow shows only when both sides exist.
	 */
	private void updateDates(Account tag, Payment item, double amount, boolean showCounterAmount, boolean compact) {

		Account next = item != null ? item.account : null;
		Account left, right;
		// Hidden first so a reused row does not keep a detail from an earlier item; only the
		// compact branch can show it again.
		detailText.setVisibility(View.GONE);
		if (!compact) {
			left = amount < 0 ? tag : next;
			right = amount < 0 ? next : tag;
		} else {
			// compact mode shows only the counter account, the arrow points by sign
			left = tag;
			right = next;
			previousText.setVisibility(View.GONE);
			if (right != null) {
				arrowImage.setVisibility(View.VISIBLE);
				arrowImage.setRotation(amount > 0 ? 180 : 0);
				nextText.setVisibility(View.VISIBLE);
				nextText.setText(right.name);
				// The counter amount appears only when the currencies differ or it is not the
				// exact negation of this amount. With amount -100 and counter 100 in one currency
				// it stays hidden; with counter 95 it shows. right is non-null here, so the
				// payment is too.
				if (showCounterAmount) {
					double rightAmount = item.amount;
					CurrencyInfo unit = tag.unit;
					CurrencyInfo counterUnit = right.unit;
					if (unit != null && counterUnit != null && (unit.currencyId != counterUnit.currencyId || rightAmount != amount * -1)) {
						AppUtils.showAmount(rightAmount, right.unit, true, detailText, null);
						detailText.setVisibility(View.VISIBLE);
					}
				}
			} else {
				arrowImage.setVisibility(View.GONE);
				nextText.setVisibility(View.GONE);
			}
			// Returning here keeps the non-compact visibility rules below from overriding the
			// compact layout.
			return;
		}

		if (left != null && right != null) {
			arrowImage.setVisibility(View.VISIBLE);
		} else {
			arrowImage.setVisibility(View.GONE);
		}
		if (left != null) {
			previousText.setVisibility(View.VISIBLE);
			previousText.setText(left.name);
		} else {
			previousText.setVisibility(View.GONE);
		}
		if (right != null) {
			nextText.setVisibility(View.VISIBLE);
			nextText.setText(right.name);
		} else {
			nextText.setVisibility(View.GONE);
		}
	}

	/**
	 * Returns without touching any view when the transaction, account or account currency is null,
	 * so a reused row keeps whatever the previous bind left. The activity is stored before the
	 * first colour lookup.
	 */
	public void bind(final Transaction2 tag, final Account item, boolean compact, boolean showExtra, boolean showCounterAmount, BaseActivity pActivity) {

		if (tag == null || item == null || item.unit == null)
			return;

		activity = pActivity; // save the reference

		boolean upcoming = tag.upcoming;
		boolean overdue = false;

		actionButton.setVisibility(View.GONE);

		if (!AppUtils.isEmpty(tag.description)) {
			noteText.setText(tag.description);
			noteText.setVisibility(View.VISIBLE);
		} else {
			noteText.setText("");
			noteText.setVisibility(View.GONE);
		}

		// The third argument is true only outside compact mode.
		AppUtils.setAmountText(tag.amount, item.unit, !compact, false, balanceText, amountText);

		if (showExtra) {
			extraBar.setVisibility(View.VISIBLE);
			// A zero total shows empty text, yet a colour is still chosen; zero counts as
			// positive.
			if (tag.details.total == 0) {
				extraText.setText("");
			} else {
				AppUtils.showAmount(tag.details.total, item.unit, false, extraText, null);
			}
			if (tag.details.total < 0)
				extraText.setTextColor(activity.colorOf(ColorIds.colorNegative));
			else
				extraText.setTextColor(activity.colorOf(ColorIds.colorPositive));
		} else {
			extraBar.setVisibility(View.GONE);
		}

		// A repeat rule wins over the upcoming flag. Only the upcoming branch sets overdue, when
		// the due date is before now, so repeating and past items are never marked overdue.
		if (tag.repeatRule != null) {
			dateText.setText(buildSummary(activity, tag));
		} else if (upcoming) {
			String dateString = AppUtils.formatDateTime(tag.dueDate);
			overdue = tag.dueDate != null && tag.dueDate.getTime() < new Date().getTime();
			if (tag.confirmed)
				dateString += "\n" + activity.resolveString(ResourceIds2.confirmedLabel);
			dateText.setText(dateString);
		} else {
			dateText.setText(AppUtils.formatDateTime(tag.itemDate));
		}
		// Upcoming rows get the negative colour when overdue and the upcoming colour otherwise.
		// INVISIBLE keeps the indicator's space so row layout stays the same.
		dateText.setTextColor(activity.colorOf(upcoming ? (overdue ? ColorIds.colorNegative : ColorIds.colorUpcoming) : ColorIds.colorDefault));
		dateIndicator.setVisibility(overdue ? View.VISIBLE : View.INVISIBLE);

		if (tag.user != null) {
			payeeText.setVisibility(View.VISIBLE);
			payeeText.setText(tag.user.getDisplayName());
		} else {
			payeeText.setVisibility(View.GONE);
		}

		// With account values hidden in settings the type label is removed whatever the
		// transaction type.
		if (activity.currentSettings().isAccountValuesHidden()) {
			periodText.setText("");
			periodText.setVisibility(View.GONE);
		} else {
			TransactionType ttype = tag.resolveIcon(item);
			if (ttype != null) {
				periodText.setVisibility(View.VISIBLE);
				periodText.setText(ttype.getLabel().toUpperCase());
			} else {
				periodText.setText("");
				periodText.setVisibility(View.GONE);
			}
		}

		if (tag.category != null) {
			categoryText.setVisibility(View.VISIBLE);
			// A category with a null name still shows, as "??".
			categoryText.setText(tag.category.name != null ? (tag.category.name + "").toUpperCase() : "??");
		} else {
			categoryText.setText("");
			categoryText.setVisibility(View.GONE);
		}

		// Zero amounts take the positive colour, matching the extra total above.
		if (tag.amount < 0) {
			periodText.setTextColor(activity.colorOf(ColorIds.colorNegative));
			balanceText.setTextColor(activity.colorOf(ColorIds.colorNegative));
			amountText.setTextColor(activity.colorOf(ColorIds.colorNegative));
		} else {
			periodText.setTextColor(activity.colorOf(ColorIds.colorPositive));
			balanceText.setTextColor(activity.colorOf(ColorIds.colorPositive));
			amountText.setTextColor(activity.colorOf(ColorIds.colorPositive));
		}

		// The account passed to bind() is the row side and the transaction's counter item supplies
		// the other side.
		updateDates(item, tag.counterItem, tag.amount, showCounterAmount, compact);
		imageIcon.setVisibility(AppUtils.sizeOf(tag.files) > 0 ? View.VISIBLE : View.GONE);

		tag.findIcon();
		repeatIcon.setVisibility(View.GONE);
		// The flag shows for either a repeating transaction id above zero or a repeat rule, while
		// the repeat icon is always hidden.
		flagIcon.setVisibility(tag.repeatingTxnId > 0 || tag.repeatRule != null ? View.VISIBLE : View.GONE);

		// Hides the action button and action bar, so any actions must be bound again after each
		// bind().
		setActionsVisible(false);
	}

	/**
	 * Returns null without a rule or activity. With a frequency label L, rule count 3 and
	 * frequency count 2, the text is L, " • ", then describeCount for 6. A confirmed item gets a
	 * space and the confirmed label appended, even when no label was set.
	 */
	private static String buildSummary(BaseActivity activity, Transaction2 tag) {
		if (tag == null || tag.repeatRule == null || activity == null)
			return null;
		String sum = "";
		if (tag.repeatRule.frequency != null && !AppUtils.isEmpty(tag.repeatRule.frequency.label)) {
			sum = tag.repeatRule.frequency.label;
			if (tag.repeatRule.count > 1) {
				sum += " • " + Schedule.describeCount(tag.repeatRule.frequency, tag.repeatRule.frequency.count * tag.repeatRule.count);
			}
		}
		if (tag.confirmed)
			sum = sum + " " + activity.resolveString(ResourceIds2.confirmedLabel);
		return sum;
	}

	/**
	 * Binds a child transaction against its own account, non-compact and without extra total or
	 * counter amount. The activity is stored even when the null check then returns.
	 */
	public void bindSubItem(final Transaction2 tag, BaseActivity pActivity) {

		activity = pActivity;

		if (tag == null || tag.account == null || tag.account.unit == null)
			return;

		bind(tag, tag.account, false, false, false, activity);
		updateDates(tag.account, tag.counterItem, tag.amount, false, false);
	}

	/**
	 * A null item or account hides the bar and stops. The action button's refresh listener is set
	 * before the editability check, so it is wired even when the bar is hidden again below.
	 */
	public void bindActions(final Transaction2 item, final Account account, final VForm editForm, final ACAccount account2) {

		if (item == null || account == null) {
			actionBar.setVisibility(View.GONE);
			return;
		}

		actionBar.setVisibility(View.VISIBLE);

		actionButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				account2.refreshSelection();
			}
		});

		// privilege 1 may edit every item, privilege 2 only items without a user
		boolean editable = false;
		// A deleted account makes nothing editable, whatever the privilege.
		if (!account.deleted)
			editable = account.privilege == 1 || account.privilege == 2 && item.user == null;

		boolean includeImage = AppUtils.sizeOf(item.files) > 0;

		// With nothing to offer (not editable, no attachments, not split) the bar stays hidden and
		// no button listeners are set.
		if (!editable && !includeImage && !item.isSplit()) {
			actionBar.setVisibility(View.GONE);
			return;
		}

		actionBar.setVisibility(View.VISIBLE);

		// item actions
		final Button editButton = (Button)actionBar.findViewById(ResourceIds.buttonEdit);
		final Button btnDueDate = (Button)actionBar.findViewById(ResourceIds.buttonDueDate);
		final ImageButton btnDelete = (ImageButton)actionBar.findViewById(ResourceIds.buttonDelete);
		final ImageButton btnCopy = (ImageButton)actionBar.findViewById(ResourceIds.buttonCopy);
		final ImageButton btnInvoice = (ImageButton)actionBar.findViewById(ResourceIds.buttonInvoice);
		final ImageButton btnImage = (ImageButton)actionBar.findViewById(ResourceIds.buttonImage);
		final Button btnSetAsPaid = (Button)actionBar.findViewById(ResourceIds.buttonSetAsPaid);
		final FrameLayout paidContainer = (FrameLayout)actionBar.findViewById(ResourceIds.paidContainer);

		// Edit goes through ItemActionListener, which checks the form and progress first, while
		// copy binds the item into the form directly without those checks.
		if (editable) {
			editButton.setOnClickListener(new ItemActionListener(this, editForm, account2, item));
			btnDelete.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					confirmDelete(item, account, account2);
					Analytics.logEventWithParams("Account", "action:item-delete");
					Analytics.logEventWithParams("Feature", "feature:item-delete");
				}
			});
			btnCopy.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					editForm.bindItem(item);
					account2.updateEditForm(true);
					Analytics.logEventWithParams("Account", "action:item-copy");
					Analytics.logEventWithParams("Feature", "feature:item-copy");
				}
			});
			// Repeating items get neither edit nor set-as-paid; upcoming ones get both; other
			// items get edit only.
			if (item.repeatRule != null) {
				paidContainer.setVisibility(View.GONE);
				editButton.setVisibility(View.GONE);
			} else if (item.upcoming) {
				paidContainer.setVisibility(View.VISIBLE);
				editButton.setVisibility(View.VISIBLE);
				btnSetAsPaid.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						markPaid(item, account2);
						Analytics.logEventWithParams("Account", "action:item-setaspaid");
						Analytics.logEventWithParams("Feature", "feature:item-setaspaid");
					}
				});
			} else {
				paidContainer.setVisibility(View.GONE);
				editButton.setVisibility(View.VISIBLE);
			}
			btnDelete.setVisibility(View.VISIBLE);
			// Copy is offered for every type except INIT.
			btnCopy.setVisibility(item.findIcon() == TransactionType.INIT ? View.GONE : View.VISIBLE);
		} else {
			paidContainer.setVisibility(View.GONE);
			btnDelete.setVisibility(View.GONE);
			editButton.setVisibility(View.GONE);
			btnCopy.setVisibility(View.GONE);
		}

		// Only repeating items get the due-date button, which opens the repeat dialog with the
		// account's currency; this also keeps showRepeatingInfo from seeing an item without a
		// rule.
		if (item.repeatRule != null) {
			btnDueDate.setVisibility(View.VISIBLE);
			btnDueDate.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					showRepeatingInfo(account2, item, account.unit);
					Analytics.logEventWithParams("Account", "action:item-showrepeating");
					Analytics.logEventWithParams("Feature", "feature:item-repeting-show");
				}
			});
		} else {
			btnDueDate.setVisibility(View.GONE);
		}

		// Shown whenever the item has attachments, even when it is not editable.
		if (includeImage) {
			btnImage.setVisibility(View.VISIBLE);
			btnImage.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showImage(account2, item);
					Analytics.logEventWithParams("Account", "action:item-showimage");
					Analytics.logEventWithParams("Feature", "feature:item-image-show");
				}
			});
		} else {
			btnImage.setVisibility(View.GONE);
		}

		// Split items show the invoice button even when not editable; its click only logs two
		// analytics events.
		if (item.isSplit()) {
			btnInvoice.setVisibility(View.VISIBLE);
			btnInvoice.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Analytics.logEventWithParams("Account", "action:item-showinvoice");
					Analytics.logEventWithParams("Feature", "feature:item-invoice-show");
				}
			});
		} else {
			btnInvoice.setVisibility(View.GONE);
		}
	}

	public void setOverlayVisible(boolean visible) {
		overlay.setVisibility(visible ? View.INVISIBLE : View.VISIBLE);
	}

	/**
	 * Showing makes only the action button visible; the bar stays as bindActions() left it. Hiding
	 * removes both.
	 */
	public void setActionsVisible(boolean visible) {
		actionButton.setVisibility(visible ? View.VISIBLE : View.GONE);
		if (!visible)
			actionBar.setVisibility(View.GONE);
	}

	/**
	 * Delegates to the confirmation dialog, so a delete button click never deletes directly.
	 */
	static void confirmDelete(final Transaction2 item, final Account account, final ACAccount activity) {
		showDeleteConfirm(item, account, activity);
	}

	/**
	 * Builds a dialog titled with the delete label whose delete entry runs deleteItem() with the
	 * same arguments, plus a close button.
	 */
	private static void showDeleteConfirm(final Transaction2 item, final Account account, final ACAccount activity) {
		final ACAccount a = activity;
		DialogBuilder.
			createWithTitleAndMessage(activity, ResourceIds2.deleteLabel, ResourceIds2.deleteConfirmation).
			addButton(ResourceIds2.deleteLabel, DrawableRes.deleteIcon, new ListDialogView.ItemAction() {
				@Override
				public void run() {
					deleteItem(item, account, a);
				}
			}).
			addCloseButton().
			show();
	}

	static void deleteItem(final Transaction2 item, final Account account, final ACAccount activity) {
		removeItem(item, account, activity);
	}

	/**
	 * Delegates to sendMarkPaid(), which guards against a running request.
	 */
	static void markPaid(final Transaction2 item, final ACAccount activity) {
		sendMarkPaid(item, activity);
	}

	static void showImage(final ACAccount activity, final Transaction2 item) {
		loadImage(activity, item);
	}

	/**
	 * Returns while progress is showing, so only one request runs at a time. The flag sent with
	 * the delete is true only when a counter item exists and has an account.
	 */
	private static void removeItem(final Transaction2 item, final Account account, final ACAccount activity) {

		if (item == null || activity.isProgressShowing())
			return;

		final ACAccount a = activity;

		activity.setProgressVisible(true);
		Payment p = item.counterItem;
		boolean flag = p != null && p.account != null;

		activity.getStorage().deleteItem(item.transactionId, flag, new Callback() {

			@Override
			public void onResult(Object result) {
				onDeleteResult((Transaction2) result);
			}

			public void onDeleteResult(Transaction2 result) {
				a.setProgressVisible(false);
				// On success a deleted account only marks history dirty, otherwise the period
				// flags are reset, and both paths reload the account. A null result falls to the
				// error branch.
				if (result != null && result.isSuccess()) {
					// check if account is deleted
					if (account.deleted) {
						activity.appState().getPeriod().sessionFlags.historyDirty = true;
					} else {
						activity.appState().getPeriod().resetFlags();
					}
					a.reloadAccountOnUi();
				} else {
					a.showError(result, "Account");
				}
			}
		});
	}

	/**
	 * Marks the item paid with the current time as the paid date, under the same progress guard as
	 * a delete.
	 */
	private static void sendMarkPaid(final Transaction2 item, final ACAccount activity) {
		if (activity.isProgressShowing() || item == null)
			return;
		final ACAccount a = activity;
		a.setProgressVisible(true);
		a.getStorage().setItemAsPaid(item.transactionId, new Date(), new Callback() {

			@Override
			public void onResult(Object result) {
				onPaidResult((Transaction2) result);
			}

			public void onPaidResult(Transaction2 result) {
				a.setProgressVisible(false);
				if (result.isSuccess()) {
					a.appState().getPeriod().resetFlags();
					a.reloadAccountOnUi();
				} else {
					Analytics.logEventWithParams("Account", "log:item-setaspaid-failed");
					a.showError(result, "Account");
				}
			}
		});
	}

	/**
	 * Only the first attachment is fetched, even when the item has several. On success the gallery
	 * opens on a one-element list at position 0; on failure only an analytics event is logged and
	 * no error is shown.
	 */
	private static void loadImage(final ACAccount activity, final Transaction2 item) {
		if (activity.isProgressShowing() || item == null || AppUtils.sizeOf(item.files) <= 0)
			return;

		final ACAccount a = activity;
		Attachment attachment = item.files.get(0);
		a.setProgressVisible(true);
		a.getStorage().getItemFileDownloadUrl(attachment.fileId, attachment.itemId, new Callback() {

			@Override
			public void onResult(Object result) {
				onUrlResult((DownloadUrl) result);
			}

			public void onUrlResult(DownloadUrl result) {
				a.setProgressVisible(false);
				if (result.isSuccess()) {
					ArrayList<String> files = new ArrayList<String>();
					files.add(result.url);
					Intent intent = new Intent(a, ACImageGallery.class);
					intent.putExtra("position", 0);
					intent.putExtra("data", files);
					a.startActivity(intent);
				} else {
					Analytics.logEventWithParams("Account", "log:item-showimage-failed");
				}
			}
		});
	}

	/**
	 * Returns without showing anything when the item, activity or currency is null. The item must
	 * carry a repeat rule.
	 */
	public static void showRepeatingInfo(BaseActivity activity, final Transaction2 item, CurrencyInfo unit) {
		if (item == null || activity == null || unit == null)
			return;

		Analytics.logEventWithParams("Account", "log:item-showrepeatinginfo");

		TextView txtRepeatInfo;
		TextView txtDueDate;
		TextView txtNextDate;
		TextView txtEndDate;
		View divTotal;
		TextView txtTotalCount;
		TextView txtTotalUnit;
		TextView txtTotalAmount;
		TextView txtLeftCount;
		TextView txtLeftAmount;
		TextView txtPaidAmount;

		final Dialog dialog = AppUtils.createDialog(activity);
		final LayoutInflater inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = inflater.inflate(LayoutIds.repeatingInfoDialog, null, false);

		txtRepeatInfo = (TextView)v.findViewById(ResourceIds.repeatInfo);
		txtDueDate = (TextView)v.findViewById(ResourceIds.repeatDueDate);
		txtNextDate = (TextView)v.findViewById(ResourceIds.repeatNextDate);
		txtEndDate = (TextView)v.findViewById(ResourceIds.repeatEndDate);
		divTotal = v.findViewById(ResourceIds.repeatTotalDivider);
		txtTotalCount = (TextView)v.findViewById(ResourceIds.repeatTotalCount);
		txtTotalUnit = (TextView)v.findViewById(ResourceIds.repeatTotalUnit);
		txtTotalAmount = (TextView)v.findViewById(ResourceIds.repeatTotalAmount);
		txtLeftCount = (TextView)v.findViewById(ResourceIds.repeatLeftCount);
		txtLeftAmount = (TextView)v.findViewById(ResourceIds.repeatLeftAmount);
		txtPaidAmount = (TextView)v.findViewById(ResourceIds.repeatPaidAmount);

		Schedule s = item.repeatRule;
		txtDueDate.setText(Schedule.describeDate(s.frequency, item.dueDate));
		// Without a frequency label the next date, totals and end date keep the values the layout
		// gives them; only the due date and summary are set.
		if (!(s.frequency == null || AppUtils.isEmpty(s.frequency.label))) {
			txtNextDate.setText(AppUtils.formatDateTime(item.dueDate));
			// Totals appear only for a rule with more than one occurrence; a negative position
			// hides them.
			if (s.count > 1) {
				if (s.getPosition() < 0) {
					divTotal.setVisibility(View.GONE);
				} else {
					divTotal.setVisibility(View.VISIBLE);
					// With count 4, amount -25 and position 1, the total line reads "4 × 25 = "
					// then 100, the left count is 3 for 75, and paid is 25 × (4 - 3) = 25. A
					// position at or past the count leaves 0 left and the whole total paid.
					double amount = s.count * Math.abs(item.amount);
					AppUtils.setAmountText(amount, unit, true, false, txtTotalAmount, txtTotalUnit);
					txtTotalCount.setText(s.count + " × " + AppUtils.formatNumber(Math.abs(item.amount), unit.isDecimal) + " = ");
					// occurrences still left after the current position
					int i = 0;
					if (s.count > s.getPosition())
						i = s.count - s.getPosition();
					txtLeftAmount.setText(AppUtils.formatNumber(i * Math.abs(item.amount), unit.isDecimal));
					txtLeftCount.setText(i + " × " + AppUtils.formatNumber(Math.abs(item.amount), unit.isDecimal) + " = ");
					txtPaidAmount.setText(AppUtils.formatNumber(Math.abs(item.amount) * (s.count - i), unit.isDecimal));
				}
				txtEndDate.setText(AppUtils.formatDateTime(item.repeatRule.getEndDate()));
			} else {
				// A single-occurrence rule has no totals and shows the no-end-date label.
				divTotal.setVisibility(View.GONE);
				txtEndDate.setText(activity.resolveString(ResourceIds2.noEndDate));
			}
		}

		// The summary is set last, outside the label check, so it shows for any rule.
		txtRepeatInfo.setText(buildSummary(activity, item));

		dialog.setContentView(v);
		dialog.setCancelable(true);
		dialog.show();
	}

}
