package com.bokecc.sdk.mobile.live.eventbus;

/**
 * The thread a {@link Subscribe} method is called on.
 */
public enum ThreadMode {
    /** the posting thread */
    POSTING,
    /** the main thread: directly when posted there, else through the main looper */
    MAIN,
    /** a background thread: the posting one unless that is the main thread */
    BACKGROUND,
    /** always a pooled thread of its own, never the posting one */
    ASYNC
}
