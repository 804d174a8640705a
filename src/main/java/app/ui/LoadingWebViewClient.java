/*
 * WebView client that shows a loading view until a page finishes and then shows the WebView in its
 * place. It keeps every navigation inside the WebView.
 */
package app.ui;

import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public final class LoadingWebViewClient extends WebViewClient {
    public final View loadingView;
    public final WebView webView;

    public LoadingWebViewClient(View loadingView, WebView webView) {
        this.loadingView = loadingView;
        this.webView = webView;
    }

    @Override
    public final void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        // Swap the loading view for the page once it has loaded
        loadingView.setVisibility(View.GONE);
        webView.setVisibility(View.VISIBLE);
    }

    @Override
    public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        // Returning false lets the WebView load the requested URL itself instead of handing it to
        // another app.
        return false;
    }
}
