/*
 * Tests the reminders PlanActivity sets when a plan page saves, keeps open or deletes a plan. Each
 * plan JSON from Harness.plan is stored in DBHelper's alarm list; an alarm is set under the plan
 * number as request code only when the plan's rule lands on today and its reminder, the start time
 * less the alarm minutes, is still ahead. The rule moves local time to about noon, so 23:40 today
 * is always ahead and 11:00 always past, whenever the suite runs. Alarm times are compared with a
 * tolerance because today() zeroes the seconds but keeps the current milliseconds.
 */
package com.selrelio.mdiary;

import static com.selrelio.mdiary.Harness.alarms;
import static com.selrelio.mdiary.Harness.date;
import static com.selrelio.mdiary.Harness.plan;
import static com.selrelio.mdiary.Harness.start;
import static com.selrelio.mdiary.Harness.today;
import static com.selrelio.mdiary.Harness.weekdayOf;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.util.Calendar;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Plans saved, changed and deleted on the plan screen, and the reminder each rule sets for today. */
@RunWith(RobolectricTestRunner.class)
public class PlanAlarmTest {

    /**
     * Resets DBHelper's kept instance and the time zone before each test; without it stored()
     * would also count rows from earlier tests.
     */
    @Rule
    public final TestRule noon = Harness.freshDatabaseAtNoon();

    private static PlanActivity planScreen() {
        return start(PlanActivity.class, new Intent(RuntimeEnvironment.getApplication(), PlanActivity.class)
                .putExtra("type", "reg_plan").putExtra("user_no", "5").putExtra("sel_date", "2026-12-17"));
    }

    /** Saves each plan through goContinueForPlan, as a plan page does while it stays open. */
    private static PlanActivity save(String... plans) {
        // goContinueForPlan saves without closing, so one screen can save several plans in turn.
        PlanActivity plan = planScreen();
        for (String json : plans) {
            Harness.<PlanActivity.AndroidBridge>bridge(plan.webViewPlan).goContinueForPlan(json);
        }
        assertFalse(plan.isFinishing());
        return plan;
    }

    /**
     * Counts stored rows, whether or not an alarm was scheduled for them.
     */
    private static List<Object> stored() {
        return DBHelper.getInstance(RuntimeEnvironment.getApplication()).getAlarmList();
    }

    @Test
    public void fixedPlanSavedBeforeItsTimeTodaySetsItsReminderAndReturnsTheScreensDate() {
        PlanActivity plan = planScreen();

        // Start 23:50 with alarm "10" gives a reminder at 23:40 today, 10 minutes before.
        Harness.<PlanActivity.AndroidBridge>bridge(plan.webViewPlan).goRefreshForPlan(plan(11, "fixed", "date", date(0), "23:50", "0000000", "10"));

        assertEquals(1, stored().size());
        assertEquals(List.of(11), List.copyOf(alarms().keySet()));
        assertEquals(today(23, 40), alarms().get(11), 1000.0);
        assertTrue(plan.isFinishing());
        // The result date is the screen's sel_date, not the plan's start date.
        assertEquals("2026-12-17", shadowOf(plan).getResultIntent().getStringExtra("date"));
    }

    @Test
    public void planWithAlarmNoneIsNeitherStoredNorScheduled() {
        PlanActivity plan = planScreen();

        Harness.<PlanActivity.AndroidBridge>bridge(plan.webViewPlan).goRefreshForPlan(plan(12, "fixed", "date", date(0), "23:50", "0000000", "none"));

        assertTrue(stored().isEmpty());
        assertTrue(alarms().isEmpty());
        assertTrue(plan.isFinishing());
    }

    @Test
    public void weeklyPlanRingsOnTheDaysOfItsMaskReadFromSunday() {
        // weekdayOf(0) holds today's bit and weekdayOf(1) tomorrow's. Plan 14 reminds tomorrow, so
        // it is left out; plan 19 starts 00:10 on yesterday's weekday, so its reminder falls on
        // the day before that.
        save(plan(13, "weekly", "date", "2026-01-01", "23:50", weekdayOf(0), "10"),
                plan(14, "weekly", "date", "2026-01-01", "23:50", weekdayOf(1), "10"),
                // A lead across midnight rings tonight for tomorrow's start.
                plan(18, "weekly", "date", "2026-01-01", "00:10", weekdayOf(1), "30"),
                plan(19, "weekly", "date", "2026-01-01", "00:10", weekdayOf(-1), "30"));

        // Plan 18 starts 00:10 tomorrow; its 30-minute lead gives 23:40 tonight.
        assertEquals(List.of(13, 18), List.copyOf(alarms().keySet()));
        assertEquals(today(23, 40), alarms().get(13), 1000.0);
        assertEquals(today(23, 40), alarms().get(18), 1000.0);
    }

    @Test
    public void monthlyAndYearlyPlansByDateRingOnTheirDay() {
        Calendar now = Calendar.getInstance();
        String day = String.format("%02d", now.get(Calendar.DATE));
        String month = String.format("%02d", now.get(Calendar.MONTH) + 1);

        // Plan 15 shares today's day of the month, plan 16 today's month and day four years back;
        // plan 17 is one day off, tomorrow on the 1st, so the day never matches.
        save(plan(15, "monthly", "date", now.get(Calendar.YEAR) + "-01-" + day, "23:50", "0000000", "10"),
                plan(16, "yearly", "date", (now.get(Calendar.YEAR) - 4) + "-" + month + "-" + day, "23:50", "0000000", "10"),
                plan(17, "monthly", "date", date(now.get(Calendar.DATE) > 1 ? -1 : 1), "23:50", "0000000", "10"));

        assertEquals(List.of(15, 16), List.copyOf(alarms().keySet()));
    }

    @Test
    public void monthlyAndYearlyPlansByWeekRingOnlyInTheirWeekOfTheMonth() {
        // Seven days away, inside this month: the same weekday in another week of the month.
        String otherWeek = date(Calendar.getInstance().get(Calendar.DATE) > 7 ? -7 : 7);

        save(plan(21, "monthly", "week", date(0), "23:50", "0000000", "10"),
                plan(22, "yearly", "week", date(0), "23:50", "0000000", "10"),
                plan(23, "monthly", "week", otherWeek, "23:50", "0000000", "10"),
                plan(24, "yearly", "week", otherWeek, "23:50", "0000000", "10"));

        assertEquals(List.of(21, 22), List.copyOf(alarms().keySet()));
        // Only plans on today's date share both today's week of the month and weekday.
        assertEquals(today(23, 40), alarms().get(21), 60_000.0);
    }

    @Test
    public void leadTimeMovesTheReminderToTheDayBefore() {
        // Plan 31 at 00:05 tomorrow reminds at 23:55 tonight; plan 32's reminder would be 23:55
        // yesterday.
        save(plan(31, "fixed", "date", date(1), "00:05", "0000000", "10"),
                plan(32, "fixed", "date", date(0), "00:05", "0000000", "10"));

        assertEquals(List.of(31), List.copyOf(alarms().keySet()));
        assertEquals(today(23, 55), alarms().get(31), 1000.0);
    }

    @Test
    public void reminderFallingInThisMinuteOrEarlierIsNotSet() {
        Calendar now = Calendar.getInstance();
        String thisMinute = String.format("%02d:%02d", now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE));

        // With alarm "0" the reminder is the start itself; the current minute's start is not after
        // now, and 11:00 is before noon.
        save(plan(33, "fixed", "date", date(0), thisMinute, "0000000", "0"),
                plan(34, "weekly", "date", date(0), thisMinute, "1111111", "0"),
                plan(35, "fixed", "date", date(0), "11:00", "0000000", "0"));

        // All three rows are stored even though none is scheduled.
        assertEquals(3, stored().size());
        assertTrue(alarms().isEmpty());
    }

    @Test
    public void deletedPlanLosesItsRecordAndReminderAndReturnsTheDate() {
        // Mask 1111111 rings every weekday, so the plan is scheduled today whatever the day.
        PlanActivity plan = save(plan(41, "weekly", "date", "2026-01-01", "23:50", "1111111", "10"));
        assertEquals(List.of(41), List.copyOf(alarms().keySet()));

        Harness.<PlanActivity.AndroidBridge>bridge(plan.webViewPlan).goDeletePlan("2026-12-20", "41");

        assertTrue(stored().isEmpty());
        assertTrue(alarms().isEmpty());
        assertTrue(plan.isFinishing());
        // goDeletePlan returns its own date argument, not the screen's sel_date.
        assertEquals("2026-12-20", shadowOf(plan).getResultIntent().getStringExtra("date"));
    }
}
