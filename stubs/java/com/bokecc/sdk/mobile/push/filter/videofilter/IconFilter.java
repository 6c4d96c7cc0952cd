/*
 * Stand-in for the broadcaster's media pipeline (camera texture, GL drawing, hardware encoders),
 * a renderer and a device that cannot run here: the watermark filter keeps its icon and where it goes.
 */
package com.bokecc.sdk.mobile.push.filter.videofilter;

import android.graphics.Bitmap;
import android.graphics.Rect;

public class IconFilter extends BaseVideoFilter {

    Bitmap icon;
    Rect position;

    public void setIcon(Bitmap icon, Rect position) {
        this.icon = icon;
        this.position = position;
    }

    /** A null icon or place keeps the one set before. */
    public void updateIcon(Bitmap icon, Rect position) {
        if (icon != null) {
            this.icon = icon;
        }
        if (position != null) {
            this.position = position;
        }
    }
}
