/*
 * Checks MainActivity and its tabs. The home and settings pages carry the user number. Switching
 * reminders on from the settings page fetches the user's plans from the local server, then sets
 * the alarms and starts the foreground service. Switching reminders off cancels the alarms and
 * stops the service. Each test runs at about local noon on a fresh database, and any server
 * started is destroyed after the test.
 */
package com.selrelio.mdiary;

import static com.selrelio.mdiary.Harness.alarms;
import static com.selrelio.mdiary.Harness.main;
import static com.selrelio.mdiary.Harness.tab;
import static com.selrelio.mdiary.Harness.url;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private Process server;

    @Rule
    public final TestRule noon = Harness.freshDatabaseAtNoon();

    @After
    public void tearDown() {
        if (server != null) {
            server.destroy();
        }
    }

    /**
     * Plan numbers, in the order that getAlarmList returns them.
     */
    private static List<Integer> storedPlans() {
        List<Integer> numbers = new ArrayList<>();
        for (Object plan : DBHelper.getInstance(RuntimeEnvironment.getApplication()).getAlarmList()) {
            numbers.add(((PlanInfoModel) plan).getPlanNo());
        }
        return numbers;
    }

    @Test
    public void opensOnTheHomePageOfItsUserAndATabTapShowsSettings() {
        MainActivity main = main("5");
        FragHome home = Harness.shown(main);
        // The home tab's URL takes the user number from MainActivity's intent extra.
        assertEquals("http://localhost:18080/webview?menu=home&user_no=5", url(home.webViewHome));

        FragSetting setting = tab(main, R.id.btnSetting);

        assertEquals("http://localhost:18080/webview?menu=setting&user_no=5", url(setting.webViewSetting));
    }

    @Test
    public void remindersOnFetchTheUsersPlansAndSetTodaysAlarmsTheRescanAndTheService() throws Exception {
        // setAlarm reads alarm_list from this server on its worker thread.
        server = Harness.startServer();
        MainActivity main = main("1");
        FragSetting setting = tab(main, R.id.btnSetting);

        // The settings bridge switches reminders on, which the asserts below see as a fetch,
        // alarms and a started service.
        Harness.<FragSetting.AndroidBridge>bridge(setting.webViewSetting).setAlarm("on");
        // Polls up to 200 times at 50 ms, about 10 seconds in all, for the rescan alarm 0. That
        // alarm appears only after the worker thread's broadcast, and idling the main looper
        // delivers the broadcast.
        for (int i = 0; i < 200 && !alarms().containsKey(0); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }

        // stubs/plans.tsv: user 1's plans but 106, whose alarm is "none".
        assertEquals(List.of(101, 102, 103, 104, 105), storedPlans());
        // 102 rings every day at 23:50, 10 minutes ahead; the next rescan is a day away.
        assertEquals(Harness.today(23, 40), alarms().get(102), 1000.0);
        // The rescan that the broadcast asked for sets the next rescan about a day ahead.
        assertEquals(System.currentTimeMillis() + 24 * 60 * 60 * 1000, alarms().get(0), 60_000.0);
        assertEquals("on", main.getSharedPreferences("auto", Activity.MODE_PRIVATE).getString("saveAlarm", null));

        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // Building the service from the intent that setAlarm started, and running onStartCommand,
        // lets it post its foreground notification.
        NotificationService service = Robolectric.buildService(NotificationService.class, started).create().startCommand(0, 1).get();
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("데일리 다이어리", notification.extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void remindersOffCancelTheRescanAndEachStoredPlansAlarm() {
        // Stores plan 7 and runs the rescan directly, so that both the rescan alarm and plan 7's
        // reminder exist before reminders are switched off.
        DBHelper.getInstance(RuntimeEnvironment.getApplication()).setAlarmTable("{\"list\":[" + Harness.plan(7, "weekly", "date", Harness.date(0), "23:50", "1111111", "10") + "]}");
        Intent rescan = new Intent(RuntimeEnvironment.getApplication(), AlarmReceiver.class).putExtra("id", 0);
        new AlarmReceiver().onReceive(RuntimeEnvironment.getApplication(), rescan);
        assertEquals(List.of(0, 7), new ArrayList<>(alarms().keySet()));
        MainActivity main = main("1");
        FragSetting setting = tab(main, R.id.btnSetting);

        Harness.<FragSetting.AndroidBridge>bridge(setting.webViewSetting).setAlarm("off");

        // Nothing is left because cancelAlarm built matching PendingIntents for request code 0 and
        // for plan 7 from the database.
        assertTrue(alarms().isEmpty());
        assertEquals("off", main.getSharedPreferences("auto", Activity.MODE_PRIVATE).getString("saveAlarm", null));
        // The stopped-service record shows that cancelAlarm's stopService reached
        // NotificationService.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName().endsWith("NotificationService"));
    }
}
