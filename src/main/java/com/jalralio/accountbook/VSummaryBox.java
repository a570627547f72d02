/*
 * Shows the balance for one currency, the incoming and outgoing totals with their upcoming
 * sub-totals, and two horizontal bars sized in proportion. The constructor inflates the layout and
 * binds the views at once, and it casts its context to BaseActivity, so the box must be created
 * inside one. showSummary() works out every displayed number from a UnitTotals. It then sets
 * layout weights on the bar segments so that the larger side fills its row and the smaller side is
 * scaled against it. The title setters only write text into their views and can be called in any
 * order.
 */
package com.jalralio.accountbook;

import app.model.CurrencyInfo;
import app.model.UnitTotals;
import app.res.ColorIds;
import app.res.LayoutIds;
import app.res.ResourceIds;
import app.util.AppUtils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class VSummaryBox extends LinearLayout {
    BaseActivity activity = null;

    TextView titleView = null;
    TextView balanceView = null;
    TextView balanceUnitView = null;

    LinearLayout inSubRow = null;
    TextView inTitleView = null;
    TextView inAmountView = null;
    TextView inSubView = null;
    ImageView inIcon = null;

    LinearLayout outSubRow = null;
    TextView outTitleView = null;
    TextView outAmountView = null;
    TextView outSubView = null;
    ImageView outIcon = null;

    View inBar = null;
    View inSubBar = null;
    View inSpacer = null;

    View extraView = null;

    View outBar = null;
    View outSubBar = null;
    View outSpacer = null;

    public VSummaryBox(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Throws ClassCastException if the view is inflated with a context that is not a
        // BaseActivity.
        activity = (BaseActivity) context;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(LayoutIds.v_summary_box, this, true);
        bindViews();
    }

    /**
     * Missing views are skipped. The cast assumes the view sits in a LinearLayout, since only its
     * LayoutParams carry a weight.
     */
    private void setWeight(final View object, float w) {
        if (object == null) {
            return;
        }

        LayoutParams layoutParams = (LayoutParams) object.getLayoutParams();
        layoutParams.weight = w;
        object.setLayoutParams(layoutParams);
    }

    public void bindViews() {
        titleView = (TextView) findViewById(ResourceIds.titleView);
        balanceView = (TextView) findViewById(ResourceIds.balanceView);
        balanceUnitView = (TextView) findViewById(ResourceIds.balanceUnitView);

        inSubRow = (LinearLayout) findViewById(ResourceIds.inSubRow);
        inTitleView = (TextView) findViewById(ResourceIds.inTitleView);
        inAmountView = (TextView) findViewById(ResourceIds.inAmountView);
        inSubView = (TextView) findViewById(ResourceIds.inSubView);
        inIcon = (ImageView) findViewById(ResourceIds.inIcon);

        outSubRow = (LinearLayout) findViewById(ResourceIds.outSubRow);
        outTitleView = (TextView) findViewById(ResourceIds.outTitleView);
        outAmountView = (TextView) findViewById(ResourceIds.outAmountView);
        outSubView = (TextView) findViewById(ResourceIds.outSubView);
        outIcon = (ImageView) findViewById(ResourceIds.outIcon);

        inBar = (View) findViewById(ResourceIds.inBar);
        inSubBar = (View) findViewById(ResourceIds.inSubBar);
        inSpacer = (View) findViewById(ResourceIds.inSpacer);
        extraView = (View) findViewById(ResourceIds.extraView);
        outBar = (View) findViewById(ResourceIds.outBar);
        outSubBar = (View) findViewById(ResourceIds.outSubBar);
        outSpacer = (View) findViewById(ResourceIds.outSpacer);
    }

    public void showSummary(UnitTotals totals, CurrencyInfo defaultUnit) {
        // With null totals, every view keeps what it showed before.
        if (totals == null) {
            return;
        }

        // Falls back to the user's settings currency only when a current user exists; otherwise
        // defaultUnit stays null, which yields no symbol and non-decimal formatting.
        if (defaultUnit == null && activity.appState().getCurrentUser() != null) {
            defaultUnit = activity.currentSettings().getCurrency();
        }

        boolean isDecimal = defaultUnit != null && defaultUnit.isDecimal;

        double pos = totals.positive;

        // Upcoming amounts combine the regular and the due parts; the negative side is turned into
        // a magnitude with abs.
        double upcomingPos = totals.upcomingPositive + totals.upcomingDuePositive;
        double upcomingNeg = Math.abs(totals.upcomingNegative + totals.upcomingDueNegative);

        // For example, positive 150 and negative -40 give a balance of 150 - 40 = 110.
        double balance = pos - Math.abs(totals.negative);

        // When both settled totals are zero, the balance is hidden even if upcoming amounts exist.
        if (totals.positive == 0 && totals.negative == 0) {
            balanceView.setVisibility(View.GONE);
            balanceUnitView.setVisibility(View.GONE);
        } else {
            balanceView.setVisibility(View.VISIBLE);
            balanceUnitView.setVisibility(View.VISIBLE);
            balanceView.setText(AppUtils.formatWithCurrency(AppUtils.round2(balance), defaultUnit));

            // When the formatted amount already puts the currency first, the separate unit view is
            // left empty so the symbol is not shown twice.
            if (AppUtils.isCurrencyFirst(defaultUnit)) {
                balanceUnitView.setText("");
            }else {
                balanceUnitView.setText(defaultUnit != null ? defaultUnit.symbol : "");
            }
        }

        // The color is set even when the balance is hidden; a zero balance counts as non-negative
        // and uses the success color.
        if (balance < 0) {
            balanceView.setTextColor(AppUtils.getColor(activity, ColorIds.danger));
            balanceUnitView.setTextColor(AppUtils.getColor(activity, ColorIds.danger));
        } else {
            balanceView.setTextColor(AppUtils.getColor(activity, ColorIds.success));
            balanceUnitView.setTextColor(AppUtils.getColor(activity, ColorIds.success));
        }

        inAmountView.setText(AppUtils.formatRounded(totals.positive, isDecimal));
        outAmountView.setText(AppUtils.formatRounded(Math.abs(totals.negative), isDecimal));

        inSubRow.setVisibility(upcomingPos != 0 ? VISIBLE : GONE);
        outSubRow.setVisibility(upcomingNeg != 0 ? VISIBLE : GONE);

        inSubView.setText(AppUtils.formatRounded(upcomingPos, isDecimal));
        outSubView.setText(AppUtils.formatRounded(upcomingNeg, isDecimal));

        this.inBar = (View) findViewById(ResourceIds.inBar);
        this.inSubBar = (View) findViewById(ResourceIds.inSubBar);
        this.inSpacer = (View) findViewById(ResourceIds.inSpacer);

        this.outBar = (View) findViewById(ResourceIds.outBar);
        this.outSubBar = (View) findViewById(ResourceIds.outSubBar);
        this.outSpacer = (View) findViewById(ResourceIds.outSpacer);

        // Each side totals settled plus upcoming amounts, and maxTotal is the larger of the two.
        // For example, positive 60, upcoming 20 and negative -40 give p1 = 80, n1 = 40 and max =
        // 80. The weights then come out as inBar 0.75, inSubBar 0.25, inSpacer 0, outBar 0.5,
        // outSubBar 0 and outSpacer 0.5.
        double p1 = totals.positive + totals.upcomingPositive + totals.upcomingDuePositive;
        double n1 = Math.abs(totals.negative) + Math.abs(totals.upcomingNegative + totals.upcomingDueNegative);

        double maxTotal = p1 > n1 ? p1 : n1;

        // With nothing on either side, every bar segment collapses and the spacers take the full
        // width; returning here also avoids dividing by zero below.
        if (maxTotal == 0) {
            setWeight(inBar, 0);
            setWeight(inSubBar, 0);
            setWeight(inSpacer, 1);

            setWeight(outBar, 0);
            setWeight(outSubBar, 0);
            setWeight(outSpacer, 1);
            return;
        }

        setWeight(inBar, (float) totals.positive / (float) maxTotal);
        setWeight(inSubBar, (float) (totals.upcomingPositive + totals.upcomingDuePositive) / (float) maxTotal);
        setWeight(inSpacer, (float) (maxTotal - p1) / (float) maxTotal);

        setWeight(outBar, (float) Math.abs(totals.negative) / (float) maxTotal);
        setWeight(outSubBar, (float) Math.abs(totals.upcomingNegative + totals.upcomingDueNegative) / (float) maxTotal);
        setWeight(outSpacer, (float) (maxTotal - n1) / (float) maxTotal);

    }

    /**
     * Only the text is set here; the amounts themselves come from showSummary().
     */
    public void setInTitle(final String text) {
        inTitleView.setText(text);
    }

    public void setOutTitle(final String text) {
        outTitleView.setText(text);
    }

    public void setTitle(final String text) {
        titleView.setText(text);
    }
}
