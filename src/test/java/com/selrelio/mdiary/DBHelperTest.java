/*
 * Checks DBHelper's plan storage with a new helper for each test. setAlarmRecord updates a plan
 * with the same number in place, setAlarmTable swaps in the whole list, and a list with an
 * unreadable item leaves the stored plans as they were.
 */
package com.selrelio.mdiary;

import static com.selrelio.mdiary.Harness.plan;
import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DBHelperTest {

    private DBHelper db;

    @Before
    public void setUp() {
        // Clears the kept instance so that this getInstance builds a new helper.
        Harness.freshDatabase();
        db = DBHelper.getInstance(RuntimeEnvironment.getApplication());
    }

    /**
     * Asserts that exactly one plan is stored and returns it, so duplicates or leftover plans fail
     * here.
     */
    private PlanInfoModel only() {
        List<?> plans = db.getAlarmList();
        assertEquals(1, plans.size());
        return (PlanInfoModel) plans.get(0);
    }

    @Test
    public void setAlarmRecordUpdatesAStoredPlanRatherThanAddingOne() {
        db.setAlarmRecord(plan(61, "fixed", "date", "2026-12-24", "09:00", "0000000", "30"));

        // Same number 61 with every other field changed: one row must remain, holding the second
        // call's values.
        db.setAlarmRecord(plan(61, "weekly", "date", "2026-12-24", "10:15", "0111110", "60"));

        PlanInfoModel plan = only();
        assertEquals("weekly", plan.getPlanPeriodOpt1());
        assertEquals("10:15", plan.getPlanStartTime());
        assertEquals("0111110", plan.getPlanSelWeekStr());
        assertEquals("60", plan.getPlanAlarm());
    }

    @Test
    public void setAlarmTableReplacesTheWholeTable() {
        db.setAlarmRecord(plan(62, "fixed", "date", "2026-12-24", "09:00", "0000000", "30"));

        // Plan 62 was stored before; after the table swap only 63 remains, with its period options
        // read from the JSON.
        db.setAlarmTable("{\"list\":[" + plan(63, "yearly", "week", "2026-11-26", "12:00", "0000000", "60") + "]}");

        PlanInfoModel plan = only();
        assertEquals(63, plan.getPlanNo());
        assertEquals("yearly", plan.getPlanPeriodOpt1());
        assertEquals("week", plan.getPlanPeriodOpt3());
    }

    @Test
    public void setAlarmTableKeepsTheStoredPlansWhenAnItemCannotBeRead() {
        db.setAlarmRecord(plan(64, "fixed", "date", "2026-12-24", "09:00", "0000000", "30"));
        // Plan 66 differs from a readable plan only in its empty periodOpt2.
        String unreadable = plan(66, "fixed", "date", "2026-12-24", "09:00", "0000000", "30").replace("\"periodOpt2\":\"1\"", "\"periodOpt2\":\"\"");

        db.setAlarmTable("{\"list\":[" + plan(65, "fixed", "date", "2026-12-24", "09:00", "0000000", "30") + "," + unreadable + "]}");

        // The readable plan 65 is not kept either: the failed list is dropped as a whole, and 64
        // stays.
        assertEquals(64, only().getPlanNo());
    }
}
