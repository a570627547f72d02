/*
 * Robolectric tests of the report screens. They cover an account's report over a chosen date range
 * with a note, the book report from the report hub, sharing both reports as PDF files, and mailing
 * an account's transaction list. Entries are seeded by posting them straight to the stub server
 * with the session token, after which the book reloads and the test waits for the balance.
 * shownHtml reads the HTML last loaded into the report's WebView. sharedPdfText follows the share
 * chooser to the written file and extracts its text with PDFBox. The class runs with the
 * PrintingWebView shadow.
 */
package com.jalralio.accountbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.webkit.WebView;

import androidx.recyclerview.widget.RecyclerView;

import app.res.ResourceIds;
import app.util.AppSession;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import server.StubServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PrintingWebView.class)
public class ReportShareTest {

    /**
     * The stub server that freshProcess returns, kept so the mail test can read what it received.
     */
    private StubServer server;

    @Before
    public void setUp() {
        server = TestSupport.freshProcess();
    }

    @Test
    public void theAccountAndBookReportsAreWrittenToPdfOverTheChosenRangeAndShared() throws Exception {
        // Account reports are shared by plan holders: such a user opens the app with a stored session.
        ACBook book = TestSupport.signedInBook("+15550007001", 1).get();
        // The account's id is kept so that entries can be posted against it.
        int cash = TestSupport.addAccount(book, "Cash");
        TestSupport.addAccount(book, "Bank");
        // Three entries: +900 - 120 - 30 gives the 750 that the wait below expects, which confirms
        // that all three have loaded.
        entry(cash, 900, "income_direct", 2, daysAgo(40), "Bonus");
        entry(cash, -120, "expense_direct", 11, daysAgo(10), "Dinner");
        entry(cash, -30, "expense_direct", 14, daysAgo(0), "Taxi");
        book.reloadAfterChange();
        TestSupport.idleUntil(() -> TestSupport.findAccount(book, "Cash").balance.total == 750);

        // The account's menu: the PDF report, with a range that starts 20 days ago.
        ACAccount account = openAccount(book, "Cash");
        account.findViewById(ResourceIds.menuToggleButton).performClick();
        account.findViewById(ResourceIds.btnMenuSaveReport).performClick();
        ACReportShare report = TestSupport.next(account, ACReportShare.class);
        report.findViewById(ResourceIds.previewButtonId).performClick();
        View range = TestSupport.dialog().getWindow().getDecorView();
        range.findViewById(ResourceIds.start_picker_button).performClick();
        // A start 20 days back leaves out Bonus (40 days ago) and keeps Dinner (10 days) and Taxi
        // (today).
        Calendar start = Calendar.getInstance();
        start.add(Calendar.DAY_OF_MONTH, -20);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // The date is set on the picker and confirmed through its positive button, as a user
        // would, so the range dialog receives it through its own callback.
        picker.updateDate(start.get(Calendar.YEAR), start.get(Calendar.MONTH), start.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idleUntil(() -> true);
        // The range dialog must show the picked start in the app's own date format.
        assertTrue(TestSupport.textOf(range).contains(app.util.AppUtils.formatDate(start.getTime())));
        range.findViewById(ResourceIds.save_button).performClick();
        String html = shownHtml(report);
        assertTrue(html, html.contains("Dinner") && html.contains("Taxi") && !html.contains("Bonus"));
        // The account's 750.00 balance still appears, although the Bonus entry is left out of the
        // range.
        assertTrue(html, html.contains("750.00"));
        // Apply takes the note typed since the last OK, as OK does.
        report.findViewById(ResourceIds.previewButtonId).performClick();
        ((EditText) range.findViewById(ResourceIds.note_input)).setText("For the tax office");
        // The range dialog is reused: the note is typed and applied without pressing OK first.
        range.findViewById(ResourceIds.reset_button).performClick();
        html = shownHtml(report);
        assertTrue(html, html.contains("For the tax office"));

        // The book's report from the report hub: its accounts with their balances.
        ACReportMain main = openReports(book);
        main.findViewById(ResourceIds.accountListButton).performClick();
        ACReportShare bookReport = TestSupport.next(main, ACReportShare.class);
        String bookHtml = shownHtml(bookReport);
        // The book report must show each account and the currency symbol only once before the
        // amount, so "$ 750.00" appears and "$$" does not.
        assertTrue(bookHtml, bookHtml.contains("Cash") && bookHtml.contains("Bank") && bookHtml.contains("$ 750.00") && !bookHtml.contains("$$"));

        // Share prints each report's WebView into Documents/<name>.pdf and offers it through the FileProvider.
        String accountPdf = sharedPdfText(report);
        assertTrue(accountPdf, accountPdf.contains("Dinner") && accountPdf.contains("Taxi") && !accountPdf.contains("Bonus"));
        String bookPdf = sharedPdfText(bookReport);
        assertTrue(bookPdf, bookPdf.contains("Cash") && bookPdf.contains("Bank") && bookPdf.contains("750.00"));
    }

    /**
     * Presses share and unwraps the chooser to reach the SEND intent inside it. It checks the PDF
     * type and the content URI under the provider's documents path. The URI's last segment is
     * taken as the file name in the app's external Documents directory, and that file is opened
     * with PDFBox to return its text.
     */
    private static String sharedPdfText(ACReportShare report) throws Exception {
        report.findViewById(ResourceIds.shareButtonId).performClick();
        // The chooser is the next recorded launch; the real send intent is carried in its
        // EXTRA_INTENT.
        Intent chooser = shadowOf(report).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("application/pdf", send.getType());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertTrue(uri.toString(), uri.toString().startsWith("content://com.jalralio.accountbook.fileProvider/documents/"));
        File pdf = new File(report.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), uri.getLastPathSegment());
        try (PDDocument document = Loader.loadPDF(pdf)) {
            return new PDFTextStripper().getText(document);
        }
    }

    @Test
    public void anAccountReportIsMailedToTheAddressGivenAndAnInvalidAddressIsRefused() throws Exception {
        // Bonus is dated 400 days back and Dinner today; the mailed CSV below must hold Dinner but
        // not Bonus.
        ACBook book = TestSupport.continueToBook().get();
        int cash = TestSupport.addAccount(book, "Cash");
        entry(cash, 900, "income_direct", 2, daysAgo(400), "Bonus");
        entry(cash, -120, "expense_direct", 11, daysAgo(0), "Dinner");

        ACReportMain main = openReports(book);
        main.findViewById(ResourceIds.sendAccountReportButton).performClick();
        // The send button starts an account search for a result, and that search is answered here.
        pickAccount(main, "Cash");
        ACSendReport send = TestSupport.next(main, ACSendReport.class);
        EditText email = send.findViewById(ResourceIds.sendReportEmail);

        // An address the app does not take: nothing is sent.
        email.setText("ann.example.com");
        send.findViewById(ResourceIds.sendReportSend).performClick();
        TestSupport.idleUntil(() -> true);
        assertTrue(!send.isProgressShowing() && ShadowDialog.getLatestDialog() == null);
        assertNull(server.lastMail("ann.example.com"));

        email.setText("ann@example.com");
        send.findViewById(ResourceIds.sendReportSend).performClick();
        // After a valid address, the confirmation dialog's OK is pressed; only then is the mail
        // checked, and the screen must be finishing.
        TestSupport.clickInDialog(text -> text.toString().equalsIgnoreCase("OK"), "OK");
        JSONObject mail = server.lastMail("ann@example.com");
        assertEquals("account-txn-list", mail.getString("kind"));
        assertTrue(mail.toString(), mail.getString("csv").contains("Dinner") && !mail.getString("csv").contains("Bonus"));
        assertTrue(send.isFinishing());

        // The server refuses an invalid address too.
        JSONObject reply = TestSupport.post("/account/" + cash + "/send-txn-list",
                new JSONObject().put("token", AppSession.getToken()).put("email", "ann@"));
        assertEquals(-4000, reply.getJSONObject("meta").getInt("errorCode"));
    }

    private static String shownHtml(ACReportShare report) {
        WebView web = report.findViewById(ResourceIds.webViewId);
        // The report puts its HTML into the WebView through loadDataWithBaseURL; the shadow keeps
        // the last such call.
        return shadowOf(web).getLastLoadDataWithBaseURL().data;
    }

    private static ACReportMain openReports(ACBook book) {
        // Opens the side menu first, since the reports item is only reachable there.
        book.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(android.R.id.home));
        book.findViewById(ResourceIds.menuReports).performClick();
        return TestSupport.next(book, ACReportMain.class);
    }

    /** Answers the account search the screen opened with the account of this name. */
    private static void pickAccount(BaseActivity from, String name) {
        // Takes the search request that the screen made for a result, so its intent can be used to
        // build the search and to return its result.
        ShadowActivity.IntentForResult request = shadowOf(from).getNextStartedActivityForResult();
        assertEquals(ACSearch.class.getName(), request.intent.getComponent().getClassName());
        // The same launch is also queued among the plain started activities; removing it there
        // keeps later TestSupport.next calls from picking up the search.
        shadowOf(from).getNextStartedActivity();
        ACSearch search = Robolectric.buildActivity(ACSearch.class, request.intent).setup().get();
        // The list is given a layout so its rows exist as children and can be read and clicked.
        RecyclerView list = laidOut(search.findViewById(app.res.ViewIds.result_list));
        // Results arrive after the screen is built, so this waits until a laid-out row shows the
        // name.
        TestSupport.idleUntil(() -> TestSupport.textOf(laidOut(list)).contains(name));
        for (int i = 0; i < list.getChildCount(); i++) {
            if (TestSupport.textOf(list.getChildAt(i)).contains(name)) {
                list.getChildAt(i).performClick();
                break;
            }
        }
        // Hands the search's result code and intent back to the opening screen, as the framework
        // would deliver it through onActivityResult.
        shadowOf(from).receiveResult(request.intent, shadowOf(search).getResultCode(), shadowOf(search).getResultIntent());
        TestSupport.idleUntil(() -> true);
    }

    private static ACAccount openAccount(ACBook book, String name) {
        RecyclerView rows = laidOut(book.findViewById(ResourceIds.bookAccountList));
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (TestSupport.textOf(rows.getChildAt(i)).contains(name)) {
                rows.getChildAt(i).performClick();
                break;
            }
        }
        ACAccount account = TestSupport.next(book, ACAccount.class);
        // Waits until loading has finished and the account's balance is set, since the report menu
        // relies on the loaded account.
        TestSupport.idleUntil(() -> !account.isProgressShowing() && account.account.balance != null);
        return account;
    }

    private static RecyclerView laidOut(RecyclerView list) {
        // Lays out the list at the size passed to layout so that its rows are bound.
        TestSupport.layout(list, 2000);
        return list;
    }

    /**
     * Returns the day that lies days before today at 00:30:00, in the "yyyy-MM-dd HH:mm:ss" form
     * the server takes; daysAgo(0) is therefore today shortly after midnight.
     */
    private static String daysAgo(int days) {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, -days);
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 30);
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(day.getTime());
    }

    /**
     * Creates one entry on the server under the current session's token, bypassing the screens;
     * callers reload the book afterwards to see it.
     */
    private static void entry(int account, double amount, String type, int category, String date, String description) throws Exception {
        TestSupport.post("/item", new JSONObject().put("token", AppSession.getToken()).put("account_id", account)
                .put("amount", amount).put("type", type).put("cat_id", category).put("item_date", date)
                .put("description", description));
    }
}
