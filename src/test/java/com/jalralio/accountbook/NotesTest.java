package com.jalralio.accountbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import app.res.ResourceIds;
import app.res.ViewIds;
import app.util.AppSession;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NotesTest {

    @Before
    public void setUp() {
        // Runs before every test, so each one starts from the state TestSupport.freshProcess sets
        // up.
        TestSupport.freshProcess();
    }

    @Test
    public void notesAndToDosOfTheBookAndANoteOnAContact() throws Exception {
        ACBook book = TestSupport.continueToBook().get();
        String token = AppSession.getToken();
        int bookId = AppSession.getInstance().getBookId();
        // A contact, and a note on it from another device of the user.
        int contactId = TestSupport.post("/book/contact", new JSONObject().put("token", token).put("book_id", bookId)
                .put("name", "Ayse").put("msisdn", "+905321112233")).getJSONObject("contact").getInt("id");
        // The note goes to the server directly, not through a screen, so the notes list has to
        // fetch it.
        TestSupport.post("/notes", new JSONObject().put("token", token).put("book_id", bookId)
                .put("contact_id", contactId).put("body", "Bring the invoice"));

        View bar = book.findViewById(ResourceIds.bottomBar);
        bar.findViewById(ResourceIds.notesButton).performClick();
        // row waits until the text shows, so this fails unless the contact's note is listed among
        // the book's notes.
        row(book, "Bring the invoice");

        // An empty note is not sent: the form stays open.
        bar.findViewById(ResourceIds.newNoteButton).performClick();
        View form = book.findViewById(ResourceIds.noteForm);
        form.findViewById(ResourceIds.saveButton).performClick();
        // The condition is always true; the call only lets queued work run before the form and the
        // server are checked.
        TestSupport.idleUntil(() -> true);
        assertTrue(form.isShown());
        // Still one note: the only one is the contact's note posted above, so the empty save sent
        // nothing.
        assertEquals(1, TestSupport.get("/notes?book_id=" + bookId + "&token=" + token).getJSONArray("notes").length());

        // A note, then a to-do: the to-do shows under to-dos and is counted on the slider's notes page.
        write(book, form, "Call the bank", false);
        row(book, "Call the bank");
        // Saving closed the form, so it is opened again for the to-do.
        bar.findViewById(ResourceIds.newNoteButton).performClick();
        write(book, form, "Pay rent", true);
        // The to-do is looked for under the to-dos button, not in the notes list.
        bar.findViewById(ResourceIds.todoButton).performClick();
        row(book, "Pay rent");
        // One: "Pay rent" is the only to-do. "Call the bank" is a plain note and is not counted.
        TestSupport.idleUntil(() -> "1".equals(text(book, ResourceIds.notesPrimaryCount)));

        // Done: it leaves the active to-dos and shows among the completed ones.
        row(book, "Pay rent").performClick();
        // The row is looked up again after the tap instead of reusing the earlier view.
        row(book, "Pay rent").findViewById(ViewIds.completeButton).performClick();
        // Both must hold in one wait: the row leaves the active list and the count drops to 0.
        TestSupport.idleUntil(() -> shown(book, "Pay rent") == null && "0".equals(text(book, ResourceIds.notesPrimaryCount)));
        book.findViewById(ResourceIds.completedButton).performClick();
        assertEquals("Done", ((TextView) row(book, "Pay rent").findViewById(ViewIds.status)).getText().toString());

        // Deleted, it shows among the deleted notes, whose menu restores it.
        bar.findViewById(ResourceIds.noteButton).performClick();
        row(book, "Call the bank").performClick();
        row(book, "Call the bank").findViewById(ViewIds.deleteButton).performClick();
        // The local clickInDialog skips a title that reads "Delete" and asserts that a button was
        // clicked.
        assertTrue(clickInDialog(TestSupport.dialog().getWindow().getDecorView(), "Delete"));
        TestSupport.idleUntil(() -> shown(book, "Call the bank") == null);
        book.findViewById(ResourceIds.deletedButton).performClick();
        row(book, "Call the bank").performClick();
        row(book, "Call the bank").findViewById(ViewIds.menuButton).performClick();
        TestSupport.clickInDialog("Restore");
        // Restored, the note leaves the deleted list.
        TestSupport.idleUntil(() -> shown(book, "Call the bank") == null);
        bar.findViewById(ResourceIds.noteButton).performClick();
        row(book, "Call the bank");

        // The contact's note opens the contact, which shows it and takes a note of its own.
        row(book, "Bring the invoice").findViewById(ViewIds.secondaryButton).performClick();
        ACContact contact = TestSupport.next(book, ACContact.class);
        ListView list = contact.findViewById(ViewIds.list);
        // A ListView has child views only for rows in view, so atTheEnd scrolls to the last row
        // before reading the text.
        TestSupport.idleUntil(() -> atTheEnd(list).contains("Bring the invoice"));
        contact.findViewById(ViewIds.new_note_button).performClick();
        View contactForm = contact.findViewById(ViewIds.noteform);
        ((EditText) contactForm.findViewById(ResourceIds.noteText)).setText("Send the offer");
        contactForm.findViewById(ResourceIds.saveButton).performClick();
        TestSupport.idleUntil(() -> atTheEnd(list).contains("Send the offer"));
        // The contact's form closes once the save has gone through.
        assertFalse(contactForm.isShown());
        // Two notes on the contact: the one posted at the start and the one written here.
        assertEquals(2, TestSupport.get("/notes?book_id=" + bookId + "&contact_id=" + contactId + "&token=" + token)
                .getJSONArray("notes").length());
    }

    /** Writes a note (or a to-do) in the open note form and saves it; the form closes. */
    private static void write(ACBook book, View form, String body, boolean todo) {
        ((EditText) form.findViewById(ResourceIds.noteText)).setText(body);
        if (todo) {
            form.findViewById(ResourceIds.todoTypeButton).performClick();
        }
        form.findViewById(ResourceIds.saveButton).performClick();
        // Callers rely on the form being closed when this returns.
        TestSupport.idleUntil(() -> !form.isShown());
    }

    /** The row of the book's list that shows the text, once it shows. */
    private static View row(ACBook book, String text) {
        TestSupport.idleUntil(() -> shown(book, text) != null);
        return shown(book, text);
    }

    /** The row that shows the text now, or null. */
    private static View shown(ACBook book, String text) {
        // The notes are looked up in the same list as the book's accounts.
        ViewGroup list = book.findViewById(ResourceIds.bookAccountList);
        for (int i = 0; i < list.getChildCount(); i++) {
            // Substring match on laid-out children only; the first row containing the text wins.
            if (TestSupport.textOf(list.getChildAt(i)).contains(text)) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /** Clicks the dialog's button or item that reads the label (its title may read the same). */
    private static boolean clickInDialog(View view, String label) {
        // Exact match on the whole text, and only on views that are shown.
        if (view instanceof TextView && view.isShown() && label.contentEquals(((TextView) view).getText())) {
            // Walks up to the first ancestor with a click listener. A title that reads the same
            // has none, so the search goes on to the other views.
            for (View target = view; target != null; target = target.getParent() instanceof View ? (View) target.getParent() : null) {
                if (target.hasOnClickListeners()) {
                    target.performClick();
                    TestSupport.idleUntil(() -> true);
                    return true;
                }
            }
        }
        // A view that is not a ViewGroup has no children and ends the search here.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (clickInDialog(((ViewGroup) view).getChildAt(i), label)) {
                return true;
            }
        }
        return false;
    }

    /** The text of the list scrolled to its end, where the notes are. */
    private static String atTheEnd(ListView list) {
        list.setSelection(list.getCount() - 1);
        return TestSupport.textOf(list);
    }

    private static String text(ACBook book, int id) {
        TextView view = book.findViewById(id);
        // Null when the view is not in the layout; "1".equals(null) is false, so a wait on it
        // keeps going.
        return view == null ? null : view.getText().toString();
    }
}
