package com.ironsource.adqualitysdk.sdk.config;

import android.webkit.WebView;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

// Monitors WebView events and delegates them to listeners.
public class WebViewMonitor implements WebViewListener {

    private static Map<WebView, WebViewMonitor> instances = new WeakHashMap<>();

    private WebViewWrapper wrapper;
    private Set<WebViewListener> listeners = new HashSet<>();
    String bridgePrefix;

    private WebViewMonitor(WebView webView, String bridgePrefix) {
        this.bridgePrefix = bridgePrefix;
        this.wrapper = new WebViewWrapper(webView);
        this.wrapper.setWebViewClient(new PageClient(this));
        this.wrapper.setChromeClient(new NavigationClient(this));
    }

    /**
     * Gets or creates a WebViewMonitor instance for the given WebView.
     *
     * @param webView      The WebView to monitor
     * @param bridgePrefix The prefix used to identify bridge messages
     * @return The WebViewMonitor instance for the WebView
     */
    public static WebViewMonitor getInstance(WebView webView, String bridgePrefix) {
        WebViewMonitor monitor = instances.get(webView);
        if (monitor == null) {
            monitor = new WebViewMonitor(webView, bridgePrefix);
            instances.put(webView, monitor);
        }
        return monitor;
    }

    /**
     * Reattaches the NavigationClient to the WebView.
     */
    public final void reattachClients() {
        wrapper.setChromeClient(new NavigationClient(this));
    }

    /**
     * Delegates the page start event to all listeners.
     *
     * @param webView The WebView where the event occurred
     */
    @Override
    public final void onPageStarted(WebView webView) {
        for (WebViewListener listener : new HashSet<>(listeners)) {
            if (listener != null) {
                listener.onPageStarted(webView);
            }
        }
    }

    /**
     * Delegates the page finish event to all listeners.
     *
     * @param webView The WebView where the event occurred
     * @param url     The URL of the finished page
     */
    @Override
    public final void onPageFinished(WebView webView, String url) {
        for (WebViewListener listener : new HashSet<>(listeners)) {
            if (listener != null) {
                listener.onPageFinished(webView, url);
            }
        }
    }

    /**
     * Delegates the bridge message to all listeners.
     *
     * @param webView The WebView where the message originated
     * @param command The bridge command
     * @param message The message content
     */
    @Override
    public final void onBridgeMessage(WebView webView, String command, String message) {
        for (WebViewListener listener : new HashSet<>(listeners)) {
            if (listener != null) {
                listener.onBridgeMessage(webView, command, message);
            }
        }
    }

    /**
     * Adds a listener to receive WebView events.
     *
     * @param listener The listener to add
     */
    public final void addListener(WebViewListener listener) {
        listeners.add(listener);
    }

    /**
     * Checks if a page client is attached.
     *
     * @return true if a client is attached, false otherwise
     */
    public final boolean isAttached() {
        return this.wrapper.isClientAttached();
    }

    /**
     * Gets the current BridgeSession.
     *
     * @return The BridgeSession or null if not set
     */
    public final Bridge.BridgeSession getSession() {
        return this.wrapper.getSession();
    }

    /**
     * Delegates the navigation state change to all listeners.
     *
     * @param webView The WebView where the change occurred
     * @param url     The URL related to the state change
     * @param isLoaded the result of the page client's URL change check
     */
    @Override
    public final void onNavigationState(WebView webView, String url, boolean isLoaded) {
        for (WebViewListener listener : new HashSet<>(listeners)) {
            if (listener != null) {
                listener.onNavigationState(webView, url, isLoaded);
            }
        }
    }

    /**
     * Attaches a new PageClient to the WebView.
     */
    public final void attachPageClient() {
        this.wrapper.setWebViewClient(new PageClient(this));
    }

    /**
     * Gets the WebView being monitored.
     *
     * @return The monitored WebView
     */
    public final WebView getWebView() {
        return this.wrapper.getWebView();
    }

    /**
     * Removes a listener from receiving WebView events.
     *
     * @param listener The listener to remove
     */
    public final void removeListener(WebViewListener listener) {
        listeners.remove(listener);
    }
}
