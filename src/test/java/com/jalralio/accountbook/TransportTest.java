/*
 * Tests the app's request layer against the stub server. Each test starts from `freshProcess`,
 * which resets the static session and API singletons. It then makes an anonymous user with a POST
 * to `/user` carrying `notoken`, and stores that user's token in `AppSession` so the app's calls
 * run as that user. Replies are collected into lists, and `idleUntil` pumps the main looper until
 * they arrive. The cases are: a second change sent while one is in flight, failures from a server
 * that has been stopped, and a token the server never issued.
 */
package com.jalralio.accountbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import I0.ApiClient;
import I0.DefterApi;
import app.model.ApiResponse;
import app.model.User;
import app.res.ResourceIds;
import app.res.StringIds;
import app.util.AppSession;
import app.util.AppUtils;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class TransportTest {

    private String token;

    @Before
    public void setUp() throws Exception {
        TestSupport.freshProcess();
        token = TestSupport.post("/user", new JSONObject().put("notoken", "1")).getJSONObject("user").getString("token");
        AppSession.setToken(token);
    }

    @Test
    public void aSecondChangeWhileOneIsInFlightIsAnsweredBusyAndNotSent() throws Exception {
        DefterApi api = DefterApi.getInstance(RuntimeEnvironment.getApplication());
        List<ApiResponse> first = new ArrayList<>();
        List<ApiResponse> second = new ArrayList<>();
        api.updateUserName("Alan", "Kay", reply -> first.add((ApiResponse) reply));
        api.updateUserName("Bob", "Ross", reply -> second.add((ApiResponse) reply));
        // This check runs before any idling, so the second call's reply (error code 998) was
        // delivered at once, while the first request was still unanswered.
        assertEquals(998, second.get(0).errorCode);

        TestSupport.idleUntil(() -> !first.isEmpty());
        assertTrue(first.get(0).isSuccess());
        // The server holds "Alan", not "Bob", which shows the second rename never reached it.
        assertEquals("Alan", TestSupport.get("/user?token=" + token).getJSONObject("user").getString("name"));

        // The first reply has been delivered by now, and the same call is expected to go through
        // this time.
        api.updateUserName("Bob", "Ross", reply -> second.add((ApiResponse) reply));
        TestSupport.idleUntil(() -> second.size() == 2);
        assertTrue("the guard is free again", second.get(1).isSuccess());
    }

    @Test
    public void offlineAGetIsAnsweredFromTheCacheAndAnotherOffersARetry() throws Exception {
        // The book screen is built with a user in the session before any failing request; it also
        // resolves the Close label used below.
        AppSession.getInstance().setUser(new User(TestSupport.get("/user?token=" + token)));
        ACBook screen = Robolectric.buildActivity(ACBook.class).setup().get();
        // A separate server that can be stopped without touching the shared one the app and the
        // other tests use.
        StubServer other = StubServer.start(0);
        String cached = other.baseUrl() + "/account/unit?l=en";
        String uncached = other.baseUrl() + "/help?ut=c";
        ApiClient client = new ApiClient(RuntimeEnvironment.getApplication());
        List<JSONObject> replies = new ArrayList<>();
        // The first GET succeeds while the server runs; its reply is compared with the offline
        // reply below.
        client.get(cached, replies::add);
        TestSupport.idleUntil(() -> replies.size() == 1);
        assertTrue(new ApiResponse(replies.get(0)).isSuccess());
        other.stop();

        // The server is stopped, so this request fails; the client switches
        // `DefterApi.offlineMode` on and repeats the earlier reply verbatim.
        client.get(cached, replies::add);
        TestSupport.idleUntil(() -> replies.size() == 2);
        assertTrue(DefterApi.offlineMode);
        assertEquals(replies.get(0).toString(), replies.get(1).toString());

        // A URL that was never fetched has no stored reply, so a dialog appears; closing it
        // delivers a reply with error code -1999.
        client.get(uncached, replies::add);
        TestSupport.clickInDialog(screen.resolveString(StringIds.close));
        assertEquals(-1999, new ApiResponse(replies.get(2)).errorCode);

        // A delete that could not be sent frees the guard, so the next change goes out.
        client.delete(other.baseUrl() + "/notes?id=1&token=" + token, replies::add);
        TestSupport.clickInDialog(screen.resolveString(StringIds.close));
        List<ApiResponse> renamed = new ArrayList<>();
        // This rename goes to the app's own server, which is still running.
        DefterApi.getInstance(RuntimeEnvironment.getApplication()).updateUserName("Alan", "Kay", reply -> renamed.add((ApiResponse) reply));
        TestSupport.idleUntil(() -> !renamed.isEmpty());
        assertTrue("not answered busy: " + renamed.get(0).errorCode, renamed.get(0).isSuccess());
    }

    @Test
    public void aSessionErrorIsShownAndSendsTheUserBackToTheStart() {
        // A token the server never issued, so the save below is rejected.
        AppSession.setToken("forgotten");
        AppSession.getInstance().setUser(new User());
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ACUserInfo.class).putExtra("type", "name");
        ACUserInfo screen = Robolectric.buildActivity(ACUserInfo.class, intent).setup().get();
        ((EditText) screen.findViewById(ResourceIds.editName)).setText("Eve");
        shadowOf(screen).clickMenuItem(ResourceIds.actionSave);

        // The error dialog shows the server's code in parentheses, and the preference `drfl` is
        // set to "1" before OK is pressed.
        assertTrue(TestSupport.textOf(TestSupport.dialog().getWindow().getDecorView()).contains("(-4041)"));
        assertEquals("1", AppUtils.getPrefString("drfl"));
        TestSupport.clickInDialog("OK");
        // OK starts `ACStart`; the user info screen has not been destroyed at that point.
        TestSupport.next(screen, ACStart.class);
        assertFalse(screen.isDestroyed());
    }
}
