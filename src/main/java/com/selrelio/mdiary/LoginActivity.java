package com.selrelio.mdiary;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

/**
 * Launcher screen: a remembered user goes straight to MainActivity, anyone else gets the server's
 * login page, whose login() call remembers the user in the "auto" file that logout clears.
 */
public class LoginActivity extends AppCompatActivity {

    ProgressBar progressBar;
    WebViewCustom webViewLogin;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 저장된 사용자가 있으면 바로 메인 화면으로
        String userNo = getSharedPreferences("auto", Activity.MODE_PRIVATE).getString("user_no", null);
        if (userNo != null) {
            goMain(userNo);
            return;
        }

        setContentView(R.layout.activity_login);

        // 프로그레스바 설정
        progressBar = (ProgressBar) findViewById(R.id.loginProgress);
        webViewLogin = (WebViewCustom) findViewById(R.id.webViewLogin);

        webViewLogin.getSettings().setJavaScriptEnabled(true); // javascript 사용
        webViewLogin.setWebChromeClient(new WebChromeClient());
        webViewLogin.setWebViewClient(new WebViewClientClass());
        webViewLogin.loadUrl(getString(R.string.server_url) + "webview?menu=login"); // 해당 url 호출

        // 웹뷰 자바스크립트 인터페이스 설정
        webViewLogin.addJavascriptInterface(new AndroidBridge(), "Android");
    }

    private void goMain(String userNo) {
        Intent intent = new Intent(LoginActivity.this, MainActivity.class);
        intent.putExtra("user_no", userNo);
        startActivity(intent);
        finish();
    }

    final class AndroidBridge {
        @JavascriptInterface
        public void login(String userNo) { // 자바스크립트에서 사용할 함수
            // 자동 로그인을 위해 사용자 번호 저장
            SharedPreferences.Editor autoLogin = getSharedPreferences("auto", Activity.MODE_PRIVATE).edit();
            autoLogin.putString("user_no", userNo);
            autoLogin.commit();

            goMain(userNo);
        }
    }

    private class WebViewClientClass extends WebViewClient {//페이지 로드 상태에 따라 프로그레스바 표시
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
