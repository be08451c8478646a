/*
 * Hosts a server-rendered web page for one plan, action, D-Day or note screen and connects it to
 * native screens. The type and record ids arrive as intent extras, and onCreate uses them to pick
 * the page URL and the title. The page calls back through the AndroidBridge object, which opens
 * SelDateActivity or a nested PlanActivity with a request code. onActivityResult maps each code
 * back to a named JavaScript function on the same page. When the page saves a plan with a
 * reminder, setAlarm schedules an AlarmManager broadcast, but only when the reminder time falls
 * later today.
 */
package com.selrelio.mdiary;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Calendar;

import org.json.JSONObject;

/**
 * Reused for many screens: the "type" extra picks the page, what close and back do, and when the
 * soft keyboard opens. Nested instances are started from the bridge with request codes 1000 or
 * 4000, and each reports back through setResult with a "date" extra.
 */
public class PlanActivity extends AppCompatActivity {

    /**
     * Made visible in onPageStarted and hidden in onPageFinished, so it covers each page load,
     * including links followed inside the WebView.
     */
    ProgressBar progressBar;

    /**
     * These hold the raw intent extras. type drives the URL choice in onCreate and the close and
     * back logic, userNo goes into every URL, and selDate is returned as the "date" result by
     * several exits.
     */
    String type, userNo, selDate;
    /**
     * Record ids that are appended to the page URL for the matching type. category also gives the
     * title and forms the note_<category> menu name.
     */
    String dayNo, planNo, actionNo, category, utilNo;

    /**
     * Receives every JavaScript call the activity makes through loadUrl("javascript:...") and is
     * the only link to page state.
     */
    WebViewCustom webViewPlan;

    TextView txtTitle;
    TextView txtClose;

    // 삭제 모달창 여부
    boolean bShowDeleteModal = false;

    /**
     * Every setup step runs on each creation, so the page is always reloaded from the server and
     * no web state is kept across recreation.
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The ids looked up below come from this layout, so any renamed view id has to be changed
        // in both places.
        setContentView(R.layout.activity_plan);

        // 상태바 아이콘을 어두운 색으로 표시
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);

        progressBar = (ProgressBar) findViewById(R.id.planProgress);

        txtTitle = (TextView) findViewById(R.id.txtTitle);

        // 삭제 모달창 비활성
        bShowDeleteModal = false;

        // 전달받은 파라미터 가져오기
        Intent intent = getIntent();

        // A missing extra gives null here. When null is concatenated into a URL it becomes the
        // text "null"; for example, view_plan with no plan_no loads ...&plan_no=null.
        type = intent.getStringExtra("type");
        userNo = intent.getStringExtra("user_no");
        selDate = intent.getStringExtra("sel_date");
        dayNo = intent.getStringExtra("day_no");
        planNo = intent.getStringExtra("plan_no");
        actionNo = intent.getStringExtra("action_no");
        category = intent.getStringExtra("category");
        utilNo = intent.getStringExtra("util_no");

        // The header text depends on category alone. A category outside these twelve, or no
        // category (as with plan and D-Day types), leaves the title that the layout provides.
        if ("medical".equals(category)) {
            txtTitle.setText("병력 정보");
        } else if ("loan".equals(category)) {
            txtTitle.setText("현금 차입/대여 정보");
        } else if ("infant".equals(category)) {
            txtTitle.setText("육아 정보");
        } else if ("pet".equals(category)) {
            txtTitle.setText("애완동물 정보");
        } else if ("event".equals(category)) {
            txtTitle.setText("경조사 정보");
        } else if ("meeting".equals(category)) {
            txtTitle.setText("모임 정보");
        } else if ("membership".equals(category)) {
            txtTitle.setText("회원권 정보");
        } else if ("land".equals(category)) {
            txtTitle.setText("토지 정보");
        } else if ("building".equals(category)) {
            txtTitle.setText("건물 정보");
        } else if ("deposit".equals(category)) {
            txtTitle.setText("예금/적금/예탁 정보");
        } else if ("insurance".equals(category)) {
            txtTitle.setText("보험 정보");
        } else if ("card".equals(category)) {
            txtTitle.setText("카드 정보");
        }

        // 웹뷰 설정부분
        webViewPlan = (WebViewCustom) findViewById(R.id.webViewPlan);

        // 웹뷰 주소 설정
        webViewPlan.getSettings().setJavaScriptEnabled(true);
        // The chrome client is required for page alert() and confirm() to show anything; without
        // it the WebView treats those calls in its own default way.
        webViewPlan.setWebChromeClient(new WebChromeClientClass());
        // A custom WebViewClient keeps navigation inside this WebView and supplies the page start
        // and finish hooks for the progress bar.
        webViewPlan.setWebViewClient(new WebViewClientClass());

        // The server page is chosen by the menu parameter. Each branch adds only the ids its page
        // needs, and an unknown type loads nothing. For the note types, the id parameter name is
        // built from category: category "pet" with util_no 7 gives menu=note_pet_modify&pet_no=7.
        // print_home slices selDate at 0-4, 5-7 and 8-10, so it expects a yyyy?mm?dd shape.
        if ("reg_plan".equals(type)) {
            // Plan 등록하기
            webViewPlan.loadUrl(getString(R.string.server_url)+"webview?menu=plan_reg&user_no="+userNo+"&sel_date="+selDate);
        } else if ("view_plan".equals(type)) {
            // Plan 상세보기 또는 편집
            webViewPlan.loadUrl(getString(R.string.server_url)+"webview?menu=plan_modify&user_no="+userNo+"&sel_date="+selDate+"&plan_no="+planNo);
        } else if ("action_complete".equals(type)) {
            // Action 완료하기
            webViewPlan.loadUrl(getString(R.string.server_url)+"webview?menu=action_complete&user_no="+userNo+"&sel_date="+selDate+"&plan_no="+planNo);
        } else if ("reg_action".equals(type)) {
            // Action 등록하기
            webViewPlan.loadUrl(getString(R.string.server_url)+"webview?menu=action_reg&user_no="+userNo+"&sel_date="+selDate);
        } else if ("view_action".equals(type)) {
            // Action 상세보기 또는 편집
            webViewPlan.loadUrl(getString(R.string.server_url)+"webview?menu=action_modify&user_no="+userNo+"&sel_date="+selDate+"&action_no="+actionNo);
        } else if ("reg_dday".equals(type)) {
            // D-Day 등록하기
            webViewPlan.loadUrl(getString(R.string.server_url)+"webview?menu=dday_reg&user_no="+userNo+"&sel_date="+selDate);
        } else if ("view_dday".equals(type)) {
            // D-Day 상세보기 또는 편집
            webViewPlan.loadUrl(getString(R.string.server_url)+"webview?menu=dday_modify&user_no="+userNo+"&sel_date="+selDate+"&day_no="+dayNo);
        } else if ("note".equals(type)) {
            // 리스트 보기
            webViewPlan.loadUrl(getString(R.string.server_url)+"webview?menu=note_"+category+"&user_no="+userNo);
        } else if ("note_reg".equals(type)) {
            // 등록하기
            webViewPlan.loadUrl(getString(R.string.server_url)+"webview?menu=note_"+category+"_reg&user_no="+userNo);
        } else if ("note_modify".equals(type)) {
            // 상세보기 또는 편집
            webViewPlan.loadUrl(getString(R.string.server_url)+"webview?menu=note_"+category+"_modify&user_no="+userNo + "&"+category+"_no=" + utilNo);
        } else if ("note_reg_from_action".equals(type)) {
            // 등록하기
            webViewPlan.loadUrl(getString(R.string.server_url)+"webview?menu=note_"+category+"_reg&user_no="+userNo);
        } else if ("note_modify_from_action".equals(type)) {
            // 상세보기 또는 편집
            webViewPlan.loadUrl(getString(R.string.server_url)+"webview?menu=note_"+category+"_modify&user_no="+userNo + "&"+category+"_no=" + utilNo);
        } else if ("search_dday".equals(type)) {
            // D-Day 검색
            webViewPlan.loadUrl(getString(R.string.server_url)+"webview?menu=dday_search&user_no="+userNo+"&sel_date="+selDate);
        } else if ("print_home".equals(type)) {
            // Home print
            webViewPlan.loadUrl(getString(R.string.server_url)+"webview?menu=home2&user_no="+userNo+"&year=" + selDate.substring(0,4) + "&month=" + selDate.substring(5,7) + "&day=" + selDate.substring(8,10));
        }

        // Horizontal swipes are forwarded to the page as goPrev and goNext. The page must define
        // those functions for swipes to do anything.
        webViewPlan.setOnTouchListener(new OnSwipeTouchListener(PlanActivity.this) {
            @Override
            public void onSwipeRight() {
                // A right swipe is treated as moving backwards.
                webViewPlan.loadUrl("javascript:goPrev()");
            }


            @Override
            public void onSwipeLeft() {
                webViewPlan.loadUrl("javascript:goNext()");
            }

        });

        // Exposes AndroidBridge to page scripts as window.Android. Only methods marked
        // @JavascriptInterface can be called from the page, so setAlarm, setTodayAlarm and
        // cancelAlarm stay native-only.
        webViewPlan.addJavascriptInterface(new AndroidBridge(), "Android");

        txtClose = (TextView) findViewById(R.id.txtClose);
        // The close label applies the same exit rules as onBackPressed, except that it always
        // finishes, even while a delete modal is open.
        txtClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // For action screens the page is told to drop any util info it has collected
                // before the activity closes.
                if ("reg_action".equals(type) || "action_complete".equals(type)) {
                    webViewPlan.loadUrl("javascript:deleteAllUtilInfo()");
                } else if ("view_dday".equals(type)) {
                    // view_dday returns RESULT_OK with its date, so the parent's 1000 handler
                    // refreshes its page. The other types set no result here, and the parent
                    // receives RESULT_CANCELED.
                    Intent intent = new Intent();
                    intent.putExtra("date", selDate);
                    setResult(Activity.RESULT_OK, intent);
                }
                // 삭제 모달창 비활성
                bShowDeleteModal = false;

                // The flag reset before finish has no effect after this instance ends. It only
                // keeps the field consistent with the closed state.
                finish();
            }
        });
    }

    /**
     * The result and the deleteAllUtilInfo call are issued before the modal check, so they run on
     * every back press, including one that only closes the delete modal.
     */
    @Override
    public void onBackPressed() {
        if ("reg_action".equals(type) || "action_complete".equals(type)) {
            webViewPlan.loadUrl("javascript:deleteAllUtilInfo()");
        } else if ("view_dday".equals(type)) {
            Intent intent = new Intent();
            intent.putExtra("date", selDate);
            setResult(Activity.RESULT_OK, intent);
        }

        // The page reports modal visibility through showDeleteModal. While it is open, back closes
        // the modal and the activity stays.
        if (bShowDeleteModal) {
            webViewPlan.loadUrl("javascript:hideDeleteModal()");
        } else {
            // 삭제 모달창 비활성
            bShowDeleteModal = false;

            finish();
        }
    }

    /**
     * Replaces the browser dialogs for page alert() and confirm() with native UI.
     */
    private class WebChromeClientClass extends WebChromeClient {

        @Override
        public boolean onJsAlert(WebView view, String url, String message, final JsResult result)
        {
            // The alert is confirmed at once instead of waiting for the toast, so the page script
            // continues immediately after alert().
            Toast.makeText(PlanActivity.this, message, Toast.LENGTH_SHORT).show();
            result.confirm();
            // Returning true tells the WebView the app has handled the dialog, so no default
            // dialog appears.
            return true;
        }

        @Override
        public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
            // The page script waits until exactly one of confirm() or cancel() is called. The
            // dialog below cannot be cancelled, so one of its two buttons always settles the
            // result.
            AlertDialog alertDialog = new AlertDialog.Builder(view.getContext())
                    .setTitle("확인")
                    .setMessage(message)
                    .setPositiveButton("확인", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            result.confirm();
                        }
                    })
                    .setNegativeButton("취소", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            result.cancel();
                        }
                    })
                    .setCancelable(false)
                    .create();
            // Shown without waiting. The JsResult is completed later from the button listener.
            alertDialog.show();
            return true;
        }

    }

    /**
     * Adds progress and keyboard handling to page loads; URL handling itself is not changed.
     */
    private class WebViewClientClass extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Uses the default decision, which lets this WebView load the link itself instead of
            // sending it to another app.
            return super.shouldOverrideUrlLoading(view, request);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Hidden once each page finishes, including pages reached through links.
            progressBar.setVisibility(View.GONE);

            // Only the D-Day registration page brings up the soft keyboard, and only after the
            // page has loaded so the input fields exist.
            if ("reg_dday".equals(type)) {
                InputMethodManager inputMethodManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                inputMethodManager.showSoftInput(view, 0);
            }
        }
    }

    /**
     * Sends each child screen's result to a page function chosen by request code. Each code is set
     * by the bridge method that started the child. Results other than RESULT_OK, including a plain
     * close of the child, are dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            // 2000 comes from viewCalendar and viewPlanCalendar. All five picked values go back to
            // the page, in the order gubun, start date, start time, end date, end time.
            if (requestCode == 2000) {
                String gubun = data.getStringExtra("gubun");
                String startDate = data.getStringExtra("startDate");
                String startTime = data.getStringExtra("startTime");
                String endDate = data.getStringExtra("endDate");
                String endTime = data.getStringExtra("endTime");

                // Every value goes through toJsLiteral, so picker text cannot break out of the
                // quoted JavaScript arguments.
                webViewPlan.loadUrl("javascript:selDateComplete(" + toJsLiteral(gubun) + ", " + toJsLiteral(startDate) + ", " + toJsLiteral(startTime) + ", " + toJsLiteral(endDate) + ", " + toJsLiteral(endTime) + ")");
            } else if (requestCode == 3000) {
                String startDate = data.getStringExtra("startDate");
                String endDate = data.getStringExtra("endDate");

                // 3000 comes from viewSearchCalendar. It reuses the selDateComplete name with only
                // two arguments, start and end date.
                webViewPlan.loadUrl("javascript:selDateComplete(" + toJsLiteral(startDate) + ", " + toJsLiteral(endDate) + ")");
            } else if (requestCode == 1000) {
                // 1000 comes from a nested PlanActivity (viewDday, regUtil, modifyUtil) that ended
                // with RESULT_OK. The page reloads its own data instead of reading the extras.
                webViewPlan.loadUrl("javascript:goRefresh()");
            } else if (requestCode == 4000) {
                // 4000 comes from a nested note screen opened from an action. That child's page
                // sets "date" through goRefresh as "mode;category;number", for example
                // "add;pet;12".
                String date = data.getStringExtra("date");

                // An empty string adds nothing. A non-empty value has to hold at least two
                // semicolons, or reading index 1 or 2 throws.
                if (date.length() > 0) {
                    String mode = date.split(";")[0];
                    String cat = date.split(";")[1];
                    String no = date.split(";")[2];

                    // "add;pet;12" calls addUtilInfo('pet', '12') and "delete;pet;12" calls
                    // deleteUtilInfo. Any other mode is ignored.
                    if ("add".equals(mode)) {
                        webViewPlan.loadUrl("javascript:addUtilInfo(" + toJsLiteral(cat) + ", " + toJsLiteral(no) + ")");
                    } else if ("delete".equals(mode)) {
                        webViewPlan.loadUrl("javascript:deleteUtilInfo(" + toJsLiteral(cat) + ", " + toJsLiteral(no) + ")");
                    }
                }

            } else if (requestCode == 3001) {
                String startDate = data.getStringExtra("startDate");

                // Codes 3001 to 3904 each match one viewCalendar... bridge method. Each takes only
                // startDate from the picker and passes it as the second argument, with empty
                // strings in the other four positions.
                webViewPlan.loadUrl("javascript:selDateCompleteMedicalEnter('', " + toJsLiteral(startDate) + ", '', '', '')");
            } else if (requestCode == 3002) {
                String startDate = data.getStringExtra("startDate");

                webViewPlan.loadUrl("javascript:selDateCompleteMedicalLeave('', " + toJsLiteral(startDate) + ", '', '', '')");
            } else if (requestCode == 3003) {
                String startDate = data.getStringExtra("startDate");

                webViewPlan.loadUrl("javascript:selDateCompleteMedicalCheck('', " + toJsLiteral(startDate) + ", '', '', '')");
            } else if (requestCode == 3004) {
                String startDate = data.getStringExtra("startDate");

                webViewPlan.loadUrl("javascript:selDateCompleteMedicalNextCheck('', " + toJsLiteral(startDate) + ", '', '', '')");
            } else if (requestCode == 3101) {
                String startDate = data.getStringExtra("startDate");

                // The 31xx codes belong to the loan fields, the 32xx to infant, 33xx to pet, and
                // later blocks to event, meeting, land, deposit, insurance and card. Adding a
                // field means pairing a new bridge method and a new branch here with the same
                // code.
                webViewPlan.loadUrl("javascript:selDateCompleteLoanActionDate('', " + toJsLiteral(startDate) + ", '', '', '')");
            } else if (requestCode == 3102) {
                String startDate = data.getStringExtra("startDate");

                webViewPlan.loadUrl("javascript:selDateCompleteLoanReturnDate('', " + toJsLiteral(startDate) + ", '', '', '')");

            } else if (requestCode == 3201) {
                String startDate = data.getStringExtra("startDate");

                webViewPlan.loadUrl("javascript:selDateCompleteInfantCheck('', " + toJsLiteral(startDate) + ", '', '', '')");

            } else if (requestCode == 3202) {
                String startDate = data.getStringExtra("startDate");

                webViewPlan.loadUrl("javascript:selDateCompleteInfantNextCheck('', " + toJsLiteral(startDate) + ", '', '', '')");

            } else if (requestCode == 3301) {
                String startDate = data.getStringExtra("startDate");

                webViewPlan.loadUrl("javascript:selDateCompletePetCheck('', " + toJsLiteral(startDate) + ", '', '', '')");

            } else if (requestCode == 3302) {
                String startDate = data.getStringExtra("startDate");

                webViewPlan.loadUrl("javascript:selDateCompletePetNextCheck('', " + toJsLiteral(startDate) + ", '', '', '')");
                
            } else if (requestCode == 3401) {
                String startDate = data.getStringExtra("startDate");

                webViewPlan.loadUrl("javascript:selDateCompleteEvent('', " + toJsLiteral(startDate) + ", '', '', '')");

            } else if (requestCode == 3501) {
                String startDate = data.getStringExtra("startDate");

                webViewPlan.loadUrl("javascript:selDateCompleteMeeting('', " + toJsLiteral(startDate) + ", '', '', '')");
            } else if (requestCode == 3601) {
                String startDate = data.getStringExtra("startDate");

                webViewPlan.loadUrl("javascript:selDateCompleteLandBuy('', " + toJsLiteral(startDate) + ", '', '', '')");
            } else if (requestCode == 3602) {
                String startDate = data.getStringExtra("startDate");

                webViewPlan.loadUrl("javascript:selDateCompleteLandSale('', " + toJsLiteral(startDate) + ", '', '', '')");

            } else if (requestCode == 3701) {
                String startDate = data.getStringExtra("startDate");

                webViewPlan.loadUrl("javascript:selDateCompleteDepositStart('', " + toJsLiteral(startDate) + ", '', '', '')");
            } else if (requestCode == 3702) {
                String startDate = data.getStringExtra("startDate");

                webViewPlan.loadUrl("javascript:selDateCompleteDepositEnd('', " + toJsLiteral(startDate) + ", '', '', '')");
            } else if (requestCode == 3801) {
                String startDate = data.getStringExtra("startDate");

                webViewPlan.loadUrl("javascript:selDateCompleteInsuranceStart('', " + toJsLiteral(startDate) + ", '', '', '')");
            } else if (requestCode == 3802) {
                String startDate = data.getStringExtra("startDate");

                webViewPlan.loadUrl("javascript:selDateCompleteInsuranceEnd('', " + toJsLiteral(startDate) + ", '', '', '')");
            } else if (requestCode == 3901) {
                String startDate = data.getStringExtra("startDate");

                webViewPlan.loadUrl("javascript:selDateCompleteCardValid('', " + toJsLiteral(startDate) + ", '', '', '')");
            } else if (requestCode == 3902) {
                String startDate = data.getStringExtra("startDate");

                webViewPlan.loadUrl("javascript:selDateCompleteCardPay('', " + toJsLiteral(startDate) + ", '', '', '')");
            } else if (requestCode == 3903) {
                String startDate = data.getStringExtra("startDate");

                webViewPlan.loadUrl("javascript:selDateCompleteCardStart('', " + toJsLiteral(startDate) + ", '', '', '')");
            } else if (requestCode == 3904) {
                String startDate = data.getStringExtra("startDate");

                webViewPlan.loadUrl("javascript:selDateCompleteCardEnd('', " + toJsLiteral(startDate) + ", '', '', '')");
            }
        }
    }

    // 문자열 값을 자바스크립트 문자열 리터럴로 변환
    private static String toJsLiteral(String value) {
        String str = String.valueOf(value);
        StringBuilder sb = new StringBuilder("'");
        for (int i = 0; i < str.length(); i++) {
            char c = str.charAt(i);
            // Character.isLetterOrDigit accepts any Unicode letter, so Korean text passes through
            // unescaped. Quotes, backslashes and line breaks are always escaped.
            if (Character.isLetterOrDigit(c) || " .:-_/".indexOf(c) >= 0) {
                sb.append(c);
            } else {
                // The char is formatted as four lowercase hex digits. Chars outside the basic
                // plane arrive as two surrogate chars, and each gets its own escape, which
                // JavaScript rejoins.
                sb.append(String.format("\\u%04x", (int) c));
            }
        }
        return sb.append("'").toString();
    }

    /**
     * The object the page sees as window.Android. Its methods are called from page scripts, off
     * the UI thread, and either finish this activity with a result, start a child screen with a
     * request code, or store and schedule a reminder.
     */
    final class AndroidBridge {
        // 화면 리프레쉬
        @JavascriptInterface
        public void goRefresh(final String date) {
            Intent intent = new Intent();
            intent.putExtra("date", date);
            setResult(Activity.RESULT_OK, intent);
            finish();
        }

        // 화면 리프레쉬 (Plan등록시 알람 설정)
        @JavascriptInterface
        public void goRefreshForPlan(final String param) {
            // Missing or malformed JSON leaves alarm as "none", so a save with a bad parameter
            // still closes the screen but schedules no reminder.
            String alarm = "none";

            try {
                JSONObject jsonObj = new JSONObject(param);

                alarm = jsonObj.getString("alarm");
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (!"none".equals(alarm)) {
                // Any alarm value other than "none" passes the whole JSON text on, so setAlarm
                // reads every plan field again from it.
                setAlarm(param);
            }

            Intent intent = new Intent();
            // Returns this screen's own selDate rather than a value from the page, so the parent
            // refreshes the day it opened.
            intent.putExtra("date", selDate);
            setResult(Activity.RESULT_OK, intent);
            finish();
        }

        // Plan 수정할 때 알람 설정 (현재화면에 남아있음)
        @JavascriptInterface
        public void goContinueForPlan(final String param) {
            // Applies the same alarm rule as goRefreshForPlan but leaves the page open, so the
            // user stays on the edit screen.
            String alarm = "none";

            try {
                JSONObject jsonObj = new JSONObject(param);

                alarm = jsonObj.getString("alarm");
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (!"none".equals(alarm)) {
                setAlarm(param);
            }
        }

        // 알람 삭제
        @JavascriptInterface
        public void goDeletePlan(final String date, final String no) {
            // Deletes the stored alarm record first and then the pending system alarm. Both use
            // the plan number as the key.
            DBHelper.getInstance(PlanActivity.this).deleteAlarmRecord(no);
            // no has to be a decimal integer: parseInt throws otherwise, and the result is never
            // set. The number is also the PendingIntent request code used by setTodayAlarm.
            cancelAlarm(PlanActivity.this, Integer.parseInt(no));

            Intent intent = new Intent();
            intent.putExtra("date", date);
            setResult(Activity.RESULT_OK, intent);
            finish();
        }

        // 삭제 모달창 여부
        @JavascriptInterface
        public void showDeleteModal(final String show) {
            // Only the exact text "true" counts as shown; anything else, null included, clears the
            // flag that onBackPressed checks.
            if ("true".equals(show)) {
                bShowDeleteModal = true;
            } else {
                bShowDeleteModal = false;
            }
        }

        @JavascriptInterface
        public void viewCalendar(final String type, final String year, final String month, final String day, final String startTime, final String endTime, final String gubun) {
            // Forwards the page's date fields to SelDateActivity as they are. The answer comes
            // back through request code 2000 to selDateComplete.
            Intent intent = new Intent(PlanActivity.this, SelDateActivity.class);
            intent.putExtra("type", type);
            intent.putExtra("year", year);
            intent.putExtra("month", month);
            intent.putExtra("day", day);
            intent.putExtra("startTime", startTime);
            intent.putExtra("endTime", endTime);
            intent.putExtra("gubun", gubun);
            startActivityForResult(intent, 2000);
        }
        @JavascriptInterface
        public void viewPlanCalendar(final String type, final String startDate, final String startTime, final String endDate, final String endTime, final String gubun) {
            Intent intent = new Intent(PlanActivity.this, SelDateActivity.class);
            // Unlike viewCalendar, this passes user_no and start/end date strings instead of year,
            // month and day. It uses the same 2000 code, so the result handling is shared.
            intent.putExtra("user_no", userNo);
            intent.putExtra("type", type);
            intent.putExtra("startDate", startDate);
            intent.putExtra("startTime", startTime);
            intent.putExtra("endDate", endDate);
            intent.putExtra("endTime", endTime);
            intent.putExtra("gubun", gubun);
            startActivityForResult(intent, 2000);
        }
        @JavascriptInterface
        public void goCancel() {
            // Closes without setting a result, so the parent sees RESULT_CANCELED and does not
            // refresh.
            finish();
        }
        @JavascriptInterface
        public void viewDday(final String selDate, final String dayNo) {
            // Opens a nested PlanActivity on the D-Day detail page. When it closes, its view_dday
            // exit returns RESULT_OK, and code 1000 makes this page call goRefresh.
            Intent intent = new Intent(PlanActivity.this, PlanActivity.class);
            intent.putExtra("type", "view_dday");
            intent.putExtra("user_no", userNo);
            intent.putExtra("sel_date", selDate);
            intent.putExtra("day_no", dayNo);
            startActivityForResult(intent, 1000);
        }
        @JavascriptInterface
        public void regUtil(final String category) {
            // Opens note registration for category in a nested PlanActivity. The 1000 code
            // refreshes this page when the child returns RESULT_OK.
            Intent intent = new Intent(PlanActivity.this, PlanActivity.class);
            intent.putExtra("type", "note_reg");
            intent.putExtra("user_no", userNo);
            intent.putExtra("category", category);
            startActivityForResult(intent, 1000);
        }
        @JavascriptInterface
        public void modifyUtil(final String category, final String utilNo) {
            Intent intent = new Intent(PlanActivity.this, PlanActivity.class);
            intent.putExtra("type", "note_modify");
            intent.putExtra("user_no", userNo);
            intent.putExtra("category", category);
            intent.putExtra("util_no", utilNo);
            startActivityForResult(intent, 1000);
        }
        @JavascriptInterface
        public void regUtilFromAction(final String category) {
            Intent intent = new Intent(PlanActivity.this, PlanActivity.class);
            // The _from_action types load the same note pages as note_reg and note_modify but use
            // code 4000. The child's goRefresh value is then handed to addUtilInfo or
            // deleteUtilInfo on this action page.
            intent.putExtra("type", "note_reg_from_action");
            intent.putExtra("user_no", userNo);
            intent.putExtra("category", category);
            startActivityForResult(intent, 4000);
        }
        @JavascriptInterface
        public void modifyUtilFromAction(final String category, final String utilNo) {
            Intent intent = new Intent(PlanActivity.this, PlanActivity.class);
            intent.putExtra("type", "note_modify_from_action");
            intent.putExtra("user_no", userNo);
            intent.putExtra("category", category);
            intent.putExtra("util_no", utilNo);
            startActivityForResult(intent, 4000);
        }
        @JavascriptInterface
        public void viewSearchCalendar(final String type, final String startDate, final String endDate, final String gubun) {
            // The search picker works on a date range and returns through code 3000, which gives
            // selDateComplete only the start and end date.
            Intent intent = new Intent(PlanActivity.this, SelDateActivity.class);
            intent.putExtra("user_no", userNo);
            intent.putExtra("type", type);
            intent.putExtra("startDate", startDate);
            intent.putExtra("endDate", endDate);
            intent.putExtra("gubun", gubun);
            startActivityForResult(intent, 3000);
        }
        /**
         * This and each viewCalendar... method after it builds the same picker intent. They differ
         * only in the request code, which tells onActivityResult which selDateComplete... function
         * gets the chosen start date.
         */
        @JavascriptInterface
        public void viewCalendarMedicalEnter(final String type, final String year, final String month, final String day, final String startTime, final String endTime, final String gubun) {
            Intent intent = new Intent(PlanActivity.this, SelDateActivity.class);
            intent.putExtra("type", type);
            intent.putExtra("year", year);
            intent.putExtra("month", month);
            intent.putExtra("day", day);
            intent.putExtra("startTime", startTime);
            intent.putExtra("endTime", endTime);
            intent.putExtra("gubun", gubun);
            startActivityForResult(intent, 3001);
        }
        @JavascriptInterface
        public void viewCalendarMedicalLeave(final String type, final String year, final String month, final String day, final String startTime, final String endTime, final String gubun) {
            Intent intent = new Intent(PlanActivity.this, SelDateActivity.class);
            intent.putExtra("type", type);
            intent.putExtra("year", year);
            intent.putExtra("month", month);
            intent.putExtra("day", day);
            intent.putExtra("startTime", startTime);
            intent.putExtra("endTime", endTime);
            intent.putExtra("gubun", gubun);
            startActivityForResult(intent, 3002);
        }
        @JavascriptInterface
        public void viewCalendarMedicalCheck(final String type, final String year, final String month, final String day, final String startTime, final String endTime, final String gubun) {
            Intent intent = new Intent(PlanActivity.this, SelDateActivity.class);
            intent.putExtra("type", type);
            intent.putExtra("year", year);
            intent.putExtra("month", month);
            intent.putExtra("day", day);
            intent.putExtra("startTime", startTime);
            intent.putExtra("endTime", endTime);
            intent.putExtra("gubun", gubun);
            startActivityForResult(intent, 3003);
        }
        @JavascriptInterface
        public void viewCalendarMedicalNextCheck(final String type, final String year, final String month, final String day, final String startTime, final String endTime, final String gubun) {
            Intent intent = new Intent(PlanActivity.this, SelDateActivity.class);
            intent.putExtra("type", type);
            intent.putExtra("year", year);
            intent.putExtra("month", month);
            intent.putExtra("day", day);
            intent.putExtra("startTime", startTime);
            intent.putExtra("endTime", endTime);
            intent.putExtra("gubun", gubun);
            startActivityForResult(intent, 3004);
        }
        @JavascriptInterface
        public void viewCalendarLoanActionDate(final String type, final String year, final String month, final String day, final String startTime, final String endTime, final String gubun) {
            Intent intent = new Intent(PlanActivity.this, SelDateActivity.class);
            intent.putExtra("type", type);
            intent.putExtra("year", year);
            intent.putExtra("month", month);
            intent.putExtra("day", day);
            intent.putExtra("startTime", startTime);
            intent.putExtra("endTime", endTime);
            intent.putExtra("gubun", gubun);
            startActivityForResult(intent, 3101);
        }
        @JavascriptInterface
        public void viewCalendarLoanReturnDate(final String type, final String year, final String month, final String day, final String startTime, final String endTime, final String gubun) {
            Intent intent = new Intent(PlanActivity.this, SelDateActivity.class);
            intent.putExtra("type", type);
            intent.putExtra("year", year);
            intent.putExtra("month", month);
            intent.putExtra("day", day);
            intent.putExtra("startTime", startTime);
            intent.putExtra("endTime", endTime);
            intent.putExtra("gubun", gubun);
            startActivityForResult(intent, 3102);
        }


        @JavascriptInterface
        public void viewCalendarInfantCheck(final String type, final String year, final String month, final String day, final String startTime, final String endTime, final String gubun) {
            Intent intent = new Intent(PlanActivity.this, SelDateActivity.class);
            intent.putExtra("type", type);
            intent.putExtra("year", year);
            intent.putExtra("month", month);
            intent.putExtra("day", day);
            intent.putExtra("startTime", startTime);
            intent.putExtra("endTime", endTime);
            intent.putExtra("gubun", gubun);
            startActivityForResult(intent, 3201);
        }
        @JavascriptInterface
        public void viewCalendarInfantNextCheck(final String type, final String year, final String month, final String day, final String startTime, final String endTime, final String gubun) {
            Intent intent = new Intent(PlanActivity.this, SelDateActivity.class);
            intent.putExtra("type", type);
            intent.putExtra("year", year);
            intent.putExtra("month", month);
            intent.putExtra("day", day);
            intent.putExtra("startTime", startTime);
            intent.putExtra("endTime", endTime);
            intent.putExtra("gubun", gubun);
            startActivityForResult(intent, 3202);
        }


        @JavascriptInterface
        public void viewCalendarPetCheck(final String type, final String year, final String month, final String day, final String startTime, final String endTime, final String gubun) {
            Intent intent = new Intent(PlanActivity.this, SelDateActivity.class);
            intent.putExtra("type", type);
            intent.putExtra("year", year);
            intent.putExtra("month", month);
            intent.putExtra("day", day);
            intent.putExtra("startTime", startTime);
            intent.putExtra("endTime", endTime);
            intent.putExtra("gubun", gubun);
            startActivityForResult(intent, 3301);
        }
        @JavascriptInterface
        public void viewCalendarPetNextCheck(final String type, final String year, final String month, final String day, final String startTime, final String endTime, final String gubun) {
            Intent intent = new Intent(PlanActivity.this, SelDateActivity.class);
            intent.putExtra("type", type);
            intent.putExtra("year", year);
            intent.putExtra("month", month);
            intent.putExtra("day", day);
            intent.putExtra("startTime", startTime);
            intent.putExtra("endTime", endTime);
            intent.putExtra("gubun", gubun);
            startActivityForResult(intent, 3302);
        }


        @JavascriptInterface
        public void viewCalendarEvent(final String type, final String year, final String month, final String day, final String startTime, final String endTime, final String gubun) {
            Intent intent = new Intent(PlanActivity.this, SelDateActivity.class);
            intent.putExtra("type", type);
            intent.putExtra("year", year);
            intent.putExtra("month", month);
            intent.putExtra("day", day);
            intent.putExtra("startTime", startTime);
            intent.putExtra("endTime", endTime);
            intent.putExtra("gubun", gubun);
            startActivityForResult(intent, 3401);
        }


        @JavascriptInterface
        public void viewCalendarMeeting(final String type, final String year, final String month, final String day, final String startTime, final String endTime, final String gubun) {
            Intent intent = new Intent(PlanActivity.this, SelDateActivity.class);
            intent.putExtra("type", type);
            intent.putExtra("year", year);
            intent.putExtra("month", month);
            intent.putExtra("day", day);
            intent.putExtra("startTime", startTime);
            intent.putExtra("endTime", endTime);
            intent.putExtra("gubun", gubun);
            startActivityForResult(intent, 3501);
        }



        @JavascriptInterface
        public void viewCalendarLandBuy(final String type, final String year, final String month, final String day, final String startTime, final String endTime, final String gubun) {
            Intent intent = new Intent(PlanActivity.this, SelDateActivity.class);
            intent.putExtra("type", type);
            intent.putExtra("year", year);
            intent.putExtra("month", month);
            intent.putExtra("day", day);
            intent.putExtra("startTime", startTime);
            intent.putExtra("endTime", endTime);
            intent.putExtra("gubun", gubun);
            startActivityForResult(intent, 3601);
        }
        @JavascriptInterface
        public void viewCalendarLandSale(final String type, final String year, final String month, final String day, final String startTime, final String endTime, final String gubun) {
            Intent intent = new Intent(PlanActivity.this, SelDateActivity.class);
            intent.putExtra("type", type);
            intent.putExtra("year", year);
            intent.putExtra("month", month);
            intent.putExtra("day", day);
            intent.putExtra("startTime", startTime);
            intent.putExtra("endTime", endTime);
            intent.putExtra("gubun", gubun);
            startActivityForResult(intent, 3602);
        }


        @JavascriptInterface
        public void viewCalendarDepositStart(final String type, final String year, final String month, final String day, final String startTime, final String endTime, final String gubun) {
            Intent intent = new Intent(PlanActivity.this, SelDateActivity.class);
            intent.putExtra("type", type);
            intent.putExtra("year", year);
            intent.putExtra("month", month);
            intent.putExtra("day", day);
            intent.putExtra("startTime", startTime);
            intent.putExtra("endTime", endTime);
            intent.putExtra("gubun", gubun);
            startActivityForResult(intent, 3701);
        }
        @JavascriptInterface
        public void viewCalendarDepositEnd(final String type, final String year, final String month, final String day, final String startTime, final String endTime, final String gubun) {
            Intent intent = new Intent(PlanActivity.this, SelDateActivity.class);
            intent.putExtra("type", type);
            intent.putExtra("year", year);
            intent.putExtra("month", month);
            intent.putExtra("day", day);
            intent.putExtra("startTime", startTime);
            intent.putExtra("endTime", endTime);
            intent.putExtra("gubun", gubun);
            startActivityForResult(intent, 3702);
        }


        @JavascriptInterface
        public void viewCalendarInsuranceStart(final String type, final String year, final String month, final String day, final String startTime, final String endTime, final String gubun) {
            Intent intent = new Intent(PlanActivity.this, SelDateActivity.class);
            intent.putExtra("type", type);
            intent.putExtra("year", year);
            intent.putExtra("month", month);
            intent.putExtra("day", day);
            intent.putExtra("startTime", startTime);
            intent.putExtra("endTime", endTime);
            intent.putExtra("gubun", gubun);
            startActivityForResult(intent, 3801);
        }
        @JavascriptInterface
        public void viewCalendarInsuranceEnd(final String type, final String year, final String month, final String day, final String startTime, final String endTime, final String gubun) {
            Intent intent = new Intent(PlanActivity.this, SelDateActivity.class);
            intent.putExtra("type", type);
            intent.putExtra("year", year);
            intent.putExtra("month", month);
            intent.putExtra("day", day);
            intent.putExtra("startTime", startTime);
            intent.putExtra("endTime", endTime);
            intent.putExtra("gubun", gubun);
            startActivityForResult(intent, 3802);
        }


        @JavascriptInterface
        public void viewCalendarCardValid(final String type, final String year, final String month, final String day, final String startTime, final String endTime, final String gubun) {
            Intent intent = new Intent(PlanActivity.this, SelDateActivity.class);
            intent.putExtra("type", type);
            intent.putExtra("year", year);
            intent.putExtra("month", month);
            intent.putExtra("day", day);
            intent.putExtra("startTime", startTime);
            intent.putExtra("endTime", endTime);
            intent.putExtra("gubun", gubun);
            startActivityForResult(intent, 3901);
        }
        @JavascriptInterface
        public void viewCalendarCardPay(final String type, final String year, final String month, final String day, final String startTime, final String endTime, final String gubun) {
            Intent intent = new Intent(PlanActivity.this, SelDateActivity.class);
            intent.putExtra("type", type);
            intent.putExtra("year", year);
            intent.putExtra("month", month);
            intent.putExtra("day", day);
            intent.putExtra("startTime", startTime);
            intent.putExtra("endTime", endTime);
            intent.putExtra("gubun", gubun);
            startActivityForResult(intent, 3902);
        }
        @JavascriptInterface
        public void viewCalendarCardStart(final String type, final String year, final String month, final String day, final String startTime, final String endTime, final String gubun) {
            Intent intent = new Intent(PlanActivity.this, SelDateActivity.class);
            intent.putExtra("type", type);
            intent.putExtra("year", year);
            intent.putExtra("month", month);
            intent.putExtra("day", day);
            intent.putExtra("startTime", startTime);
            intent.putExtra("endTime", endTime);
            intent.putExtra("gubun", gubun);
            startActivityForResult(intent, 3903);
        }
        @JavascriptInterface
        public void viewCalendarCardEnd(final String type, final String year, final String month, final String day, final String startTime, final String endTime, final String gubun) {
            Intent intent = new Intent(PlanActivity.this, SelDateActivity.class);
            intent.putExtra("type", type);
            intent.putExtra("year", year);
            intent.putExtra("month", month);
            intent.putExtra("day", day);
            intent.putExtra("startTime", startTime);
            intent.putExtra("endTime", endTime);
            intent.putExtra("gubun", gubun);
            startActivityForResult(intent, 3904);
        }


        
        /**
         * Stores the alarm record, rebuilds the plan from the JSON, and calls setTodayAlarm only
         * when the reminder (start time minus the alarm minutes) falls later today. Each branch
         * compares the reminder only with today's date and clock, so later occurrences are never
         * scheduled here.
         */
        public void setAlarm(String param) {
            // The record is saved before parsing, so it is stored even when the JSON fields below
            // fail to parse.
            DBHelper.getInstance(PlanActivity.this).setAlarmRecord(param);

            PlanInfoModel plan = new PlanInfoModel();

            try {
                JSONObject jsonObj = new JSONObject(param);

                // no, periodOpt2, selWeek and selWeekOrder have to be decimal integers. When
                // parsing fails partway, plan keeps only the fields set before the failure.
                plan.setPlanNo(Integer.parseInt(jsonObj.getString("no")));
                plan.setPlanTitle(jsonObj.getString("title"));
                plan.setPlanStartDate(jsonObj.getString("startDate"));
                plan.setPlanStartDateLunar(jsonObj.getString("startDateLunar"));
                plan.setPlanStartTime(jsonObj.getString("startTime"));
                plan.setPlanEndDate(jsonObj.getString("endDate"));
                plan.setPlanEndDateLunar(jsonObj.getString("endDateLunar"));
                plan.setPlanEndTime(jsonObj.getString("endTime"));
                plan.setPlanDateGubun(jsonObj.getString("dateGubun"));
                plan.setPlanPeriodOpt1(jsonObj.getString("periodOpt1"));
                plan.setPlanPeriodOpt2(Integer.parseInt(jsonObj.getString("periodOpt2")));
                plan.setPlanPeriodOpt3(jsonObj.getString("periodOpt3"));
                plan.setPlanSelWeek(Integer.parseInt(jsonObj.getString("selWeek")));
                plan.setPlanSelWeekOrder(Integer.parseInt(jsonObj.getString("selWeekOrder")));
                plan.setPlanSelWeekStr(jsonObj.getString("selWeekStr"));
                plan.setPlanAlarm(jsonObj.getString("alarm"));
            } catch(Exception e) {
                e.printStackTrace();
            }

            // All comparisons below use one snapshot of the current time. Months are turned to
            // 1-12 to match the parsed date text.
            Calendar cal = Calendar.getInstance();
            int year = cal.get(cal.YEAR);
            int month = cal.get(cal.MONTH)+1;
            int day = cal.get(cal.DATE);
            int hour = cal.get(cal.HOUR_OF_DAY);
            int minute = cal.get(cal.MINUTE);
            int week = cal.get(cal.DAY_OF_WEEK);
            // Gives the week-of-month order of today: day 15 gives ceil(2.14) = 3, the third such
            // weekday, and day 14 gives 2.
            int weekOrder = (int)Math.ceil(cal.get(cal.DAY_OF_MONTH)/7.0);

            Calendar calTmp = Calendar.getInstance();

            // fixed: the reminder is the start date and time minus the lead, scheduled only if
            // that lands today and the date is solar, so lunar fixed plans get no alarm here.
            if ("fixed".equals(plan.getPlanPeriodOpt1())) {
                // Dates are read as yyyy?mm?dd and times as hh?mm, with fixed positions for each
                // part.
                calTmp.set(calTmp.YEAR, Integer.parseInt(plan.getPlanStartDate().substring(0, 4)));
                calTmp.set(calTmp.MONTH, Integer.parseInt(plan.getPlanStartDate().substring(5, 7))-1);
                calTmp.set(calTmp.DATE, Integer.parseInt(plan.getPlanStartDate().substring(8, 10)));
                calTmp.set(calTmp.HOUR_OF_DAY, Integer.parseInt(plan.getPlanStartTime().substring(0, 2)));
                calTmp.set(calTmp.MINUTE, Integer.parseInt(plan.getPlanStartTime().substring(3, 5)));
                calTmp.set(calTmp.SECOND, 0);

                // 알람 시간(분)만큼 앞당김
                calTmp.add(Calendar.MINUTE, Integer.parseInt(plan.getPlanAlarm())*-1);

                int yearTmp = calTmp.get(calTmp.YEAR);
                int monthTmp = calTmp.get(calTmp.MONTH)+1;
                int dayTmp = calTmp.get(calTmp.DATE);
                int hourTmp = calTmp.get(calTmp.HOUR_OF_DAY);
                int minuteTmp = calTmp.get(calTmp.MINUTE);

                // Year, month and day are all checked, so a lead that crosses midnight into
                // yesterday means no alarm is set today.
                if ("solar".equals(plan.getPlanDateGubun()) && yearTmp == year && monthTmp == month && dayTmp == day) {
                    // Times are compared as hhmm numbers: a reminder at 08:30 gives 830. It is
                    // scheduled only if strictly later than now, so at 08:10 (810) it is set and
                    // at 08:45 (845) it is skipped.
                    if (hourTmp*100+minuteTmp > hour*100+minute) {
                        setTodayAlarm(PlanActivity.this, plan.getPlanNo(), plan.getPlanTitle()+" - "+plan.getPlanAlarm()+"분 전입니다.", calTmp.getTimeInMillis());
                    }
                }
            } else if ("weekly".equals(plan.getPlanPeriodOpt1())) {
                // weekly: the start time is placed on today's date, since a weekly plan recurs and
                // only today's slot matters.
                calTmp.set(calTmp.YEAR, year);
                calTmp.set(calTmp.MONTH, month-1);
                calTmp.set(calTmp.DATE, day);
                calTmp.set(calTmp.HOUR_OF_DAY, Integer.parseInt(plan.getPlanStartTime().substring(0, 2)));
                calTmp.set(calTmp.MINUTE, Integer.parseInt(plan.getPlanStartTime().substring(3, 5)));
                calTmp.set(calTmp.SECOND, 0);

                // 알람 시간(분)만큼 앞당김
                calTmp.add(Calendar.MINUTE, Integer.parseInt(plan.getPlanAlarm())*-1);

                // A lead that reaches back past midnight rings today for a start on a later day,
                // so the reminder moves to today and the start's weekday is kept.
                int weekTmp = week;
                // Example: on a Tuesday (week 3), a start of 00:10 with a 30-minute lead gives
                // Monday 23:40. One day is added, giving Tuesday 23:40 and weekTmp 4, so the
                // Wednesday flag decides. With no crossing, the loop does not run and today's
                // weekday is used.
                while (calTmp.get(calTmp.DATE) != day) {
                    calTmp.add(calTmp.DATE, 1);
                    weekTmp = weekTmp % 7 + 1;
                }
                int weekOrderTmp = (int) Math.ceil(calTmp.get(calTmp.DATE) / 7.0);
                int hourTmp = calTmp.get(calTmp.HOUR_OF_DAY);
                int minuteTmp = calTmp.get(calTmp.MINUTE);

                // DAY_OF_WEEK runs from Sunday=1 to Saturday=7, so selWeekStr is read with index 0
                // for Sunday and must hold at least seven chars. A '1' marks an active day:
                // 0111110 selects Monday to Friday. The weekday is that of the start.
                if (plan.getPlanSelWeekStr().charAt(weekTmp-1) == '1') {
                    // Same hhmm rule as the fixed branch. The trigger is calTmp, which now lies on
                    // today's date.
                    if (hourTmp*100+minuteTmp > hour*100+minute) {
                        setTodayAlarm(PlanActivity.this, plan.getPlanNo(), plan.getPlanTitle()+" - "+plan.getPlanAlarm()+"분 전입니다.", calTmp.getTimeInMillis());
                    }
                }
            } else if ("monthly".equals(plan.getPlanPeriodOpt1())) {
                // monthly: periodOpt3 selects a day-of-month rule ("date") or a weekday-and-order
                // rule ("week"). Any other value schedules nothing.
                if ("date".equals(plan.getPlanPeriodOpt3())) {
                    calTmp.set(calTmp.YEAR, Integer.parseInt(plan.getPlanStartDate().substring(0, 4)));
                    calTmp.set(calTmp.MONTH, Integer.parseInt(plan.getPlanStartDate().substring(5, 7))-1);
                    calTmp.set(calTmp.DATE, Integer.parseInt(plan.getPlanStartDate().substring(8, 10)));
                    calTmp.set(calTmp.HOUR_OF_DAY, Integer.parseInt(plan.getPlanStartTime().substring(0, 2)));
                    calTmp.set(calTmp.MINUTE, Integer.parseInt(plan.getPlanStartTime().substring(3, 5)));
                    calTmp.set(calTmp.SECOND, 0);

                    // 알람 시간(분)만큼 앞당김
                    calTmp.add(Calendar.MINUTE, Integer.parseInt(plan.getPlanAlarm())*-1);

                    int dayTmp = calTmp.get(calTmp.DATE);
                    int hourTmp = calTmp.get(calTmp.HOUR_OF_DAY);
                    int minuteTmp = calTmp.get(calTmp.MINUTE);

                    // Only the day of month is compared, so the reminder day from the original
                    // start date recurs every month. A start on day 10 at 00:20 with a 30-minute
                    // lead rings on day 9 at 23:50. Lunar plans are skipped.
                    if ("solar".equals(plan.getPlanDateGubun()) && day == dayTmp) {
                        if (hourTmp*100+minuteTmp > hour*100+minute) {
                            // The trigger is built on today's calendar with the reminder's hour
                            // and minute, because calTmp still holds the original start month and
                            // year.
                            cal.set(cal.HOUR_OF_DAY, hourTmp);
                            cal.set(cal.MINUTE, minuteTmp);
                            setTodayAlarm(PlanActivity.this, plan.getPlanNo(), plan.getPlanTitle()+" - "+plan.getPlanAlarm()+"분 전입니다.", cal.getTimeInMillis());
                        }
                    }
                } else if ("week".equals(plan.getPlanPeriodOpt3())) {
                    // monthly by week: matches when the reminder's weekday and week-of-month order
                    // from the start date equal today's. Start on the second Friday at 10:00 with
                    // lead 60 matches every second Friday at 09:00. There is no solar check in
                    // this branch.
                    calTmp.set(calTmp.YEAR, Integer.parseInt(plan.getPlanStartDate().substring(0, 4)));
                    calTmp.set(calTmp.MONTH, Integer.parseInt(plan.getPlanStartDate().substring(5, 7))-1);
                    calTmp.set(calTmp.DATE, Integer.parseInt(plan.getPlanStartDate().substring(8, 10)));
                    calTmp.set(calTmp.HOUR_OF_DAY, Integer.parseInt(plan.getPlanStartTime().substring(0, 2)));
                    calTmp.set(calTmp.MINUTE, Integer.parseInt(plan.getPlanStartTime().substring(3, 5)));
                    calTmp.set(calTmp.SECOND, 0);

                    // 알람 시간(분)만큼 앞당김
                    calTmp.add(Calendar.MINUTE, Integer.parseInt(plan.getPlanAlarm())*-1);

                    int hourTmp = calTmp.get(calTmp.HOUR_OF_DAY);
                    int minuteTmp = calTmp.get(calTmp.MINUTE);
                    // Read after the lead is subtracted, so a lead crossing midnight moves the
                    // weekday and possibly the order to the day before.
                    int weekTmp = calTmp.get(calTmp.DAY_OF_WEEK);
                    int weekOrderTmp = (int) Math.ceil(calTmp.get(calTmp.DATE) / 7.0);

                    if (weekTmp == week && weekOrderTmp == weekOrder) {
                        if (hourTmp*100+minuteTmp > hour*100+minute) {
                            cal.set(cal.HOUR_OF_DAY, hourTmp);
                            cal.set(cal.MINUTE, minuteTmp);
                            setTodayAlarm(PlanActivity.this, plan.getPlanNo(), plan.getPlanTitle()+" - "+plan.getPlanAlarm()+"분 전입니다.", cal.getTimeInMillis());
                        }
                    }
                }
            } else if ("yearly".equals(plan.getPlanPeriodOpt1())) {
                // yearly by date: month and day of the reminder must equal today's, so the plan
                // rings once a year on that calendar day. Lunar plans are skipped.
                if ("date".equals(plan.getPlanPeriodOpt3())) {
                    calTmp.set(calTmp.YEAR, Integer.parseInt(plan.getPlanStartDate().substring(0, 4)));
                    calTmp.set(calTmp.MONTH, Integer.parseInt(plan.getPlanStartDate().substring(5, 7))-1);
                    calTmp.set(calTmp.DATE, Integer.parseInt(plan.getPlanStartDate().substring(8, 10)));
                    calTmp.set(calTmp.HOUR_OF_DAY, Integer.parseInt(plan.getPlanStartTime().substring(0, 2)));
                    calTmp.set(calTmp.MINUTE, Integer.parseInt(plan.getPlanStartTime().substring(3, 5)));
                    calTmp.set(calTmp.SECOND, 0);

                    // 알람 시간(분)만큼 앞당김
                    calTmp.add(Calendar.MINUTE, Integer.parseInt(plan.getPlanAlarm())*-1);

                    int monthTmp = calTmp.get(calTmp.MONTH)+1;
                    int dayTmp = calTmp.get(calTmp.DATE);
                    int hourTmp = calTmp.get(calTmp.HOUR_OF_DAY);
                    int minuteTmp = calTmp.get(calTmp.MINUTE);

                    // Year is ignored here, unlike the fixed branch, so the start year only
                    // matters through where the lead lands.
                    if ("solar".equals(plan.getPlanDateGubun()) && month == monthTmp && day == dayTmp) {
                        if (hourTmp*100+minuteTmp > hour*100+minute) {
                            cal.set(cal.HOUR_OF_DAY, hourTmp);
                            cal.set(cal.MINUTE, minuteTmp);
                            setTodayAlarm(PlanActivity.this, plan.getPlanNo(), plan.getPlanTitle()+" - "+plan.getPlanAlarm()+"분 전입니다.", cal.getTimeInMillis());
                        }
                    }
                } else if ("week".equals(plan.getPlanPeriodOpt3())) {
                    // yearly by week: month, weekday and week-of-month order from the start date
                    // must all match today. For example, the third Monday of a given month matches
                    // every year on that month's third Monday.
                    calTmp.set(calTmp.YEAR, Integer.parseInt(plan.getPlanStartDate().substring(0, 4)));
                    calTmp.set(calTmp.MONTH, Integer.parseInt(plan.getPlanStartDate().substring(5, 7))-1);
                    calTmp.set(calTmp.DATE, Integer.parseInt(plan.getPlanStartDate().substring(8, 10)));
                    calTmp.set(calTmp.HOUR_OF_DAY, Integer.parseInt(plan.getPlanStartTime().substring(0, 2)));
                    calTmp.set(calTmp.MINUTE, Integer.parseInt(plan.getPlanStartTime().substring(3, 5)));
                    calTmp.set(calTmp.SECOND, 0);

                    // 알람 시간(분)만큼 앞당김
                    calTmp.add(Calendar.MINUTE, Integer.parseInt(plan.getPlanAlarm())*-1);

                    int monthTmp = calTmp.get(calTmp.MONTH)+1;
                    int hourTmp = calTmp.get(calTmp.HOUR_OF_DAY);
                    int minuteTmp = calTmp.get(calTmp.MINUTE);
                    int weekTmp = calTmp.get(calTmp.DAY_OF_WEEK);
                    int weekOrderTmp = (int) Math.ceil(calTmp.get(calTmp.DATE) / 7.0);

                    // The same solar requirement as the other yearly rule. The trigger is again
                    // built on today's calendar.
                    if ("solar".equals(plan.getPlanDateGubun()) && month == monthTmp && weekTmp == week && weekOrderTmp == weekOrder) {
                        if (hourTmp*100+minuteTmp > hour*100+minute) {
                            cal.set(cal.HOUR_OF_DAY, hourTmp);
                            cal.set(cal.MINUTE, minuteTmp);
                            setTodayAlarm(PlanActivity.this, plan.getPlanNo(), plan.getPlanTitle()+" - "+plan.getPlanAlarm()+"분 전입니다.", cal.getTimeInMillis());
                        }
                    }
                }
            }
        }

        // 알람 설정
        public void setTodayAlarm(Context context, int id, String title, long trigger) {
            // The id and title extras go to AlarmReceiver. The id is also the request code, so
            // each plan number has its own pending alarm slot.
            Intent intentAlarm = new Intent(context, AlarmReceiver.class);

            // 인텐드로 알람의 정보로서 문자열 데이터를 넘깁니다
            intentAlarm.putExtra("id", id);
            intentAlarm.putExtra("title", title);

            // Writes the scheduled id and message to logcat under tag TEST each time an alarm is
            // set.
            Log.i("TEST", "alarm_set:" + id + ", " + title);

            // 펜딩 인텐트
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, id, intentAlarm, PendingIntent.FLAG_CANCEL_CURRENT);
            // With FLAG_CANCEL_CURRENT above, an older PendingIntent with the same id is replaced,
            // so the receiver gets the new title. The cancel below also clears any alarm still set
            // for that slot.
            final AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

            alarmManager.cancel(pendingIntent);

            // Exact timing is picked by API level: from API 23 the alarm also fires in Doze idle,
            // from API 19 setExact avoids batching, and older versions use set, which was exact
            // there.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, trigger, pendingIntent);
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    alarmManager.setExact(AlarmManager.RTC_WAKEUP, trigger, pendingIntent);
                } else {
                    alarmManager.set(AlarmManager.RTC_WAKEUP, trigger, pendingIntent);
                }
            }
        }

        // 알람 취소
        public void cancelAlarm(Context context, int id) {
            // The intent matches the one setTodayAlarm used in component and request code.
            // PendingIntent matching ignores extras, so the id alone finds the scheduled alarm.
            Intent intentAlarm = new Intent(context, AlarmReceiver.class);
            // FLAG_UPDATE_CURRENT returns the existing PendingIntent, or creates one if none
            // exists, so this lookup also works for plans that never had an alarm.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, id, intentAlarm, PendingIntent.FLAG_UPDATE_CURRENT);
            AlarmManager alarmManager = (AlarmManager) PlanActivity.this.getSystemService(ALARM_SERVICE);

            // Cancels the pending alarm and then the PendingIntent itself, so the slot for this
            // plan number is cleared.
            if (pendingIntent != null) {
                alarmManager.cancel(pendingIntent);
                pendingIntent.cancel();
            }
        }
    }
}
