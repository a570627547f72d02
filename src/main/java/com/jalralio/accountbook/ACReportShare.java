/*
 * Builds an HTML report, either of one account's transactions or of a whole book's accounts and
 * totals, and shows it in a WebView so it can be printed or shared as a PDF. onCreate reads the
 * launch parameter set by showBookReport or showAccountReport: an Account selects the account
 * report and a Workspace sets homeReport. loadReportHtml reads the raw template, fills in its
 * footer, swaps the #BOOK_TABLE# placeholder for the generated HTML and loads the result. The
 * options dialog changes selectedTypes, and the date range dialog changes the preview range; both
 * then call loadReportHtml again. Printing and sharing both take a print adapter from the WebView,
 * so they output whatever HTML was loaded last.
 */
package com.jalralio.accountbook;

import app.res.ActionMenu;
import app.res.ColorIds;
import app.res.DrawableRes;
import app.res.LayoutIds;
import app.res.ResourceIds;
import app.res.ResourceIds2;

import app.util.AccountSession;
import app.util.ActivityHolder;
import app.util.AppConfig;
import app.util.AppUtils;

import app.model.Account;
import app.model.BalanceSummary;
import app.model.CurrencyInfo;
import app.model.MonthlyTotal;
import app.model.Transaction;
import app.model.Transaction2;
import app.model.TransactionType;
import app.model.Workspace;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.text.Html;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.FileProvider;

import com.jalralio.accountbook.views.DialogBuilder;
import com.jalralio.accountbook.views.ListDialogView;
import com.jalralio.accountbook.views.VInfo;

import java.io.File;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import androidx.activity.result.ActivityResult;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import pdf.PdfWriter;

public class ACReportShare extends BaseActivity {

    /**
     * Set in attachBaseContext and used only to look up the print service.
     */
    private Context context;
    /**
     * Short date and time in the default locale, used for transaction rows, parent rows and the
     * footer timestamp.
     */
    private DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, Locale.getDefault());
    final int storageRequestCode = 0;
    private WebView webView;

    private Button previewButton;
    private Button shareButton;
    private Button printButton;

    private Account account;//Null for book summary report

    private boolean homeReport;//True for book summary report
    /**
     * Written only by the options dialog. When it has entries, isSectionVisible matches section
     * type ids against it and buildTotalsSection leaves out the overall balance rows.
     */
    private int[] selectedTypes;//Null for all

    /**
     * Holds the last file handed to the share chooser.
     */
    private File pdfFile;
    /**
     * Created lazily by getPreviewView. Its range holds the dates, header flags and note that
     * buildAccountHtml reads, so the choices survive between dialog openings.
     */
    private DateRangeView previewView;
    /**
     * The date range dialog is created on first use and then reused, so its confirm listener is
     * attached only once.
     */
    private Dialog dialog;

    @Override
    protected void attachBaseContext(Context base) {
        // Stored before super is called, so context is set before any other lifecycle method runs.
        context = base;
        super.attachBaseContext(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.report_share_layout);

        setupToolbar();
        applyStatusBarColor(ColorIds.status_bar_color);

        // If the data is neither an Account nor a Workspace, account stays null and homeReport
        // stays false. loadReportHtml then loads the template with its placeholder left
        // unreplaced.
        currentParam = readParam();
        if( currentParam != null && currentParam.data != null ) {
            if( currentParam.data instanceof Account ) {
                account = (Account) currentParam.data;
            }
            else if( currentParam.data instanceof Workspace ) {
                homeReport = true;
            }
        }

        previewButton = findViewById(ResourceIds.previewButtonId);
        shareButton = findViewById(ResourceIds.shareButtonId);
        printButton = findViewById(ResourceIds.printButtonId);
        webView = findViewById(ResourceIds.webViewId);

        // One button serves both printing and export, because the system print dialog can also
        // save to PDF. Its label joins the two strings with a slash.
        printButton.setText(resolveString(ResourceIds2.printLabel)+"/"+resolveString(ResourceIds2.exportLabel));

        WebSettings webSettings = webView.getSettings();
        // Wide viewport plus overview mode lays the page out at its full width and zooms out to
        // fit the screen, so the wide report table is visible at once.
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);

        previewButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Book reports open the account type filter; account reports open the date range
                // picker.
                if( homeReport ) {
                    showOptionsDialog();
                }
                else {
                    showPreviewDialog();
                }
            }
        });
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Sharing a book report is open to everyone, but sharing an account report needs
                // the special plan. If storage permission is missing, hasStoragePermission asks
                // for it, and the export runs later from onRequestPermissionsResult.
                if ( homeReport || AccountSession.isSpecialPlan() ) {
                    if( hasStoragePermission() ) {
                        exportAndShare();
                    }
                }
                else {
                    AppUtils.openMoreFeatures(ACReportShare.this, "share report", "");
                }

                // Logged on every tap, whichever branch ran.
                logEvent("Feature", "feature:report-share-send");
            }
        });
        printButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same plan gate as sharing. Printing needs no storage permission because the
                // system print service writes the output.
                if( homeReport || AccountSession.isSpecialPlan() ) {
                    printDocument();
                }
                else {
                    AppUtils.openMoreFeatures(ACReportShare.this, "share report", "");
                }

                logEvent("Feature", "feature:report-share-print");
            }
        });

        loadReportHtml();

        logScreenName("ReportShare");
    }

    /**
     * Passes the current settings as the holder data, which onCreate takes as the Workspace that
     * turns on the book report. The result listener ignores whatever comes back.
     */
    public static void showBookReport(BaseActivity activity) {
        if( activity == null ) return;

        Intent intent = new Intent(activity, ACReportShare.class);
        ActivityHolder holder = new ActivityHolder("acreportshare");
        holder.data = activity.currentSettings();
        activity.launchForResult(intent, holder, new BaseActivity.ParamResultListener() {
            @Override
            public void onResult(ActivityResult result, Intent data, ActivityHolder param) { }
        });
    }

    /**
     * A null activity or account launches nothing.
     */
    public static void showAccountReport(BaseActivity activity, Account account) {
        if( activity != null && account != null ) {
            Intent intent = new Intent(activity, ACReportShare.class);
            ActivityHolder holder = new ActivityHolder("acreportshare");
            holder.data = account;
            activity.launchForResult(intent, holder, new BaseActivity.ParamResultListener() {
                @Override
                public void onResult(ActivityResult result, Intent data, ActivityHolder param) { }
            });
        }
    }

    private void loadReportHtml() {
        // The template comes first because the generated table is spliced into it. If reading
        // fails, buildFooter returns "ERROR!", which has no placeholder, so that text is what
        // loads.
        String content = buildFooter();
        if( account != null ) {
            content = content.replace("#BOOK_TABLE#", buildAccountHtml(account));
        }
        else if( homeReport ) {
            // The book report is the per-account summary followed by the per-currency totals
            // table, both filtered by selectedTypes.
            content = content.replace("#BOOK_TABLE#", buildBookSummary() + buildTotalsSection());
        }
        webView.loadDataWithBaseURL( "", content, "text/html", "UTF-8", "" );
    }

    /**
     * Falls back from the account name to the book name, then to a default string. This title
     * names the file and the share subject.
     */
    private String reportTitle() {
        if( account != null && !AppUtils.isEmpty(account.name) ) return account.name;
        else if( !AppUtils.isEmpty(currentSettings().name) ) return currentSettings().name;
        return resolveString(ResourceIds2.defaultTitle);
    }

    /**
     * Title, app name and a minute-precision timestamp are joined with underscores. The final
     * regex then turns every character outside ASCII letters and digits into an underscore, so
     * "a-b c" becomes "a_b_c" and non-ASCII letters are replaced too.
     */
    private String reportFileName() {
        String fileName = AppUtils.normalizeText(reportTitle())+"_"+resolveString(ResourceIds2.appName)+"_"+
                new SimpleDateFormat("yyyyMMdd_HHmm", Locale.getDefault()).format(new Date());
        return fileName.replaceAll("[^a-zA-Z0-9]", "_");
    }

    /**
     * Shared by printing and PDF export so both produce the same page. A4 at 600 dpi, with margins
     * in the library's unit of thousandths of an inch, so 30 is 0.03 inch on each side.
     */
    private PrintAttributes createPrintAttributes() {
        PrintAttributes.Builder builder = new PrintAttributes.Builder();
        builder.setMediaSize(PrintAttributes.MediaSize.ISO_A4);
        builder.setResolution(new PrintAttributes.Resolution("pdf", "pdf", 600, 600));
        builder.setMinMargins(new PrintAttributes.Margins(30, 30, 30, 30));
        return builder.build();
    }

    private void printDocument() {
        String fileName = reportFileName();

        // Uses the context stored in attachBaseContext. The job name and the adapter's document
        // name are both the generated file name.
        PrintManager printManager = (PrintManager)context.getSystemService(Context.PRINT_SERVICE);
        PrintDocumentAdapter printAdapter = webView.createPrintDocumentAdapter(fileName);
        printManager.print(fileName, printAdapter, createPrintAttributes());
    }

    private void exportAndShare() {
        // App-specific external documents directory; the PDF is written there and then offered
        // through FileProvider.
        File path = getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS);

        String name = reportFileName();
        String fileName = name+".pdf";
        File file = new File(path, fileName);

        PrintDocumentAdapter printAdapter = webView.createPrintDocumentAdapter(name);
        // The writer gets the same attributes as printing, and the file it writes under path and
        // fileName is the one shareFile then sends.
        PdfWriter pdfWriter = new PdfWriter(createPrintAttributes());
        pdfWriter.write(printAdapter, path, fileName);

        shareFile(file);
    }

    private void shareFile(File file) {
        // The file is only marked for deletion when the VM exits, so it stays on disk while the
        // receiving app reads it.
        file.deleteOnExit();
        Intent intentShare = new Intent();
        intentShare.setAction(Intent.ACTION_SEND);
        // getUriForFile works only if this directory is covered by the provider registered under
        // AppConfig.fileProviderAuthority.
        intentShare.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(this, AppConfig.fileProviderAuthority, file));
        intentShare.putExtra(Intent.EXTRA_SUBJECT,resolveString(ResourceIds2.shareSubject)+": "+reportTitle());//Sharing email subject
        // Message body is the app's download link, and the subject carries the report title.
        intentShare.putExtra(Intent.EXTRA_TEXT, AppConfig.getUrl);
        intentShare.setType("application/pdf");
        intentShare.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION); // temp permission for receiving app to read this file

        pdfFile = file;
        startActivity(Intent.createChooser(intentShare, getResources().getText(ResourceIds2.shareChooserTitle)));
    }

    public boolean hasStoragePermission() {
        // Below R, the request code 0 must match the case in onRequestPermissionsResult. Returning
        // false tells the caller not to export yet.
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ) return true;//Android R requires no external storage permission
        if( ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED ) {
            return true;
        }

        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);//PERMISSION_REQUEST_EXTERNAL_STORAGE
        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 0: {//PERMISSION_REQUEST_EXTERNAL_STORAGE
                // grantResults can be empty when the request is interrupted, so the length check
                // comes before indexing. On a grant, the export that the share tap deferred runs
                // here.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    exportAndShare();
                }
                else {
                    //User did not accept, open settings manually
                    DialogBuilder.create(this, resolveString(ResourceIds2.permissionTitle),
                        resolveFormattedString(ResourceIds2.permissionMessage, resolveString(ResourceIds2.appName))).
                    addButton(ResourceIds2.openSettingsLabel, DrawableRes.settingsIcon, new ListDialogView.ItemAction() {
                        @Override
                        public void run() {
                            VInfo.openAppSettings(ACReportShare.this);
                            logEvent("ReportShare", "log:goto-permission-settings");
                        }
                    })
                    .addButton(ResourceIds2.closeLabel, DrawableRes.dismissIcon, new ListDialogView.ItemAction() {
                        @Override
                        public void run() { }
                    })
                    .show();
                }
                break;
            }
        }
    }

    private DateRangeView getPreviewView() {
        // Built once with a null attribute set. showPreviewDialog and buildAccountHtml both go
        // through this method, so they read the same range object.
        if( previewView == null ) {
            previewView = new DateRangeView(this, null);
        }
        return previewView;
    }

    /**
     * A new dialog and layout are inflated on every call. The switch states are rebuilt from
     * selectedTypes, so cancelling leaves the filter unchanged.
     */
    private void showOptionsDialog() {
        View view = getLayoutInflater().inflate(LayoutIds.report_options_layout, null, false);
        final Dialog dialog = AppUtils.createDialog(this);
        dialog.setContentView(view);

        Button applyButton = view.findViewById(ResourceIds.applyButtonId);
        Button cancelButton = view.findViewById(ResourceIds.cancelButtonId);
        final SwitchCompat firstSwitch = view.findViewById(ResourceIds.firstSwitchId);
        // Switch labels come from Account.typeName. The first switch's label uses a different id
        // than the one it is checked against and the ids it adds.
        firstSwitch.setText(Account.typeName(-99));
        final SwitchCompat secondSwitch = view.findViewById(ResourceIds.secondSwitchId);
        secondSwitch.setText(Account.typeName(2));
        final SwitchCompat thirdSwitch = view.findViewById(ResourceIds.thirdSwitchId);
        thirdSwitch.setText(Account.typeName(7));
        final SwitchCompat fourthSwitch = view.findViewById(ResourceIds.fourthSwitchId);
        fourthSwitch.setText(Account.typeName(6));

        // For the Home plan size the third and fourth switches are hidden, but they still carry
        // the checked state set below.
        if( currentSettings().planSize == Workspace.PlanSize.Home ) {
            thirdSwitch.setVisibility(View.GONE);
            fourthSwitch.setVisibility(View.GONE);
        }

        // With no filter, isSectionVisible returns true, so every switch starts checked.
        firstSwitch.setChecked(isSectionVisible(1));
        secondSwitch.setChecked(isSectionVisible(2));
        thirdSwitch.setChecked(isSectionVisible(7));
        fourthSwitch.setChecked(isSectionVisible(6));

        applyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // All four checked means no filter, stored as null rather than a full list.
                if( firstSwitch.isChecked() && secondSwitch.isChecked() &&
                    fourthSwitch.isChecked() && thirdSwitch.isChecked() ) {
                    selectedTypes = null;
                }
                else {
                    List<Integer> ids = new ArrayList<>();
                    // The first switch stands for four type ids at once; each of the others adds a
                    // single id.
                    if( firstSwitch.isChecked() ) {
                        ids.add(1);
                        ids.add(4);
                        ids.add(5);
                        ids.add(3);
                    }
                    if( secondSwitch.isChecked() ) {
                        ids.add(2);
                    }
                    if( fourthSwitch.isChecked() ) {
                        ids.add(6);
                    }
                    if( thirdSwitch.isChecked() ) {
                        ids.add(7);
                    }
                    // Nothing checked also becomes null, so an empty choice shows every section,
                    // the same as choosing all.
                    if( ids.size() > 0 ) {
                        selectedTypes = new int[ids.size()];
                        int i = 0;
                        for(int v : ids) {
                            selectedTypes[i++] = v;
                        }
                    }
                    else {
                        selectedTypes = null;
                    }
                }
                // The report is rebuilt before closing, so the WebView shows the new filter at
                // once.
                loadReportHtml();
                dialog.dismiss();
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    public void showPreviewDialog() {
        DateRangeView view = getPreviewView();
        // Host is set and views are bound on every opening, because the same view object is
        // reused.
        view.host = this;

        view.bindViews();
        // Only on the first opening of an account report with items: the start date defaults to
        // the display date of the last entry in account.items, and the end is left open. Once
        // startDate is set, the user's choice is kept.
        if( account != null && view.range.startDate == null && AppUtils.sizeOf(account.items) > 0 ) {
            view.range.minDate = ((Transaction2) account.items.get(account.items.size() - 1)).getDisplayDate();
            view.range.startDate = view.range.minDate;
            view.range.endDate = null;
        }
        view.refreshViews();

        if( dialog == null ) {
            dialog = AppUtils.createDialog(this);
            dialog.setContentView(view);

            // Confirming rebuilds the report with the new range, then closes the dialog.
            view.changeListener = new DateRangeView.ConfirmListener() {
                @Override
                public void onConfirm() {
                    loadReportHtml();
                    dialog.dismiss();
                }
            };
        }

        dialog.show();
    }

    /**
     * Writes the optional header and note, the column headings, then each monthly group's in-range
     * rows plus an optional subtotal row, and finally the account's overall balance row. That
     * closing row uses account.balance, so it ignores the date range.
     */
    private String buildAccountHtml(Account account) {
        StringBuilder builder = new StringBuilder();

        DateRangeView.DateRange range = getPreviewView().range;
        // Each header flag adds its own span: the book name, the current user's full name, or
        // their email.
        if( range.includeStart || range.includeEnd || range.includeOther ) {
            builder.append("<span class='report-header'>");
            builder.append(range.includeStart ? "<span class='report-book'>"+escapeText(currentSettings().name)+"</span>" : "");
            builder.append(range.includeEnd ? "<span class='report-book-owner'>"+escapeText(appState().getCurrentUser().getFullName())+"</span>" : "");
            builder.append(range.includeOther ? "<span class='report-book-owner'>"+escapeText(appState().getCurrentUser().email)+"</span>" : "");
            builder.append("</span>");
        }
        // previewView is already set here because getPreviewView ran two lines above.
        if( !AppUtils.isEmpty(previewView.range.note) ) {
            builder.append("<span class='report-intro'>"+escapeText(previewView.range.note)+"</span>");
        }

        builder.append("<table class='acc-table'>");

        builder.append("<tr><td colspan=7 class='table-title'><span class='report-title'>");
        builder.append((!AppUtils.isEmpty(account.name) ? escapeText(account.name) : "Account")).append("</span><span class='report-detail'>");
        builder.append(!AppUtils.isEmpty(account.description) ? escapeText(account.description) : "");
        builder.append("</span></td></tr>");

        builder.append("<tr>");
        builder.append("<th class='item-date'>").append(resolveString(ResourceIds2.dateHeader).toUpperCase()).append("</th>");
        builder.append("<th class='item-type'> </th>");
        builder.append("<th class='item-desc'>").append(resolveString(ResourceIds2.descriptionHeader).toUpperCase()).append("</th>");
        builder.append("<th class='item-target'>").append(resolveString(ResourceIds2.targetHeader).toUpperCase()).append("</th>");
        builder.append("<th class='item-attach'> </th>");
        builder.append("<th class='item-amount'>").append(resolveString(ResourceIds2.amountHeader).toUpperCase()).append("</th>");
        builder.append("<th class='item-balance'>").append(resolveString(ResourceIds2.balanceHeader).toUpperCase()).append("</th>");
        builder.append("</tr>");
        // Without a unit, or with a non-decimal unit, amounts are formatted without decimals.
        boolean decimal = account.unit != null && account.unit.isDecimal;
        StringBuilder totalBuilder = new StringBuilder();

        //Begin loop
        for(MonthlyTotal total : account.groupedItems) {
            StringBuilder groupBuilder = new StringBuilder();
            boolean hasItems = false;

            for(Transaction2 tr : total.items) {
                // Rows outside the chosen range are skipped and do not mark the group as having
                // items.
                if( !previewView.isInRange(tr.getDisplayDate()) ) continue;
                hasItems = true;

                // An entry with a parent renders as one green row built from the parent: its
                // update date, typeLabel and body spanning five columns, with no amount or
                // balance.
                if( tr.parent != null ) {
                    groupBuilder.append("<tr>");
                    groupBuilder.append("<td class='item-date'>").append((tr.parent.updateDate != null ? dateFormat.format(tr.parent.updateDate).toUpperCase() : "")).append("</td>");
                    groupBuilder.append("<td class='item-type green'>").append(typeLabel(tr.parent)).append("</td>");
                    groupBuilder.append("<td class='item-desc' colspan='5'>").append(escapeText(tr.parent.body)).append("</td>");
                    groupBuilder.append("</tr>");
                }
                else {
                    String targetLabel = "";
                    if (tr.counterItem != null && tr.counterItem.account != null) {
                        targetLabel = escapeText(!AppUtils.isEmpty(tr.counterItem.account.name) ? tr.counterItem.account.name : "");
                        // Rate details and the counter amount appear only when the counter account
                        // has its own unit with a different currency id. This line also needs
                        // account.unit to be set.
                        if( tr.counterItem.account.unit != null && account.unit != null && account.unit.currencyId != tr.counterItem.account.unit.currencyId ) {
                            String rateLabel = AppUtils.formatRateText(tr, account, currentSettings());
                            targetLabel = targetLabel + (!AppUtils.isEmpty(rateLabel) ? " ["+rateLabel+"]" : "");
                            targetLabel = targetLabel + "<br>" + AppUtils.formatWithCurrency(tr.counterItem.amount, tr.counterItem.account.unit);
                            targetLabel = targetLabel + " " + (!AppUtils.isEmpty(tr.counterItem.account.unit.symbol) ? tr.counterItem.account.unit.symbol : (!AppUtils.isEmpty(tr.counterItem.account.unit.symbolGlobal) ? tr.counterItem.account.unit.symbolGlobal : ""));
                        }
                    }

                    // "o" marks a transaction that has attached files.
                    String attachLabel = tr.files != null && tr.files.size() > 0 ? "o" : "";

                    String user = tr.user != null && !AppUtils.isEmpty(tr.user.getDisplayName()) ? tr.user.getDisplayName() : "";
                    String category = tr.category != null && !AppUtils.isEmpty(tr.category.name) ? tr.category.name.toUpperCase() : "";

                    String categoryLabel = "";
                    categoryLabel += (!AppUtils.isEmpty(category) ? "<b>" + escapeText(category) + "</b>" : "");
                    // A <br> separator is added only when something came before. For example, with
                    // a category and a user but no description, the result is the bold category,
                    // then <br>, then the green user span.
                    categoryLabel += (!AppUtils.isEmpty(tr.description) ? (AppUtils.isEmpty(categoryLabel) ? "" : "<br>") + escapeText(tr.description) : "");
                    categoryLabel += (!AppUtils.isEmpty(user) ? (AppUtils.isEmpty(categoryLabel) ? "" : "<br>") + "<span class='green'>" + escapeText(user) + "</span>" : "");

                    TransactionType type = tr.resolveIcon(account);
                    String iconLabel = type != null ? type.getLabel().toUpperCase() : "";

                    // A negative amount colours the whole row red.
                    groupBuilder.append("<tr" + (tr.amount < 0 ? " class='red'" : "") + ">");
                    groupBuilder.append("<td class='item-date'>").append(dateFormat.format(tr.itemDate).toUpperCase()).append("</td>");
                    groupBuilder.append("<td class='item-type'>").append(iconLabel).append("</td>");
                    groupBuilder.append("<td class='item-desc'>").append(categoryLabel).append("</td>");
                    groupBuilder.append("<td class='item-target'>").append(targetLabel).append("</td>");
                    groupBuilder.append("<td class='item-attach'>").append(attachLabel).append("</td>");
                    groupBuilder.append("<td class='item-amount'>").append(AppUtils.formatNumber(tr.amount, decimal)).append("</td>");
                    // The balance column shows the running total stored on the transaction's
                    // details.
                    groupBuilder.append("<td class='item-balance'>").append(AppUtils.formatNumber(tr.details.total, decimal)).append("</td>");
                    groupBuilder.append("</tr>");
                }
            }

            // Subtotal rows appear only when range.allSelected is set and the group has at least
            // one row in range, so empty months add nothing.
            if( range.allSelected && hasItems ) {
                String title = "";
                String totalText = "";
                // Without a positive year the subtotal row has no title. The day is set to 1
                // before the year and month, so a day such as the 31st cannot roll into the next
                // month. total.month goes straight into Calendar.MONTH, so it is zero-based.
                if( total.year > 0 ) {
                    Calendar now = Calendar.getInstance();
                    int year = now.get(Calendar.YEAR);
                    now.set(Calendar.DAY_OF_MONTH, 1);
                    now.set(Calendar.YEAR, total.year);
                    now.set(Calendar.MONTH, total.month);
                    // The year is printed only for groups outside the current year: "MMMM" for
                    // this year and "yyyy MMMM" otherwise.
                    title = new SimpleDateFormat((year == total.year ? "" : "yyyy ")+"MMMM", Locale.getDefault()).format(now.getTime());
                }
                totalText += AppUtils.formatNumber(total.balance.total, decimal);
                // When both parts are non-zero, the text becomes positive, negative, "=" and then
                // the total. With only one part, just the total is shown.
                if( total.balance.positive != 0 && total.balance.negative != 0 ) {
                    totalText = AppUtils.formatNumber(total.balance.positive, decimal)+" "+AppUtils.formatNumber(total.balance.negative, decimal)+" = "+totalText;
                }
                groupBuilder.append("<tr><td class='table-subfooter' colspan=7>"+(title.toUpperCase())+"<span style='float:right;'>"+totalText+"</span></td><tr>");
            }

            totalBuilder.append(groupBuilder);
        }

        builder.append(totalBuilder);

        String totalSplit = "";
        // The split between positive and negative appears beside the label only when both are
        // non-zero.
        if( account.balance.positive != 0 && account.balance.negative != 0 ) {
            totalSplit = AppUtils.formatNumber(account.balance.positive, decimal)+" "+AppUtils.formatNumber(account.balance.negative, decimal);
        }
        builder.append("<tr><td colspan=6>").append(resolveString(ResourceIds2.balanceHeader).toUpperCase()).append(" ");
        builder.append((account.unit != null ? account.unit.symbolGlobal : "")+"<span style=\"float:right;\"> "+totalSplit+"</span></td>");
        // The final total cell turns red when the account balance is negative.
        builder.append("<td class='account-total").append(account.balance.total < 0 ? " red" : "").append("'>").append(AppUtils.formatNumber(account.balance.total, decimal)).append("</td></tr>");

        builder.append("</table>");
        return builder.toString();
    }

    /**
     * A null item gives "??". Type 1 uses a fixed English word; others use resource labels. A
     * status of 0, 2 or 3 is appended after a comma, so type 2 with status 0 becomes "TYPE TWO
     * LABEL, status zero label".
     */
    private String typeLabel(Transaction item) {
        if( item == null ) return "??";

        String typeText;
        switch(item.type) {
            case 1: typeText = "Message".toUpperCase(); break;
            case 2: typeText = resolveString(ResourceIds2.typeTwoLabel).toUpperCase(); break;
            case 3: typeText = resolveString(ResourceIds2.typeThreeLabel).toUpperCase(); break;
            default: typeText = resolveString(ResourceIds2.otherTypeLabel).toUpperCase(); break;
        }
        switch(item.status) {
            case 0: typeText += ", "+resolveString(ResourceIds2.statusZeroLabel); break;
            case 2: typeText += ", "+resolveString(ResourceIds2.statusTwoLabel); break;
            case 3: typeText += ", "+resolveString(ResourceIds2.statusThreeLabel); break;
            default: break;
        }
        return typeText;
    }

    /**
     * Reads the whole raw template into a buffer sized by available() and decodes it with the
     * platform charset. Any exception returns "ERROR!" instead of a template.
     */
    private String buildFooter() {
        String content;
        try {
            InputStream stream = getResources().openRawResource(ActionMenu.reportTemplate);
            byte[] buffer = new byte[stream.available()];
            stream.read(buffer);
            content = new String(buffer);
        }
        catch (Exception ex) { return "ERROR!"; }

        // The footer is the formatted credit with a link to the app page, a line break, then the
        // current timestamp and a fixed build label.
        content = content.replace("#FOOTER#", resolveFormattedString(ResourceIds2.footerText, "<a href='"+AppConfig.homeUrl+"/get'>"+resolveString(ResourceIds2.appName)+"</a>")+"<br>"+
                dateFormat.format(new Date()).toUpperCase()+" / Android v12.0.4");
        return content;
    }

    /**
     * A zero-length filter counts as all selected; otherwise the id must appear in selectedTypes.
     */
    private boolean isSectionVisible(int typeId) {
        if( AppUtils.lengthOf(selectedTypes) == 0 ) return true;//All selected

        for(int type : selectedTypes) {
            if( type == typeId ) return true;
        }
        return false;
    }

    /**
     * Per-currency totals for the book. The header row is written even when there are no settings
     * or sections.
     */
    private String buildTotalsSection() {
        StringBuilder builder = new StringBuilder();

        builder.append("<br><br><span class='report-title'>"+resolveString(ResourceIds2.totalsTitle).toUpperCase())
                .append("</span><table class='book-table'>")
                .append("<tr><th class='acc-name'>" + resolveString(ResourceIds2.currencyHeader).toUpperCase() + "</th><th> </th><th class='acc-balance'>" + resolveString(ResourceIds2.positiveHeader).toUpperCase() +
                " </th><th class='acc-balance'>" + resolveString(ResourceIds2.negativeHeader).toUpperCase() + " </th><th class='acc-balance'>" + resolveString(ResourceIds2.balanceHeader).toUpperCase() + "</th></tr>");

        if( currentSettings() == null || currentSettings().sections == null ) return builder.toString();

        for(Workspace.Section section : currentSettings().sections) {
            // Negative type ids, type 6, empty sections and filtered-out types are left out.
            // buildBookSummary does not exclude type 6 in the same way.
            if( section.typeId < 0 || section.typeId == 6 ||
                section.items.size() == 0 || !isSectionVisible(section.typeId) ) continue;

            builder.append(buildSectionHtml(section));
        }

        // Overall per-currency balances appear only with no filter, because they cover every type
        // and would not match a filtered view.
        if( AppUtils.lengthOf(selectedTypes) == 0 ) {
            builder.append("<tr><td class='table-subfooter' colspan=5>" + resolveString(ResourceIds2.balanceHeader).toUpperCase() + "</td><tr>");
            for (BalanceSummary total : currentSettings().unpaidAccounts) {
                builder.append(buildTotalRow(total));
            }
        }

        builder.append("</table>");
        return builder.toString();
    }

    private String buildSectionHtml(Workspace.Section section) {
        StringBuilder builder = new StringBuilder();

        // One subheader per section, then one row per currency summary in it.
        builder.append("<tr><td class='table-subfooter' colspan=5>"+Account.typeName(section.typeId).toUpperCase()+"</td><tr>");
        for(BalanceSummary total : section.summaries) {
            builder.append(buildTotalRow(total));
        }
        return builder.toString();
    }

    /**
     * The currency cell prefers the global symbol over the local one. All three amounts are
     * formatted as decimal, whatever the unit, and the row turns red when the total is negative.
     */
    private String buildTotalRow(BalanceSummary total) {
        return  "<tr"+(total.balance.total < 0 ? " class='red'" : "")+"><td class='acc-name'>"+
                (!AppUtils.isEmpty(total.unit.symbolGlobal) ? total.unit.symbolGlobal : (!AppUtils.isEmpty(total.unit.symbol) ? total.unit.symbol : "" ))+"</td>" +
                "<td>" + total.count + "</td><td class='acc-balance'>" + AppUtils.formatNumber(total.balance.positive, true) + " </td>" +
                "<td class='acc-balance'>" + AppUtils.formatNumber(total.balance.negative, true) + "</td>" +
                "<td class='acc-balance'>" + AppUtils.formatNumber(total.balance.total, true) + "</td>" +
                "</tr>";
    }

    /**
     * Book name and description header, then one row per account grouped by section type. Sections
     * are skipped when their type id is negative, they are empty, or the filter excludes them.
     */
    private String buildBookSummary() {
        StringBuilder builder = new StringBuilder();

        builder.append("<span class='report-header'><span class='report-book'>"+escapeText(currentSettings().name)+"</span>");
        builder.append("<span class='report-detail'>"+escapeText(currentSettings().description)+"</span></span>");

        builder.append("<table class='book-table'>");
        builder.append("<tr><th class='acc-name'>" + resolveString(ResourceIds2.accountHeader).toUpperCase() + "</th><th class='acc-totals'>");
        builder.append(resolveString(ResourceIds2.positiveHeader).toUpperCase() + " </th><th class='acc-totals'>" + resolveString(ResourceIds2.negativeHeader).toUpperCase() + " </th>");
        builder.append("<th class='acc-balance'>" + resolveString(ResourceIds2.balanceHeader).toUpperCase() + "</th></tr>");

        if( AppUtils.sizeOf(currentSettings().sections) > 0 ) {
            for (Workspace.Section section : currentSettings().sections) {
                if (section.typeId < 0 || section.items.size() == 0 || !isSectionVisible(section.typeId)) continue;

                builder.append("<tr><td class='table-subfooter' colspan=4>" + Account.typeName(section.typeId).toUpperCase() + "</td><tr>");
                for (Account item : section.items) {
                    CurrencyInfo unit = item.unit;
                    String formattedTotal = "";
                    String formattedPositive = "";
                    String formattedNegative = "";
                    // Accounts without a unit fall back to formatAmount for all three columns.
                    if( unit != null ) {
                        formattedTotal = AppUtils.formatWithCurrency(item.balance.total, unit);
                        formattedPositive = AppUtils.formatNumber(item.balance.positive, AppUtils.isDecimal(unit));
                        formattedNegative = AppUtils.formatNumber(item.balance.negative, AppUtils.isDecimal(unit));
                        // formatWithCurrency puts the symbol before the total for left-placed units.
                        // Otherwise it follows after a space. Positive and negative columns get no
                        // symbol.
                        formattedTotal = (AppUtils.isCurrencyFirst(unit) ? formattedTotal : formattedTotal+" "+unit.symbol);
                    }
                    else {
                        formattedTotal = AppUtils.formatAmount(item.balance.total);
                        formattedPositive = AppUtils.formatAmount(item.balance.positive);
                        formattedNegative = AppUtils.formatAmount(item.balance.negative);
                    }

                    // The name and balance cells turn red for a negative total; the description
                    // goes under the bold name.
                    builder.append("<tr><td class='acc-name" + (item.balance.total < 0 ? " red" : "") + "'><b>" + escapeText(!AppUtils.isEmpty(item.name) ? item.name : "") + "</b>" +
                            (!AppUtils.isEmpty(item.description) ? "<br>" + escapeText(item.description) : "") + "</td>" +
                            "<td class='acc-totals'>" + formattedPositive + "</td><td class='acc-totals'>" + formattedNegative + "</td>" +
                            "<td class='acc-balance" + (item.balance.total < 0 ? " red" : "") + "'>" +
                            formattedTotal + "</td></tr>");
                }
            }
        }

        builder.append("</table>");
        return builder.toString();
    }

    /**
     * Null or empty text gives an empty string. Otherwise HTML special characters are escaped, and
     * whatever escapeHtml produces for a newline becomes <br>, so multi-line text keeps its breaks
     * in the report.
     */
    private String escapeText(String text) {
        if( AppUtils.isEmpty(text) ) return "";
        return Html.escapeHtml(text).replaceAll(Html.escapeHtml("\n"), "<br>");
    }
}
