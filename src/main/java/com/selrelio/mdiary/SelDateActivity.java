package com.selrelio.mdiary;

import android.app.Activity;
import android.content.Intent;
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
 * Date picker: shows the server's sel_date page with every extra of the caller as a parameter and
 * returns what the page picked under "gubun", "startDate", "startTime", "endDate" and "endTime".
 */
public class SelDateActivity extends AppCompatActivity {

    ProgressBar progressBar;
    WebViewCustom webViewSelDate;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sel_date);

        // 프로그레스바 설정
        progressBar = (ProgressBar) findViewById(R.id.selDateProgress);
        webViewSelDate = (WebViewCustom) findViewById(R.id.webViewSelDate);

        webViewSelDate.getSettings().setJavaScriptEnabled(true); // javascript 사용
        webViewSelDate.setWebChromeClient(new WebChromeClient());
        webViewSelDate.setWebViewClient(new WebViewClientClass());

        // 전달받은 파라미터를 그대로 넘김 (type, user_no, year, month, day, startDate, startTime, endDate, endTime, gubun)
        StringBuilder url = new StringBuilder(getString(R.string.server_url) + "webview?menu=sel_date");
        Bundle extras = getIntent().getExtras();
        for (String key : extras.keySet()) {
            url.append("&" + key + "=" + extras.getString(key));
        }
        webViewSelDate.loadUrl(url.toString()); // 해당 url 호출

        // 웹뷰 자바스크립트 인터페이스 설정
        webViewSelDate.addJavascriptInterface(new AndroidBridge(), "Android");
    }

    final class AndroidBridge {
        @JavascriptInterface
        public void selDateComplete(String gubun, String startDate, String startTime, String endDate, String endTime) { // 자바스크립트에서 사용할 함수
            Intent intent = new Intent();
            intent.putExtra("gubun", gubun);
            intent.putExtra("startDate", startDate);
            intent.putExtra("startTime", startTime);
            intent.putExtra("endDate", endDate);
            intent.putExtra("endTime", endTime);
            setResult(Activity.RESULT_OK, intent);
            finish();
        }

        @JavascriptInterface
        public void goCancel() {
            finish();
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
