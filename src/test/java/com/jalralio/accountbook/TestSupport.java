package com.jalralio.accountbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.jalralio.accountbook.views.ShortcutViewHolder;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import server.StubServer;

/**
 * Test helpers: one stubs/server per test JVM (the app reads its address once, from the
 * api.base.url setting), waiting for the server's replies, and following started activities.
 */
final class TestSupport {

    /**
     * One server for all tests in the JVM. freshProcess never stops it, so its data carries over
     * between tests.
     */
    private static StubServer server;

    private TestSupport() {
    }

    /** Starts the server on a free port and points the app at it; call before the app talks. */
    static synchronized StubServer server() {
        if (server == null) {
            // Port 0 lets the system choose a free port.
            server = StubServer.start(0);
            // Must be set before the app's API class loads, since it reads the address only then.
            System.setProperty("api.base.url", server.baseUrl());
        }
        return server;
    }

    /**
     * Starts each test as a new process would: the app keeps its session in static singletons,
     * which outlive a test in the same JVM. The server starts first: the app reads its address when
     * its API class loads.
     */
    static StubServer freshProcess() {
        // The server comes first so the address property is set before the resets below touch the
        // API class.
        StubServer started = server();
        try {
            // Fields are looked up by name. A renamed or removed field throws here and fails the
            // test rather than leaving old state.
            setStatic(app.util.AppSession.class, "instance", null);
            setStatic(app.util.AppSession.class, "token", null);
            setStatic(app.util.AppSession.class, "needsReminder", false);
            setStatic(app.util.AccountSession.class, "plan", app.model.Workspace.AccountType.Undefined);
            setStatic(app.util.AccountSession.class, "pendingUser", null);
            setStatic(I0.DefterApi.class, "instance", null);
            setStatic(I0.DefterApi.class, "offlineMode", false);
            setStatic(I0.DefterApi.class, "testMode", false);
            setStatic(I0.RequestGuard.class, "instance", null);
            setStatic(BaseActivity.class, "current", null);
            setStatic(BaseActivity.class, "restartCount", 0);
            // The open database is closed before its singleton is dropped, then a new instance is
            // made on the test's application.
            com.jalralio.accountbook.api.db.HDAppDB db = com.jalralio.accountbook.api.db.HDAppDB.getInstance();
            if (db != null) {
                db.close();
            }
            setStatic(com.jalralio.accountbook.api.db.HDAppDB.class, "instance", null);
            com.jalralio.accountbook.api.db.HDAppDB.initialize(org.robolectric.RuntimeEnvironment.getApplication());
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        return started;
    }

    private static void setStatic(Class<?> type, String name, Object value) throws ReflectiveOperationException {
        // getDeclaredField sees only fields declared in that class itself, not inherited ones;
        // setAccessible lets private ones be written.
        java.lang.reflect.Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** Runs the main looper until the condition holds; replies arrive from Volley's threads. */
    static void idleUntil(BooleanSupplier condition) {
        // Ten seconds in all before the test fails.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Volley posts its replies to the main looper, so the looper must run for the
            // condition to change.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            // The deadline is checked after the condition, so a condition that holds on the last
            // pass still passes.
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting");
            }
            try {
                // Gives the network threads time between passes.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The dialog on screen now (the app's dialogs are ListDialogViews in a Dialog). */
    static Dialog dialog() {
        // Dialogs often open only after a reply arrives, so this waits until the latest one exists
        // and is showing.
        idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    /** Every text the view shows, joined by new lines. */
    static String textOf(View view) {
        StringBuilder text = new StringBuilder();
        // Hidden texts are left out, so checks see only what the user would.
        if (view instanceof TextView && view.isShown()) {
            // Each text ends with a new line, so tests can match consecutive texts joined by "\n".
            text.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                text.append(textOf(((ViewGroup) view).getChildAt(i)));
            }
        }
        return text.toString();
    }

    /** Clicks the item or button of the showing dialog that reads {@code label}. */
    static void clickInDialog(String label) {
        clickInDialog(text -> label.contentEquals(text), label);
    }

    /** Clicks the item or button of the showing dialog whose text matches. */
    static void clickInDialog(java.util.function.Predicate<CharSequence> matches, String what) {
        View target = find(dialog().getWindow().getDecorView(), matches);
        if (target == null) {
            fail("no '" + what + "' in the dialog: " + textOf(dialog().getWindow().getDecorView()));
        }
        // The matched label is often a child of the clickable row or button, so the walk climbs to
        // the nearest ancestor with a click listener.
        while (!target.hasOnClickListeners()) {
            target = (View) target.getParent();
        }
        target.performClick();
        // One pass of the main looper to run what the click posted.
        idleUntil(() -> true);
    }

    private static View find(View view, java.util.function.Predicate<CharSequence> matches) {
        if (view instanceof TextView && view.isShown() && matches.test(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), matches);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** A GET on the server, the way an outside client sees it. */
    static JSONObject get(String path) throws Exception {
        // A status of 400 or above throws here, so a server error fails the test rather than being
        // parsed.
        try (InputStream in = new URL(server().baseUrl() + path).openStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /** A POST of a JSON body on the server, the way an outside client sends it. */
    static JSONObject post(String path, JSONObject body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(server().baseUrl() + path).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        // The same holds for the POST's reply.
        try (InputStream in = connection.getInputStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /** A user made on the server as another device would, with a confirmed phone; its token. */
    static String confirmedUserToken(String msisdn) throws Exception {
        // The server answers with the new user's token.
        String token = post("/user", new JSONObject().put("notoken", "1")).getJSONObject("user").getString("token");
        post("/otp", new JSONObject().put("token", token).put("msisdn", msisdn));
        // Confirms the phone with the code the server just sent to it.
        post("/otp/check", new JSONObject().put("token", token).put("code", server().lastOtp(msisdn)));
        return token;
    }

    /** Such a user with a password and, when given, an e-mail. Returns the user's id. */
    static int userOnServer(String msisdn, String email, String password) throws Exception {
        String token = confirmedUserToken(msisdn);
        post("/password/change", new JSONObject().put("token", token).put("password", password));
        if (email != null) {
            post("/user", new JSONObject().put("token", token).put("email", email));
        }
        return get("/user?token=" + token).getJSONObject("user").getInt("id");
    }

    /** The activity that {@code from} started next, created and resumed; it must be {@code type}. */
    static <T extends Activity> T next(Activity from, Class<T> type) {
        return nextController(from, type).get();
    }

    /** The same, as a controller that can take the activity through pause and resume. */
    static <T extends Activity> ActivityController<T> nextController(Activity from, Class<T> type) {
        // Activities start from posted work, so the looper runs until one is queued.
        idleUntil(() -> shadowOf(from).peekNextStartedActivity() != null);
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull(intent);
        // Fails if the started activity is not the expected class.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // setup takes the new activity through create, start and resume.
        return Robolectric.buildActivity(type, intent).setup();
    }

    /** A first run: the intro's Continue makes an anonymous user, then the book screen opens with its book. */
    static ActivityController<ACBook> continueToBook() {
        ACIntro intro = Robolectric.buildActivity(ACIntro.class).setup().get();
        intro.findViewById(app.res.ResourceIds.smallButton).performClick();
        androidx.viewpager2.widget.ViewPager2 pager = intro.findViewById(app.res.ResourceIds.introPager);
        // Continue shows on the last page; with four pages that is index 3.
        pager.setCurrentItem(pager.getAdapter().getItemCount() - 1, false);
        idleUntil(() -> intro.findViewById(app.res.ResourceIds.continueButton).isShown());
        intro.findViewById(app.res.ResourceIds.continueButton).performClick();
        ActivityController<ACBook> book = nextController(intro, ACBook.class);
        // The book is ready once its period is no longer marked dirty.
        idleUntil(() -> !book.get().appState().getPeriod().sessionFlags.bookDirty);
        return book;
    }

    /** Adds an account the way the book's menus do: the account profile, the type at {@code type} on its list, the name, save. */
    static int addAccount(ACBook book, String name, int type) {
        ACAccountProfile.openAccountProfile(book);
        ACAccountProfile profile = next(book, ACAccountProfile.class);
        android.widget.ListView types = profile.findViewById(app.res.ResourceIds.typeList);
        // type is both the row's view position and its item position.
        types.performItemClick(types.getAdapter().getView(type, null, types), type, 0);
        ((android.widget.EditText) profile.findViewById(app.res.ResourceIds.nameInput)).setText(name);
        profile.findViewById(app.res.ResourceIds.saveButton).performClick();
        idleUntil(profile::isFinishing);
        // The book reloads so the saved account appears in its settings.
        book.reloadAfterChange();
        idleUntil(() -> findAccount(book, name) != null);
        // Looked up again, since the condition's result is not kept.
        return findAccount(book, name).id;
    }

    /** The same, with the first type on the list. */
    static int addAccount(ACBook book, String name) {
        return addAccount(book, name, 0);
    }

    /** The book's account of this name, or null. */
    static app.model.Account findAccount(ACBook book, String name) {
        for (app.model.Account account : book.currentSettings().accounts) {
            if (name.equals(account.name)) {
                return account;
            }
        }
        return null;
    }

    /** The texts of a row that is not on screen yet. */
    static String rowText(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText() + "\n";
        }
        StringBuilder text = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                text.append(rowText(((ViewGroup) view).getChildAt(i)));
            }
        }
        return text.toString();
    }

    /** A confirmed user opens the app with a stored session; a plan above 0 is granted first (102 MEGA+ shows the inventory menus). */
    static ActivityController<ACBook> signedInBook(String msisdn, int plan) throws Exception {
        String token = confirmedUserToken(msisdn);
        if (plan > 0) server().grantPlan(token, plan);
        app.util.AppSession.setToken(token);
        app.util.AccountSession.markIntroShown();
        ActivityController<ACBook> controller = nextController(Robolectric.buildActivity(ACStart.class).setup().get(), ACBook.class);
        idleUntil(() -> !controller.get().appState().getPeriod().sessionFlags.bookDirty);
        return controller;
    }

    /** The main screen's slider page of this kind, scrolled into view and shown. */
    static <T extends RecyclerView.ViewHolder> T sliderPage(ACBook book, Class<T> kind) {
        RecyclerView pages = book.findViewById(app.res.ViewIds.idTopRecycler);
        // A one-slot array, since the lambda can only write through an effectively final holder.
        Object[] found = new Object[1];
        idleUntil(() -> {
            for (int i = 0; i < pages.getAdapter().getItemCount() && found[0] == null; i++) {
                // Each page is scrolled to and laid out 400 px tall, because a RecyclerView has no
                // holder for a position it has not laid out.
                pages.scrollToPosition(i);
                layout(pages, 400);
                RecyclerView.ViewHolder holder = pages.findViewHolderForAdapterPosition(i);
                if (kind.isInstance(holder)) found[0] = holder;
            }
            return found[0] != null;
        });
        ((com.jalralio.accountbook.views.VTopSlider.TopSliderItem) found[0]).onShown();
        return kind.cast(found[0]);
    }

    /** Opens the shortcut page's grid menu behind {@code button}; returns the laid-out cells. */
    static RecyclerView gridMenu(ACBook book, int button) {
        sliderPage(book, ShortcutViewHolder.class).itemView.findViewById(button).performClick();
        RecyclerView cells = dialog().findViewById(app.res.R.id.menu_items);
        // Laid out 1200 px tall so the grid creates its cells.
        layout(cells, 1200);
        return cells;
    }

    /** A finger's tap at the middle of the view, scrolled into sight, through the window as a touch goes. */
    static void tap(View view) {
        // Scrolls the view into sight so the touch lands on it.
        view.requestRectangleOnScreen(new android.graphics.Rect(0, 0, view.getWidth(), view.getHeight()), true);
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // The middle in window coordinates, as the root view's dispatch expects.
        float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
        long now = android.os.SystemClock.uptimeMillis();
        view.getRootView().dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        // The up event follows down by 50 ms at the same point: a short tap, not a long press or
        // drag.
        view.getRootView().dispatchTouchEvent(android.view.MotionEvent.obtain(now, now + 50, android.view.MotionEvent.ACTION_UP, x, y, 0));
        idleUntil(() -> true);
    }

    static void layout(View view, int height) {
        // Views get no size otherwise. The width is an exact 720 px and the height the given one.
        view.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 720, height);
    }
}
