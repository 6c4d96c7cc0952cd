/*
 * Hotspots arrive in a TreeMap, so they iterate in ascending order of their seconds.
 */
package com.bokecc.sdk.mobile.play;

import java.util.TreeMap;

/**
 * 视频打点 (秒 → 描述)
 */
public interface OnHotspotListener {

    void onHotspots(TreeMap<Integer, String> hotspots);
}
