/*
 * Robolectric tests that drive the inventory screens from the main screen's shortcut menus and
 * then check what the test server holds, with one test talking to the server alone. Records are
 * seeded through the screens (addProduct) or straight through the server, as a second device would
 * (shop, call), and results are read back with balance and stock. An activity started for a result
 * is built by hand from the next started intent, and its result intent is handed back with
 * receiveResult before the caller reads it. call fails the test unless the reply's meta errorCode
 * is -1, while refused returns that code so rejections can be asserted.
 */
package com.jalralio.accountbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import app.inventory.ACPurchases;
import app.inventory.ACStockCategories;
import app.res.ResourceIds;
import app.res.ViewIds;
import app.util.AppSession;

import com.jalralio.accountbook.inventory.ACInventory;
import com.jalralio.accountbook.inventory.ACInvoice;
import com.jalralio.accountbook.inventory.ACProductProfile;

import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class InventoryTest {

    @Before
    public void setUp() {
        // Every test begins from the state TestSupport.freshProcess sets up, and each test signs
        // in with a phone number of its own.
        TestSupport.freshProcess();
    }

    @Test
    public void productsAreAddedAndEditedAndListedWithTheirStock() throws Exception {
        ACBook book = TestSupport.signedInBook("+15550007101", 102).get();
        // Products are entered on the product screen: price and VAT percent as typed text, with
        // the unit picked as pieces.
        addProduct(book, "Widget", "12.50", "18");
        addProduct(book, "Gadget", "40", "8");

        // A product without a name is not saved: the screen stays and nothing is sent.
        ACProductProfile blank = openFromMenu(book, ResourceIds.inventoryButton, "New product", ACProductProfile.class);
        ((EditText) blank.findViewById(ResourceIds.price_input)).setText("5");
        // Only a price is set, so saving through the options menu must leave the screen open, as
        // isFinishing being false shows.
        blank.onOptionsItemSelected(new RoboMenuItem(ResourceIds.menu_save));
        assertFalse(blank.isFinishing());

        // Edited from the stock categories: Widget's price goes up and it gets a code.
        ACStockCategories categories = openFromMenu(book, ResourceIds.inventoryButton, "Stock categories", ACStockCategories.class);
        ListView rows = categories.findViewById(ResourceIds.list_view);
        // The list holds a "No category" row at index 0 and the two products after it, so it has
        // three rows; index 1 is Widget, as the name check below confirms.
        TestSupport.idleUntil(() -> rows.getAdapter().getCount() == 3);
        rows.performItemClick(rows.getAdapter().getView(1, null, rows), 1, 1);
        // Tapping the row starts the product screen for a result, and the test builds that screen
        // from the started intent itself.
        ShadowActivity.IntentForResult edit = shadowOf(categories).getNextStartedActivityForResult();
        ACProductProfile profile = Robolectric.buildActivity(ACProductProfile.class, edit.intent).setup().get();
        assertEquals("Widget", ((EditText) profile.findViewById(ResourceIds.name_input)).getText().toString());
        // The VAT typed as "18" comes back formatted with a percent sign.
        assertEquals("18%", ((EditText) profile.findViewById(ResourceIds.exchange_rate)).getText().toString());
        ((EditText) profile.findViewById(ResourceIds.price_input)).setText("14");
        ((EditText) profile.findViewById(ResourceIds.sku_input)).setText("W-1");
        profile.onOptionsItemSelected(new RoboMenuItem(ResourceIds.menu_save));
        // Saving finishes the screen asynchronously, so the test waits before reading its result
        // intent and passing it to the categories screen.
        TestSupport.idleUntil(profile::isFinishing);
        shadowOf(categories).receiveResult(edit.intent, Activity.RESULT_OK, shadowOf(profile).getResultIntent());

        ACInventory inventory = openFromMenu(book, ResourceIds.inventoryButton, "Inventory", ACInventory.class);
        ListView list = inventory.findViewById(ResourceIds.list_view);
        // Unlike the categories list, the inventory list has no header row, so two products give
        // two rows.
        TestSupport.idleUntil(() -> list.getAdapter().getCount() == 2);
        String widget = TestSupport.rowText(list.getAdapter().getView(0, null, list));
        String gadget = TestSupport.rowText(list.getAdapter().getView(1, null, list));
        // Prices show with two decimals, and stock reads 0 pcs because no invoice has moved any
        // stock yet.
        assertTrue(widget, widget.contains("Widget") && widget.contains("14.00") && widget.contains("0 pcs"));
        assertTrue(gadget, gadget.contains("Gadget") && gadget.contains("40.00") && gadget.contains("0 pcs"));
        // The lower-case query "wid" returns Widget first; its stored vat_ratio is the 18 typed on
        // screen, and the code entered in the SKU field is stored as short_info.
        JSONObject saved = TestSupport.get("/inventory/search?q=wid&token=" + AppSession.getToken()).getJSONArray("product").getJSONObject(0);
        assertEquals(18, saved.getDouble("vat_ratio"), 0);
        assertEquals("W-1", saved.getString("short_info"));
    }

    @Test
    public void aSalesInvoiceIsTotalledFromItsItemsAndPostedToTheAccount() throws Exception {
        ACBook book = TestSupport.signedInBook("+15550007102", 102).get();
        // ids holds {widget, gadget, acme, book id}, in the order shop returns them.
        int[] ids = shop(book);
        // Five widgets came in on a bill from another device.
        JSONObject bill = call("/inventory/invoice", new JSONObject().put("book_id", ids[3]).put("type", 2)).getJSONObject("invoice");
        call("/inventory/txn", new JSONObject().put("invoice_id", bill.getInt("id")).put("product_id", ids[0]).put("amount", 5));

        ACInvoice invoice = openFromMenu(book, ResourceIds.invoiceButton, "New invoice", ACInvoice.class);
        addItem(invoice, "Widget", "2");
        addItem(invoice, "Gadget", "1");
        addItem(invoice, "Gadget", "3");
        // The last line was a slip: selected, it is removed.
        ListView items = invoice.findViewById(app.res.R.id.items);
        // The list has two rows besides the lines, because addItem starts from a count of two.
        // After three lines, index 3 is the last one, Gadget × 3. The row is selected first, and
        // then its delete button is taken from a freshly built view of that row.
        items.performItemClick(items.getAdapter().getView(3, null, items), 3, 3);
        items.getAdapter().getView(3, null, items).findViewById(app.res.R.id.delete_item_button).performClick();
        // The list is back to four rows: two lines plus the other two, with the last row, which
        // holds the totals, now at index 3.
        TestSupport.idleUntil(() -> items.getAdapter().getCount() == 4);
        // 2 × 12.50 + 18% and 1 × 40 + 8%.
        String totals = TestSupport.rowText(items.getAdapter().getView(3, null, items));
        // Net is 25.00 + 40.00 = 65.00. VAT is 25 × 0.18 = 4.50 plus 40 × 0.08 = 3.20, giving
        // 7.70. Gross is 65.00 + 7.70 = 72.70.
        assertTrue(totals, totals.contains("65.00") && totals.contains("7.70") && totals.contains("72.70"));

        // Saving asks for the customer's account first, then posts the invoice there.
        invoice.findViewById(ResourceIds.save_button).performClick();
        // The first save opens the account search; "Acme" is typed and the row showing Acme is
        // picked before saving again.
        pick(invoice, "Acme", "Acme");
        invoice.findViewById(ResourceIds.save_button).performClick();
        // The posting reaches the server asynchronously, so the test waits until the account's
        // balance moves off zero.
        TestSupport.idleUntil(() -> balance(ids[2]) != 0);
        assertEquals(72.7, balance(ids[2]), 0.001);
        // Widget has 5 in from the bill minus 2 sold, which leaves 3. Gadget had no stock, so
        // selling 1 leaves -1, and the removed line of 3 takes nothing.
        assertEquals(3, stock(ids[0]), 0);
        assertEquals(-1, stock(ids[1]), 0);
    }

    @Test
    public void aBillRaisesTheStockAndIsListedWithThePurchases() throws Exception {
        ACBook book = TestSupport.signedInBook("+15550007103", 102).get();
        int[] ids = shop(book);
        ACInvoice bill = openFromMenu(book, ResourceIds.invoiceButton, "New bill", ACInvoice.class);
        Button type = bill.findViewById(app.res.R.id.invoice_type);
        // One click switches the invoice type button from sale to purchase, as its label shows.
        type.performClick();
        assertEquals("Purchase invoice", type.getText().toString());
        addItem(bill, "Widget", "10");
        bill.findViewById(ResourceIds.save_button).performClick();
        pick(bill, "Acme", "Acme");
        bill.findViewById(ResourceIds.save_button).performClick();
        TestSupport.idleUntil(() -> balance(ids[2]) != 0);
        // 10 × 12.50 = 125.00 plus 18% VAT of 22.50 gives 147.50, which is posted to Acme's
        // account with a negative sign for a purchase.
        assertEquals(-147.5, balance(ids[2]), 0.001);

        ACPurchases purchases = openFromMenu(book, ResourceIds.inventoryButton, "Stock purchases", ACPurchases.class);
        ListView bills = purchases.findViewById(ResourceIds.list_view);
        TestSupport.idleUntil(() -> bills.getAdapter().getCount() == 1);
        String row = TestSupport.rowText(bills.getAdapter().getView(0, null, bills));
        // The single bill is listed with Acme, its 147.50 total and the status Open.
        assertTrue(row, row.contains("Acme") && row.contains("147.50") && row.contains("Open"));

        ACStockCategories categories = openFromMenu(book, ResourceIds.inventoryButton, "Stock categories", ACStockCategories.class);
        ListView rows = categories.findViewById(ResourceIds.list_view);
        TestSupport.idleUntil(() -> rows.getAdapter().getCount() == 3);
        // Row 0 is the "No category" header, whose text ends in a line break.
        assertEquals("No category\n", TestSupport.rowText(rows.getAdapter().getView(0, null, rows)));
        String widget = TestSupport.rowText(rows.getAdapter().getView(1, null, rows));
        // The bill's ten widgets are Widget's whole stock, since nothing is sold in this test.
        assertTrue(widget, widget.contains("Widget") && widget.contains("10 pcs"));
    }

    @Test
    public void theServerCountsTotalsStockAndTheEntryFromTheLinesAndRefusesBadOnes() throws Exception {
        // No screens are used here: a confirmed user's token is set on the session, and every
        // request below carries it.
        AppSession.setToken(TestSupport.confirmedUserToken("+15550007104"));
        // This is a template for products. Each use copies it through toString, because
        // JSONObject.put changes the object it is called on, and call also adds the token to the
        // body.
        JSONObject piece = new JSONObject().put("book_id", 0).put("unit_id", 101);
        int widget = call("/inventory/product", new JSONObject(piece.toString()).put("name", "Widget").put("price_out", 10).put("vat_ratio", 0.2))
                .getJSONObject("product").getInt("id");
        int acme = call("/account", new JSONObject().put("book_id", 0).put("name", "Acme").put("type_id", 2).put("unit_id", 1))
                .getJSONObject("account").getInt("id");

        // The total comes from the lines, not from what the client sends; the first save with an account posts it.
        int sale = call("/inventory/invoice", new JSONObject().put("book_id", 0).put("type", 1).put("total", 999))
                .getJSONObject("invoice").getInt("id");
        int first = call("/inventory/txn", new JSONObject().put("invoice_id", sale).put("product_id", widget).put("amount", 2))
                .getJSONObject("item").getInt("id");
        call("/inventory/txn", new JSONObject().put("invoice_id", sale).put("product_id", widget).put("amount", 1));
        // The save sets the account, raises the first line from 2 to 3, and sends a total of 1.
        // The server computes (3 + 1) × 10 = 40 plus 20% VAT = 48, and posts 48 to Acme.
        JSONObject saved = call("/inventory/invoice", new JSONObject().put("id", sale).put("account_id", acme).put("total", 1)
                .put("items", new JSONArray().put(new JSONObject().put("id", first).put("amount", 3)))).getJSONObject("invoice");
        assertEquals(48, saved.getDouble("total"), 0.001);
        assertEquals(48, balance(acme), 0.001);
        // Saved again it is not posted twice; a line taken off changes the posted entry.
        call("/inventory/invoice", new JSONObject().put("id", sale).put("account_id", acme));
        // Removing a line goes through an HTTP DELETE with the id and token in the query, which
        // call cannot send.
        HttpURLConnection delete = (HttpURLConnection) new URL(TestSupport.server().baseUrl() + "/inventory/txn?id=" + first
                + "&token=" + AppSession.getToken()).openConnection();
        delete.setRequestMethod("DELETE");
        assertEquals(-1, new JSONObject(new String(delete.getInputStream().readAllBytes())).getJSONObject("meta").getInt("errorCode"));
        // Only the second line is left: 1 × 10 × 1.2 = 12, and the posted entry follows it.
        assertEquals(12, balance(acme), 0.001);
        // The entry id returned on save finds the invoice again through acc_txn_id, with its total
        // now 12.
        JSONObject byEntry = TestSupport.get("/inventory/invoice?acc_txn_id=" + saved.getInt("txn_id") + "&token=" + AppSession.getToken());
        assertEquals(sale, byEntry.getJSONObject("invoice").getInt("id"));
        assertEquals(12, byEntry.getJSONObject("invoice").getDouble("total"), 0.001);

        // Stock: bills add, sales take away, a cancelled bill counts for nothing.
        for (int status : new int[] {1, -1}) {
            int bill = call("/inventory/invoice", new JSONObject().put("book_id", 0).put("type", 2).put("status", status))
                    .getJSONObject("invoice").getInt("id");
            call("/inventory/txn", new JSONObject().put("invoice_id", bill).put("product_id", widget).put("amount", 5));
        }
        // 5 from the open bill minus the 1 still on the sale gives 4; the cancelled bill adds
        // nothing.
        assertEquals(4, stock(widget), 0);

        // Refused: a product without a name, a line without a quantity, another book's product.
        assertEquals(-4000, refused("/inventory/product", new JSONObject(piece.toString()).put("name", " ")));
        assertEquals(-4000, refused("/inventory/txn", new JSONObject().put("invoice_id", sale).put("product_id", widget).put("amount", 0)));
        // The test keeps this user's token, switches to a second user to make a product in that
        // user's book, and then switches back.
        String other = AppSession.getToken();
        AppSession.setToken(TestSupport.confirmedUserToken("+15550007105"));
        int theirs = call("/inventory/product", new JSONObject(piece.toString()).put("name", "Bolt")).getJSONObject("product").getInt("id");
        AppSession.setToken(other);
        // Using the other user's product on this user's invoice is refused with -4030, not -4000.
        assertEquals(-4030, refused("/inventory/txn", new JSONObject().put("invoice_id", sale).put("product_id", theirs).put("amount", 1)));
    }

    /** Opens the main screen's shortcut menu ({@code button}) and the screen of its item that reads {@code label}. */
    private static <T extends Activity> T openFromMenu(ACBook book, int button, String label, Class<T> screen) {
        // gridMenu opens the menu behind the given button and returns its grid of cells.
        RecyclerView cells = TestSupport.gridMenu(book, button);
        for (int i = 0; i < cells.getChildCount(); i++) {
            // A cell's text starts with its label followed by a line break, so a label matches
            // only a whole first line and not a longer label that begins with it. The loop does
            // not stop after a click.
            if (TestSupport.rowText(cells.getChildAt(i)).startsWith(label + "\n")) {
                cells.getChildAt(i).findViewById(app.res.R.id.button).performClick();
            }
        }
        // The menu dialog is closed before the started screen is taken from the book.
        TestSupport.dialog().dismiss();
        return TestSupport.next(book, screen);
    }

    /** A new product from the inventory menu, counted in pieces. */
    private static void addProduct(ACBook book, String name, String price, String vat) {
        ACProductProfile profile = openFromMenu(book, ResourceIds.inventoryButton, "New product", ACProductProfile.class);
        // The unit button starts the units screen for a result, which the test builds from the
        // started intent.
        profile.findViewById(ResourceIds.unit_button).performClick();
        ShadowActivity.IntentForResult request = shadowOf(profile).getNextStartedActivityForResult();
        ACUnits units = Robolectric.buildActivity(ACUnits.class, request.intent).setup().get();
        ListView list = units.findViewById(ResourceIds.unitsList);
        // The test waits until the unit list has loaded a row showing pcs.
        TestSupport.idleUntil(() -> TestSupport.textOf(list).contains("pcs"));
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (TestSupport.rowText(row).contains("pcs")) {
                // The first row that mentions pcs is picked, and the loop stops there.
                list.performItemClick(row, i, i);
                break;
            }
        }
        // The chosen unit is handed back to the product screen before the text fields are filled.
        shadowOf(profile).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(units).getResultIntent());
        ((EditText) profile.findViewById(ResourceIds.name_input)).setText(name);
        ((EditText) profile.findViewById(ResourceIds.price_input)).setText(price);
        ((EditText) profile.findViewById(ResourceIds.exchange_rate)).setText(vat);
        profile.onOptionsItemSelected(new RoboMenuItem(ResourceIds.menu_save));
        // The product is saved only once the screen has finished, which the next caller relies on.
        TestSupport.idleUntil(profile::isFinishing);
    }

    /** Widget (12.50 + 18%) and Gadget (40 + 8%) in pieces, and the customer Acme, as another device adds them: {widget, gadget, acme, book}. */
    private static int[] shop(ACBook book) throws Exception {
        // The book id comes from the app's current settings, so the records made on the server
        // land in the book the app shows.
        int bookId = book.currentSettings().id;
        // These are shared fields for both products; they are copied per product through toString
        // because put changes the object.
        JSONObject piece = new JSONObject().put("book_id", bookId).put("unit_id", 101);
        int widget = call("/inventory/product", new JSONObject(piece.toString()).put("name", "Widget").put("price_out", 12.5).put("vat_ratio", 0.18))
                .getJSONObject("product").getInt("id");
        int gadget = call("/inventory/product", new JSONObject(piece.toString()).put("name", "Gadget").put("price_out", 40).put("vat_ratio", 0.08))
                .getJSONObject("product").getInt("id");
        // Acme is an account in the book's own currency.
        int acme = call("/account", new JSONObject().put("book_id", bookId).put("name", "Acme").put("type_id", 2)
                .put("unit_id", book.currentSettings().getCurrency().currencyId)).getJSONObject("account").getInt("id");
        // The test reloads the book and waits until the app's list has Acme, so later account
        // searches can find it.
        book.reloadAfterChange();
        TestSupport.idleUntil(() -> TestSupport.findAccount(book, "Acme") != null);
        return new int[] {widget, gadget, acme, bookId};
    }

    /** Adds a line from the invoice's product search: the product found by its name, with this quantity. */
    private static void addItem(ACInvoice invoice, String name, String quantity) {
        ListView items = invoice.findViewById(app.res.R.id.items);
        int count = items.getAdapter().getCount();
        // The add-product button sits on the last row of the items list.
        items.getAdapter().getView(count - 1, null, items).findViewById(app.res.R.id.product_add_button).performClick();
        // The search is typed with the name's first three letters, which needs a name of at least
        // three characters, and the row showing the full name is picked.
        pick(invoice, name.substring(0, 3), name);
        View form = invoice.findViewById(app.res.R.id.invoice_form);
        // Picking a product opens the line form, which must be showing before the quantity goes
        // in.
        assertTrue(form.isShown());
        ((EditText) form.findViewById(ResourceIds.quantityField)).setText(quantity);
        form.findViewById(ResourceIds.saveButton).performClick();
        // A saved line adds one row, and the wait makes later counts start from it.
        TestSupport.idleUntil(() -> items.getAdapter().getCount() == count + 1);
    }

    /** In the search that {@code from} opened: types the text, taps the result that shows the name, and hands it back. */
    private static void pick(Activity from, String text, String name) {
        // This takes the search the caller just started for a result and builds it.
        ShadowActivity.IntentForResult request = shadowOf(from).getNextStartedActivityForResult();
        ACSearch search = Robolectric.buildActivity(ACSearch.class, request.intent).setup().get();
        ((EditText) search.findViewById(ViewIds.search_input)).setText(text);
        // The main looper is advanced by two seconds so that work posted with a delay after typing
        // runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        RecyclerView results = search.findViewById(ViewIds.result_list);
        TestSupport.idleUntil(() -> {
            // The RecyclerView is laid out so its rows exist as children before they are read.
            TestSupport.layout(results, 2000);
            return results.getChildCount() > 0 && TestSupport.textOf(results).contains(name);
        });
        // The loop stops at the first click that finishes the search, so only one result is picked
        // even if several show the name.
        for (int i = 0; i < results.getChildCount() && !search.isFinishing(); i++) {
            if (TestSupport.textOf(results.getChildAt(i)).contains(name)) {
                results.getChildAt(i).performClick();
            }
        }
        shadowOf(from).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(search).getResultIntent());
    }

    private static JSONObject call(String path, JSONObject body) throws Exception {
        // The token is put into the given body, so the caller's object carries it afterwards.
        JSONObject reply = TestSupport.post(path, body.put("token", AppSession.getToken()));
        // -1 is the success code; on any other code, the assertion message is the whole reply.
        assertEquals(reply.toString(), -1, reply.getJSONObject("meta").getInt("errorCode"));
        return reply;
    }

    private static int refused(String path, JSONObject body) throws Exception {
        // This returns the meta errorCode without checking it, for requests that are expected to
        // fail.
        return TestSupport.post(path, body.put("token", AppSession.getToken())).getJSONObject("meta").getInt("errorCode");
    }

    private static double balance(int account) {
        // Any failure is wrapped in an AssertionError, so the idleUntil conditions can call this
        // without handling a checked exception.
        try {
            return TestSupport.get("/account/" + account + "?token=" + AppSession.getToken()).getJSONObject("balance").getDouble("total");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static double stock(int product) throws Exception {
        // The warehouse amount of the first reserve entry is taken as the product's stock.
        return TestSupport.get("/book/inventory/product?id=" + product + "&token=" + AppSession.getToken())
                .getJSONArray("reserve").getJSONObject(0).getJSONObject("warehouse").getDouble("amount");
    }
}
