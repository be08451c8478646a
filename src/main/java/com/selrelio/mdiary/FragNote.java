/*
 * Shows the server's note page in a WebView for the current user and lets that page open
 * PlanActivity. onCreateView loads the page with the user number from ifMain, which onAttach sets
 * only when the host is MainActivity, and exposes AndroidBridge to page scripts as Android. The
 * single bridge method starts PlanActivity in "note" mode for a category without waiting for a
 * result. WebViewClientClass shows the progress bar while pages load.
 */
package com.selrelio.mdiary;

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

/**
 * No constructor is declared, so the implicit public no-argument one serves fragment re-creation.
 */
public class FragNote extends Fragment {

    InterfaceMain ifMain;

    View view;
    WebViewCustom webViewNote;
    ProgressBar progressBar;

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

        view = inflater.inflate(R.layout.frag_note, container, false);

        // 프로그레스바 설정
        progressBar = (ProgressBar) view.findViewById(R.id.noteProgress);
        webViewNote = (WebViewCustom) view.findViewById(R.id.webViewNote);

        webViewNote.getSettings().setJavaScriptEnabled(true); // javascript 사용
        webViewNote.setWebChromeClient(new WebChromeClient());
        webViewNote.setWebViewClient(new WebViewClientClass());
        // This URL differs from the other tabs' URLs only in menu=note, and the user number is
        // appended as is.
        webViewNote.loadUrl(getString(R.string.server_url) + "webview?menu=note&user_no=" + ifMain.getUserNo()); // 해당 url 호출

        // 웹뷰 자바스크립트 인터페이스 설정
        webViewNote.addJavascriptInterface(new AndroidBridge(), "Android");

        return view;
    }

    // 웹의 자바스크립트 인터페이스
    final class AndroidBridge {
        @JavascriptInterface
        public void clickUtil(String category) { // 자바스크립트에서 사용할 함수
            Intent intent = new Intent(getActivity(), PlanActivity.class);
            intent.putExtra("type", "note");
            intent.putExtra("user_no", ifMain.getUserNo());
            intent.putExtra("category", category);
            startActivity(intent);
        }
    }

    private class WebViewClientClass extends WebViewClient {//페이지 로드 상태에 따라 프로그레스바 표시
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {//응용프로그램이 URL을 처리할 것인지 여부 결정
            // Returning the default false keeps every navigation inside this WebView, so
            // onPageStarted and onPageFinished fire for it.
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
