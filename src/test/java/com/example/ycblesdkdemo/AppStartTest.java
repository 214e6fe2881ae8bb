/*
 * Checks both kinds of start. Signed out, the sign-in dialog with its agreement line shows over
 * the HOME screen. Signed in, rerunning the application's onCreate starts RingHourlySyncService,
 * and the activity opens with no dialog and shows its refresh button.
 */
package com.example.ycblesdkdemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

public class AppStartTest extends AppTestBase {
    @Test
    public void loggedOutStartShowsSignInOverHome() {
        MainActivity activity = startApp();
        View signIn = dialogRoot();
        assertNotNull("the sign-in dialog is showing", signIn);
        assertTrue(shows(signIn, "登录"));
        assertTrue(shows(signIn, "我已阅读并同意用户协议和隐私政策"));
        assertEquals("HOME", activity.screen);
    }

    @Test
    public void aSignedInStartRunsTheHourlySyncService() {
        prefs().edit().putBoolean("loggedIn", true).commit();
        // Robolectric creates the application before the test body runs, so onCreate is called
        // again to see the loggedIn flag set just above.
        RuntimeEnvironment.getApplication().onCreate();
        assertEquals(RingHourlySyncService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
        assertEquals(MyApplication.getInstance(), RuntimeEnvironment.getApplication());
        MainActivity activity = startApp();
        assertEquals(null, dialogRoot());
        assertTrue(shows(activity.getWindow().getDecorView(), "刷新数据"));
    }
}
