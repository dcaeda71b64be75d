package com.ironsource.adqualitysdk.sdk.config;

// State that TrackingInfo's string decoder shares between calls, guarded by lock.
final class MixCipherState {
    static final Object lock = new Object();
    static int index;
    static char value;
}
