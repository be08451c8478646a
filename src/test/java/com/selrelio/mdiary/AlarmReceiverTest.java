/*
 * Checks AlarmReceiver through real broadcasts, on a fresh database at about local noon. A rescan
 * (id 0) must set today's reminders and the next rescan, and a fired reminder must post a
 * notification that leads to LoginActivity.
 */
package com.selrelio.mdiary;

import static com.selrelio.mdiary.Harness.alarms;
import static com.selrelio.mdiary.Harness.date;
import static com.selrelio.mdiary.Harness.plan;
import static com.selrelio.mdiary.Harness.today;
import static com.selrelio.mdiary.Harness.weekdayOf;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import java.util.Calendar;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

/** The daily rescan and the reminders, broadcast to AlarmReceiver as the manifest registers it. */
@RunWith(RobolectricTestRunner.class)
public class AlarmReceiverTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Rule
    public final TestRule noon = Harness.freshDatabaseAtNoon();

    /**
     * Replaces the stored plans, then delivers the rescan broadcast. Idling the main looper lets
     * the receiver run before the asserts read the alarms.
     */
    private void rescan(String... plans) {
        DBHelper.getInstance(context).setAlarmTable("{\"list\":[" + String.join(",", plans) + "]}");
        context.sendBroadcast(new Intent(context, AlarmReceiver.class).putExtra("id", 0));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void rescanSchedulesTodaysRemindersByTheirRulesAndTheNextRescanADayLater() {
        // Gives the same weekday a week away while staying inside the month: on the 20th it gives
        // the 13th, and on the 3rd it gives the 10th, so the week differs from today's.
        String otherWeek = date(Calendar.getInstance().get(Calendar.DATE) > 7 ? -7 : 7);

        // Noon keeps every expected time later today and keeps date(1) on tomorrow. Plans 52 and
        // 58 fall on other days and 54 falls in another week, so none of them gets an alarm. Plan
        // 55, at 00:05 tomorrow less 10 minutes, rings tonight at 23:55.
        rescan(plan(51, "weekly", "date", "2026-01-01", "23:50", "1111111", "10"),
                plan(52, "fixed", "date", date(1), "23:50", "0000000", "10"),
                plan(53, "monthly", "week", date(0), "22:00", "0000000", "30"),
                plan(54, "monthly", "week", otherWeek, "22:00", "0000000", "30"),
                plan(55, "fixed", "date", date(1), "00:05", "0000000", "10"),
                plan(57, "weekly", "date", "2026-01-01", "00:10", weekdayOf(1), "30"),
                plan(58, "weekly", "date", "2026-01-01", "00:10", weekdayOf(-1), "30"));

        assertEquals(List.of(0, 51, 53, 55, 57), List.copyOf(alarms().keySet()));
        // Plan 57 is set for tomorrow's weekday at 00:10, and 30 minutes earlier is 23:40 today.
        assertEquals(today(23, 40), alarms().get(57), 1000.0);
        assertEquals(today(23, 40), alarms().get(51), 1000.0);
        // For plan 53, 22:00 less 30 minutes gives 21:30.
        assertEquals(today(21, 30), alarms().get(53), 60_000.0);
        assertEquals(today(23, 55), alarms().get(55), 1000.0);
        // The next rescan is about one day after now, within a minute.
        assertEquals(System.currentTimeMillis() + 24 * 60 * 60 * 1000, alarms().get(0), 60_000.0);
    }

    @Test
    public void reminderPostsANotificationThatOpensTheLoginScreen() {
        rescan(plan(56, "weekly", "date", "2026-01-01", "23:50", "1111111", "10"));
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Fires only the reminder whose request code is the plan number, 56.
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarmManager).getScheduledAlarms()) {
            if (shadowOf(alarm.operation).getRequestCode() == 56) {
                shadowOf(alarmManager).fireAlarm(alarm);
            }
        }
        ShadowLooper.idleMainLooper();

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(notificationManager).getNotification(1);
        // Notification id 1 carries the plan title and its lead time in minutes.
        assertEquals("plan 56 - 10분 전입니다.", notification.extras.getString(Notification.EXTRA_TEXT));
        Intent[] tap = shadowOf(notification.contentIntent).getSavedIntents();
        // The last intent the tap would start is LoginActivity, which sends a remembered user on
        // to MainActivity.
        assertEquals(LoginActivity.class.getName(), tap[tap.length - 1].getComponent().getClassName());
    }
}
