package com.selrelio.mdiary;

import static com.selrelio.mdiary.Harness.main;
import static com.selrelio.mdiary.Harness.next;
import static com.selrelio.mdiary.Harness.returnResult;
import static com.selrelio.mdiary.Harness.tab;
import static com.selrelio.mdiary.Harness.url;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.webkit.JsResult;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The four tabs inside MainActivity, their pages stood in for through the "Android" bridge. */
@RunWith(RobolectricTestRunner.class)
public class TabsTest {

    private static void swipe(WebView webView, float fromX, float toX) {
        long t = SystemClock.uptimeMillis();
        webView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 300, 0));
        webView.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 300, 0));
        webView.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, toX, 300, 0));
    }

    @Test
    public void homeSwipesRunGoNextAndGoPrevAndRefreshRunsRefreshPage() {
        FragHome home = Harness.shown(main("5"));

        swipe(home.webViewHome, 500, 100);
        assertEquals("javascript:goNext()", url(home.webViewHome));
        swipe(home.webViewHome, 100, 500);
        assertEquals("javascript:goPrev()", url(home.webViewHome));
        home.imgRefresh.performClick();
        assertEquals("javascript:refreshPage()", url(home.webViewHome));
    }

    @Test
    public void homeOpensAPlanScreenAndItsDateReloadsHomeThere() {
        MainActivity main = main("5");
        FragHome home = Harness.shown(main);

        Harness.<FragHome.AndroidBridge>bridge(home.webViewHome).viewPlan("2026-12-17", "42");
        PlanActivity plan = next(main, PlanActivity.class);
        assertEquals("http://localhost:18080/webview?menu=plan_modify&user_no=5&sel_date=2026-12-17&plan_no=42", url(plan.webViewPlan));
        Harness.<PlanActivity.AndroidBridge>bridge(plan.webViewPlan).goRefresh("2027-01-09");
        returnResult(main, plan);

        assertEquals("http://localhost:18080/webview?menu=home&user_no=5&year=2027&month=01&day=09", url(home.webViewHome));
    }

    @Test
    public void noteCategoryOpensItsListOnAPlanScreen() {
        MainActivity main = main("5");
        FragNote note = tab(main, R.id.btnNote);
        assertEquals("http://localhost:18080/webview?menu=note&user_no=5", url(note.webViewNote));

        Harness.<FragNote.AndroidBridge>bridge(note.webViewNote).clickUtil("pet");

        PlanActivity plan = next(main, PlanActivity.class);
        assertEquals("http://localhost:18080/webview?menu=note_pet&user_no=5", url(plan.webViewPlan));
        assertEquals("애완동물 정보", plan.txtTitle.getText().toString());
    }

    @Test
    public void searchActionSavedRefreshesTheSearchPage() {
        MainActivity main = main("5");
        FragSearch search = tab(main, R.id.btnSearch);

        Harness.<FragSearch.AndroidBridge>bridge(search.webViewSearch).viewAction("2026-12-17", "9");
        PlanActivity plan = next(main, PlanActivity.class);
        assertEquals("http://localhost:18080/webview?menu=action_modify&user_no=5&sel_date=2026-12-17&action_no=9", url(plan.webViewPlan));
        Harness.<PlanActivity.AndroidBridge>bridge(plan.webViewPlan).goRefresh("2026-12-17");
        returnResult(main, plan);

        assertEquals("javascript:goRefresh()", url(search.webViewSearch));
    }

    @Test
    public void settingsPageAlertShowsAsAToast() {
        FragSetting setting = tab(main("5"), R.id.btnSetting);
        boolean[] confirmed = {false};
        JsResult result = new JsResult(r -> confirmed[0] = r.getResult());

        boolean handled = shadowOf(setting.webViewSetting).getWebChromeClient().onJsAlert(setting.webViewSetting, "", "저장되었습니다", result);

        assertTrue(handled);
        assertTrue(confirmed[0]);
        assertEquals("저장되었습니다", ShadowToast.getTextOfLatestToast());
    }
}
