/*
 * Stand-in for the broadcaster's media pipeline (camera texture, GL drawing, hardware encoders),
 * a renderer and a device that cannot run here: frame buffers get ids; no GL memory is made.
 */
package com.bokecc.sdk.mobile.push.tools;

import java.util.concurrent.atomic.AtomicInteger;

public class GLESTool {

    private static final AtomicInteger ids = new AtomicInteger();

    public static void createFrameBuff(int[] frameBuffer, int[] frameBufferTexture, int width, int height) {
        frameBuffer[0] = ids.incrementAndGet();
        frameBufferTexture[0] = ids.incrementAndGet();
    }
}
