/*
 * Wraps a WebView so a supplied WebViewClient and WebChromeClient run alongside the clients
 * already set on it. The view and the session are held weakly, so accessors may return null after
 * collection. setWebViewClient wraps the current client, read through WebViewAccessor, in a
 * WebViewClientProxy and stores that proxy as the session. setChromeClient installs a
 * ChromeClientProxy only over an existing, not yet proxied chrome client. Failures go to
 * ErrorReporter with messages built by decodeChars.
 */
package com.ironsource.adqualitysdk.sdk.config;

import android.media.AudioTrack;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewConfiguration;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.lang.ref.WeakReference;

public final class WebViewWrapper {

    private WeakReference<WebView> webView;
    private boolean clientAttached;
    /**
     * Only setWebViewClient fills this; the chrome proxy is never stored here.
     */
    private WeakReference<Bridge.BridgeSession> session;

    public WebViewWrapper(WebView webView) {
        this.webView = new WeakReference<>(webView);
    }

    private void setSession(Bridge.BridgeSession session) {
        this.session = new WeakReference<>(session);
    }

    // Creates a reference to the session without keeping it
    private static void createSessionReference(Bridge.BridgeSession session) {
        new WeakReference<>(session);
    }

    public Bridge.BridgeSession getSession() {
        // Null before any successful setWebViewClient and after the proxy has been garbage
        // collected.
        if (this.session != null) {
            return this.session.get();
        }
        return null;
    }

    public WebView getWebView() {
        return this.webView.get();
    }

    public void setChromeClient(WebChromeClient webChromeClient) {
        WebView webView = getWebView();
        if (webView != null) {
            try {
                WebChromeClient currentClient = WebViewAccessor.getChromeClient(webView);
                // A null current client means no proxy is installed; skipping an existing
                // ChromeClientProxy keeps repeated calls, such as reattachClients, from nesting
                // one proxy inside another.
                if (currentClient != null && !(currentClient instanceof ChromeClientProxy)) {
                    ChromeClientProxy clientProxy = new ChromeClientProxy(currentClient, webChromeClient);
                    createSessionReference(clientProxy);
                    webView.setWebChromeClient(clientProxy);
                }
            } catch (Exception e) {
                long currentThreadTimeMillis = SystemClock.currentThreadTimeMillis();
                float maxVolume = AudioTrack.getMaxVolume();
                float complexToFraction = TypedValue.complexToFraction(0, 0.0F, 0.0F);
                ErrorReporter.report(
                        decodeChars((currentThreadTimeMillis < -1L ? -1 : currentThreadTimeMillis == -1L ? 0 : 1) - 1,
                                (char) ((maxVolume > 0.0F ? 1 : maxVolume == 0.0F ? 0 : -1) - 1),
                                16 - View.MeasureSpec.makeMeasureSpec(0, 0)).intern(),
                        decodeChars(43 - (complexToFraction > 0.0F ? 1 : complexToFraction == 0.0F ? 0 : -1),
                                (char) (37142 - (ViewConfiguration.getTapTimeout() >> 16)), 29 - View.MeasureSpec.getSize(0)).intern(),
                        e, false);
            }
        }
    }

    /**
     * Reflects only the last setWebViewClient outcome: false initially, after a failure or a
     * collected view, and true after a successful install; setChromeClient never changes it.
     */
    public boolean isClientAttached() {
        return this.clientAttached;
    }

    public void setWebViewClient(WebViewClient webViewClient) {
        WebView webView = getWebView();
        if (webView != null) {
            try {
                WebViewClient currentClient = WebViewAccessor.getWebViewClient(webView);
                WebViewClientProxy clientProxy = new WebViewClientProxy(currentClient, webViewClient);
                setSession(clientProxy);
                webView.setWebViewClient(clientProxy);
                this.clientAttached = true;
            } catch (Exception e) {
                float minVolume = AudioTrack.getMinVolume();
                ErrorReporter.report(
                        decodeChars(minVolume > 0.0F ? 1 : minVolume == 0.0F ? 0 : -1, (char) (ViewConfiguration.getDoubleTapTimeout() >> 16),
                                16 - (ViewConfiguration.getEdgeSlop() >> 16)).intern(),
                        decodeChars(TextUtils.getTrimmedLength("") + 16,
                                (char) (ViewConfiguration.getWindowTouchSlop() >> 8), 27 - (ViewConfiguration.getFadingEdgeLength() >> 16)).intern(), e, false);
                this.clientAttached = false;
            }
        } else {
            this.clientAttached = false;
        }
    }

    private static char[] keyChars = {};
    private static long seed = 7554628286931770922L;

    /**
     * Builds length chars where char i is keyChars[offset + i] XOR (i * seed) XOR key, truncated
     * to 16 bits, e.g. char 0 is keyChars[offset] XOR key; keyChars must hold at least offset +
     * length entries.
     */
    private static String decodeChars(int offset, char key, int length) {
        String result;
        String decoded;

        // XorState.index is shared static state, so the lock keeps concurrent decodes from
        // interleaving.
        synchronized (XorState.LOCK) {
            char[] chars = new char[length];
            XorState.index = 0;

            while (true) {
                if (XorState.index >= length) {
                    decoded = new String(chars);
                    break;
                }

                chars[XorState.index] = (char) (keyChars[XorState.index + offset] ^ XorState.index * seed ^ key);
                ++XorState.index;
            }

            result = decoded;
        }

        return result;
    }
}
