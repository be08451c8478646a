/*
 * Runs PlanActivity in Robolectric with the intent each caller would send, then calls the page
 * methods of its registered "Android" bridge directly and reads the last URL its WebView loaded.
 * The cases cover the page URL chosen for each type, the results returned on close, refresh and
 * cancel, how back works with the delete modal, how note screens opened from an action report back
 * through javascript: calls, and how page alerts and confirms appear. Every screen opens for user
 * 5 on 2026-12-17, so the expected URLs and result dates carry those values.
 */
package com.selrelio.mdiary;

import static com.selrelio.mdiary.Harness.next;
import static com.selrelio.mdiary.Harness.returnResult;
import static com.selrelio.mdiary.Harness.start;
import static com.selrelio.mdiary.Harness.url;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The plan screen as its callers open it, with its page stood in for through the "Android" bridge. */
@RunWith(RobolectricTestRunner.class)
public class PlanActivityTest {

    /**
     * Extras after the type come as key, value pairs, so their count must be even, or extras[i +
     * 1] throws ArrayIndexOutOfBoundsException; plan("view_dday", "day_no", "3") adds day_no=3.
     */
    private static PlanActivity plan(String type, String... extras) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PlanActivity.class)
                .putExtra("type", type).putExtra("user_no", "5").putExtra("sel_date", "2026-12-17");
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(extras[i], extras[i + 1]);
        }
        return start(PlanActivity.class, intent);
    }

    /**
     * The object PlanActivity registered under "Android", so a test calls it as the page's script
     * would.
     */
    private static PlanActivity.AndroidBridge page(PlanActivity plan) {
        return Harness.bridge(plan.webViewPlan);
    }

    @Test
    public void eachTypeLoadsItsPageAndACategorySetsTheTitle() {
        // view_dday maps to the dday_modify menu and appends day_no after user_no and sel_date,
        // while print_home splits sel_date 2026-12-17 into year=2026, month=12 and day=17.
        assertEquals("http://localhost:18080/webview?menu=dday_modify&user_no=5&sel_date=2026-12-17&day_no=3", url(plan("view_dday", "day_no", "3").webViewPlan));
        assertEquals("http://localhost:18080/webview?menu=home2&user_no=5&year=2026&month=12&day=17", url(plan("print_home").webViewPlan));

        // With category card, note_modify loads note_card_modify, passes util_no 8 on as card_no
        // and drops sel_date.
        PlanActivity note = plan("note_modify", "category", "card", "util_no", "8");

        assertEquals("http://localhost:18080/webview?menu=note_card_modify&user_no=5&card_no=8", url(note.webViewPlan));
        assertEquals("카드 정보", note.txtTitle.getText().toString());
    }

    @Test
    public void closingADdayReturnsItsDateAndAnActionScreenClearsItsNotes() {
        // Closing a dday screen returns sel_date, unchanged, as the "date" result.
        PlanActivity dday = plan("view_dday", "day_no", "3");
        dday.txtClose.performClick();
        assertTrue(dday.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(dday).getResultCode());
        assertEquals("2026-12-17", shadowOf(dday).getResultIntent().getStringExtra("date"));

        PlanActivity action = plan("reg_action");
        // Back on reg_action first loads deleteAllUtilInfo() into the page and only then finishes.
        action.onBackPressed();
        assertEquals("javascript:deleteAllUtilInfo()", url(action.webViewPlan));
        assertTrue(action.isFinishing());
    }

    @Test
    public void backWhileTheDeleteModalIsShownOnlyHidesIt() {
        PlanActivity plan = plan("view_plan", "plan_no", "4");
        // Marks the modal as shown, so the next back press hides it instead of closing the screen.
        page(plan).showDeleteModal("true");

        plan.onBackPressed();
        assertEquals("javascript:hideDeleteModal()", url(plan.webViewPlan));
        assertFalse(plan.isFinishing());

        // Reporting the modal hidden brings back the normal finish on back.
        page(plan).showDeleteModal("false");
        plan.onBackPressed();
        assertTrue(plan.isFinishing());
    }

    @Test
    public void refreshReturnsTheDateAndCancelReturnsNothing() {
        PlanActivity refreshed = plan("reg_plan");
        // goRefresh returns its argument, here 2026-12-31, as the "date" result rather than the
        // screen's sel_date.
        page(refreshed).goRefresh("2026-12-31");
        assertTrue(refreshed.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(refreshed).getResultCode());
        assertEquals("2026-12-31", shadowOf(refreshed).getResultIntent().getStringExtra("date"));

        PlanActivity cancelled = plan("reg_plan");
        page(cancelled).goCancel();
        assertTrue(cancelled.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(cancelled).getResultCode());
    }

    @Test
    public void noteScreensOpenedFromAnActionAddOrDeleteTheirNoteOnIt() {
        PlanActivity action = plan("reg_action");

        // Opens a second PlanActivity; next() checks its class and starts it with the same intent.
        page(action).regUtilFromAction("pet");
        PlanActivity note = next(action, PlanActivity.class);
        assertEquals("http://localhost:18080/webview?menu=note_pet_reg&user_no=5", url(note.webViewPlan));
        // The value "add;pet;7" comes back to the action screen as addUtilInfo('pet', '7'), and
        // "delete;pet;7" further down as deleteUtilInfo.
        page(note).goRefresh("add;pet;7");
        returnResult(action, note);
        assertEquals("javascript:addUtilInfo('pet', '7')", url(action.webViewPlan));

        page(action).modifyUtilFromAction("pet", "7");
        note = next(action, PlanActivity.class);
        assertEquals("http://localhost:18080/webview?menu=note_pet_modify&user_no=5&pet_no=7", url(note.webViewPlan));
        page(note).goRefresh("delete;pet;7");
        returnResult(action, note);
        assertEquals("javascript:deleteUtilInfo('pet', '7')", url(action.webViewPlan));
    }

    @Test
    public void aNoteScreenSavedRefreshesTheNoteList() {
        PlanActivity list = plan("note", "category", "loan");

        page(list).regUtil("loan");
        PlanActivity note = next(list, PlanActivity.class);
        // An empty refresh value, returned to a note list, makes it call the page's goRefresh().
        page(note).goRefresh("");
        returnResult(list, note);

        assertEquals("javascript:goRefresh()", url(list.webViewPlan));
    }

    @Test
    public void pageAlertIsAToastAndConfirmAsksWithTwoButtons() {
        PlanActivity plan = plan("view_plan", "plan_no", "4");
        WebChromeClient chrome = shadowOf(plan.webViewPlan).getWebChromeClient();
        boolean[] confirmed = {false};
        // The receiver lambda records whether the page's script saw a confirm (true) or a cancel.
        JsResult alert = new JsResult(r -> confirmed[0] = r.getResult());

        assertTrue(chrome.onJsAlert(plan.webViewPlan, "", "저장되었습니다", alert));
        assertEquals("저장되었습니다", ShadowToast.getTextOfLatestToast());
        // An alert shows its message as a toast and confirms at once, with no dialog to answer.
        assertTrue(confirmed[0]);

        JsResult question = new JsResult(r -> { });
        assertTrue(chrome.onJsConfirm(plan.webViewPlan, "", "삭제하시겠습니까?", question));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("확인", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertEquals("취소", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        assertFalse(shadowOf(question).wasCancelled());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // The dialog's button click runs through a message on the main looper, so the cancel lands
        // only after idling.
        ShadowLooper.idleMainLooper();
        assertTrue(shadowOf(question).wasCancelled());
    }
}
