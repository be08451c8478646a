package com.selrelio.mdiary;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;

import java.io.File;
import java.net.Socket;
import java.util.Calendar;
import java.util.Map;
import java.util.TreeMap;
import java.util.TimeZone;

import org.junit.rules.ExternalResource;
import org.junit.rules.TestRule;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/** What the tests share: pages stood in for through the "Android" bridge, the clock, the server stand-in. */
final class Harness {

    private Harness() {
    }

    /** The bridge a page would call, as the activity or fragment registered it. */
    @SuppressWarnings("unchecked")
    static <T> T bridge(WebView webView) {
        return (T) shadowOf(webView).getJavascriptInterface("Android");
    }

    static String url(WebView webView) {
        return shadowOf(webView).getLastLoadedUrl();
    }

    static <A extends Activity> A start(Class<A> type, Intent intent) {
        ActivityController<A> controller = Robolectric.buildActivity(type, intent).setup();
        return controller.get();
    }

    /** MainActivity as LoginActivity opens it for the user. */
    static MainActivity main(String userNo) {
        return start(MainActivity.class, new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("user_no", userNo));
    }

    /** The tab that MainActivity shows now. */
    @SuppressWarnings("unchecked")
    static <F extends Fragment> F shown(MainActivity main) {
        return (F) main.getFragmentManager().findFragmentById(R.id.mainContainer);
    }

    /** Taps a tab button and returns the tab it shows. */
    static <F extends Fragment> F tab(MainActivity main, int button) {
        main.findViewById(button).performClick();
        ShadowLooper.idleMainLooper();
        return shown(main);
    }

    /** Starts the activity that the running one started last, with the intent it used. */
    static <A extends Activity> A next(Activity from, Class<A> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        org.junit.Assert.assertEquals(type.getName(), intent.getComponent().getClassName());
        return start(type, intent);
    }

    /** Hands a finished activity's result back to the activity that started it for that result. */
    static void returnResult(Activity caller, Activity finished) {
        shadowOf(caller).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
        ShadowLooper.idleMainLooper();
    }

    /** The alarms set now, by request code, with their trigger times. */
    static Map<Integer, Long> alarms() {
        AlarmManager alarmManager = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        Map<Integer, Long> alarms = new TreeMap<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarmManager).getScheduledAlarms()) {
            alarms.put(shadowOf(alarm.operation).getRequestCode(), alarm.triggerAtTime);
        }
        return alarms;
    }

    /** A fresh plan_info database for each test: DBHelper keeps the first context it is given. */
    static void freshDatabase() {
        ReflectionHelpers.setStaticField(DBHelper.class, "mInstance", null);
    }

    /** Each test on a fresh plan_info database, at a local time of about noon (localHour). */
    static TestRule freshDatabaseAtNoon() {
        return new ExternalResource() {
            @Override
            protected void before() {
                freshDatabase();
                localHour(12);
            }

            @Override
            protected void after() {
                TimeZone.setDefault(null);
            }
        };
    }

    /** Puts the default time zone where the local time now is about the given hour, far from midnight. */
    static void localHour(int hour) {
        long now = System.currentTimeMillis();
        long minutesOfDay = (now / 60000) % (24 * 60);
        long offset = ((hour * 60 - minutesOfDay) % (24 * 60) + 36 * 60) % (24 * 60) - 12 * 60;
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%s%02d:%02d", offset < 0 ? "-" : "+", Math.abs(offset) / 60, Math.abs(offset) % 60)));
    }

    /** yyyy-MM-dd of today shifted by the given days. */
    static String date(int days) {
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DATE, days);
        return String.format("%04d-%02d-%02d", cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DATE));
    }

    /** A weekday mask, Sunday first, that holds only the weekday of today shifted by the given days. */
    static String weekdayOf(int days) {
        char[] mask = "0000000".toCharArray();
        mask[(Calendar.getInstance().get(Calendar.DAY_OF_WEEK) + 6 + days) % 7] = '1';
        return new String(mask);
    }

    /** Today at the given time, to the second. */
    static long today(int hour, int minute) {
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, hour);
        cal.set(Calendar.MINUTE, minute);
        cal.set(Calendar.SECOND, 0);
        return cal.getTimeInMillis();
    }

    /** A plan as the plan pages send it. */
    static String plan(int no, String periodOpt1, String periodOpt3, String startDate, String startTime, String selWeekStr, String alarm) {
        return "{\"no\":\"" + no + "\",\"title\":\"plan " + no + "\",\"startDate\":\"" + startDate + "\",\"startDateLunar\":\"\",\"startTime\":\"" + startTime
                + "\",\"endDate\":\"" + startDate + "\",\"endDateLunar\":\"\",\"endTime\":\"23:59\",\"dateGubun\":\"solar\",\"periodOpt1\":\"" + periodOpt1
                + "\",\"periodOpt2\":\"1\",\"periodOpt3\":\"" + periodOpt3 + "\",\"selWeek\":\"0\",\"selWeekOrder\":\"0\",\"selWeekStr\":\"" + selWeekStr + "\",\"alarm\":\"" + alarm + "\"}";
    }

    /** Runs stubs/MdiaryServer.java as its README says, on the port of server_url, and waits until it answers. */
    static Process startServer() throws Exception {
        int port = java.net.URI.create(RuntimeEnvironment.getApplication().getString(R.string.server_url)).getPort();
        Process server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/MdiaryServer.java", String.valueOf(port))
                .directory(new File(System.getProperty("user.dir"))).redirectOutput(ProcessBuilder.Redirect.DISCARD).redirectError(ProcessBuilder.Redirect.INHERIT).start();
        for (int i = 0; i < 300; i++) {
            try (Socket socket = new Socket("localhost", port)) {
                return server;
            } catch (java.io.IOException notYet) {
                Thread.sleep(100);
            }
        }
        server.destroy();
        throw new IllegalStateException("the server stand-in did not start");
    }
}
