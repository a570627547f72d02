/*
 * Runs the subscription purchase screen. It lists the Google Play subscription tiers with live
 * prices, starts purchases and confirms each one with the app's server. onCreate binds every view,
 * fills placeholder prices and connects the BillingClient; after a successful connection, a
 * background thread queries product details and active purchases, and their callbacks post price
 * updates and pending-purchase prompts back to the UI thread. A purchase result flows from
 * onPurchasesUpdated through handlePurchaseResult to verifyPurchase, which acknowledges the
 * purchase with Play only after the server accepts it. Users whose phone starts with "+90" can
 * also open a bank-transfer (EFT) info dialog.
 */
package com.jalralio.accountbook;

import I0.DefterApi;

import app.res.Anim;
import app.res.ColorIds;
import app.res.DrawableRes;
import app.res.LayoutIds;
import app.res.ResourceIds2;
import app.res.ViewIds;

import app.util.AccountSession;
import app.util.AppUtils;

import app.model.BankInfo;
import app.model.Subscription;
import app.model.User;
import app.model.Workspace;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.cardview.widget.CardView;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryProductDetailsResult;
import com.android.billingclient.api.QueryPurchasesParams;
import com.jalralio.accountbook.views.DialogBuilder;
import com.jalralio.accountbook.views.ListDialogView;
import com.jalralio.accountbook.views.VInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * Subscription purchase screen.
 *
 * Shows the subscription plans, current subscription status, and EFT payment info.
 */
public class ACPro extends BaseActivity implements PurchasesUpdatedListener {
    /**
     * Filled from the product-details callback, which may run off the UI thread. It stays null
     * until the first successful query, and launchBillingFlow treats null as "billing not ready"
     * and falls back to the EFT path.
     */
    private List productDetails = null; // List<ProductDetails>
    /**
     * Latest subscription purchases from queryPurchasesAsync. findPurchaseForSku scans it for the
     * subscription a new purchase should replace, and showPurchaseDialog adds the Play management
     * entry when it is non-empty.
     */
    private List purchases = null; // List<Purchase>
    /**
     * Set when the user leaves for the Play subscription screen. onResume clears it and re-queries
     * purchases once, so returning from any other screen does not start a query.
     */
    private boolean needsRefresh = false;
    private ArrayAdapter menuAdapter = null;
    private View featuresPanel = null;
    private ListView menuListView = null;
    private View bannerView = null;
    private Button closeFeaturesButton = null;
    private RelativeLayout moreFeaturesLayout = null;
    private Button showFeaturesButton = null;
    /**
     * Backing list for the features ListView. MenuAdapter reads its count and rows straight from
     * this list rather than from the ArrayAdapter's own storage, so replacing the list and calling
     * notifyDataSetChanged is what changes the rows shown.
     */
    private List menuItems = new ArrayList();
    private TextView titleView = null;
    private TextView subtitleView = null;
    private View homeSectionView = null;
    private Button purchaseHomeButton = null;
    private TextView homePriceView = null;
    private TextView homePeriodView = null;
    private View proSectionView = null;
    private CardView proCardView = null;
    private Button purchaseProButton = null;
    private TextView proPriceView = null;
    private TextView proPeriodView = null;
    private View propSectionView = null;
    private Button purchasePropButton = null;
    private TextView propPriceView = null;
    private TextView propPeriodView = null;
    private View megaSectionView = null;
    private Button purchaseMegaButton = null;
    private TextView megaPriceView = null;
    private TextView megaNoteView = null;
    private View bottomBarView = null;
    private View bossSectionView = null;
    private Button purchaseBossButton = null;
    private TextView bossPriceView = null;
    private TextView bossPeriodView = null;
    private TextView price5View = null;
    private View boss10SectionView = null;
    private Button purchaseBoss10Button = null;
    private TextView boss10PriceView = null;
    private TextView boss10PeriodView = null;
    private TextView price10View = null;
    private View boss100SectionView = null;
    private Button purchaseBoss100Button = null;
    private TextView boss100PriceView = null;
    private TextView price100View = null;
    private TextView statusView = null;
    private Button eftInfoButton = null;
    private TextView errorView = null;
    private BillingClient billingClient = null;
    /**
     * Passed as the source tag to handlePurchaseResult for every purchase in a purchase update.
     */
    private String purchaseSourceTag = "";
    private String purposeCode = ""; // log-only
    private String pageKey = "";
    /**
     * When the launch parameter carries a Workspace, getCurrentPlan returns it instead of the
     * current settings. All plan checks, the plan id sent to the server and the ownership test for
     * the mega offer then refer to that workspace.
     */
    private Workspace planOverride = null; // plan passed in by the caller
    /**
     * Selects the branch of updateSectionVisibility. It keeps "more_features" when no launch
     * parameter is given, and onCreate replaces any tag outside the five known ones with
     * "show_default".
     */
    private String featureTarget = "more_features";
    /**
     * Set by queryActiveSubscriptions, on standalone screens only, to an auto-renewing or
     * not-renewing note. showPurchaseDialog appends it on a new line when it is non-empty.
     */
    private String extraMessage = null; // appended to the subscription dialog message
    private boolean showBookPlan = false;
    /**
     * Lets only one server verification run at a time. verifyPurchase sets it before calling the
     * server and clears it first thing in the server callback; handlePurchaseResult rejects
     * purchases while it is true.
     */
    private boolean purchaseInFlight = false;

    /**
     * Handles the back press, closing the features panel first if open.
     */
    private void handleBack() {
        // The features overlay is treated as the first back step. One back press hides it, and a
        // second back press finishes the activity.
        if (moreFeaturesLayout.getVisibility() == View.VISIBLE) {
            moreFeaturesLayout.setVisibility(View.GONE);
        } else {
            finish();
        }
    }

    /**
     * Sends the purchase-completed analytics event with current subscription state details, including
     * whether the user is on a special plan or a standard plan with recency buckets.
     */
    private void logPurchaseCompleted() {
        // Every field starts as "none", so with no current user all four logged values are "none".
        // With a user but no stored subscription, the type id and source also stay "none".
        User current = appState().currentUser();
        String expireDateType = "none";
        String subscriptionTypeId = "none";
        String subscriptionSource = "none";
        String subscriptionStatus = "none";
        if (current != null) {
            Subscription sub = AccountSession.getSubscription();
            subscriptionTypeId = (sub == null) ? "none" : sub.receiptSubType;
            subscriptionSource = (sub == null) ? "none" : sub.receiptType;
            // Follows the code rather than the method name: when isSubscribed() returns true, the
            // status is logged as "expired" and the bucket counts days since the end date.
            // Example: an end date five days back gives since = 5, which fails since < 2 and
            // passes since < 8, so the bucket is "1week_before". A negative value, meaning an end
            // date still ahead, is logged as "oddly_future".
            if (appState().currentUser().isSubscribed()) {
                subscriptionStatus = "expired";
                if (sub != null && sub.endDate != null) {
                    long since = AppUtils.daysSince(sub.endDate);
                    if (since < 0) {
                        expireDateType = "oddly_future";
                    } else if (since < 2) {
                        expireDateType = "1day_before";
                    } else if (since < 8) {
                        expireDateType = "1week_before";
                    } else if (since < 31) {
                        expireDateType = "1month_before";
                    } else if (since < 366) {
                        expireDateType = "1year_before";
                    } else {
                        expireDateType = "more_than_1year_before";
                    }
                } else {
                    expireDateType = "unkown_before";
                }
            } else if (AccountSession.isSpecialPlan()) {
                // On a special plan, the type id is relabelled from the user's subscriptionState
                // through Subscription.typeLabel, replacing the receipt subtype read above.
                subscriptionTypeId = Subscription.typeLabel(appState().currentUser().subscriptionState);
                subscriptionStatus = "active";
                if (sub != null && sub.endDate != null) {
                    // Negating daysSince turns days since the end date into days remaining.
                    // Example: if daysSince returns -20, since becomes 20, which fails since < 8
                    // and passes since < 31, giving "remains_1month". An end date already in the
                    // past gives a negative value and "oddly_passed".
                    long since = -1 * AppUtils.daysSince(sub.endDate);
                    if (since < 0) {
                        expireDateType = "oddly_passed";
                    } else if (since < 1) {
                        expireDateType = "remains_1day";
                    } else if (since < 8) {
                        expireDateType = "remains_1week";
                    } else if (since < 31) {
                        expireDateType = "remains_1month";
                    } else if (since < 366) {
                        expireDateType = "remains_1year";
                    } else {
                        expireDateType = "remains_more_than_1year";
                    }
                } else {
                    expireDateType = "remains_unkown";
                }
            }
        }
        // Sends two events. The first carries the caller's purpose code and the four computed
        // status fields; the second only marks that the plan was activated.
        BaseActivity.logEvent(
                "Payment",
                "payment-source:" + purposeCode,
                "current-sub-status:" + subscriptionStatus,
                "current-sub-type-id:" + subscriptionTypeId,
                "current-subs-expire-date:" + expireDateType,
                "current-subs-source:" + subscriptionSource);
        BaseActivity.logEvent("Pro", "log:purchase-completed-pro-activated");
    }

    /**
     * Connects to the Google Play BillingClient and queries product details.
     */
    public void connectBillingClient() {
        // The activity itself is registered as the PurchasesUpdatedListener, so every result of a
        // launched billing flow comes back through onPurchasesUpdated. Pending purchases are
        // enabled for one-time products when the client is built.
        billingClient = BillingClient.newBuilder(this)
                .setListener(this)
                .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
                .build();
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // Response code 0 is BillingResponseCode.OK. The product query runs on a new
                // thread rather than inside this callback, and its own results are posted back to
                // the UI thread.
                if (billingResult.getResponseCode() == 0) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            queryProductDetails();
                        }
                    }).start();
                    BaseActivity.logEvent("Pro", "log:billing-service-connected");
                } else {
                    // A failed setup shows the billing error together with the numeric response
                    // code and debug message. productDetails stays null, so purchase buttons later
                    // take the EFT path.
                    ACPro.relayShowError(ACPro.this, ACPro.this.resolveString(ResourceIds2.billingError)
                            + ": "
                            + billingResult.getResponseCode()
                            + ": "
                            + billingResult.getDebugMessage());
                    BaseActivity.logEvent("Pro", "log:billing-service-finished");
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // On disconnection, the error text is shown and a "perror" note is written to the
                // account. The billingClient field keeps the disconnected client.
                ACPro.relayShowError(ACPro.this, ACPro.this.resolveString(ResourceIds2.billingError));
                AccountSession.updateAccount("perror", "not-connected", true);
                BaseActivity.logEvent("Pro", "log:billing-service-disconnected");
            }
        });
    }

    /**
     * Acknowledges a completed purchase with the Google Play store.
     */
    private void acknowledgePurchase(Purchase purchase) {
        // Purchase state 1 is PurchaseState.PURCHASED, so null and pending purchases are skipped,
        // as are purchases Play already reports as acknowledged. This is called only from
        // verifyPurchase after the server accepts the receipt, so a purchase is never acknowledged
        // before server verification.
        if (purchase != null && purchase.getPurchaseState() == 1) {
            if (!purchase.isAcknowledged()) {
                AcknowledgePurchaseParams params =
                        AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
                billingClient.acknowledgePurchase(params, new AcknowledgePurchaseResponseListener() {
                    @Override
                    public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                        // An OK response ends silently. Any other code shows a fixed error text,
                        // but the server-side activation that already happened is left in place.
                        if (billingResult.getResponseCode() == 0) {
                            return;
                        }
                        ACPro.relayShowError(ACPro.this, "PURCHASE ACKNOWLEDGE ERROR");
                    }
                });
            }
        }
    }

    /**
     * Receives the stored purchase data before verification; does nothing here.
     */
    public void onPurchaseDataReady(String purchaseData) {}

    /**
     * Launches the Google Play billing flow for the selected subscription SKU.
     */
    private void launchBillingFlow(String skuId) {
        // The phone-confirmation check comes before the billing-readiness check. An unconfirmed
        // user is sent to sign-up and never reaches Play, even when billing is ready.
        if (!appState().currentUser().phoneConfirmed) {
            promptSignup();
            return;
        }
        // Either the client was never built or the product query has not succeeded yet. The user
        // sees the billing error and, if their phone qualifies, the EFT dialog as an alternative.
        if (billingClient == null || productDetails == null) {
            showErrorMessage(resolveString(ResourceIds2.billingError));
            logEvent("Pro", "log:no-billing-clients");
            loadEftInfo();
            return;
        }
        ProductDetails foundDetails = null;
        // Picks the first product whose id equals skuId and whose first offer has a pricing phase.
        // A product with no usable offer counts as missing, and the click only logs an event.
        for (ProductDetails details : (List<ProductDetails>) productDetails) {
            ProductDetails.PricingPhase offer = findPricingPhase(details);
            if (offer != null && details.getProductId().equals(skuId)) {
                foundDetails = details;
                break;
            }
        }
        if (foundDetails == null) {
            logEvent("Pro", "log:no-billing-skudetails");
            return;
        }
        List productDetailsParamsList;
        // Uses the token of the first subscription offer, the same offer whose first pricing phase
        // supplied the price shown on screen.
        String offerToken = foundDetails
                .getSubscriptionOfferDetails()
                .get(0)
                .getOfferToken();
        productDetailsParamsList = Arrays.asList(
                BillingFlowParams.ProductDetailsParams.newBuilder()
                        .setProductDetails(foundDetails)
                        .setOfferToken(offerToken)
                        .build());
        BillingFlowParams.Builder billingFlowParamsBuilder = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(productDetailsParamsList);
        // When the user already holds a subscription this SKU replaces, its token is passed as the
        // old purchase token with replacement mode 5. Play then handles the flow as a change to
        // that subscription instead of opening a separate one.
        Purchase existingPurchase = findPurchaseForSku(skuId);
        if (existingPurchase != null) {
            billingFlowParamsBuilder.setSubscriptionUpdateParams(BillingFlowParams.SubscriptionUpdateParams.newBuilder()
                    .setOldPurchaseToken(existingPurchase.getPurchaseToken())
                    .setSubscriptionReplacementMode(5)
                    .build());
        }
        BillingFlowParams billingFlowParams = billingFlowParamsBuilder.build();
        // The flow's result does not come back here. It arrives later through onPurchasesUpdated.
        billingClient.launchBillingFlow(this, billingFlowParams);
    }

    /**
     * Finds an existing purchase that the given SKU would replace.
     */
    private Purchase findPurchaseForSku(String skuId) {
        // Only the first product id of each purchase is compared, and the first match in list
        // order wins. For the mega SKU, a purchase of any of the six listed ids is returned, mega
        // included; for any other SKU, the first purchase that is not mega is returned. Example:
        // with purchases [mega, pron], buying "bossn" skips mega and returns the pron purchase,
        // while buying "mega" returns the mega purchase.
        boolean isMega = skuId.equals("com.jalralio.accountbook.mega");
        if (AppUtils.sizeOf(purchases) > 0) {
            for (Purchase purchase : (List<Purchase>) purchases) {
                String purchasedSku = (String) AppUtils.getItemAt(purchase.getProducts(), 0);
                if (isMega) {
                    switch (purchasedSku) {
                        case "com.jalralio.accountbook.home":
                        case "com.jalralio.accountbook.mega":
                        case "com.jalralio.accountbook.pro2":
                        case "com.jalralio.accountbook.pron":
                        case "com.jalralio.accountbook.prop":
                        case "com.jalralio.accountbook.pro":
                            {
                                return purchase;
                            }
                    }
                } else if (!purchasedSku.equals("com.jalralio.accountbook.mega")) {
                    return purchase;
                }
            }
        }
        // Null means nothing is replaced, and launchBillingFlow starts a plain new subscription.
        return null;
    }

    /**
     * Returns the first pricing phase of the first subscription offer, or null if there is none.
     */
    private ProductDetails.PricingPhase findPricingPhase(
            ProductDetails details) {
        // Returns null instead of throwing when a product has no offers or its first offer has no
        // phases. Both updatePrices and launchBillingFlow use that null to skip the product. Only
        // phase 0 of offer 0 is ever read.
        List offerDetails =
                details.getSubscriptionOfferDetails();
        if (AppUtils.sizeOf(offerDetails) < 1) {
            return null;
        }
        ProductDetails.PricingPhases pricingPhases =
                ((ProductDetails.SubscriptionOfferDetails) offerDetails.get(0)).getPricingPhases();
        if (AppUtils.sizeOf(pricingPhases.getPricingPhaseList()) < 1) {
            return null;
        }
        return pricingPhases.getPricingPhaseList().get(0);
    }

    /**
     * Updates the price and period display views for each subscription tier.
     */
    private void updatePrices(boolean isInitial) {
        // The initial mode runs from onCreate before any product data exists and puts a "$"
        // placeholder in each price view. boss100 and mega get "$ " plus the lowercase per-month
        // label instead of the price format.
        if (isInitial) {
            homePriceView.setText(resolveFormattedString(ResourceIds2.priceFormat, "$"));
            proPriceView.setText(resolveFormattedString(ResourceIds2.priceFormat, "$"));
            propPriceView.setText(resolveFormattedString(ResourceIds2.priceFormat, "$"));
            bossPriceView.setText(resolveFormattedString(ResourceIds2.priceFormat, "$"));
            boss10PriceView.setText(resolveFormattedString(ResourceIds2.priceFormat, "$"));
            boss100PriceView.setText("$ "
                    + resolveString(ResourceIds2.perMonth).toLowerCase());
            megaPriceView.setText("$ "
                    + resolveString(ResourceIds2.perMonth).toLowerCase());
            return;
        }
        // Called with false only from the product-details callback, after productDetails has been
        // assigned.
        for (ProductDetails details : (List<ProductDetails>) productDetails) {
            ProductDetails.PricingPhase phase = findPricingPhase(details);
            if (phase == null) {
                continue;
            }
            String periodText = "";
            // Billing periods are ISO 8601 durations such as "P1M" or "P1Y". Any other period is
            // shown raw after the formatted price, and monthly prices leave periodText empty,
            // which blanks the period view.
            String billingPeriod = "" + phase.getBillingPeriod();
            String priceText;
            if (billingPeriod.equals("P1M")) {
                priceText = phase.getFormattedPrice() + " " + resolveString(ResourceIds2.perMonth);
            } else if (billingPeriod.equals("P1Y")) {
                // For yearly plans, micros divided by 1,000,000 give the yearly amount; that is
                // divided by 12 and rounded for the monthly line. Example: 119,990,000 micros
                // gives 119.99, then 9.999, which rounds to 10 and is shown as "10" plus the
                // currency code and the per-month label.
                priceText = resolveFormattedString(ResourceIds2.priceFormat, phase.getFormattedPrice());
                // yearly price shown as a monthly amount
                String monthlyAmount = "" + Math.round(phase.getPriceAmountMicros() / 1E06F / 12.0F);
                periodText = monthlyAmount + " " + phase.getPriceCurrencyCode() + " " + resolveString(ResourceIds2.perMonth);
            } else {
                priceText = phase.getFormattedPrice() + " " + phase.getBillingPeriod();
            }
            // Each product id writes to its own tier views. boss100 and mega get only the price
            // line. Ids other than the seven queried ones fall through to default and change
            // nothing.
            switch (details.getProductId()) {
                case "com.jalralio.accountbook.bossn":
                    bossPriceView.setText(priceText);
                    bossPeriodView.setText(periodText);
                    break;
                case "com.jalralio.accountbook.bossn100":
                    boss100PriceView.setText(priceText);
                    break;
                case "com.jalralio.accountbook.home":
                    homePriceView.setText(priceText);
                    homePeriodView.setText(periodText);
                    break;
                case "com.jalralio.accountbook.mega":
                    megaPriceView.setText(priceText);
                    break;
                case "com.jalralio.accountbook.pron":
                    proPriceView.setText(priceText);
                    proPeriodView.setText(periodText);
                    logEvent("Pro", "pro-price:" + phase.getFormattedPrice());
                    break;
                case "com.jalralio.accountbook.prop":
                    propPriceView.setText(priceText);
                    propPeriodView.setText(periodText);
                    break;
                case "com.jalralio.accountbook.bossn10":
                    boss10PriceView.setText(priceText);
                    boss10PeriodView.setText(periodText);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Queries ProductDetails from the Google Play Billing API and updates prices.
     */
    public void queryProductDetails() {
        // Runs on the background thread started by onBillingSetupFinished. All seven tiers are
        // requested as "subs" products in a single call.
        if (billingClient == null) return;
        List subscriptionProductList = Arrays.asList(QueryProductDetailsParams.Product.newBuilder()
                .setProductId("com.jalralio.accountbook.pron")
                .setProductType("subs")
                .build(), QueryProductDetailsParams.Product.newBuilder()
                .setProductId("com.jalralio.accountbook.home")
                .setProductType("subs")
                .build(), QueryProductDetailsParams.Product.newBuilder()
                .setProductId("com.jalralio.accountbook.prop")
                .setProductType("subs")
                .build(), QueryProductDetailsParams.Product.newBuilder()
                .setProductId("com.jalralio.accountbook.bossn")
                .setProductType("subs")
                .build(), QueryProductDetailsParams.Product.newBuilder()
                .setProductId("com.jalralio.accountbook.bossn10")
                .setProductType("subs")
                .build(), QueryProductDetailsParams.Product.newBuilder()
                .setProductId("com.jalralio.accountbook.bossn100")
                .setProductType("subs")
                .build(), QueryProductDetailsParams.Product.newBuilder()
                .setProductId("com.jalralio.accountbook.mega")
                .setProductType("subs")
                .build());
        QueryProductDetailsParams queryProductDetailsParams =
                QueryProductDetailsParams.newBuilder().setProductList(subscriptionProductList).build();
        billingClient.queryProductDetailsAsync(
                queryProductDetailsParams,
                new ProductDetailsResponseListener() {
                    @Override
                    public void onProductDetailsResponse(BillingResult billingResult, QueryProductDetailsResult productDetailsList) {
                        String responseCode;
                        if (billingResult.getResponseCode() == 0) {
                            // The list is stored directly, but the price views are updated through
                            // runOnUiThread. A failed query leaves productDetails as it was, and
                            // only the response code is logged.
                            productDetails = productDetailsList.getProductDetailsList();
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    ACPro.relayUpdatePrices(ACPro.this, false);
                                }
                            });
                            responseCode = "success";
                        } else {
                            responseCode = "fail-" + billingResult.getResponseCode();
                        }
                        logEvent("Pro", "billing-client-response-code:" + responseCode);
                    }
                });
        // Issued right after the details request, not after its response. The two queries
        // therefore run at the same time, and their callbacks may arrive in either order.
        queryActiveSubscriptions();
    }

    /**
     * Queries current subscription status from the Google Play Billing Client.
     */
    private void queryActiveSubscriptions() {
        // Returns quietly when no client has been built.
        if (billingClient == null) {
            return;
        }
        QueryPurchasesParams params =
                QueryPurchasesParams.newBuilder()
                        .setProductType("subs")
                        .build();
        billingClient.queryPurchasesAsync(
                params,
                new PurchasesResponseListener() {
                    @Override
                    public void onQueryPurchasesResponse(BillingResult billingResult, List purchaseList) {
                        // A successful result replaces purchases, even with an empty list. Only
                        // the first purchase is then examined. If Play has not acknowledged it
                        // yet, a dialog shows its product id and order id with a verify button
                        // that runs verifyPurchase, which acknowledges it once the server accepts
                        // it.
                        if (billingResult.getResponseCode() == 0) {
                            purchases = purchaseList;
                            if (AppUtils.sizeOf(purchases) > 0) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (!((Purchase) purchases.get(0)).isAcknowledged()) {
                                            String orderId = ((Purchase) purchases.get(0)).getOrderId();
                                            String productId = (String) AppUtils.getItemAt(((Purchase) purchases.get(0)).getProducts(), 0);
                                            DialogBuilder.create(ACPro.this, resolveString(ResourceIds2.subscription).toUpperCase(), productId + "\n" + orderId)
                                                    .addButton(ResourceIds2.verify, DrawableRes.iconVerify, new ListDialogView.ItemAction() {
                                                        @Override
                                                        public void run() {
                                                            ACPro.relayVerifyPurchase(ACPro.this, (Purchase) purchases.get(0));
                                                        }
                                                    })
                                                    .show();
                                        } else {
                                            // On standalone screens only, the renewal state of
                                            // that first purchase becomes extraMessage for the
                                            // subscription dialog.
                                            if (isStandalonePlan()) {
                                                if (((Purchase) purchases.get(0)).isAutoRenewing()) {
                                                    extraMessage = resolveString(ResourceIds2.subscriptionAutoRenewing);
                                                } else {
                                                    extraMessage = resolveString(ResourceIds2.subscriptionNotRenewing);
                                                }
                                            }
                                        }
                                    }
                                });
                            }
                        }
                    }
                });
    }

    /**
     * Sends a purchase to the server for verification and activates the plan on success.
     */
    private void verifyPurchase(Purchase purchase) {
        // The receipt JSON is Base64 encoded without line breaks. If encoding throws, a "pverify"
        // note is written to the account, base64Data stays null and the method carries on.
        String base64Data = null;
        try {
            base64Data = Base64.encodeToString(purchase.getOriginalJson().getBytes("UTF-8"), Base64.NO_WRAP);
        } catch (Exception e) {
            AccountSession.updateAccount("pverify", "fail:data b64:" + AppUtils.formatIsoDate(new Date()), true);
            logEvent("Pro", "log:purchase-data-b64-error");
        }
        String signature = purchase.getSignature();
        // The in-flight check comes after encoding and reading the signature. A second call made
        // while a verification is pending returns without a server request or any message.
        if (purchaseInFlight) {
            return;
        }
        purchaseInFlight = true;

        onPurchaseDataReady(AppUtils.getPrefString("purchase_data") + "---" + AppUtils.getPrefString("purchase_signature"));
        // The server receives the encoded receipt, Play's signature and the id of the plan from
        // getCurrentPlan, so a purchase made with a planOverride is tied to the caller's
        // workspace.
        getStorage().verifyPurchaseReceipt(base64Data, signature, getCurrentPlan().id, new DefterApi.Callback() {
            @Override
            public void onResult(Object callbackResult) {

                handleResult((User) callbackResult);
            }

            public void handleResult(User verifyResult) {
                // Cleared before anything else, so a later purchase can be verified whatever this
                // result was.
                purchaseInFlight = false;
                // Follows the code: the success branch runs when the result is non-null and
                // isUnknownError() returns true. It acknowledges with Play, resets the period
                // flags, logs the event, refreshes the user in the background, and shows a success
                // dialog whose button returns RESULT_OK with the launching intent and closes the
                // screen.
                if (verifyResult != null && verifyResult.isUnknownError()) {
                    relayAcknowledgePurchase(ACPro.this, purchase);
                    appState().getPeriod().resetFlags();
                    relayLogPurchaseCompleted(ACPro.this);
                    getStorage().getUser(false, new DefterApi.Callback() {
                        @Override
                        public void onResult(Object callbackResult) {

                            handleResult((User) callbackResult);
                        }

                        public void handleResult(User user) {
                            // The refreshed user replaces the app state's user only under the same
                            // isUnknownError() check. The success dialog does not wait for this
                            // refresh.
                            if (user.isUnknownError()) {
                                appState().setUser(user);
                            }
                        }
                    });
                    DialogBuilder.showDialog(ACPro.this, resolveString(ResourceIds2.success), resolveString(ResourceIds2.purchaseCompleted), new ListDialogView.ItemAction() {
                        @Override
                        public void run() {
                            Intent data = getIntent();
                            setResult(RESULT_OK, data);
                            finish();
                        }
                    });
                } else {
                    // On failure, a "pverify" note records the server's error message (or "??"
                    // when there is no result) with the current ISO time. The purchase is left
                    // unacknowledged, which is the state queryActiveSubscriptions offers to verify
                    // when it is the first purchase listed.
                    AccountSession.updateAccount("pverify", "failed:server:" + ((verifyResult != null) ? verifyResult.errorMessage : "??") + ": " + AppUtils.formatIsoDate(new Date()), true);
                    logEvent("Pro", "log:purchase-completed-pro-error");
                    showError(verifyResult, "Pro");

                    relayShowError(ACPro.this, resolveString(ResourceIds2.billingError));
                }
            }
        });
    }

    /**
     * Updates the subscription status shown in the header area.
     */
    private void updateHeaderStatus() {
        AppUtils.isEmpty(pageKey);
        // The header label and button are looked up on each call rather than kept in fields.
        TextView headerPriceText = (TextView) findViewById(ViewIds.headerLabel);
        Button headerButton = (Button) findViewById(ViewIds.headerButton);

        // Computed by the current plan (the override when set) for the current user. This value,
        // not the raw subscriptionState, supplies the label in the special-plan case.
        int effectiveSubs = getCurrentPlan().resolveSubsType(appState().currentUser());
        // Three cases. A special plan shows the banner as the current plan, and its button opens
        // the subscription dialog. When isSubscribed() is true and a subscription is stored, the
        // banner shows it as the previous plan, and the button shows the formatted end date.
        // Otherwise the banner is hidden and the button gets no listener.
        if (AccountSession.isSpecialPlan()) {
            bannerView.setVisibility(View.VISIBLE);
            headerPriceText.setText(ResourceIds2.currentPlan);

            statusView.setText(Subscription.typeLabel(effectiveSubs));
            headerButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    relayShowDialog(ACPro.this, AccountSession.getSubscriptionLabel(true));
                }
            });
        } else if (appState().currentUser().isSubscribed() && AccountSession.getSubscription() != null) {
            bannerView.setVisibility(View.VISIBLE);
            headerPriceText.setText(ResourceIds2.previousPlan);
            statusView.setText(Subscription.typeLabel(AccountSession.getPlanLimit()));
            // The subscription is captured once in a final local, so a click shows the end date as
            // it was when the header was built.
            final Subscription finalSub = AccountSession.getSubscription();
            if (finalSub != null) {
                headerButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        relayShowDialog(ACPro.this, AppUtils.formatDate(finalSub.endDate));
                    }
                });
            }
        } else {
            bannerView.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the subscription dialog, with a Google Play management entry when a subscription exists.
     */
    private void showPurchaseDialog(String statusLabel) {
        // Example: the label "PRO" with extraMessage set to the renewing note gives "PRO\n"
        // followed by that note. A null or empty extraMessage leaves the label alone.
        String dialogMessage = statusLabel;
        if (!AppUtils.isEmpty(extraMessage)) {
            dialogMessage = statusLabel + "\n" + extraMessage;
        }
        DialogBuilder db = new DialogBuilder(this, resolveString(ResourceIds2.subscription).toUpperCase(), dialogMessage);

        // The management entry appears when the account has a valid subscription or Play reported
        // any purchase, so a purchase the server has not recorded yet still gets it.
        boolean hasSubscription = AccountSession.isSubscriptionValid() || AppUtils.sizeOf(purchases) > 0;
        if (hasSubscription) {
            db.addItem(new ListDialogView.ListItem(resolveString(ResourceIds2.manageSubscription), "Google Play", "", DrawableRes.iconGooglePlay, new ListDialogView.ItemAction() {
                @Override
                public void run() {
                    // Opens Play's subscription screen for the stored receipt subtype, or for an
                    // empty id when nothing is stored. needsRefresh makes onResume re-query
                    // purchases when the user comes back.
                    VInfo.openSubscriptions(ACPro.this, (AccountSession.getSubscription() != null) ? AccountSession.getSubscription().receiptSubType : "");
                    needsRefresh = true;
                    BaseActivity.logEvent("Pro", "action:android-subs");
                }
            }));
        }
        db.dismiss().show();
    }

    /**
     * Prompts the user to sign up if not already confirmed.
     */
    private void promptSignup() {
        // Reached when launchBillingFlow finds the phone unconfirmed. The register screen opens
        // only if the account is not already confirmed, and the purchase is not resumed after
        // sign-up, so the user has to press the tier button again.
        if (!AccountSession.isConfirmed()) {
            logEvent("Pro", "log:show-signup");
            ACRegister.startForPurpose(this, true, "pro", new DefterApi.Callback() {
                @Override
                public void onResult(Object callbackResult) {

                    handleResult((ACRegister.RegisterArgs) callbackResult);
                }

                public void handleResult(ACRegister.RegisterArgs result) {
                    if (result != null && result.resultOk) {
                        AccountSession.isConfirmed();
                    }
                }
            });
        }
    }

    /**
     * Fades in a view with a delay.
     */
    private void fadeInView(View view, int delayMs) {
        // The view is made INVISIBLE at once rather than GONE, so it keeps its space during the
        // delay and the sections do not shift as they appear. After delayMs on the main looper, it
        // becomes visible with a 700 ms fade.
        view.setVisibility(View.INVISIBLE);
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                view.setVisibility(View.VISIBLE);
                Animation anim = AnimationUtils.loadAnimation(ACPro.this, Anim.fadeIn);
                anim.setDuration(700);
                view.startAnimation(anim);
            }
        }, delayMs);
    }

    /**
     * Updates section visibility based on the current plan and subscription state.
     */
    private void updateSectionVisibility() {
        // isActive matters only in the default branch, where it hides the section of the tier
        // matching the user's state while the subscription is valid.
        boolean isActive = AccountSession.isSubscriptionValid();
        int effectiveSubs = getCurrentPlan().resolveSubsType(appState().currentUser());

        // Each show flag drives one section below. showXPlusAll later expands to all three boss
        // sections, showXPlusTitle switches to the upgrade title and hides the features panel, and
        // showBlankTitle replaces the titles with the already-subscribed note.
        boolean showPlusAll = false; // mega section
        boolean showPro = false;
        boolean showHome = false;
        boolean showProp = false;
        boolean showXPlus = false; // boss section
        boolean showXPlus10 = false;
        boolean showXPlus100 = false;
        boolean showXPlusAll = false; // all boss sections
        boolean showXPlusTitle = false;
        boolean showBlankTitle = false;

        // States are compared as plain integers (1 to 6, 101, 102), taken from effectiveSubs in
        // most branches. Any value not listed falls to that branch's default.
        switch (featureTarget) {
            case "book_share":
                // "book_share": state 1 offers mega, prop and all boss sections with the upgrade
                // title; states 2 to 6 show only the already-subscribed note; any other state
                // offers mega, prop and boss, plus home when the plan size is Home.
                switch (effectiveSubs) {
                    case 1:
                        showPlusAll = true;
                        showProp = true;
                        showXPlusAll = true;
                        showXPlusTitle = true;
                        break;
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                        showBlankTitle = true;
                        break;
                    default:
                        showHome = getCurrentPlan().planSize == Workspace.PlanSize.Home;
                        showPlusAll = true;
                        showProp = true;
                        showXPlusAll = true;
                        break;
                }
                break;
            case "book_upgrade":
                // "book_upgrade": 101 shows only the note; states 1 and 6 offer mega and prop with
                // the upgrade title; states 2 to 5 offer mega alone with that title; other states
                // offer home or pro by plan size, plus prop and mega.
                switch (effectiveSubs) {
                    case 101:
                        showBlankTitle = true;
                        break;
                    case 1:
                    case 6:
                        showPlusAll = true;
                        showProp = true;
                        showXPlusTitle = true;
                        break;
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                        showPlusAll = true;
                        showXPlusTitle = true;
                        break;
                    default:
                        if (getCurrentPlan().planSize == Workspace.PlanSize.Home) {
                            showHome = true;
                        } else {
                            showPro = true;
                        }
                        showProp = true;
                        showPlusAll = true;
                        break;
                }
                break;
            case "more_account":
                // "more_account": 101 shows only the note; states 1 to 5 offer mega with the
                // upgrade title; state 6 adds prop and all boss sections; other states offer
                // everything, with home only on Home-size plans.
                switch (effectiveSubs) {
                    case 101:
                        showBlankTitle = true;
                        break;
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                        showPlusAll = true;
                        showXPlusTitle = true;
                        break;
                    case 6:
                        showPlusAll = true;
                        showProp = true;
                        showXPlusAll = true;
                        showXPlusTitle = true;
                        break;
                    default:
                        showHome = getCurrentPlan().planSize == Workspace.PlanSize.Home;
                        showPlusAll = true;
                        showPro = true;
                        showProp = true;
                        showXPlusAll = true;
                        break;
                }
                break;
            case "more_book":
                showBookPlan = true;
                // "more_book" switches on the user's raw subscriptionState instead of
                // effectiveSubs, so a planOverride does not change its choice. Example: state 2
                // shows boss10 and boss100 with the upgrade title, state 3 shows only boss100, and
                // state 4 shows the already-subscribed note.
                switch (appState().currentUser().subscriptionState) {
                    case 1:
                    case 5:
                    case 6:
                        showXPlusAll = true;
                        showXPlusTitle = true;
                        break;
                    case 2:
                        showXPlus10 = true;
                        showXPlus100 = true;
                        showXPlusTitle = true;
                        break;
                    case 3:
                        showXPlus100 = true;
                        showXPlusTitle = true;
                        break;
                    case 4:
                        showBlankTitle = true;
                        break;
                    default:
                        showXPlusAll = true;
                        break;
                }
                break;
            case "more_features":
                // "more_features" shows only the already-subscribed note for every listed state.
                // Any other state gets the full offer list.
                switch (effectiveSubs) {
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                    case 101:
                    case 102:
                        showBlankTitle = true;
                        break;
                    default:
                        showHome = getCurrentPlan().planSize == Workspace.PlanSize.Home;
                        showPlusAll = true;
                        showPro = true;
                        showProp = true;
                        showXPlusAll = true;
                        break;
                }
                break;
            default:
                // Default branch, reached by "show_default": each listed state hides its own
                // tier's section while isActive is true and always shows the other sections
                // listed. Example: state 3 with a valid subscription shows mega and boss100 but
                // not boss10; with an invalid one, boss10 appears too.
                switch (appState().currentUser().subscriptionState) {
                    case 101:
                        showPlusAll = !isActive;
                        break;
                    case 1:
                        showPro = !isActive;
                        showPlusAll = true;
                        showProp = true;
                        showXPlusAll = true;
                        break;
                    case 2:
                        showXPlus = !isActive;
                        showPlusAll = true;
                        showXPlus10 = true;
                        showXPlus100 = true;
                        break;
                    case 3:
                        showXPlus10 = !isActive;
                        showPlusAll = true;
                        showXPlus100 = true;
                        break;
                    case 4:
                        showXPlus100 = !isActive;
                        showPlusAll = true;
                        break;
                    case 5:
                        showProp = !isActive;
                        showPlusAll = true;
                        showXPlusAll = true;
                        break;
                    case 6:
                        showHome = !isActive;
                        showPlusAll = true;
                        showProp = true;
                        showXPlusAll = true;
                        break;
                    default:
                        showHome = getCurrentPlan().planSize == Workspace.PlanSize.Home;
                        // With an unlisted state but isSubscribed() true, the stored
                        // subscription's type turns on its matching section. The full offer list
                        // is set right after, so this mainly matters for the home flag on non-Home
                        // plans.
                        if (appState().currentUser().isSubscribed()) {
                            Subscription sub = AccountSession.getSubscription();
                            if (sub != null) {
                                switch (sub.subscriptionType) {
                                    case 2:
                                        showXPlus = true;
                                        break;
                                    case 3:
                                        showXPlus10 = true;
                                        break;
                                    case 4:
                                        showXPlus100 = true;
                                        break;
                                    case 6:
                                        showHome = true;
                                        break;
                                    default:
                                        break;
                                }
                            }
                        }
                        showPlusAll = true;
                        showPro = true;
                        showProp = true;
                        showXPlusAll = true;
                        break;
                }
                break;
        }

        // These overrides run after the switch, so they win over every branch. Mega is hidden when
        // the plan's subscription is a Google Play one of type 101.
        if (showPlusAll) {
            // hide the mega offer when the plan already has a Google Play subscription of type 101
            Subscription planSubscription = getCurrentPlan().findSubscription(null);
            boolean onPlayPlan = planSubscription != null && planSubscription.isGooglePlay()
                    && planSubscription.subscriptionType == 101;
            showPlusAll = !onPlayPlan;
        }
        // showXPlusAll only ever adds sections. Individual boss flags set by a branch remain when
        // it is false.
        if (showXPlusAll) {
            showXPlus = true;
            showXPlus100 = true;
            showXPlus10 = true;
        }

        // Home-size plans never show the pro, home or prop sections, even when a branch asked for
        // them.
        if (getCurrentPlan().isHomeSize()) {
            showPro = false;
            showHome = false;
            showProp = false;
        }
        // Mega is offered only when the plan's userId equals the current user's userId.
        if (getCurrentPlan().userId != appState().currentUser().userId) {
            showPlusAll = false;
        }

        // Sections appear in a staggered order. Pro starts at 500 ms, and each later visible
        // section adds 200 ms. Example: pro, prop and mega visible get 500, 700 and 900 ms; with
        // pro hidden and home visible, home gets 700.
        int displayDelay = 500;

        // show sections one by one with fade-in
        if (showPro) {
            fadeInView(proSectionView, displayDelay);
        } else {
            proSectionView.setVisibility(View.GONE);
        }

        if (showHome) {
            displayDelay += 200;
            fadeInView(homeSectionView, displayDelay);
        } else {
            homeSectionView.setVisibility(View.GONE);
        }

        if (showProp) {
            displayDelay += 200;
            fadeInView(propSectionView, displayDelay);
        } else {
            propSectionView.setVisibility(View.GONE);
        }

        if (showPlusAll) {
            displayDelay += 200;
            fadeInView(megaSectionView, displayDelay);

            // The mega note shows the plan name only for subscriptionState 2, 3 or 4. Otherwise it
            // is removed from the layout.
            int subsType = appState().currentUser().subscriptionState;
            if (subsType == 2 || subsType == 3 || subsType == 4) {
                megaNoteView.setText(getCurrentPlan().name);
            } else {
                megaNoteView.setVisibility(View.GONE);
            }
        } else {
            megaSectionView.setVisibility(View.GONE);
        }

        if (showXPlus) {
            displayDelay += 200;
            fadeInView(bossSectionView, displayDelay);
        } else {
            bossSectionView.setVisibility(View.GONE);
        }

        if (showXPlus10) {
            displayDelay += 200;
            fadeInView(boss10SectionView, displayDelay);
        } else {
            boss10SectionView.setVisibility(View.GONE);
        }

        if (showXPlus100) {
            displayDelay += 200;
            fadeInView(boss100SectionView, displayDelay);
        } else {
            boss100SectionView.setVisibility(View.GONE);
        }

        // The bottom bar appears only when at least one boss section does.
        if (showXPlus || showXPlus10 || showXPlus100) {
            bottomBarView.setVisibility(View.VISIBLE);
        } else {
            bottomBarView.setVisibility(View.GONE);
        }

        // show titles
        subtitleView.setTextColor(colorOf(ColorIds.subtitleText));
        subtitleView.setAlpha(0.8f);
        // The upgrade title hides the features panel; the normal title shows it. Both keep the
        // subtitle visible with its own text.
        if (showXPlusTitle) {
            titleView.setText(resolveString(ResourceIds2.upgradeTitle).toUpperCase());
            featuresPanel.setVisibility(View.GONE);
            subtitleView.setVisibility(View.VISIBLE);
            subtitleView.setText(ResourceIds2.upgradeSubtitle);
        } else {
            titleView.setText(ResourceIds2.proTitle);
            featuresPanel.setVisibility(View.VISIBLE);

            subtitleView.setVisibility(View.VISIBLE);
            subtitleView.setText(ResourceIds2.proSubtitle);
        }

        // show current page title
        if (showBlankTitle) {
            // Runs after the title choice and overrides it: the features panel, the title and the
            // EFT button are hidden whatever showXPlusTitle chose.
            featuresPanel.setVisibility(View.GONE);
            titleView.setVisibility(View.GONE);

            subtitleView.setVisibility(View.VISIBLE);
            subtitleView.setText(ResourceIds2.alreadySubscribedNote);
            eftInfoButton.setVisibility(View.GONE);
        }

        // highlights section
        menuItems = new ArrayList();
        // Rows are rebuilt from scratch on each call. Header rows (isHeader true, icon 0) separate
        // the highlights from the subscription details, and the plan highlight's text differs for
        // Home-size plans.
        menuItems.add(new MenuItem2(resolveString(ResourceIds2.highlightsHeader), null, 0, true));
        if (getCurrentPlan().planSize == Workspace.PlanSize.Home) {
            menuItems.add(new MenuItem2(resolveString(ResourceIds2.highlightPlanTitle), resolveString(ResourceIds2.highlightPlanHomeText), DrawableRes.iconHighlightPlan, false));
        } else {
            menuItems.add(new MenuItem2(resolveString(ResourceIds2.highlightPlanTitle), resolveString(ResourceIds2.highlightPlanText), DrawableRes.iconHighlightPlan, false));
        }
        menuItems.add(new MenuItem2(resolveString(ResourceIds2.highlightSecondTitle), resolveString(ResourceIds2.highlightSecondText), DrawableRes.iconHighlightSecond, false));
        menuItems.add(new MenuItem2(resolveString(ResourceIds2.highlightThirdTitle), resolveString(ResourceIds2.highlightThirdText), DrawableRes.iconHighlightThird, false));
        menuItems.add(new MenuItem2(resolveString(ResourceIds2.highlightFourthTitle), resolveString(ResourceIds2.highlightFourthText), DrawableRes.iconHighlightFourth, false));
        menuItems.add(new MenuItem2(resolveString(ResourceIds2.highlightFifthTitle), resolveString(ResourceIds2.highlightFifthText), DrawableRes.iconHighlightFifth, false));
        menuItems.add(new MenuItem2(resolveString(ResourceIds2.subscription).toUpperCase(), null, 0, true));

        // subscription details
        menuItems.add(new MenuItem2(resolveString(ResourceIds2.subscriptionInfoTitle), resolveString(ResourceIds2.subscriptionInfoText), DrawableRes.iconHighlightThird, false));
        // A single feature-table row with flags false, true, true, true and true. getItemViewType
        // reports it as type 2.
        menuItems.add(new MenuItem2(new FeatureRow(false, true, true, true, true)));
        // Home-size plans get a "HOME: 50" line in front of the "PRO, BOSS, BOOK: 500" limit text.
        menuItems.add(new MenuItem2(resolveString(ResourceIds2.limitTitle),
                ((getCurrentPlan().planSize == Workspace.PlanSize.Home) ? "HOME: 50\n" : "")
                        + "PRO, BOSS, BOOK: 500",
                DrawableRes.iconLimit, false));

        // The adapter's own list is never filled, so clear() leaves it empty. notifyDataSetChanged
        // makes the ListView call getCount and getView again, and those read the new menuItems.
        menuAdapter.clear();
        menuAdapter.notifyDataSetChanged();
    }

    /**
     * True unless the screen was opened for one of the feature-specific targets.
     */
    public boolean isStandalonePlan() {
        // "book_upgrade" and "show_default" count as standalone. On those screens,
        // queryActiveSubscriptions sets the renewal note.
        switch (featureTarget) {
            case "more_features":
            case "book_share":
            case "more_account":
            case "more_book":
                return false;
            default:
                return true;
        }
    }

    /**
     * Handles Google Play Billing purchase updates.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List updatedPurchases) {
        // Each purchase in a successful update goes to handlePurchaseResult, which checks
        // purchaseInFlight before verifying. An OK code with a null list, or any other response
        // code, leads to loadEftInfo, which shows nothing to users without a "+90" phone.
        if (billingResult.getResponseCode() == 0 && updatedPurchases != null) {
            for (Purchase purchase : (List<Purchase>) updatedPurchases) {
                handlePurchaseResult(purchase, purchaseSourceTag);
            }
        } else if (billingResult.getResponseCode() == 1) loadEftInfo();
        else {
            loadEftInfo();
        }
    }

    /**
     * Processes a completed purchase by validating with the server.
     */
    private void handlePurchaseResult(Purchase purchase, String sourceTag) {
        // A null purchase, or one arriving while a verification is running, writes a "pverify"
        // no-data note to the account and shows a generic error dialog instead of verifying.
        if (purchaseInFlight || purchase == null) {
            AccountSession.updateAccount("pverify", "fail:no-data:" + AppUtils.formatIsoDate(new Date()), true);
            logEvent("Pro", "log:purchase-data-error");

            DialogBuilder.showDialog(this, resolveString(ResourceIds2.purchaseErrorTitle), "purchase error", null);
        } else {
            verifyPurchase(purchase);
        }
    }

    /**
     * Shows the EFT bank info dialog.
     */
    private void showEftInfoDialog(BankInfo info) {
        // Nothing is shown when bankContent is empty. Title, content and bank name are copied into
        // the inflated layout.
        if (!AppUtils.isEmpty(info.bankContent)) {
            logEvent("Pro", "log:show-EFT-info");
            Dialog dialog = AppUtils.createDialog(this);
            LayoutInflater ly = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = ly.inflate(LayoutIds.dialogBankInfo, null, false);
            TextView tv;
            tv = view.findViewById(ViewIds.bankTitleText);
            tv.setText(info.bankTitle);
            tv = view.findViewById(ViewIds.bankContentText);
            tv.setText(info.bankContent);
            tv = view.findViewById(ViewIds.bankNameText);
            tv.setText(info.bankName);
            Button copyButton = view.findViewById(ViewIds.copyIbanButton);
            // With no IBAN, the copy button is hidden. Otherwise it puts the IBAN on the clipboard
            // under the label "IBAN", closes the dialog and logs the action.
            if (AppUtils.isEmpty(info.iban)) {
                copyButton.setVisibility(View.GONE);
            } else {
                copyButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                        ClipData clip = ClipData.newPlainText("IBAN", info.iban);
                        clipboard.setPrimaryClip(clip);
                        dialog.dismiss();
                        logEvent("Pro", "action:copy-iban");
                    }
                });
            }
            dialog.setContentView(view);
            dialog.setTitle("");
            // Skipped when the activity is finishing, since the server reply can arrive after the
            // user has left the screen.
            if (!isFinishing()) dialog.show();
        }
    }

    /**
     * Displays a non-empty error message on the UI thread.
     */
    private void showErrorMessage(final String message) {
        // Callable from any thread because it posts to the UI thread, which the billing callbacks
        // rely on. A null or empty message leaves the error view unchanged, so it stays hidden if
        // no message was ever shown.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!AppUtils.isEmpty(message)) {
                    errorView.setText(message);
                    errorView.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * Loads EFT/bank payment info for Türkiye users.
     */
    private void loadEftInfo() {
        // Reached from the EFT button and from the failed or unavailable billing paths. Users
        // without a "+90" phone get nothing.
        if (!isTurkishNumber()) {
            return;
        }
        getStorage().getBankHelp(new DefterApi.Callback() {
            @Override
            public void onResult(Object callbackResult) {

                handleResult((BankInfo) callbackResult);
            }

            public void handleResult(final BankInfo result) {

                // The reply is handled on the UI thread, and the dialog opens only when
                // isUnknownError() returns true on the result.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (result.isUnknownError()) {
                            relayShowEftInfo(ACPro.this, result);
                        }
                    }
                });
            }
        });
    }

    /**
     * Whether the user has a Turkish phone number (+90).
     */
    private boolean isTurkishNumber() {
        // A null phone counts as false. The same check decides whether onCreate shows the EFT
        // button.
        return appState().currentUser().phone != null && appState().currentUser().phone.startsWith("+90");
    }

    /**
     * Returns the current plan, using the plan passed in by the caller if set.
     */
    private Workspace getCurrentPlan() {
        // Every plan-dependent check on this screen goes through this, so setting planOverride in
        // onCreate redirects all of them at once.
        return (planOverride != null) ? planOverride : currentSettings();
    }

    /**
     * List adapter for the features menu list.
     */
    private class MenuAdapter extends ArrayAdapter {
        public MenuAdapter() {
            // Built with an empty list. The count and rows come from the outer menuItems, and
            // getView inflates its own layouts for each row type.
            super(ACPro.this, LayoutIds.proListItem, new ArrayList());
        }

        @Override
        public int getViewTypeCount() {
            // Three view types keep the ListView from handing a recycled header view to a feature
            // row: 0 for feature rows, 1 for headers, 2 for the feature table.
            return 3;
        }

        @Override
        public int getItemViewType(int position) {
            // An out-of-range position reports type 0 instead of throwing.
            if (menuItems == null || position >= menuItems.size()) {
                return 0;
            }
            MenuItem2 item = (MenuItem2) menuItems.get(position);
            if (item.isHeader) return 1;
            else if (item.featureRow != null) return 2;
            return 0;
        }

        @Override
        public boolean isEnabled(int position) {
            // No row responds to taps or shows a selection highlight.
            return false;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            int type = getItemViewType(position);
            // convertView is reused only for the same type because getItemViewType matches it.
            // Headers bind only the title; feature rows bind the icon, title and subtitle.
            MenuItem2 item = (MenuItem2) menuItems.get(position);
            switch (type) {
                case 2:
                    if (convertView == null) {
                        convertView = getLayoutInflater().inflate(LayoutIds.proFeatureTableItem, parent, false);
                    }
                    break;
                case 1:
                    if (convertView == null) {
                        convertView = getLayoutInflater().inflate(LayoutIds.proHeaderItem, parent, false);
                    }
                    TextView tv = convertView.findViewById(ViewIds.headerItemTitle);
                    tv.setText(item.title);
                    break;
                case 0:
                    if (convertView == null) {
                        convertView = getLayoutInflater().inflate(LayoutIds.proFeatureItem, parent, false);
                    }
                    TextView title = convertView.findViewById(ViewIds.itemTitle);
                    TextView description = convertView.findViewById(ViewIds.itemSubtitle);
                    ImageView iconView = convertView.findViewById(ViewIds.itemIcon);
                    // An icon id of 0 makes the icon INVISIBLE rather than GONE, which keeps the
                    // text aligned with rows that have icons.
                    if (item.iconRes == 0) {
                        iconView.setVisibility(View.INVISIBLE);
                    } else {
                        iconView.setVisibility(View.VISIBLE);
                        iconView.setImageResource(item.iconRes);
                    }
                    title.setText(item.title);
                    description.setText(item.subtitle);
                    break;
            }
            return convertView;
        }

        @Override
        public int getCount() {
            return menuItems.size();
        }
    }

    /**
     * Feature highlight item in the menu list.
     */
    private class MenuItem2 {
        /**
         * Two shapes share this class. Title rows are built with title, subtitle, icon and header
         * flag; the table row is built from a FeatureRow and keeps the default empty title. The
         * adapter checks isHeader before featureRow.
         */
        public String title = "";
        public String subtitle = "";
        public int iconRes = 0;
        public boolean isHeader = false;
        public FeatureRow featureRow = null;

        public MenuItem2(FeatureRow row) {
            featureRow = row;
        }

        public MenuItem2(String title, String subtitle, int iconRes, boolean header) {
            this.title = title;
            this.subtitle = subtitle;
            this.iconRes = iconRes;
            isHeader = header;
        }
    }

    /**
     * Row of feature availability checkmarks for each tier.
     */
    private class FeatureRow {
        /**
         * Five flags, assigned positionally by the constructor.
         */
        public boolean rowFlag1 = false;
        public boolean rowFlag2 = false;
        public boolean rowFlag3 = false;
        public boolean rowFlag4 = false;
        public boolean rowFlag5 = false;

        public FeatureRow(boolean v1, boolean v2, boolean v3, boolean v4, boolean v5) {
            rowFlag1 = v1;
            rowFlag2 = v2;
            rowFlag3 = v3;
            rowFlag4 = v4;
            rowFlag5 = v5;
        }
    }

    /**
     * Creates the Pro activity, sets up billing client, and initializes UI.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters: layout and status bar, launch parameter, view lookups, placeholder
        // prices, billing connection, listeners, tag normalization, then header and sections. The
        // view lookups must come before updatePrices(true) and the two update calls, which write
        // to those views.
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.activityPro);
        applyStatusBarColor(ColorIds.statusBar);

        // A launch parameter may carry a Workspace that overrides the plan, a message logged as
        // the purpose code, and a tag that becomes featureTarget. With no parameter, all three
        // defaults stay.
        currentParam = readParam();
        if (currentParam != null) {
            if (currentParam.data != null && currentParam.data instanceof Workspace) {
                planOverride = (Workspace) currentParam.data;
            }
            purposeCode = currentParam.message;
            BaseActivity.logEvent("Pro", "purpose:" + purposeCode);

            featureTarget = currentParam.tag;
        }

        // init menu
        menuListView = (ListView) findViewById(ViewIds.menuList);
        menuAdapter = new MenuAdapter();
        menuListView.setAdapter(menuAdapter);

        featuresPanel = (View) findViewById(ViewIds.featuresPanel);
        moreFeaturesLayout = (RelativeLayout) findViewById(ViewIds.moreFeaturesLayout);
        bannerView = (View) findViewById(ViewIds.bannerView);
        closeFeaturesButton = (Button) findViewById(ViewIds.closeFeaturesButton);
        showFeaturesButton = (Button) findViewById(ViewIds.showFeaturesButton);
        titleView = (TextView) findViewById(ViewIds.titleText);
        subtitleView = (TextView) findViewById(ViewIds.subtitleText);

        // init section variables
        homeSectionView = (View) findViewById(ViewIds.homeSection);
        purchaseHomeButton = (Button) findViewById(ViewIds.purchaseHomeButton);
        homePriceView = (TextView) findViewById(ViewIds.homePrice);
        homePeriodView = (TextView) findViewById(ViewIds.homePeriod);
        proSectionView = (View) findViewById(ViewIds.proSection);
        purchaseProButton = (Button) findViewById(ViewIds.purchaseProButton);
        proPriceView = (TextView) findViewById(ViewIds.proPrice);
        proPeriodView = (TextView) findViewById(ViewIds.proPeriod);
        propSectionView = (View) findViewById(ViewIds.propSection);
        purchasePropButton = (Button) findViewById(ViewIds.purchasePropButton);
        propPriceView = (TextView) findViewById(ViewIds.propPrice);
        propPeriodView = (TextView) findViewById(ViewIds.propPeriod);
        megaSectionView = (View) findViewById(ViewIds.megaSection);
        megaPriceView = (TextView) findViewById(ViewIds.megaPrice);
        megaNoteView = (TextView) findViewById(ViewIds.megaNote);
        purchaseMegaButton = (Button) findViewById(ViewIds.purchaseMegaButton);
        statusView = (TextView) findViewById(ViewIds.statusText);
        errorView = (TextView) findViewById(ViewIds.errorText);
        bottomBarView = (View) findViewById(ViewIds.bottomBar);
        bossSectionView = (View) findViewById(ViewIds.bossSection);
        purchaseBossButton = (Button) findViewById(ViewIds.purchaseBossButton);
        bossPriceView = (TextView) findViewById(ViewIds.bossPrice);
        bossPeriodView = (TextView) findViewById(ViewIds.bossPeriod);
        price5View = (TextView) findViewById(ViewIds.price5Text);
        boss10SectionView = (View) findViewById(ViewIds.boss10Section);
        purchaseBoss10Button = (Button) findViewById(ViewIds.purchaseBoss10Button);
        boss10PriceView = (TextView) findViewById(ViewIds.boss10Price);
        boss10PeriodView = (TextView) findViewById(ViewIds.boss10Period);
        price10View = (TextView) findViewById(ViewIds.price10Text);
        boss100SectionView = (View) findViewById(ViewIds.boss100Section);
        purchaseBoss100Button = (Button) findViewById(ViewIds.purchaseBoss100Button);
        boss100PriceView = (TextView) findViewById(ViewIds.boss100Price);
        price100View = (TextView) findViewById(ViewIds.price100Text);

        // The three boss tiers get their user-count labels (5, 10 and 100) from one format string.
        price5View.setText(resolveFormattedString(ResourceIds2.userLimitFormat, 5));
        price10View.setText(resolveFormattedString(ResourceIds2.userLimitFormat, 10));
        price100View.setText(resolveFormattedString(ResourceIds2.userLimitFormat, 100));
        errorView.setText("");
        errorView.setVisibility(View.GONE);

        // init eft bank info
        eftInfoButton = (Button) findViewById(ViewIds.eftInfoButton);
        // The EFT button is visible only for "+90" phones.
        eftInfoButton.setVisibility(isTurkishNumber() ? View.VISIBLE : View.GONE);

        // init prices
        updatePrices(true);

        // connect to Google Play Billing Client
        connectBillingClient();

        // initially hide the features panel
        moreFeaturesLayout.setVisibility(View.GONE);

        // features panel listeners
        showFeaturesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                moreFeaturesLayout.setVisibility(View.VISIBLE);
                logEvent("Pro", "action:show-featuresmore");
            }
        });
        closeFeaturesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                moreFeaturesLayout.setVisibility(View.GONE);
                logEvent("Pro", "action:show-featuresclose");
            }
        });
        findViewById(ViewIds.closeFeaturesArea).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                moreFeaturesLayout.setVisibility(View.GONE);
                logEvent("Pro", "action:show-featuresclose");
            }
        });
        eftInfoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                relayLoadEftInfo(ACPro.this);
            }
        });

        // hide sections
        proSectionView.setVisibility(View.GONE);
        propSectionView.setVisibility(View.GONE);

        // purchase buttons
        purchaseHomeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each purchase button passes its SKU to launchBillingFlow before logging. The SKU
                // must be one of the ids queried in queryProductDetails; otherwise the click only
                // logs a missing-details event.
                launchBillingFlow("com.jalralio.accountbook.home");
                logEvent("Pro", "action:show-purchase");
                logEvent("Feature", "feature:subscription-home-select");
            }
        });
        purchaseProButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                launchBillingFlow("com.jalralio.accountbook.pron");
                logEvent("Pro", "action:show-purchase");
                logEvent("Feature", "feature:subscription-pro-select");
            }
        });
        purchasePropButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                launchBillingFlow("com.jalralio.accountbook.prop");
                logEvent("Pro", "action:show-purchase");
                logEvent("Feature", "feature:subscription-prop-select");
            }
        });
        purchaseMegaButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                launchBillingFlow("com.jalralio.accountbook.mega");
                logEvent("Pro", "action:show-purchase");
                logEvent("Feature", "feature:subscription-big-select");
            }
        });
        purchaseBossButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                launchBillingFlow("com.jalralio.accountbook.bossn");
                logEvent("Pro", "action:show-purchase");
                logEvent("Feature", "feature:subscription-boss-select");
            }
        });
        purchaseBoss10Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                launchBillingFlow("com.jalralio.accountbook.bossn10");
                logEvent("Pro", "action:show-purchase");
                logEvent("Feature", "feature:subscription-boss10-select");
            }
        });
        purchaseBoss100Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                launchBillingFlow("com.jalralio.accountbook.bossn100");
                logEvent("Pro", "action:show-purchase");
                logEvent("Feature", "feature:subscription-boss100-select");
            }
        });

        // back button navigation
        OnBackPressedCallback callback = new OnBackPressedCallback(true) {
            // The callback is enabled from the start, so every system back press goes through
            // handleBack.
            @Override
            public void handleOnBackPressed() {
                handleBack();
            }
        };
        getOnBackPressedDispatcher().addCallback(this, callback);

        logScreenName("Pro");

        // validate feature target
        switch (featureTarget) {
            // Any tag other than these five becomes "show_default". updateSectionVisibility
            // handles it in its default branch, and isStandalonePlan treats it as standalone.
            case "more_features":
            case "book_share":
            case "book_upgrade":
            case "more_account":
            case "more_book":
                break;
            default:
                featureTarget = "show_default";
                break;
        }

        // update UI
        updateHeaderStatus();
        // Runs after tag normalization, so it only ever sees one of the six known targets.
        updateSectionVisibility();
    }

    /**
     * Releases the billing client.
     */
    @Override
    public void onDestroy() {
        // Ends the connection of the client built in onCreate.
        super.onDestroy();
        if (billingClient != null) {
            billingClient.endConnection();
        }
    }

    /**
     * Refreshes subscription data when returning from the Google Play subscription screen.
     */
    @Override
    protected void onResume() {
        // The flag is cleared before the query, so one return from the Play screen triggers
        // exactly one refresh.
        super.onResume();
        if (needsRefresh) {
            needsRefresh = false;
            queryActiveSubscriptions();
        }
    }

    /**
     * Static helpers that read or write this instance's private state, or forward to its private
     * methods. The anonymous callbacks in this class use the relay helpers to reach those methods.
     */
    static List getPurchases(ACPro instance) {
        return instance.purchases;
    }

    static RelativeLayout getMoreFeaturesLayout(ACPro instance) {
        return instance.moreFeaturesLayout;
    }

    static List getMenuItems(ACPro instance) {
        return instance.menuItems;
    }

    static TextView getErrorView(ACPro instance) {
        return instance.errorView;
    }

    static void setNeedsRefresh(ACPro instance, boolean value) {
        instance.needsRefresh = value;
    }

    static void setPurchaseInFlight(ACPro instance, boolean value) {
        instance.purchaseInFlight = value;
    }

    static void setProductDetails(ACPro instance, List value) {
        instance.productDetails = value;
    }

    static void setPurchases(ACPro instance, List value) {
        instance.purchases = value;
    }

    static void setExtraMessage(ACPro instance, String value) {
        instance.extraMessage = value;
    }

    /**
     * Forwards to acknowledgePurchase. verifyPurchase calls it only on a successful server result.
     */
    static void relayAcknowledgePurchase(ACPro instance, Purchase purchase) {
        instance.acknowledgePurchase(purchase);
    }

    static void relayShowEftInfo(ACPro instance, BankInfo info) {
        instance.showEftInfoDialog(info);
    }

    /**
     * Forwards to showErrorMessage, which posts to the UI thread, so billing callbacks on any
     * thread can use it.
     */
    static void relayShowError(ACPro instance, String message) {
        instance.showErrorMessage(message);
    }

    static void relayLoadEftInfo(ACPro instance) {
        instance.loadEftInfo();
    }

    static void relayLaunchBillingFlow(ACPro instance, String productId) {
        instance.launchBillingFlow(productId);
    }

    static void relayHandleBack(ACPro instance) {
        instance.handleBack();
    }

    static void relayLogPurchaseCompleted(ACPro instance) {
        instance.logPurchaseCompleted();
    }

    static void relayVerifyPurchase(ACPro instance, Purchase purchase) {
        instance.verifyPurchase(purchase);
    }

    static void relayShowDialog(ACPro instance, String label) {
        instance.showPurchaseDialog(label);
    }

    /**
     * Forwards to updatePrices. The product-details callback calls it on the UI thread with false.
     */
    static void relayUpdatePrices(ACPro instance, boolean isInitial) {
        instance.updatePrices(isInitial);
    }
}
