/*
 * Shows the server's home page in a WebView and links it to native screens. onCreateView loads the
 * page for the current user number and maps horizontal swipes and the refresh image to JavaScript
 * functions in the page. It also exposes AndroidBridge to the page as the global Android object.
 * Page scripts call bridge methods to open SelDateActivity or PlanActivity. Screens started for a
 * result come back through onActivityResult, which reloads the home page at the returned date.
 * WebViewClientClass shows the progress bar while a page loads, and ifMain must be set in onAttach
 * before onCreateView runs.
 */
package com.selrelio.mdiary;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;

public class FragHome extends Fragment {

    /**
     * Set in onAttach only when the host is MainActivity. Every user-number lookup below goes
     * through it, so attaching to any other Context leaves it null and onCreateView fails at the
     * first getUserNo call.
     */
    InterfaceMain ifMain;

    View view;
    WebViewCustom webViewHome;
    ProgressBar progressBar;
    ImageView imgRefresh;

    /**
     * The framework re-creates fragments through a public no-argument constructor, so nothing can
     * be passed in here.
     */
    public FragHome() {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof MainActivity) {
            ifMain = (MainActivity) context;
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // attachToRoot is false because the framework adds the returned view to container itself.
        view = inflater.inflate(R.layout.frag_home, container, false);

        // 프로그레스바 설정
        progressBar = (ProgressBar) view.findViewById(R.id.homeProgress);
        webViewHome = (WebViewCustom) view.findViewById(R.id.webViewHome);

        // JavaScript must be enabled both for the page itself and for the javascript: URLs that
        // the swipe and refresh handlers load.
        webViewHome.getSettings().setJavaScriptEnabled(true); // javascript 사용
        webViewHome.setWebChromeClient(new WebChromeClient());
        // With no WebViewClient set, WebView hands navigations to another app. This client keeps
        // them in place and drives the progress bar.
        webViewHome.setWebViewClient(new WebViewClientClass());
        // The parts are joined with no separator, so for user number N the URL is server_url
        // followed by webview?menu=home&user_no=N, and server_url must supply any trailing slash.
        webViewHome.loadUrl(getString(R.string.server_url) + "webview?menu=home&user_no=" + ifMain.getUserNo()); // 해당 url 호출

        // 웹뷰 터치시
        webViewHome.setOnTouchListener(new OnSwipeTouchListener(getActivity()){
            @Override
            public void onSwipeLeft() {
                // Loading a javascript: URL runs the snippet in the current page. If the page
                // defines no goNext or goPrev, only a script error results and nothing happens on
                // the Java side.
                webViewHome.loadUrl("javascript:goNext()");
            }
            @Override
            public void onSwipeRight() {
                webViewHome.loadUrl("javascript:goPrev()");
            }
        });

        // 웹뷰 자바스크립트 인터페이스 설정
        webViewHome.addJavascriptInterface(new AndroidBridge(), "Android");

        // 새로고침 버튼 클릭 이벤트
        imgRefresh = (ImageView) view.findViewById(R.id.imgRefresh);
        imgRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Runs the page's own refreshPage function instead of reloading the URL, so what
                // gets refreshed is up to the page script.
                webViewHome.loadUrl("javascript:refreshPage()");
            }
        });

        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result other than RESULT_OK, such as a cancelled screen, leaves the page as it is.
        // Once RESULT_OK arrives, data is read without a null check.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 1000) { // 액티비티 리턴이 있으면 리로딩 함 - RESULT_OK 는 -1임
                // Request 1000 comes from the PlanActivity bridge methods, which return the date
                // under "date". substring(0,4), (5,7) and (8,10) take characters 0–3, 5–6 and 8–9
                // and skip the separators at indexes 4 and 7, so a value shaped YYYY-MM-DD gives
                // year YYYY, month MM and day DD. A null value or one shorter than 10 characters
                // throws.
                String resultDate = data.getStringExtra("date");
                webViewHome.loadUrl(getString(R.string.server_url) + "webview?menu=home&user_no=" + ifMain.getUserNo()
                        + "&year=" + resultDate.substring(0,4) + "&month=" + resultDate.substring(5,7) + "&day=" + resultDate.substring(8,10));
            } else if (requestCode == 2000) {
                // Request 2000 comes from the SelDateActivity opened by viewCalendar, whose result
                // carries the date under "startDate". It is sliced the same way, with the same
                // 10-character minimum.
                String startDate = data.getStringExtra("startDate");
                webViewHome.loadUrl(getString(R.string.server_url) + "webview?menu=home&user_no=" + ifMain.getUserNo()
                        + "&year=" + startDate.substring(0,4) + "&month=" + startDate.substring(5,7) + "&day=" + startDate.substring(8,10));
            }
        }
    }

    // 웹의 자바스크립트 인터페이스
    final class AndroidBridge {
        /**
         * The WebView calls bridge methods on a background thread, not the UI thread. Each
         * argument arrives as a String from the page and is forwarded as an extra without checks.
         * Request code 2000 sends the picked date back to the startDate branch of
         * onActivityResult.
         */
        @JavascriptInterface
        public void viewCalendar(String type, String year, String month, String day, String startTime, String endTime, String gubun) { // 자바스크립트에서 사용할 함수
            // Keys here are camelCase but for "user_no", the key that SelDateActivity's other
            // callers and the PlanActivity intents use.
            Intent intent = new Intent(getActivity(), SelDateActivity.class);
            intent.putExtra("type", type);
            intent.putExtra("year", year);
            intent.putExtra("month", month);
            intent.putExtra("day", day);
            intent.putExtra("startTime", startTime);
            intent.putExtra("endTime", endTime);
            intent.putExtra("user_no", ifMain.getUserNo());
            intent.putExtra("gubun", gubun);
            startActivityForResult(intent, 2000);
        }

        /**
         * Started with startActivity, not for a result, so closing PlanActivity never reloads the
         * home page.
         */
        @JavascriptInterface
        public void searchDday(String selDate) { // 자바스크립트에서 사용할 함수
            Intent intent = new Intent(getActivity(), PlanActivity.class);
            intent.putExtra("type", "search_dday");
            intent.putExtra("user_no", ifMain.getUserNo());
            intent.putExtra("sel_date", selDate);
            startActivity(intent);
        }

        /**
         * This method and the ones after it open PlanActivity in the mode named by the "type"
         * extra. All of them use request 1000, so an OK result reloads the home page at the
         * returned "date".
         */
        @JavascriptInterface
        public void regDday(String selDate) { // 자바스크립트에서 사용할 함수
            Intent intent = new Intent(getActivity(), PlanActivity.class);
            intent.putExtra("type", "reg_dday");
            intent.putExtra("user_no", ifMain.getUserNo());
            intent.putExtra("sel_date", selDate);
            startActivityForResult(intent, 1000);
        }

        @JavascriptInterface
        public void viewDday(String selDate, String dayNo) { // 자바스크립트에서 사용할 함수
            Intent intent = new Intent(getActivity(), PlanActivity.class);
            intent.putExtra("type", "view_dday");
            intent.putExtra("user_no", ifMain.getUserNo());
            intent.putExtra("sel_date", selDate);
            intent.putExtra("day_no", dayNo);
            startActivityForResult(intent, 1000);
        }

        @JavascriptInterface
        public void regPlan(String selDate) { // 자바스크립트에서 사용할 함수
            Intent intent = new Intent(getActivity(), PlanActivity.class);
            intent.putExtra("type", "reg_plan");
            intent.putExtra("user_no", ifMain.getUserNo());
            intent.putExtra("sel_date", selDate);
            startActivityForResult(intent, 1000);
        }

        @JavascriptInterface
        public void viewPlan(String selDate, String planNo) { // 자바스크립트에서 사용할 함수
            Intent intent = new Intent(getActivity(), PlanActivity.class);
            intent.putExtra("type", "view_plan");
            intent.putExtra("user_no", ifMain.getUserNo());
            intent.putExtra("sel_date", selDate);
            intent.putExtra("plan_no", planNo);
            startActivityForResult(intent, 1000);
        }

        @JavascriptInterface
        public void actionComplete(String selDate, String planNo) { // 자바스크립트에서 사용할 함수
            Intent intent = new Intent(getActivity(), PlanActivity.class);
            intent.putExtra("type", "action_complete");
            intent.putExtra("user_no", ifMain.getUserNo());
            intent.putExtra("sel_date", selDate);
            intent.putExtra("plan_no", planNo);
            startActivityForResult(intent, 1000);
        }

        @JavascriptInterface
        public void viewAction(String selDate, String actionNo) { // 자바스크립트에서 사용할 함수
            Intent intent = new Intent(getActivity(), PlanActivity.class);
            intent.putExtra("type", "view_action");
            intent.putExtra("user_no", ifMain.getUserNo());
            intent.putExtra("sel_date", selDate);
            intent.putExtra("action_no", actionNo);
            startActivityForResult(intent, 1000);
        }

        @JavascriptInterface
        public void regAction(String selDate) { // 자바스크립트에서 사용할 함수
            Intent intent = new Intent(getActivity(), PlanActivity.class);
            intent.putExtra("type", "reg_action");
            intent.putExtra("user_no", ifMain.getUserNo());
            intent.putExtra("sel_date", selDate);
            startActivityForResult(intent, 1000);
        }

        @JavascriptInterface
        public void printHome(String selDate) { // 자바스크립트에서 사용할 함수
            Intent intent = new Intent(getActivity(), PlanActivity.class);
            intent.putExtra("type", "print_home");
            intent.putExtra("user_no", ifMain.getUserNo());
            intent.putExtra("sel_date", selDate);
            startActivityForResult(intent, 1000);
        }
    }

    /**
     * Only page navigations trigger these callbacks, including the reloads from onActivityResult,
     * and each one shows and then hides the bar.
     */
    private class WebViewClientClass extends WebViewClient {//페이지 로드 상태에 따라 프로그레스바 표시
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {//응용프로그램이 URL을 처리할 것인지 여부 결정
            // The default returns false, so this WebView loads each link itself instead of handing
            // it to another app.
            return super.shouldOverrideUrlLoading(view, request);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {//페이지 로드를 시작
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        public void onPageFinished(WebView view, String url) {//페이지 로드를 끝냈을 때 호출
            progressBar.setVisibility(View.GONE);
        }
    }
}
