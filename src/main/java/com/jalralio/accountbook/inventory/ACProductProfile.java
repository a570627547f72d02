/*
 * Creates or edits one product. onCreate reads the ActivityHolder passed in and fills the form
 * from its Product, from a fetched product, or from a blank one. The unit and currency buttons
 * open ACUnits to pick a CurrencyInfo. The save menu item copies the form back into the product
 * and sends it through the session, and a successful reply goes back to the caller inside the
 * holder. product is the shared state: populateViews creates it through ensureProduct when
 * missing, the pickers set its unit and priceUnit, and saveProduct writes the form fields into it.
 */
package com.jalralio.accountbook.inventory;

import I0.DefterApi;

import app.billing.Product;

import app.model.ApiResponse;
import app.model.CurrencyInfo;

import app.res.ColorIds;
import app.res.DrawableRes;
import app.res.LayoutIds;
import app.res.MenuIds;
import app.res.ResourceIds;
import app.res.StringIds;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;

import app.util.ActivityHolder;
import app.util.Analytics;
import app.util.AppUtils;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.jalralio.accountbook.ACUnits;
import com.jalralio.accountbook.BaseActivity;

public class ACProductProfile extends BaseActivity {
    /**
     * Stays null until the params supply one, a fetch returns one, or ensureProduct creates one.
     */
    Product product = null;
    /**
     * Starts at -1 and is taken from product.id. The fetch branch in onCreate runs only when it is
     * positive.
     */
    int productId = -1;
    /**
     * Taken from the holder's tag and prefilled into the name field when creating a new product.
     */
    private String initialName = "";
    /**
     * Holds the request this screen was opened with. sendProductResult reuses it so the caller
     * gets back the same holder with the product set.
     */
    private ActivityHolder profileRequest = null;
    // views
    EditText nameInput = null;
    TextView unitNameView = null;
    TextView unitDetailView = null;
    Button unitButton = null;
    TextView currencyNameView = null;
    TextView currencyCodeView = null;
    Button currencyButton = null;
    Button secondaryButton = null;
    TextView exchangeRateView = null;
    EditText costInput = null;
    EditText priceInput = null;
    EditText skuInput = null;
    EditText barcodeInput = null;
    TextView summaryView = null;
    Button actionButton = null;
    EditText memoInput = null;

    ActivityResultLauncher profileLauncher = createResultLauncher(new BaseActivity.ResultListener() {
        @Override
        public void onResult(ActivityResult activityResult, Intent intent) {
            activityResult.getResultCode();
        }
    });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.activity_product_profile);
        setupToolbar();
        setToolbarIcon(DrawableRes.toolbar_icon);
        setTitle(StringIds.title_new_product);
        applyStatusBarColor(ColorIds.status_bar);

        // readParam may return null. Then product and initialName keep their defaults and the form
        // opens as a new product.
        ActivityHolder params = readParam();
        profileRequest = params;
        if (profileRequest != null) {
            initialName = profileRequest.tag;
            // Only data that is a Product is accepted; any other data type is ignored.
            if (profileRequest.data != null && profileRequest.data instanceof Product) {
                product = (Product) profileRequest.data;
            }
        }

        nameInput = (EditText) findViewById(ResourceIds.name_input);
        unitNameView = (TextView) findViewById(ResourceIds.unit_name);
        unitDetailView = (TextView) findViewById(ResourceIds.unit_detail);
        unitButton = (Button) findViewById(ResourceIds.unit_button);
        currencyNameView = (TextView) findViewById(ResourceIds.currency_name);
        currencyCodeView = (TextView) findViewById(ResourceIds.currency_code);
        currencyButton = (Button) findViewById(ResourceIds.currency_button);
        secondaryButton = (Button) findViewById(ResourceIds.secondary_button);
        exchangeRateView = (TextView) findViewById(ResourceIds.exchange_rate);
        costInput = (EditText) findViewById(ResourceIds.cost_input);
        priceInput = (EditText) findViewById(ResourceIds.price_input);
        skuInput = (EditText) findViewById(ResourceIds.sku_input);
        barcodeInput = (EditText) findViewById(ResourceIds.barcode_input);
        summaryView = (TextView) findViewById(ResourceIds.summary);
        actionButton = (Button) findViewById(ResourceIds.action_button);
        memoInput = (EditText) findViewById(ResourceIds.memo_input);

        unitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pickUnit(unitButton);
            }
        });
        currencyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pickUnit(currencyButton);
            }
        });
        // There are three modes. A supplied product is shown for editing. A positive productId
        // without a product is fetched first. Otherwise a blank product is shown with focus on the
        // name, and initialName is prefilled if it is non-empty.
        if (product != null) {
            productId = product.id;
            populateViews();
            setTitle(StringIds.title_edit_product);
        } else if (productId > 0) {
            fetchProduct();
            setTitle(StringIds.title_edit_product);
        } else {
            populateViews();
            nameInput.requestFocus();
            setTitle(StringIds.title_new_product);
            if (!AppUtils.isEmpty(initialName)) {
                nameInput.setText(initialName);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(MenuIds.product_profile, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == ResourceIds.menu_save) {
            saveProduct();
        }
        // The save item still falls through to the superclass handler.
        return super.onOptionsItemSelected(item);
    }

    /**
     * When the screen was opened without a holder, one tagged "acproductprofile" is created so the
     * result always carries the product.
     */
    private void sendProductResult(Product product) {
        if (profileRequest == null) {
            profileRequest = new ActivityHolder("acproductprofile");
        }
        profileRequest.setData(product);
        finishWithResult(profileRequest);
    }

    /**
     * A new product gets the settings currency as its price unit and a VAT ratio of 0.
     */
    private void ensureProduct() {
        if (product == null) {
            product = new Product();
            product.priceUnit = currentSettings().getCurrency();
            product.vatRatio = 0.0;
        }
    }

    /**
     * Shows progress and asks the session for productId. Progress is hidden before the success
     * check, so it clears on both outcomes. A successful reply becomes the shown product and is
     * applied to the views on the UI thread. A failure is logged and shown with the
     * "ProductProfile" tag.
     */
    private void fetchProduct() {
        setProgressVisible(true);
        currentSession().getProduct(productId, new DefterApi.Callback() {
            @Override
            public void onResult(Object o) {
                handleResponse((Product) o);
            }

            public void handleResponse(Product product) {
                setProgressVisible(false);
                if (product.isSuccess()) {
                    ACProductProfile.this.product = product;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            populateViews();
                        }
                    });
                } else {
                    logEvent("ProductProfile", new String[]{"log:get-failed"});
                    showError(product, "ProductProfile");
                }
            }
        });
    }

    private void saveProduct() {
        // Ignores save while a request is in progress, so one tap cannot send a second save.
        if (isProgressShowing()) {
            return;
        }

        // Trimming is used only for the empty check. The stored name keeps its spaces, so "  Tea "
        // passes and is saved as typed.
        String name = ("" + nameInput.getText()).trim();
        if (AppUtils.isEmpty(name)) {
            return;
        }
        product.name = "" + nameInput.getText();
        // Barcode text goes into description and SKU text into shortInfo. populateViews reads them
        // back the same way.
        product.description = "" + barcodeInput.getText();
        product.shortInfo = "" + skuInput.getText();
        // The rate field's number is divided by 100, so text read as 18 stores a ratio of 0.18.
        // populateViews shows it again through formatPercent.
        product.vatRatio = AppUtils.parseNumber("" + exchangeRateView.getText()) / 100;
        product.priceIn = AppUtils.getAmount(costInput);
        product.priceOut = AppUtils.getAmount(priceInput);

        // a unit has to be chosen before the product is saved
        if (product.unit != null && product.unit.currencyId > 0) {
            setProgressVisible(true);
            // Both branches call saveProduct with identical reply handling. A positive id marks a
            // product that already exists.
            if (product != null && product.id > 0) {
                currentSession().saveProduct(product, new DefterApi.Callback() {
                    @Override
                    public void onResult(Object o) {
                        handleResponse((Product) o);
                    }

                    public void handleResponse(Product product) {
                        setProgressVisible(false);
                        if (product.isSuccess()) {
                            // The server's reply, not the local copy, is returned to the caller.
                            sendProductResult(product);
                        } else {
                            logEvent("ProductProfile", new String[]{"log:update-failed"});
                            showError(product, "ProductProfile");
                        }
                    }
                });
            } else {
                currentSession().saveProduct(product, new DefterApi.Callback() {
                    @Override
                    public void onResult(Object o) {
                        handleResponse((Product) o);
                    }

                    public void handleResponse(Product product) {
                        setProgressVisible(false);
                        if (product.isSuccess()) {
                            sendProductResult(product);
                        } else {
                            logEvent("ProductProfile", new String[]{"log:update-failed"});
                            showError(product, "ProductProfile");
                        }
                    }
                });
            }
        }
    }

    /**
     * One picker serves both buttons. The pressed button sets the filter mode, and the currency
     * picker preselects the settings currency. Only a RESULT_OK reply carrying CurrencyInfo is
     * applied, to priceUnit or unit depending on the button, and the matching labels are
     * refreshed. The analytics event is logged when the picker opens, not when a choice returns.
     */
    private void pickUnit(final Button pressed) {
        Intent intent = new Intent(this, ACUnits.class);
        ACUnits.SavedState state = new ACUnits.SavedState();
        if (pressed == currencyButton) {
            state.filterMode = ACUnits.FilterMode.Currency;
            state.selectedId = currentSettings().getCurrency().currencyId;
        } else if (pressed == unitButton) {
            state.filterMode = ACUnits.FilterMode.Unit;
        }

        launchForResult(intent, state, new BaseActivity.ParamResultListener() {
            @Override
            public void onResult(ActivityResult activityResult, Intent intent, ActivityHolder activityHolder) {
                if (activityResult.getResultCode() == Activity.RESULT_OK) {
                    ApiResponse data = ActivityHolder.dataOf(activityHolder);
                    if (data instanceof CurrencyInfo) {
                        if (pressed == currencyButton) {
                            product.priceUnit = (CurrencyInfo) data;
                            AppUtils.setCurrencyLabels(product.priceUnit, currencyNameView, currencyCodeView);
                        } else if (pressed == unitButton) {
                            product.unit = (CurrencyInfo) data;
                            AppUtils.setCurrencyLabels(product.unit, unitNameView, unitDetailView);
                        }
                    }
                }
            }
        });
        Analytics.logEventWithParams("ProductProfile", "action:units");
    }

    /**
     * Makes sure a product exists, then copies its fields into the form, with amounts formatted
     * and the VAT ratio shown as a percent.
     */
    private void populateViews() {
        ensureProduct();
        int itemId = product.id;
        nameInput.setText(product.name);
        costInput.setText(AppUtils.formatAmount(Double.valueOf(product.priceIn)));
        priceInput.setText(AppUtils.formatAmount(Double.valueOf(product.priceOut)));
        barcodeInput.setText(product.description);
        skuInput.setText(product.shortInfo);
        AppUtils.setCurrencyLabels(product.unit, unitNameView, unitDetailView);
        AppUtils.setCurrencyLabels(product.priceUnit, currencyNameView, currencyCodeView);
        exchangeRateView.setText(AppUtils.formatPercent(Double.valueOf(product.vatRatio)));
        // When a price unit is set, its symbol and symbolGlobal overwrite the labels that
        // setCurrencyLabels just wrote.
        if (product.priceUnit != null) {
            currencyNameView.setText(product.priceUnit.symbol);
            currencyCodeView.setText(product.priceUnit.symbolGlobal);
        }
    }
}
