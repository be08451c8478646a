/*
 * Shows the server's settings page in a WebView and carries out the two settings actions that need
 * the device. Page scripts call AndroidBridge as Android. logout clears the "auto" preferences
 * file and replaces the main activity with LoginActivity. setAlarm turns alarms on or off through
 * ifMain and records the choice under "saveAlarm" in the same file. WebChromeClientClass shows
 * page alert() messages as toasts, and WebViewClientClass shows the progress bar while pages load.
 */
package com.selrelio.mdiary;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

public class FragSetting extends Fragment {

    InterfaceMain ifMain;

    /**
     * Taken from the container in onCreateView and used for SharedPreferences and toasts. It stays
     * null until onCreateView runs.
     */
    Context mainContext;
    View view;
    WebViewCustom webViewSetting;
    ProgressBar progressBar;

    public FragSetting() {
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

        view = inflater.inflate(R.layout.frag_setting, container, false);
        // container is marked @Nullable in the signature but is dereferenced here, so this
        // fragment must be added into a parent view.
        mainContext = container.getContext();

        // 프로그레스바 설정
        progressBar = (ProgressBar) view.findViewById(R.id.settingProgress);
        webViewSetting = (WebViewCustom) view.findViewById(R.id.webViewSetting);

        webViewSetting.getSettings().setJavaScriptEnabled(true); // javascript 사용
        webViewSetting.setWebChromeClient(new WebChromeClientClass());
        webViewSetting.setWebViewClient(new WebViewClientClass());

        webViewSetting.loadUrl(getString(R.string.server_url) + "webview?menu=setting&user_no=" + ifMain.getUserNo()); // 해당 url 호출

        // 웹뷰 자바스크립트 인터페이스 설정
        webViewSetting.addJavascriptInterface(new AndroidBridge(), "Android");

        return view;
    }

    final class AndroidBridge {
        @JavascriptInterface
        public void logout() { // 자바스크립트에서 사용할 함수
            // clear() removes every key in "auto", including the "saveAlarm" value that setAlarm
            // writes. commit() writes synchronously, so the file is emptied before the login
            // screen starts.
            SharedPreferences auto = mainContext.getSharedPreferences("auto", Activity.MODE_PRIVATE);
            SharedPreferences.Editor autoLogin = auto.edit();
            autoLogin.clear();
            autoLogin.commit();

            Intent intent = new Intent(getActivity(), LoginActivity.class);
            startActivity(intent);

            // Finishing the host takes the main screen off the back stack, so pressing Back on
            // LoginActivity does not return to it.
            getActivity().finish();
        }

        @JavascriptInterface
        public void setAlarm(String state) { // 자바스크립트에서 사용할 함수
            // Only the exact string "on" turns alarms on. Any other value, including null or "ON",
            // cancels them.
            if ("on".equals(state)) {  // 알림 허용 상태이면
                ifMain.setAlarm(); // 알람 설정
            } else {  // 알림 해제 상태이면
                ifMain.cancelAlarm(); // 알람 해제
            }

            // 파일에 상태 값 저장
            SharedPreferences auto = mainContext.getSharedPreferences("auto", Activity.MODE_PRIVATE);
            SharedPreferences.Editor autoLogin = auto.edit();
            // The raw state string is stored, so a later read of "saveAlarm" sees exactly what the
            // page sent.
            autoLogin.putString("saveAlarm", state);
            autoLogin.commit();
        }
    }

    private class WebChromeClientClass extends WebChromeClient {
        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
            // Replaces the default alert dialog with a short toast carrying the same message.
            Toast.makeText(mainContext, message, Toast.LENGTH_SHORT).show();
            // confirm() completes the alert so the page script continues. Returning true tells
            // WebView the alert was handled, so no dialog is shown.
            result.confirm();
            return true;
        }
    }

    private class WebViewClientClass extends WebViewClient {//페이지 로드 상태에 따라 프로그레스바 표시
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {//응용프로그램이 URL을 처리할 것인지 여부 결정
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
