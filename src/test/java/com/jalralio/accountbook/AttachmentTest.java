/*
 * Follows a picture from the picker to the gallery. A signed-in user on a plan adds an account
 * through the stub server, opens its ledger from the main screen and enters 45. The gallery
 * chooser is answered with a 40 by 30 PNG written to the app's files directory, and the entry is
 * saved. The test then checks that the server holds one file for the entry and that the gallery
 * screen shows a bitmap of the same size and colour. Two helpers find the first entry row in the
 * ledger list and count the files on the server's first account item.
 */
package com.jalralio.accountbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import app.res.ResourceIds;
import app.util.AppSession;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class AttachmentTest {

    @Before
    public void setUp() {
        TestSupport.freshProcess();
    }

    @Test
    public void aPhotoPickedForANewEntryIsUploadedAndOpensInTheGallery() throws Exception {
        // Pictures need a plan: a user with one opens the app with a stored session.
        ACBook book = TestSupport.signedInBook("+15550006001", 1).get();
        String token = AppSession.getToken();
        TestSupport.post("/account", new JSONObject().put("token", token).put("book_id", book.currentSettings().id)
                .put("name", "Acme").put("type_id", 2).put("unit_id", book.currentSettings().getCurrency().currencyId));
        book.reloadAfterChange();
        TestSupport.idleUntil(() -> book.currentSettings().accounts.size() == 1);
        int accountId = book.currentSettings().accounts.get(0).id;

        // The account's ledger, from its row on the main screen.
        RecyclerView accounts = book.findViewById(ResourceIds.bookAccountList);
        // A RecyclerView has child views only after a layout pass; without one, getChildAt(0)
        // would be null.
        TestSupport.layout(accounts, 1200);
        accounts.getChildAt(0).performClick();
        ACAccount account = TestSupport.next(book, ACAccount.class);
        TestSupport.idleUntil(() -> account.findViewById(ResourceIds.editForm).isShown());

        // A new entry of 45 with a picture from the gallery.
        ((EditText) account.findViewById(ResourceIds.amountField)).setText("45");
        account.findViewById(ResourceIds.imageButton).performClick();
        TestSupport.clickInDialog("Gallery");
        // The request is kept so the picked file can be delivered against it with receiveResult
        // below.
        ShadowActivity.IntentForResult picker = shadowOf(account).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, picker.intent.getAction());
        File png = new File(account.getFilesDir(), "receipt.png");
        Bitmap picture = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        picture.eraseColor(0xff3366cc);
        try (FileOutputStream out = new FileOutputStream(png)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(account).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        // ShadowActivity records a for-result start in the plain started-activity queue too, so it
        // is drained here and later lookups see only screens started afterwards.
        shadowOf(account).getNextStartedActivity(); // the chooser, answered above
        assertTrue(account.findViewById(ResourceIds.imagePreview).isShown());
        account.findViewById(ResourceIds.saveButton).performClick();

        // The entry is saved, then its picture uploaded; the ledger reloads two seconds later.
        ListView list = account.findViewById(ResourceIds.list);
        // Each poll moves the main looper's clock by 200 ms, so the delayed two-second reload
        // comes due after about ten polls. The wait ends once an entry row exists and no progress
        // is showing.
        TestSupport.idleUntil(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            return entryRow(account, list) >= 0 && !account.isProgressShowing();
        });
        // The entry on the server must carry exactly one uploaded file.
        assertEquals(1, filesOfFirstEntry(token, accountId));

        // Selected, the entry's row offers its picture, which opens in the gallery.
        int position = entryRow(account, list);
        // The click selects the row; the row view is then built again from the adapter so its
        // image button is read after the selection.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        View row = list.getAdapter().getView(position, null, list);
        row.findViewById(ResourceIds.buttonImage).performClick();
        ACImageGallery gallery = TestSupport.next(account, ACImageGallery.class);
        ImageView shown = gallery.findViewById(ResourceIds.gallery_image);
        // A drawable that is not a BitmapDrawable, or a bitmap of another width, keeps the wait
        // going.
        TestSupport.idleUntil(() -> shown.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) shown.getDrawable()).getBitmap().getWidth() == 40);
        Bitmap loaded = ((BitmapDrawable) shown.getDrawable()).getBitmap();
        assertEquals(30, loaded.getHeight());
        int pixel = loaded.getPixel(20, 15);
        // The low byte (blue) must be within 7 of 0xcc and bits 16 to 23 (red) within 7 of 0x33,
        // matching the fill colour; the pixel's hex is the failure message.
        assertTrue(Integer.toHexString(pixel), Math.abs((pixel & 0xff) - 0xcc) < 8 && Math.abs((pixel >> 16 & 0xff) - 0x33) < 8);
    }

    /** The list position of the first entry row, or -1 while there is none. */
    private static int entryRow(ACAccount account, ListView list) {
        // Only positions of view type 0 that also map to an entry count; any other row is skipped.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItemViewType(i) == 0 && account.getEntryAt(i) != null) {
                return i;
            }
        }
        return -1;
    }

    /** How many uploaded files the account's newest entry has on the server. */
    private static int filesOfFirstEntry(String token, int accountId) {
        try {
            JSONArray items = TestSupport.get("/account/" + accountId + "?page_size=50&token=" + token)
                    .getJSONObject("account").optJSONArray("item");
            // A missing or empty item array counts as 0 files; otherwise only item 0's files array
            // is measured, and a missing files key throws.
            return items == null || items.length() == 0 ? 0 : items.getJSONObject(0).getJSONArray("files").length();
        } catch (Exception e) {
            // Wrapping lets the helper be called inside an assertion without a throws clause,
            // turning any request or JSON error into a test failure.
            throw new AssertionError(e);
        }
    }
}
