/*
 * Caches the views of one account row and fills them from an Account. A row's tag holds its
 * holder, and from recovers it only when the tag's class is exactly AccountRowHolder. bind writes
 * the name and a masked or formatted balance, plus an optional converted amount. It chooses a text
 * color by exclusion and sign, and sets an optional note, a shared-by line with a type icon, and
 * the side bars. The BaseActivity passed to bind supplies colors and strings.
 */
package app.ui.views;

import app.res.ColorIds;
import app.res.ResourceIds;
import app.res.StringIds;

import app.util.AppUtils;

import app.model.Account;
import app.model.SharedContact;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalralio.accountbook.BaseActivity;

public class AccountRowHolder {

    View leftBar;
    View rightBar;
    TextView nameView;
    TextView amountView;
    TextView convertedView;
    TextView balanceView;
    TextView noteView;
    TextView categoryView;
    ImageView iconView;

    private BaseActivity listener;

    public AccountRowHolder(View row) {
        nameView = row.findViewById(ResourceIds.accountNameText);
        amountView = row.findViewById(ResourceIds.accountAmountText);
        convertedView = row.findViewById(ResourceIds.accountConvertedText);
        balanceView = row.findViewById(ResourceIds.accountBalanceText);
        noteView = row.findViewById(ResourceIds.accountNoteText);
        categoryView = row.findViewById(ResourceIds.accountCategoryText);
        leftBar = row.findViewById(ResourceIds.accountLeftBar);
        rightBar = row.findViewById(ResourceIds.accountRightBar);
        iconView = row.findViewById(ResourceIds.accountIcon);
        // The type icon starts hidden, and bind shows it only for shared accounts.
        iconView.setVisibility(View.GONE);
    }

    public static AccountRowHolder from(View row) {
        AccountRowHolder holder = null;
        // Compares the exact class, so a tag whose class is a subclass yields null.
        if (isHolder(row) == true) {
            holder = (AccountRowHolder) row.getTag();
        }
        return holder;
    }

    public static boolean isHolder(View row) {
        return row != null
                && row.getTag() != null
                && row.getTag().getClass() == AccountRowHolder.class;
    }

    public void bind(
            Account account,
            boolean hideBalance,
            BaseActivity listener,
            boolean isLast) {

        // A null account, or an account without a unit, leaves every view of the row unchanged.
        if (account == null || account.unit == null) {
            return;
        }
        this.listener = listener;
        // An id of -1 adds a trailing asterisk to the name.
        nameView.setText(account.name + (account.id == -1 ? "*" : ""));

        // Hiding the balance puts the unit name in the balance label and masks the amount.
        if (hideBalance) {
            balanceView.setText(account.unitName());
            amountView.setText("*.**");
            convertedView.setText("");
            convertedView.setVisibility(View.GONE);
        } else {
            AppUtils.setAmountText(account.balance.total,
                    account.unit,
                    true, false,
                    amountView, balanceView);

            // The converted amount is total times rate, shown only for a positive rate and a
            // nonzero total. For example, a total of 10 at rate 0.5 shows formatMoney(5.0).
            if (account.unit != null
                    && account.unit.rate > 0.0f
                    && account.balance.total != 0.0f) {
                convertedView.setVisibility(View.VISIBLE);
                convertedView.setText(AppUtils.formatMoney(
                        account.balance.total * account.unit.rate));
            } else {
                convertedView.setVisibility(View.GONE);
                convertedView.setText("");
            }
        }
        // Exclusion wins over sign: an excluded account with a negative total is muted. A negative
        // total gets the negative color only while the balance is visible.
        int colorId = listener.colorOf(ColorIds.textNormal);
        if (account.excludeFromTotal == true) {
            colorId = listener.colorOf(ColorIds.textMuted);
        } else if (account.balance.total < 0.0f && !hideBalance) {
            colorId = listener.colorOf(ColorIds.textNegative);
        }

        nameView.setTextColor(colorId);
        amountView.setTextColor(colorId);
        convertedView.setTextColor(colorId);
        balanceView.setTextColor(colorId);

        if (AppUtils.isEmpty(account.description)) {
            noteView.setText("");
            noteView.setVisibility(View.GONE);
        } else {
            noteView.setText("" + account.description);
            noteView.setVisibility(View.VISIBLE);
        }
        SharedContact category = account.sharedBy;
        if (category != null) {
            categoryView.setText(category.getDisplayName());
            categoryView.setVisibility(View.VISIBLE);

            // icon showing the type of the account
            iconView.setVisibility(View.VISIBLE);
            iconView.setImageResource(Account.typeIcon(account.typeId));
            // The icon is tinted with the same color as the row's texts.
            iconView.setColorFilter(colorId);
        } else {
            iconView.setVisibility(View.GONE);
            categoryView.setText("");
            categoryView.setVisibility(View.GONE);
        }
        // Runs after the amount texts are set, so for this row it replaces the name and blanks
        // both amounts whatever hideBalance was.
        if (account.id == -1 && account.typeId == 2) {
            nameView.setText(listener.resolveString(StringIds.title_debt_all_upper));
            amountView.setText("");
            balanceView.setText("");
        }

        // excluded from total:if true set left bar
        if (account.excludeFromTotal == true) {
            leftBar.setVisibility(View.VISIBLE);
            leftBar.setBackgroundColor(listener.colorOf(ColorIds.accent));
        } else {
            // INVISIBLE rather than GONE keeps the bar's space in the layout, so rows stay
            // aligned.
            leftBar.setVisibility(View.INVISIBLE);
        }
        // The last row drops its right bar.
        rightBar.setVisibility(isLast ? View.GONE : View.VISIBLE);
    }
}
