package com.selrelio.mdiary;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start of the app, not a test (it asserts nothing, and the test command leaves it out): runs the
 * server stand-in from stubs/, opens the manifest's MAIN/LAUNCHER activity as Android's launcher does,
 * and prints what its screen shows. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        Process server = Harness.startServer();
        try {
            Intent launcher = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.selrelio.mdiary");
            Class<? extends Activity> type = Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(type, launcher).setup().get();
            WebView webView = find(activity.getWindow().getDecorView());
            String url = shadowOf(webView).getLastLoadedUrl();
            System.out.println("screen: " + type.getSimpleName());
            System.out.println("page:   " + url);
            try (InputStream page = new URL(url).openStream()) {
                System.out.println("shows:  " + new String(page.readAllBytes(), StandardCharsets.UTF_8));
            }
        } finally {
            server.destroy();
        }
    }

    private static WebView find(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                WebView found = find(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
