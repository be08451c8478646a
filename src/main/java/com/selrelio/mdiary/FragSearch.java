/*
 * Shows the server's search page in a WebView and passes date ranges and action edits back and
 * forth with native screens. onCreateView loads the page for the current user and exposes
 * AndroidBridge as Android. viewSearchCalendar opens SelDateActivity with request 2000, and
 * onActivityResult hands the chosen start and end dates back by calling the page's
 * selDateComplete. viewAction opens PlanActivity with request 1000, and an OK result makes the
 * page run goRefresh. WebViewClientClass shows the progress bar while pages load.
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
import android.widget.ProgressBar;

public class FragSearch extends Fragment {

    /**
     * Assigned in onAttach only for a MainActivity host. onCreateView and both bridge methods read
     * the user number through it.
     */
    InterfaceMain ifMain;

    View view;
    WebViewCustom webViewSearch;
    ProgressBar progressBar;

    public FragSearch() {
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

        view = inflater.inflate(R.layout.frag_search, container, false);

        // 프로그레스바 설정
        progressBar = (ProgressBar) view.findViewById(R.id.searchProgress);
        webViewSearch = (WebViewCustom) view.findViewById(R.id.webViewSearch);

        webViewSearch.getSettings().setJavaScriptEnabled(true); // javascript 사용
        webViewSearch.setWebChromeClient(new WebChromeClient());
        webViewSearch.setWebViewClient(new WebViewClientClass());
        // For user number N this loads server_url followed by webview?menu=search&user_no=N.
        webViewSearch.loadUrl(getString(R.string.server_url) + "webview?menu=search&user_no=" + ifMain.getUserNo()); // 해당 url 호출

        // 웹뷰 자바스크립트 인터페이스 설정
        webViewSearch.addJavascriptInterface(new AndroidBridge(), "Android");

        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 1000) {
                // Lets the page refresh through its own goRefresh instead of reloading the search
                // URL from scratch.
                webViewSearch.loadUrl("javascript:goRefresh()");
            } else if (requestCode == 2000) {
                // Both dates go into the JavaScript call as single-quoted literals: with startDate
                // S and endDate E the page runs selDateComplete('S', 'E'). An absent extra becomes
                // the text null inside the quotes.
                String startDate = data.getStringExtra("startDate");
                String endDate = data.getStringExtra("endDate");
                webViewSearch.loadUrl("javascript:selDateComplete('" + startDate + "', '" + endDate + "')");
            }

        }
    }

    final class AndroidBridge {
        @JavascriptInterface
        public void viewSearchCalendar(String type, String startDate, String endDate, String gubun) { // 자바스크립트에서 사용할 함수
            Intent intent = new Intent(getActivity(), SelDateActivity.class);
            // SelDateActivity gets the user number under "user_no", as from FragHome.
            intent.putExtra("user_no", ifMain.getUserNo());
            intent.putExtra("type", type);
            intent.putExtra("startDate", startDate);
            intent.putExtra("endDate", endDate);
            intent.putExtra("gubun", gubun);
            startActivityForResult(intent, 2000);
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
    }

    private class WebViewClientClass extends WebViewClient {//페이지 로드 상태에 따라 프로그레스바 표시
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {//응용프로그램이 URL을 처리할 것인지 여부 결정
            // The default false keeps links in this WebView.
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
