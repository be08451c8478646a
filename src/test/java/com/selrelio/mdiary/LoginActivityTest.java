/*
 * Checks LoginActivity started from the manifest's launcher intent. A new user gets the login page
 * and, after the page's login call, MainActivity with that number. A remembered number skips the
 * page, and logging out in settings brings the login page back.
 */
package com.selrelio.mdiary;

import static com.selrelio.mdiary.Harness.next;
import static com.selrelio.mdiary.Harness.start;
import static com.selrelio.mdiary.Harness.url;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    private static LoginActivity launch() {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        Intent launcher = pm.getLaunchIntentForPackage("com.selrelio.mdiary");
        // Fails if the manifest's MAIN/LAUNCHER entry names any other activity.
        assertEquals(LoginActivity.class.getName(), launcher.getComponent().getClassName());
        return start(LoginActivity.class, launcher);
    }

    @Test
    public void newUserSeesLoginPageThenMainWithTheReportedUser() {
        LoginActivity login = launch();
        assertEquals("http://localhost:18080/webview?menu=login", url(login.webViewLogin));

        // Calls the bridge directly, as the page's script would call Android.login.
        Harness.<LoginActivity.AndroidBridge>bridge(login.webViewLogin).login("7");

        assertTrue(login.isFinishing());
        MainActivity main = next(login, MainActivity.class);
        assertEquals("7", main.getUserNo());
    }

    @Test
    public void rememberedUserGoesStraightToMain() {
        // With the number stored before launch, onCreate returns before setContentView, so
        // webViewLogin stays null. The test therefore reads the started intent directly instead of
        // starting MainActivity.
        RuntimeEnvironment.getApplication().getSharedPreferences("auto", Activity.MODE_PRIVATE).edit().putString("user_no", "3").commit();

        LoginActivity login = launch();

        assertTrue(login.isFinishing());
        Intent main = shadowOf(login).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals("3", main.getStringExtra("user_no"));
    }

    @Test
    public void logoutFromSettingsShowsTheLoginPageAgain() {
        LoginActivity login = launch();
        Harness.<LoginActivity.AndroidBridge>bridge(login.webViewLogin).login("7");
        MainActivity main = next(login, MainActivity.class);
        FragSetting setting = Harness.tab(main, R.id.btnSetting);

        // Seeing the login page again proves that logout cleared the remembered number; otherwise
        // LoginActivity would forward straight to MainActivity without loading a page.
        Harness.<FragSetting.AndroidBridge>bridge(setting.webViewSetting).logout();

        assertTrue(main.isFinishing());
        LoginActivity again = next(main, LoginActivity.class);
        assertEquals("http://localhost:18080/webview?menu=login", url(again.webViewLogin));
    }
}
