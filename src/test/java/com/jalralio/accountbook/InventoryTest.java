package com.jalralio.accountbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import app.inventory.ACPurchases;
import app.inventory.ACStockCategories;
import app.res.ResourceIds;
import app.res.ViewIds;
import app.util.AccountSession;
import app.util.AppSession;

import com.jalralio.accountbook.inventory.ACInventory;
import com.jalralio.accountbook.inventory.ACInvoice;
import com.jalralio.accountbook.inventory.ACProductProfile;
import com.jalralio.accountbook.views.ShortcutViewHolder;

import java.time.Duration;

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
        TestSupport.freshProcess();
    }

    @Test
    public void productsAreAddedAndEditedAndListedWithTheirStock() throws Exception {
        ACBook book = megaPlusBook("+15550007101");
        addProduct(book, "Widget", "12.50", "18");
        addProduct(book, "Gadget", "40", "8");

        // A product without a name is not saved: the screen stays and nothing is sent.
        ACProductProfile blank = openFromMenu(book, ResourceIds.inventoryButton, "New product", ACProductProfile.class);
        ((EditText) blank.findViewById(ResourceIds.price_input)).setText("5");
        blank.onOptionsItemSelected(new RoboMenuItem(ResourceIds.menu_save));
        assertFalse(blank.isFinishing());

        // Edited from the stock categories: Widget's price goes up.
        ACStockCategories categories = openFromMenu(book, ResourceIds.inventoryButton, "Stock categories", ACStockCategories.class);
        ListView rows = categories.findViewById(ResourceIds.list_view);
        TestSupport.idleUntil(() -> rows.getAdapter().getCount() == 3);
        rows.performItemClick(rows.getAdapter().getView(1, null, rows), 1, 1);
        ShadowActivity.IntentForResult edit = shadowOf(categories).getNextStartedActivityForResult();
        ACProductProfile profile = Robolectric.buildActivity(ACProductProfile.class, edit.intent).setup().get();
        assertEquals("Widget", ((EditText) profile.findViewById(ResourceIds.name_input)).getText().toString());
        assertEquals("18%", ((EditText) profile.findViewById(ResourceIds.exchange_rate)).getText().toString());
        ((EditText) profile.findViewById(ResourceIds.price_input)).setText("14");
        profile.onOptionsItemSelected(new RoboMenuItem(ResourceIds.menu_save));
        TestSupport.idleUntil(profile::isFinishing);
        shadowOf(categories).receiveResult(edit.intent, Activity.RESULT_OK, shadowOf(profile).getResultIntent());

        ACInventory inventory = openFromMenu(book, ResourceIds.inventoryButton, "Inventory", ACInventory.class);
        ListView list = inventory.findViewById(ResourceIds.list_view);
        TestSupport.idleUntil(() -> list.getAdapter().getCount() == 2);
        String widget = TestSupport.rowText(list.getAdapter().getView(0, null, list));
        String gadget = TestSupport.rowText(list.getAdapter().getView(1, null, list));
        assertTrue(widget, widget.contains("Widget") && widget.contains("14.00") && widget.contains("0 pcs"));
        assertTrue(gadget, gadget.contains("Gadget") && gadget.contains("40.00") && gadget.contains("0 pcs"));
        JSONObject saved = TestSupport.get("/inventory/search?q=wid&token=" + AppSession.getToken()).getJSONArray("product").getJSONObject(0);
        assertEquals(18, saved.getDouble("vat_ratio"), 0);
    }

    /** A user on the MEGA+ plan, whose book shows the inventory and invoice menus, opens the app. */
    private static ACBook megaPlusBook(String msisdn) throws Exception {
        String token = TestSupport.confirmedUserToken(msisdn);
        TestSupport.server().grantPlan(token, 102);
        AppSession.setToken(token);
        AccountSession.markIntroShown();
        ACStart start = Robolectric.buildActivity(ACStart.class).setup().get();
        ACBook book = TestSupport.next(start, ACBook.class);
        TestSupport.idleUntil(() -> !book.appState().getPeriod().sessionFlags.bookDirty);
        return book;
    }

    /** Opens the main screen's shortcut menu ({@code button}) and the screen of its item that reads {@code label}. */
    private static <T extends Activity> T openFromMenu(ACBook book, int button, String label, Class<T> screen) {
        RecyclerView pages = book.findViewById(ViewIds.idTopRecycler);
        TestSupport.idleUntil(() -> {
            layout(pages, 400);
            return pages.findViewHolderForAdapterPosition(0) instanceof ShortcutViewHolder;
        });
        ShortcutViewHolder shortcuts = (ShortcutViewHolder) pages.findViewHolderForAdapterPosition(0);
        shortcuts.onShown();
        shortcuts.itemView.findViewById(button).performClick();
        RecyclerView cells = TestSupport.dialog().findViewById(app.res.R.id.menu_items);
        layout(cells, 1200);
        for (int i = 0; i < cells.getChildCount(); i++) {
            if (TestSupport.rowText(cells.getChildAt(i)).startsWith(label + "\n")) {
                cells.getChildAt(i).findViewById(app.res.R.id.button).performClick();
            }
        }
        TestSupport.dialog().dismiss();
        return TestSupport.next(book, screen);
    }

    /** A new product from the inventory menu, counted in pieces. */
    private static void addProduct(ACBook book, String name, String price, String vat) {
        ACProductProfile profile = openFromMenu(book, ResourceIds.inventoryButton, "New product", ACProductProfile.class);
        profile.findViewById(ResourceIds.unit_button).performClick();
        ShadowActivity.IntentForResult request = shadowOf(profile).getNextStartedActivityForResult();
        ACUnits units = Robolectric.buildActivity(ACUnits.class, request.intent).setup().get();
        ListView list = units.findViewById(ResourceIds.unitsList);
        TestSupport.idleUntil(() -> TestSupport.textOf(list).contains("pcs"));
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (TestSupport.rowText(row).contains("pcs")) {
                list.performItemClick(row, i, i);
                break;
            }
        }
        shadowOf(profile).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(units).getResultIntent());
        ((EditText) profile.findViewById(ResourceIds.name_input)).setText(name);
        ((EditText) profile.findViewById(ResourceIds.price_input)).setText(price);
        ((EditText) profile.findViewById(ResourceIds.exchange_rate)).setText(vat);
        profile.onOptionsItemSelected(new RoboMenuItem(ResourceIds.menu_save));
        TestSupport.idleUntil(profile::isFinishing);
    }

    private static void layout(View view, int height) {
        view.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 720, height);
    }
}
