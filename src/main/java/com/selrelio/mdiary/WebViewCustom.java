package com.selrelio.mdiary;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * The WebView that every screen's layout names.
 */
public class WebViewCustom extends WebView {

    // 레이아웃 inflate 시 사용
    public WebViewCustom(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
