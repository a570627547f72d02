/*
 * Shows income, transfer and expense totals from the current workspace settings, the resulting
 * balance, and proportional bars for them, as one page of a top slider. All values are computed
 * synchronously in updateTotals, which refresh, onShown and reset each call, so there is no
 * loading state. Amounts are summed per section through Workspace.sumBalance in the workspace
 * currency. They are then written to the text views and turned into layout weights by setWeight.
 */
package com.jalralio.accountbook.views;

import app.res.ColorIds;
import app.res.ResourceIds;

import app.util.AppUtils;

import app.model.CurrencyInfo;
import app.model.Totals;
import app.model.Workspace;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.jalralio.accountbook.ACBook;

public class SummaryViewHolder2
    extends RecyclerView.ViewHolder
    implements VTopSlider.TopSliderItem
{

    private final Button reportButton;

    public View view;

    private ACBook book;
    private boolean firstRun = true;
    private TextView incomeText = null;
    private TextView unusedText = null;
    private TextView transferText = null;
    private TextView expenseText = null;
    private TextView balanceText = null;
    private TextView balanceSubText = null;
    private TextView periodText = null;

    LinearLayout barLayout = null;
    LinearLayout amountLayout = null;
    TextView titleText = null;
    TextView subtitleText = null;
    TextView labelText = null;
    ImageView iconImage = null;

    /**
     * Weighted bar views. Transfer bar, income bar and income gap together, and expense bar with
     * expense gap, are sized relative to the larger of the two totals.
     */
    View transferBar = null;
    View incomeBar = null;
    View incomeGap = null;
    View expenseBar = null;
    View expenseGap = null;

    public SummaryViewHolder2(View itemView, ACBook book) {
        super(itemView);

        this.book = book;
        this.view = itemView;

        incomeText = itemView.findViewById(ResourceIds.incomeText);
        transferText = itemView.findViewById(ResourceIds.transferText);
        expenseText = itemView.findViewById(ResourceIds.expenseText);
        balanceText = itemView.findViewById(ResourceIds.balanceText);
        balanceSubText = itemView.findViewById(ResourceIds.balanceSubText);
        periodText = itemView.findViewById(ResourceIds.periodText);

        reportButton = view.findViewById(
            ResourceIds.reportButton
        );

        reportButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                book.openSummaryReport();
            }
        });

        transferBar = itemView.findViewById(ResourceIds.transferBar);
        incomeBar = itemView.findViewById(ResourceIds.incomeBar);
        incomeGap = itemView.findViewById(ResourceIds.incomeGap);
        expenseBar = itemView.findViewById(ResourceIds.expenseBar);
        expenseGap = itemView.findViewById(ResourceIds.expenseGap);
    }

    static ACBook getBook(SummaryViewHolder2 holder) {
        return holder.book;
    }

    /**
     * Views missing from the layout are skipped. The cast requires LinearLayout params, and the
     * params are set back so the new weight takes effect on the next layout.
     */
    private void setWeight(View view, float weight)
    {
        if(view == null) {
            return;
        }
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) view.getLayoutParams();
        params.weight = weight;
        view.setLayoutParams(params);
    }

    public void refresh()
    {
        updateTotals();
    }

    public void updateTotals()
    {
        Workspace settings = book.currentSettings();
        CurrencyInfo currency = settings.getCurrency();

        double unused = 0;

        if (
            settings.balance == 0 &&
            AppUtils.sizeOf(settings.unpaidAccounts) > 0 &&
            settings.unpaidAccounts.get(0).unit != null &&
            settings.unpaidAccounts.get(0).unit.currencyId == currency.currencyId
        ) {
            unused = settings.unpaidAccounts.get(0).balance.total;
        }

        boolean hide = book.currentSettings().isAccountValuesHidden();

        double income = 0;
        double expense = 0;
        double transfer = 0;

        // Sections without summaries are skipped; every other section's summaries are summed in
        // the workspace currency.
        if (AppUtils.sizeOf(settings.sections) > 0) {
            for (Workspace.Section section : settings.sections) {
                if (AppUtils.sizeOf(section.summaries) < 1) {
                    continue;
                }

                Totals sumBal = Workspace.sumBalance(
                    book.currentSettings().getCurrency(), section.summaries
                );

                // Type ids 1, 3, 4 and 5 add their positive total to income, and 2 and 7 add it to
                // transfer. Each of these adds its negative total to expense; any other type id
                // contributes nothing.
                switch (section.typeId) {
                    case 1:
                        income += sumBal.positive;
                        expense += sumBal.negative;
                        break;
                    case 2:
                        transfer += sumBal.positive;
                        expense += sumBal.negative;
                        break;
                    case 3:
                    case 4:
                    case 5:
                        income += sumBal.positive;
                        expense += sumBal.negative;
                        break;
                    case 7:
                        transfer += sumBal.positive;
                        expense += sumBal.negative;
                        break;
                }
            }
        }

        // When account values are hidden each amount shows a mask instead. A zero amount is
        // written as a plain 0 rather than formatted.
        if (hide) {
            incomeText.setText("*.**");
        }
        else {
            if (income == 0) {
                incomeText.setText("0");
            }
            else {
                incomeText.setText(AppUtils.formatWithDigits(income, 0));
            }
        }

        if (hide) {
            transferText.setText("*.**");
        }
        else {
            if (transfer == 0) {
                transferText.setText("0");
            }
            else {
                transferText.setText(AppUtils.formatWithDigits(transfer, 0));
            }
        }

        if (hide) {
            expenseText.setText("*.**");
        }
        else {
            if (expense == 0) {
                expenseText.setText("0");
            }
            else {
                expenseText.setText(AppUtils.formatWithDigits(expense, 0));
            }
        }

        // Balance compares magnitudes. Example: income 300, transfer 200 and expense -600 give
        // incomeSum 500 and a balance of 500 - 600 = -100, shown in the negative color.
        double incomeSum = income + transfer;
        double balance = Math.abs(incomeSum) - Math.abs(expense);

        // A hidden workspace shows a zero balance; the shown value is rounded with round2.
        double displayBalance = balance;
        if (hide) {
            displayBalance = 0;
        }
        displayBalance = AppUtils.round2(displayBalance);

        AppUtils.setAmountText(
            displayBalance,
            currency,
            true,
            false,
            balanceText,
            balanceSubText
        );
        if (currency != null) {
            periodText.setText(currency.symbolGlobal);
        }
        else {
            periodText.setText("");
        }

        if (balance < 0) {
            balanceText.setTextColor(
                book.colorOf(ColorIds.negative)
            );
            balanceSubText.setTextColor(
                book.colorOf(ColorIds.negative)
            );
        }
        else {
            balanceText.setTextColor(
                book.colorOf(ColorIds.textPrimary)
            );
            balanceSubText.setTextColor(
                book.colorOf(ColorIds.textPrimary)
            );
        }

        // The larger of the two magnitudes sets the scale. When both are zero, all bars get weight
        // 0 and gaps get 1, which also avoids dividing by zero.
        double max = Math.abs(incomeSum) > Math.abs(expense) ? Math.abs(incomeSum) : Math.abs(expense);
        if (max == 0) {
            setWeight(transferBar, 0);
            setWeight(incomeBar, 0);
            setWeight(incomeGap, 1);
            setWeight(expenseBar, 0);
            setWeight(expenseGap, 1);
            return;
        }

        // Each group's weights sum to 1 when income and transfer are non-negative. With the
        // example above, max 600 gives transfer 0.333, income 0.5, income gap 0.167, expense bar 1
        // and expense gap 0.
        setWeight(transferBar, (float) transfer / (float) max);
        setWeight(incomeBar, (float) income / (float) max);
        setWeight(incomeGap, (float) (max - Math.abs(incomeSum)) / (float) max);

        setWeight(expenseBar, (float) Math.abs(expense) / (float) max);
        setWeight(expenseGap, (float) (max - Math.abs(expense)) / (float) max);
    }

    @Override
    public void onShown() {
        updateTotals();
    }

    @Override
    public void reset() {
        updateTotals();
    }

}
