/*
 * A single mutable static token, shared across the process and null until assigned.
 */
package com.bokecc.sdk.mobile.live.replay.drm;

/**
 * The content token of the stream being played (the play answer's pcmtoken), read by
 * {@link DWDRMServer} when it is reset.
 */
public class DESUtil {

    public static String token;
}
