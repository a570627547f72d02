package com.jalralio.accountbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import androidx.viewpager2.widget.ViewPager2;

import app.res.ResourceIds;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Before
    public void setUp() {
        TestSupport.server();
    }

    @Test
    public void firstRunGoesFromTheLauncherThroughStartToTheIntro() {
        ACAppLock lock = Robolectric.buildActivity(ACAppLock.class).setup().get();
        assertTrue(lock.isFinishing());
        ACStart start = TestSupport.next(lock, ACStart.class);
        ACIntro intro = TestSupport.next(start, ACIntro.class);

        ViewPager2 pager = intro.findViewById(ResourceIds.introPager);
        assertEquals(4, pager.getAdapter().getItemCount());
        pager.setCurrentItem(3, false);
        TestSupport.idleUntil(() -> intro.findViewById(ResourceIds.continueButton).isShown());
        assertTrue(intro.findViewById(ResourceIds.loginButton).isShown());
        assertEquals(View.VISIBLE, intro.findViewById(ResourceIds.topLoginButton).getVisibility());
    }
}
