/*
 * Launches the app through AppStart, first with "start-first" and then with "start-later", and
 * expects the login screen and then the main screen as the resulting activity.
 */
package com.lanratra.ibraceletplus.smartwristband2.jobs;

import com.lanratra.ibraceletplus.smartwristband2.LoginActivity;
import com.lanratra.ibraceletplus.smartwristband2.newui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import host.AppStart;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class StartJobTest {

    @Test
    public void firstStartShowsLoginAndLaterStartsShowTheMainScreen() {
        assertEquals(LoginActivity.class, AppStart.launch("start-first").getClass());
        assertEquals(MainActivity.class, AppStart.launch("start-later").getClass());
    }
}
