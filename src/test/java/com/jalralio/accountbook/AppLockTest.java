/*
 * Drives the app's passcode lock under Robolectric, and each test begins from freshProcess. One
 * test stores a passcode, sets the locked flag and opens ACAppLock; a wrong code must leave it
 * open, and the right code must start ACStart and finish the lock. The other test checks through
 * AccountSession alone that replacing a passcode needs the current one.
 */
package com.jalralio.accountbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;

import app.res.ResourceIds;
import app.util.AccountSession;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppLockTest {

    @Before
    public void setUp() {
        TestSupport.freshProcess();
    }

    @Test
    public void aStoredPasscodeLocksTheAppUntilItIsTyped() {
        assertTrue(AccountSession.savePasscode("2468", null));
        AccountSession.setLocked(true);

        ACAppLock lock = Robolectric.buildActivity(ACAppLock.class).setup().get();
        assertEquals(View.VISIBLE, lock.findViewById(ResourceIds.passlockContainer).getVisibility());
        EditText field = lock.findViewById(ResourceIds.passlockInput);

        field.setText("1357");
        TestSupport.idleUntil(() -> true);
        // The wrong code must neither start another screen nor close the lock.
        assertNull(shadowOf(lock).getNextStartedActivity());
        assertFalse(lock.isFinishing());

        field.setText("2468");
        TestSupport.next(lock, ACStart.class);
        assertTrue(lock.isFinishing());
    }

    @Test
    public void changingThePasscodeNeedsTheOldOne() {
        assertTrue(AccountSession.savePasscode("2468", null));
        // A wrong old passcode is refused and leaves the stored one in place, as the next check
        // shows.
        assertFalse(AccountSession.savePasscode("1111", "9999"));
        assertTrue(AccountSession.checkPasscode("2468"));
        assertTrue(AccountSession.savePasscode("1111", "2468"));
        assertTrue(AccountSession.checkPasscode("1111"));
        assertFalse(AccountSession.checkPasscode("2468"));
    }
}
