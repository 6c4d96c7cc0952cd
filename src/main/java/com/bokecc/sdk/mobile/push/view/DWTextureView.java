/*
 * setOrientation picks the aspect ratio and asks for a new layout. onMeasure then shortens
 * whichever side is too long for that ratio inside the size the parent offers.
 */
package com.bokecc.sdk.mobile.push.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.TextureView;

/**
 * 推流预览: keeps the preview 16:9 (landscape) or 9:16 (portrait) within the space it is given.
 */
public class DWTextureView extends TextureView {

    private boolean portrait;

    public DWTextureView(Context context) {
        super(context);
    }

    public DWTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOrientation(boolean portrait) {
        this.portrait = portrait;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        float ratio = portrait ? 9f / 16f : 16f / 9f;
        // If either side is 0, both are kept as given.
        if (width > 0 && height > 0) {
            // Landscape in 1080x1080: 1080 is not over 1920, so height becomes 607; portrait in
            // 1080x1080: 1080 is over 607.5, so width becomes 607.
            if (width > height * ratio) {
                width = (int) (height * ratio);
            } else {
                height = (int) (width / ratio);
            }
        }
        setMeasuredDimension(width, height);
    }
}
