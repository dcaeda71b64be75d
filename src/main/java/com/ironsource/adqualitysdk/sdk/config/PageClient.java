package com.ironsource.adqualitysdk.sdk.config;

import android.graphics.Bitmap;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

// Monitors page load events in a WebView and delegates events to a WebViewListener.
final class PageClient extends WebViewClient {
  private WebViewMonitor owner;

  private boolean pageLoading = false;
  private boolean pageFinished = false;
  private String originalUrl = null;

  PageClient(WebViewMonitor monitor) {
    this.owner = monitor;
  }

  /**
   * Checks if the URL has changed based on page loading state or original URL comparison.
   *
   * @param webView The WebView to check
   * @return True if URL has changed, false otherwise
   */
  private boolean hasUrlChanged(WebView webView) {
    return (pageLoading && pageFinished) ||
            (webView.getOriginalUrl() != null && originalUrl != null && !webView.getOriginalUrl().equals(originalUrl));
  }

  /**
   * Handles URLs that start with the bridge prefix.
   *
   * @param webView The WebView
   * @param urlString  The URL string
   * @return True if the URL was handled, false otherwise
   */
  private boolean handleBridgeUrl(WebView webView, String urlString) {
    if (urlString.startsWith(owner.bridgePrefix)) {
      originalUrl = webView.getOriginalUrl();
      String message = urlString.substring(owner.bridgePrefix.length());
      owner.onBridgeMessage(webView, owner.bridgePrefix, message);
      return true;
    }
    return false;
  }

  @Override
  public void onPageFinished(WebView webView, String url) {
    owner.onPageFinished(webView, url);
    pageLoading = false;
    pageFinished = true;
    if (originalUrl == null) {
      originalUrl = webView.getOriginalUrl();
    }
  }

  @Override
  public void onPageStarted(WebView webView, String url, Bitmap favicon) {
    owner.onPageStarted(webView);
    pageLoading = true;
  }

  @Override
  public boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest request) {
    return shouldOverrideUrlLoading(webView, request.getUrl().toString());
  }

  @Override
  public boolean shouldOverrideUrlLoading(WebView webView, String urlString) {
    if (handleBridgeUrl(webView, urlString)) {
      return true;
    }

    if (originalUrl == null) {
      originalUrl = webView.getOriginalUrl();
    }

    owner.onNavigationState(webView, urlString, hasUrlChanged(webView));
    pageFinished = true;
    pageLoading = false;
    return false;
  }
}
