/*
 * Builds the reports menu screen. Each button turns into a TransactionFilter and opens one of
 * three screens: the transaction history, the bar report or the pie report. Some entries ask for a
 * choice first. Account entries go through openSearch, which starts the search screen for a
 * result. Category entries go through the category picker, and account-type entries go through a
 * list dialog. Each of these steps finishes by calling one of the three show methods. onCreate
 * also sets titles, subtitles and section visibility from the plan size in currentSettings(),
 * which it reads again each time it needs it.
 */
package com.jalralio.accountbook;

import androidx.activity.result.ActivityResult;
import I0.DefterApi;
import app.model.Account;
import app.model.ApiResponse;
import app.model.Category;
import app.model.TransactionType;
import app.model.Workspace;
import app.res.DrawableRes;
import app.res.LayoutIds;
import app.res.ResourceIds;
import res.ResourceIdsStr;
import app.util.ActivityHolder;
import app.util.Analytics;
import app.util.TransactionFilter;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.jalralio.accountbook.views.ListDialogView;

import java.util.ArrayList;

public class ACReportMain extends BaseActivity {

  /**
   * Opens the category pie report with the given filter and then logs the feature event. Every pie
   * entry on the screen passes through here.
   */
  private void showPieReport(TransactionFilter forcedFilter) {
    ACReportCategory.launch(this, forcedFilter);
    logEvent("Feature", "feature:report-pie-select");
  }

  /**
   * Opens the bar report with the given filter and logs a feature event. Book, in-out, buy-sell,
   * category, account and account-type entries all arrive here.
   */
  private void showBarReport(TransactionFilter filter) {
    ACReport2.openReport(this, filter);
    logEvent("Feature", "feature:report-bar-select");
  }

  /**
   * Opens the transaction history with the given filter and logs a feature event.
   */
  private void showTransactionHistory(TransactionFilter filter) {
    ACHistory.open(this, filter);
    logEvent("Feature", "feature:report-transactions-select");
  }

  /**
   * Starts the search screen with its add button hidden and key as its message, then acts on the
   * Account picked there. requestCode is never given to launchForResult. The anonymous callback
   * captures it and uses it only to choose what to do with the result.
   */
  private void openSearch(final int requestCode, String key) {
    Intent intent = new Intent(this, ACSearch.class);
    ACSearch.SearchArguments sa = new ACSearch.SearchArguments();
    sa.hideAddButton = true;
    sa.message = key;

    launchForResult(intent, sa, new ParamResultListener() {
      @Override
      public void onResult(ActivityResult result, Intent data, ActivityHolder bundle) {
        // A cancelled search, or any result other than RESULT_OK, does nothing.
        if (result.getResultCode() != RESULT_OK) return;
        bundle = ActivityHolder.unwrap(bundle);
        if (bundle == null || bundle.getData() == null) {
          return;
        }

        ApiResponse response = bundle.getData();
        // Only an Account result goes on. Any other ApiResponse type is ignored quietly.
        if (!(response instanceof Account)) return;
        Account account = (Account) response;

        // The filter is built for every code, even though 972 passes the account itself and does
        // not use the filter.
        TransactionFilter forcedFilter = new TransactionFilter();
        forcedFilter.account = account;

        // 972: send report, 973: transactions, 974: bar report, 975: pie report
        switch (requestCode) {
          case 972:
            sendAccountReport(account);
            break;

          case 973:
            showTransactionHistory(forcedFilter);
            break;

          case 974:
            showBarReport(forcedFilter);
            break;

          case 975:
            showPieReport(forcedFilter);
            break;
        }


      }
    });

    // This event is logged when the search opens, before the user has picked anything.
    Analytics.logEventWithParams("Book", "showaccountlist:debts");
  }

  /**
   * Opens the exchange list with a plain intent that carries no extras.
   */
  private void openExchangeList() {
    Intent intent = new Intent(this, ACExchangeList.class);
    startActivity(intent);
  }

  private void sendAccountReport(Account account) {
    ACSendReport.openAccountTxnReport(this, account);
  }

  /**
   * Chooses which report to share from the plan size. Plans other than Mega and MegaPlus get the
   * book report share screen. Mega and MegaPlus get the account list report instead.
   */
  private void shareReport() {
    if (currentSettings().planSize != Workspace.PlanSize.Mega && currentSettings().planSize != Workspace.PlanSize.MegaPlus) {
      ACReportShare.showBookReport(this);
    } else {
      ACSendReport.openAccountListReport(this);
    }
  }

  // 950 opens the transaction list, 951 the bar report
  private void pickBudgetCategory(final int mode) {
    // Shows a dialog of account types and opens the history or the bar report filtered by the type
    // picked. Any mode other than 951 falls to the default and uses accountCodes. But the
    // callback's switch only handles 950 and 951, so another mode shows the dialog and then does
    // nothing when an item is picked.
    final int[] codes;
    ArrayList<ListDialogView.ListItem> items = new ArrayList<ListDialogView.ListItem>();

    switch (mode) {
      default:
      case 950:
        codes = TransactionFilter.accountCodes;
        break;

      case 951:
        codes = TransactionFilter.sortCodes;
        break;
    }

    for (int code : codes) {
      // Each code becomes one row, labelled with its upper-cased type name. Row positions match
      // indexes in codes, which the callback relies on.
      ListDialogView.ListItem li = new ListDialogView.ListItem(Account.typeName(code).toUpperCase());
      // The row's count field holds the value from Account.typeIcon for this code.
      li.count = Account.typeIcon(code);
      items.add(li);
    }
    final int[] capturedCodes = codes;
    ListDialogView.showSimpleDialog(this, resolveString(ResourceIdsStr.accountTypeDialogTitle), items, new ListDialogView.ItemCallback() {
      @Override
      public void onItemSelected(ListDialogView.ListItem item) {
        if (item == null) return;
        // Both checks keep item.index inside codes. For example, with 3 codes, index 3 or -1
        // returns before the array is read.
        if (item.index <= -1) return;
        if (capturedCodes.length <= item.index) return;



        TransactionFilter forcedFilter = new TransactionFilter();
        forcedFilter.accountType = capturedCodes[item.index];
        // A picked code of -1 opens nothing.
        if (forcedFilter.accountType == -1) return;

        switch (mode) {
          case 950:
            showTransactionHistory(forcedFilter);
            break;

          case 951:
            showBarReport(forcedFilter);
            break;
        }
      }
    });
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(LayoutIds.reportMain);
    setupToolbar();
    // The title is the resolved reports string, then ": ", then the current workspace name.
    setTitle(resolveString(ResourceIdsStr.reportsTitle) + ": " + currentSettings().name);
    setToolbarIcon(DrawableRes.reportsIcon);

    findViewById(ResourceIds.summaryButton).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // The plain summary starts with no extras. The upcoming button below differs only by
        // adding "type" = 1.
        Intent intent = new Intent(ACReportMain.this, ACSummaryReport.class);
        startActivity(intent);
        logEvent("ReportMain", "action:show-summary");
        logEvent("Feature", "feature:summary-show");
      }
    });

    findViewById(ResourceIds.upcomingSummaryButton).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        Intent intent = new Intent(ACReportMain.this, ACSummaryReport.class);
        intent.putExtra("type", 1);
        startActivity(intent);
        logEvent("ReportMain", "action:show-upcoming-summary");
        logEvent("Feature", "feature:summary-upcoming-show");
      }
    });

    findViewById(ResourceIds.bookTransactionsButton).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // The book entries all filter by txnType INCOME_EXPENSE. Only the screen they open
        // changes.
        TransactionFilter f = new TransactionFilter();
        f.txnType = TransactionType.INCOME_EXPENSE;
        showTransactionHistory(f);
      }
    });

    findViewById(ResourceIds.bookPeriodicReportButton).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        TransactionFilter f = new TransactionFilter();
        f.txnType = TransactionType.INCOME_EXPENSE;
        showBarReport(f);

        logEvent("ReportMain", "action:show-periodic-report-book");
        logEvent("Feature", "feature:report-periodic-book-show");
      }
    });

    findViewById(ResourceIds.bookCategoryReportButton).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        TransactionFilter f = new TransactionFilter();
        f.txnType = TransactionType.INCOME_EXPENSE;
        showPieReport(f);

        logEvent("ReportMain", "action:show-category-distribution-report-book");
        logEvent("Feature", "feature:report-category-book-show");
      }
    });

    findViewById(ResourceIds.inOutTransactionsButton).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // Same pattern as the book entries, but filtered to IN_OUT transactions.
        TransactionFilter f = new TransactionFilter();
        f.txnType = TransactionType.IN_OUT;
        showTransactionHistory(f);
      }
    });

    findViewById(ResourceIds.inOutPeriodicReportButton).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        TransactionFilter f = new TransactionFilter();
        f.txnType = TransactionType.IN_OUT;
        showBarReport(f);

        logEvent("ReportMain", "action:show-category-report");
        logEvent("Feature", "feature:report-periodic-category-show");
      }
    });

    findViewById(ResourceIds.buySellTransactionsButton).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        TransactionFilter f = new TransactionFilter();
        f.txnType = TransactionType.BUY_SELL;
        showTransactionHistory(f);
      }
    });

    findViewById(ResourceIds.buySellPeriodicReportButton).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        TransactionFilter f = new TransactionFilter();
        f.txnType = TransactionType.BUY_SELL;
        showBarReport(f);
      }
    });

    findViewById(ResourceIds.otherTransactionsButton).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        TransactionFilter f = new TransactionFilter();
        // Unlike the other fixed entries, this one sets accountType rather than txnType.
        f.accountType = -99;
        showTransactionHistory(f);
      }
    });

    findViewById(ResourceIds.incomeReceiptTransactionsButton).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        TransactionFilter f = new TransactionFilter();
        f.txnType = TransactionType.INCOME_RECEIPT;
        showTransactionHistory(f);
      }
    });

    findViewById(ResourceIds.sellCollectTransactionsButton).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        TransactionFilter f = new TransactionFilter();
        f.txnType = TransactionType.SELL_COLLECT;
        showTransactionHistory(f);
      }
    });


    findViewById(ResourceIds.categoryTransactionsButton).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {

        // Opens the category picker with the "readonly" argument. A null selection opens no
        // history.
        ACCategories.launchWithCallback(ACReportMain.this, "readonly", new DefterApi.Callback() {
          @Override
          public void onResult(Object data) {
            onCategorySelected((Category) data);
          }

          public void onCategorySelected(Category category) {
            if (category != null) {
              TransactionFilter f = new TransactionFilter();
              f.category = category;
              showTransactionHistory(f);

            }
          }
        });


        // These events are logged as soon as the picker opens, whether or not a category is then
        // chosen.
        logEvent("ReportMain", "action:show-category-report");
        logEvent("Feature", "feature:report-periodic-category-show");
      }
    });

    findViewById(ResourceIds.categoryPeriodicReportButton).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // Same flow as the category history entry, but the chosen category opens the bar report.
        ACCategories.launchWithCallback(ACReportMain.this, "readonly", new DefterApi.Callback() {
          @Override
          public void onResult(Object data) {
            onCategorySelected((Category) data);
          }

          public void onCategorySelected(Category category) {
            if (category != null) {
              TransactionFilter f = new TransactionFilter();
              f.category = category;
              showBarReport(f);
            }
          }
        });


        logEvent("ReportMain", "action:show-category-report");
        logEvent("Feature", "feature:report-periodic-category-show");
      }
    });

    findViewById(ResourceIds.accountTransactionsButton).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // The history for one account goes through the search, and 973 picks the history branch in
        // the callback.
        openSearch(973, "report-txn");
      }
    });

    findViewById(ResourceIds.accountPeriodicReportButton).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // Like the account history entry, but code 974 sends the chosen account to the bar report.
        // The events below are logged right away, not after a pick.
        openSearch(974, "report-acc-bar");

        logEvent("ReportMain", "action:show-periodic-report");
        logEvent("Feature", "feature:report-periodic-account-show");
      }
    });

    findViewById(ResourceIds.accountCategoryReportButton).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // Code 975 sends the chosen account to the pie report.
        openSearch(975, "report-acc-pie");

        logEvent("ReportMain", "action:show-category-book-report");
        logEvent("Feature", "feature:report-category-book-show");

      }
    });

    findViewById(ResourceIds.accountTypeTransactionsButton).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // Mode 950 makes the type dialog open the transaction history. The event is logged before
        // a type is chosen.
        pickBudgetCategory(950);
        logEvent("ReportMain", "action:show-budget-report");
        logEvent("Feature", "feature:report-periodic-type-show");
      }
    });

    findViewById(ResourceIds.accountTypePeriodicReportButton).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // Mode 951 makes the same dialog open the bar report instead.
        pickBudgetCategory(951);
        logEvent("ReportMain", "action:show-budget-report");
        logEvent("Feature", "feature:report-periodic-type-show");
      }
    });

    findViewById(ResourceIds.sendAccountReportButton).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Code 972 sends the chosen account to the account report sender rather than to a report
        // screen.
        openSearch(972, "report-send-acc-report");

        logEvent("ReportMain", "action:show-send-via-email");
        logEvent("Feature", "feature:account-report-send");
      }
    });


    ((TextView) findViewById(ResourceIds.accountListBookName)).setText(currentSettings().name);
    // The book name label is filled before the button is wired. The button's path then depends on
    // the plan size, as set in shareReport.
    findViewById(ResourceIds.accountListButton).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        shareReport();

        logEvent("ReportMain", "action:show-account-list");
        logEvent("Feature", "feature:account-list");
      }
    });

    ((TextView) findViewById(ResourceIds.bookTxnListBookName)).setText(currentSettings().name);
    // Unlike every other history entry, this opens ACHistory with a null filter rather than a
    // built one.
    findViewById(ResourceIds.bookTransactionListButton).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        ACHistory.open(ACReportMain.this, null);

        logEvent("ReportMain", "action:show-book-txn-list");
        logEvent("Feature", "feature:book-txn-list");
      }
    });

    findViewById(ResourceIds.exchangeListButton).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        openExchangeList();

        logEvent("ReportMain", "action:show-exchange-list");
        logEvent("Feature", "feature:exchange-list");
      }
    });

    // The Home plan hides this section, and every other plan shows it.
    findViewById(ResourceIds.nonHomeSection).setVisibility(currentSettings().planSize == Workspace.PlanSize.Home ? View.GONE : View.VISIBLE);
    // Home joins two resolved parts with "-". Other plans add a prefix and wrap the joined parts
    // in parentheses, for example "prefix (first-second)".
    if (currentSettings().planSize == Workspace.PlanSize.Home) {
      ((TextView) findViewById(ResourceIds.primaryGroupSubtitle)).setText(resolveString(ResourceIdsStr.primaryFirstPart) + "-" + resolveString(ResourceIdsStr.primarySecondPart));
      ((TextView) findViewById(ResourceIds.secondaryGroupSubtitle)).setText(resolveString(ResourceIdsStr.secondaryHomeFirstPart) + "-" + resolveString(ResourceIdsStr.secondaryHomeSecondPart));
    } else {
      ((TextView) findViewById(ResourceIds.primaryGroupSubtitle)).setText(resolveString(ResourceIdsStr.primaryPrefix) + " (" + resolveString(ResourceIdsStr.primaryFirstPart) + "-" + resolveString(ResourceIdsStr.primarySecondPart) + ")");
      ((TextView) findViewById(ResourceIds.secondaryGroupSubtitle)).setText(resolveString(ResourceIdsStr.secondaryPrefix) + " (" + resolveString(ResourceIdsStr.secondaryFirstPart) + "-" + resolveString(ResourceIdsStr.secondarySecondPart) + ")");
    }

    ((TextView) findViewById(ResourceIds.primaryGroupTitle)).setText(resolveString(currentSettings().planSize == Workspace.PlanSize.Home ? ResourceIdsStr.primaryHomeTitle : ResourceIdsStr.primaryTitle));
    ((TextView) findViewById(ResourceIds.secondaryGroupTitle)).setText(resolveString(currentSettings().planSize == Workspace.PlanSize.Home ? ResourceIdsStr.secondaryHomeTitle : ResourceIdsStr.secondaryTitle));

    // This second section follows the same rule: hidden for Home and shown for every other plan.
    findViewById(ResourceIds.nonHomeExtraSection).setVisibility(currentSettings().planSize == Workspace.PlanSize.Home ? View.GONE : View.VISIBLE);

    // The screen name is logged once, when the screen is created.
    logScreenName("ReportMain");
  }

  @Override
  protected void onRestart() {
    super.onRestart();
  }


}
