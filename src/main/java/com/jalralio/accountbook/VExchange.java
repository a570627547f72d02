/*
 * A compound view that converts an amount from one account's unit into another's and lets the user
 * adjust either the rate or the resulting amount. bind stores both accounts and the absolute
 * amounts, derives rate as target units per source unit, then either fetches a rate or draws the
 * current one before wiring the listeners. The watchers keep toAmount equal to rate times
 * fromAmount, whichever field is edited. inverted only changes how the rate is shown and read, as
 * source units per target unit. The use button passes toAmount to the caller's callback and the
 * clear button passes null.
 */
package com.jalralio.accountbook;

import app.model.Account;
import app.model.ExchangeRates;
import I0.DefterApi;
import app.res.ColorIds;
import app.res.LayoutIds;
import app.res.ResourceIds;
import app.util.AppSession;
import app.util.AppUtils;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

// view for showing the exchange results
public class VExchange extends LinearLayout {


    private TextView rateFromLabel = null;
    private TextView rateToLabel = null;
    private ImageButton swapButton = null;
    private EditText fromAmountEdit = null;
    private TextView fromNameView = null;
    private TextView fromCodeView = null;
    private TextView fromAmountView = null;
    private ImageView arrowView = null;
    private TextView toNameView = null;
    private TextView toCodeView = null;
    private EditText toAmountEdit = null;
    private Button useButton = null;
    private Button clearButton = null;
    private Account fromAccount = null;
    private Account toAccount = null;
    /**
     * Currency labels for the two units, set in bind and used by refreshLabels.
     */
    private String fromCode = null;
    private String toCode = null;
    private double fromAmount = 0;
    /**
     * Target units per one source unit; 0 means no rate is known.
     */
    private double rate = 0;
    /**
     * When true the rate field shows and accepts 1 / rate, labelled per one target unit.
     */
    private boolean inverted = false;
    /**
     * bind stores it without sign; the to-amount watcher stores whatever getAmount parses.
     */
    private double toAmount = 0;


    public VExchange(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Inflating with attach set to true makes the layout's views children of this view, so the
        // lookups below find them.
        LayoutInflater _inflater = (LayoutInflater)
                context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        _inflater.inflate(LayoutIds.viewExchange, this, true);

        fromNameView = (TextView) findViewById(ResourceIds.textFromName);
        fromCodeView = (TextView) findViewById(ResourceIds.textFromCode);
        fromAmountView = (TextView) findViewById(ResourceIds.textFromAmount);
        arrowView = (ImageView) findViewById(ResourceIds.imageArrow);
        toNameView = (TextView) findViewById(ResourceIds.textToName);
        toCodeView = (TextView) findViewById(ResourceIds.textToCode);
        rateFromLabel = (TextView) findViewById(ResourceIds.textRateFrom);
        rateToLabel = (TextView) findViewById(ResourceIds.textRateTo);
        swapButton = (ImageButton) findViewById(ResourceIds.buttonSwap);
        // Despite its name this field holds the rate; updateFromAmount writes it and its watcher
        // reads it as a rate.
        fromAmountEdit = (EditText) findViewById(ResourceIds.editRate);
        toAmountEdit = (EditText) findViewById(ResourceIds.editToAmount);
        useButton = (Button) findViewById(ResourceIds.buttonUse);
        clearButton = (Button) findViewById(ResourceIds.buttonClear);
    }


    // shows the to amount
    private void showToAmount() {
        // A zero target leaves the field empty instead of showing a formatted zero.
        if (Math.abs(toAmount) != 0) {
            toAmountEdit.setText(AppUtils.formatPlain(Math.abs(toAmount)));
        }
        else {
            toAmountEdit.setText("");
        }
    }


    // refreshes all labels
    private void refreshLabels() {
        // For example with codes A and B and rate 2, the plain form reads "1 A =" 2 "B" and the
        // inverted form "1 B =" 0.5 "A".
        if(inverted) {
            rateFromLabel.setText("1 " + toCode + " =");
            rateToLabel.setText(fromCode);
        }
        else {
            rateFromLabel.setText("1 " + fromCode + " =");
            rateToLabel.setText(toCode);
        }

        updateFromAmount();
    }


    // shows the rate, inverted if needed
    private void updateFromAmount() {
        double newRate = rate;

        // handle invertion
        if(inverted && rate != 0) {
            newRate = 1.0 / rate;
        }

        // apply rate
        fromAmountEdit.setText(AppUtils.formatPlain(Math.abs(newRate)));
    }


    // fetch exchange rates
    private void loadExchangeRate(final BaseActivity activity) {

        // fetch exchange rate
        AppSession session = AppSession.getInstance();
        session.fetchProfile(new DefterApi.Callback() {
            @Override
            public void onResult(Object result) {
                handleResponse((ExchangeRates) result);
            }
            // On failure rate and inverted stay as they were and nothing is redrawn.
            public void handleResponse(ExchangeRates rates) {

                // set existing rate
                if (rates.isSuccess()) {
                    // The accounts' global symbols name the pair; a result of 0 from convertRate
                    // leaves the rate from bind in place.
                    String ask = fromAccount.unit.symbolGlobal;
                    String bid = toAccount.unit.symbolGlobal;
                    String baseCode = "" + rates.baseCurrency;

                    // get rate
                    double accountRate = AppUtils.convertRate(ask, bid);

                    // apply to rate
                    if (accountRate != 0.0) {
                        rate = accountRate;
                    }

                    // invert if the base currency is the source
                    if (baseCode.equals(ask)) {
                        // The fetched base currency picks the display: equal to the source shows
                        // the rate per target unit, equal to the target per source unit, and any
                        // other base keeps the earlier choice.
                        inverted = true;
                    }
                    else if (baseCode.equals(bid)) {
                        inverted = false;
                    }

                    // apply to view on UI thread
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            refreshLabels();
                            computeToAmount();
                        }
                    });
                }
            }
        });
    }


    // compute the target amount
    private void computeToAmount() {
        // For example rate 0.5 and fromAmount 200 give 100.
        toAmount = rate * fromAmount;
        showToAmount();
    }


    // bind source and target accounts
    public void bind(
        final BaseActivity activity, final Account from, final Account to, double fromAmount,
        double toAmount, final DefterApi.Callback callback) {

        // set accounts
        fromAccount = from;
        toAccount = to;

        // color and arrow
        if(fromAmount < 0) {
            // A negative source amount colors the source side negative and the target side
            // positive with the arrow at 0 degrees; otherwise only the arrow turns to 180 and the
            // colors stay as laid out.
            fromNameView.setTextColor(activity.colorOf(ColorIds.negative));
            fromCodeView.setTextColor(activity.colorOf(ColorIds.negative));
            fromAmountView.setTextColor(activity.colorOf(ColorIds.negative));
            toNameView.setTextColor(activity.colorOf(ColorIds.positive));
            toCodeView.setTextColor(activity.colorOf(ColorIds.positive));
            toAmountEdit.setTextColor(activity.colorOf(ColorIds.positive));
            arrowView.setRotation(0);
        }
        else {
            arrowView.setRotation(180);
        }

        // set from code
        fromCode = AppUtils.getCurrencyLabel(fromAccount.unit);
        toCode = AppUtils.getCurrencyLabel(toAccount.unit);

        // invert when the source is the home currency
        if (activity.currentSettings().getCurrency().currencyId ==
                fromAccount.unit.currencyId) {
            // A source in the settings' currency shows the rate per target unit; bind never sets
            // inverted back to false.
            inverted = true;
        }

        // apply amounts
        this.fromAmount = fromAmount >= 0 ? fromAmount : -1 * fromAmount;
        this.toAmount = toAmount >= 0 ? toAmount : -1 * toAmount;

        // set rate
        if(fromAmount != 0 && toAmount != 0) {
            // For example from -100 and to 3200 give rate 3200 / 100 = 32; if either amount is 0
            // the rate keeps its previous value.
            rate = this.toAmount / this.fromAmount;
        }

        // we don't have rate data yet, so we try to fetch it
        if(toAmount == 0 && fromAccount.unit.isCurrency &&
                toAccount.unit.isCurrency) {
            // A rate is fetched only when there is no target amount and both units are currencies;
            // labels and target are then drawn in the fetch callback.
            loadExchangeRate(activity);
        }

        // update target view
        else {
            showToAmount();
            refreshLabels();
        }

        // set names
        fromNameView.setText(fromAccount.name);
        fromCodeView.setText(fromCode);
        toNameView.setText(toAccount.name);
        toCodeView.setText(toCode);
        fromAmountView.setText(AppUtils.formatPlain(Math.abs(this.fromAmount)));

        // focus on the target amount view
        activity.focusWithKeyboard(toAmountEdit);

        /*
            Add listeners
        */
        swapButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the display flips; rate and toAmount stay the same.
                inverted = !inverted;
                refreshLabels();
            }
        });

        fromAmountEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The hasFocus checks keep the two watchers from feeding each other: text that one
                // watcher writes into the unfocused field is ignored.
                if(fromAmountEdit.hasFocus()) {
                    // An inverted entry is per target unit and gets reciprocated: typing 32 stores
                    // rate 0.03125, and with fromAmount 100 the target becomes 3.125. An entry of
                    // 0 stores rate 0 and empties the target.
                    double amount = AppUtils.getAmount(fromAmountEdit);

                    // apply to rate
                    if(inverted && amount != 0) {
                        rate = 1.0 / amount;
                    }
                    else {
                        rate = amount;
                    }

                    // get new amount
                    VExchange.this.toAmount = rate * VExchange.this.fromAmount;

                    // show to amount
                    showToAmount();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        toAmountEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if(toAmountEdit.hasFocus()) {

                    // get new target amount
                    VExchange.this.toAmount = AppUtils.getAmount(toAmountEdit);

                    // calculate new rate
                    if(VExchange.this.fromAmount != 0) {
                        VExchange.this.rate =
                                VExchange.this.toAmount / VExchange.this.fromAmount;
                    }
                    else {
                        // With fromAmount 0 no rate can be derived, so it is set to 0.
                        VExchange.this.rate = 0;
                    }

                    // Rewrites the rate field from the new rate, for example target 50 over source
                    // 200 shows 0.25, or 4 when inverted.
                    updateFromAmount();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Without a callback the use button gets no listener.
        if(callback != null) {
            useButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The typed value must be nonzero, but the callback receives the stored
                    // toAmount, boxed as a Double.
                    double amount = AppUtils.getAmount(toAmountEdit);
                    if(amount != 0 && callback != null) {
                        callback.onResult(VExchange.this.toAmount);
                    }
                }
            });
        }

        clearButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(callback != null) {
                    // The clear action is reported to the caller as a null result.
                    callback.onResult(null);
                }
            }
        });
    }
}
