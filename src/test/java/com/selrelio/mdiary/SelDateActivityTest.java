/*
 * Follows a date pick end to end: a page bridge on the home tab, the search tab or the plan screen
 * asks its host to open SelDateActivity, the test starts the requested activity, has its page call
 * selDateComplete, and returns the picker's result to the caller with returnResult. Each case then
 * checks the URL or javascript: call that result produced on the calling WebView.
 */
package com.selrelio.mdiary;

import static com.selrelio.mdiary.Harness.main;
import static com.selrelio.mdiary.Harness.next;
import static com.selrelio.mdiary.Harness.returnResult;
import static com.selrelio.mdiary.Harness.start;
import static com.selrelio.mdiary.Harness.tab;
import static com.selrelio.mdiary.Harness.url;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The date picker as the home, search and plan screens open it, and what its result reaches. */
@RunWith(RobolectricTestRunner.class)
public class SelDateActivityTest {

    /**
     * Opened as note_reg for category meeting, the screen on which viewCalendarMeeting is called
     * below.
     */
    private static PlanActivity planScreen() {
        return start(PlanActivity.class, new Intent(RuntimeEnvironment.getApplication(), PlanActivity.class)
                .putExtra("type", "note_reg").putExtra("user_no", "5").putExtra("category", "meeting"));
    }

    @Test
    public void homeCalendarOpensThePickerWithUserAndDateAndThePickedStartReloadsHome() {
        MainActivity main = main("5");
        FragHome home = Harness.shown(main);

        Harness.<FragHome.AndroidBridge>bridge(home.webViewHome).viewCalendar("date", "2026", "12", "17", "09:00", "10:00", "solar");
        SelDateActivity picker = next(main, SelDateActivity.class);
        String page = url(picker.webViewSelDate);
        // SelDateActivity appends extras in the Bundle's key-set order, so only the prefix and
        // each pair are checked, not their order.
        assertTrue(page, page.startsWith("http://localhost:18080/webview?menu=sel_date&"));
        for (String param : new String[] {"type=date", "user_no=5", "year=2026", "month=12", "day=17", "startTime=09:00", "endTime=10:00", "gubun=solar"}) {
            assertTrue(page, page.contains("&" + param));
        }
        Harness.<SelDateActivity.AndroidBridge>bridge(picker.webViewSelDate).selDateComplete("solar", "2026-12-24", "09:00", "2026-12-24", "10:00");
        assertTrue(picker.isFinishing());
        returnResult(main, picker);

        // Home reloads on the picked start date, 2026-12-24 split into year, month and day; the
        // end date and times are not used.
        assertEquals("http://localhost:18080/webview?menu=home&user_no=5&year=2026&month=12&day=24", url(home.webViewHome));
    }

    @Test
    public void searchRangePickedReachesSelDateComplete() {
        MainActivity main = main("5");
        // tab() clicks the search button and idles the looper, so the new fragment is in place
        // before it is read.
        FragSearch search = tab(main, R.id.btnSearch);

        Harness.<FragSearch.AndroidBridge>bridge(search.webViewSearch).viewSearchCalendar("range", "2026-12-01", "2026-12-31", "solar");
        SelDateActivity picker = next(main, SelDateActivity.class);
        Harness.<SelDateActivity.AndroidBridge>bridge(picker.webViewSelDate).selDateComplete("solar", "2026-12-05", "", "2026-12-09", "");
        returnResult(main, picker);

        // Only the picked start and end dates reach the search page.
        assertEquals("javascript:selDateComplete('2026-12-05', '2026-12-09')", url(search.webViewSearch));
    }

    @Test
    public void planScreenPickersReachThePageFunctionOfTheirRequest() {
        PlanActivity plan = planScreen();
        PlanActivity.AndroidBridge page = Harness.bridge(plan.webViewPlan);

        page.viewPlanCalendar("plan", "2026-12-17", "09:00", "2026-12-18", "10:00", "solar");
        SelDateActivity picker = next(plan, SelDateActivity.class);
        Harness.<SelDateActivity.AndroidBridge>bridge(picker.webViewSelDate).selDateComplete("solar", "2026-12-20", "08:00", "2026-12-21", "09:30");
        returnResult(plan, picker);
        // A plan request passes all five picked values to selDateComplete in the order the picker
        // returned them.
        assertEquals("javascript:selDateComplete('solar', '2026-12-20', '08:00', '2026-12-21', '09:30')", url(plan.webViewPlan));

        page.viewCalendarMeeting("date", "2026", "12", "17", "", "", "solar");
        picker = next(plan, SelDateActivity.class);
        Harness.<SelDateActivity.AndroidBridge>bridge(picker.webViewSelDate).selDateComplete("solar", "2026-12-26", "", "", "");
        returnResult(plan, picker);
        // The meeting request reaches selDateCompleteMeeting instead, with the picked date as its
        // second argument.
        assertEquals("javascript:selDateCompleteMeeting('', '2026-12-26', '', '', '')", url(plan.webViewPlan));
    }
}
