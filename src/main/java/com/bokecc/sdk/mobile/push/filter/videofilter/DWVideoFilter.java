/*
 * Builds a beauty filter chain of whitening, pink tint, skin smoothing and an optional icon
 * overlay on top of VideoGroupFilter, which draws them in that order. Each set*Level method takes
 * a level from 1 to 10, rejects any other value with IllegalArgumentException, and maps it into
 * one of five buckets of filter parameters. Repeating the current level returns without touching
 * the filter. The icon methods pass straight to the icon filter, which only draws if
 * setVideoFilters(true) was used.
 */
package com.bokecc.sdk.mobile.push.filter.videofilter;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.ArrayList;

/**
 * @功能说明 适用于直播环境的标准滤镜
 */
public class DWVideoFilter extends VideoGroupFilter {
    private WhiteFilter whiteFilter;
    private PinkFilter pinkFilter;
    private SkinBlurFilter skinBlurFilter;
    private IconFilter iconFilter;
    /**
     * whiteLevel and pinkLevel start at 1, matching the constructor's ratio 1.0 and pink mix (1,
     * 1, 1, 0), which are also the values level 1 sets.
     */
    private int whiteLevel = 1;
    private int pinkLevel = 1;
    private int skinBlurLevel = 1;

    public DWVideoFilter() {
        whiteFilter = new WhiteFilter(1.0f);
        pinkFilter = new PinkFilter(1.0f, 1.0f, 1.0f, 0f);
        skinBlurFilter = new SkinBlurFilter();
        iconFilter = new IconFilter();
    }

    /**
     * 是否是插入icon
     */
    public void setVideoFilters(boolean isIcon) {
        // Must run before onInit, because the group creates framebuffers only for filters already
        // in its list when onInit runs; each call appends to that list.
        ArrayList<BaseVideoFilter> filters = new ArrayList<>();
        filters.add(whiteFilter);
        filters.add(pinkFilter);
        filters.add(skinBlurFilter);
        if (isIcon) {
            filters.add(iconFilter);
        }
        setVideoFilters(filters);
    }

    /**
     * 磨皮等级
     * @param skinBlurLevel 范围 【1-10】 数值越大磨皮效果越强
     */
    public void setSkinBlurLevel(int skinBlurLevel) {
        if (skinBlurLevel <= 0 || skinBlurLevel > 10) {
            throw new IllegalArgumentException("skinblur level illegal");
        }

        // Because skinBlurLevel starts at 1, a first call with 1 returns here and setStepScale(0)
        // is not applied.
        if (this.skinBlurLevel == skinBlurLevel) {
            this.skinBlurLevel = skinBlurLevel;
            return;
        }
        // Level 1 maps to step scale 0, 2 to 3 to 1, 4 to 6 to 2, 7 to 8 to 3, and 9 to 10 to 4;
        // for example level 5 sets 2.0.
        if (skinBlurLevel == 1) {
            skinBlurFilter.setStepScale(0);
        } else if (skinBlurLevel > 1 && skinBlurLevel <= 3) {
            skinBlurFilter.setStepScale(1.0f);
        } else if (skinBlurLevel > 3 && skinBlurLevel <= 6) {
            skinBlurFilter.setStepScale(2.0f);
        } else if (skinBlurLevel > 6 && skinBlurLevel <= 8) {
            skinBlurFilter.setStepScale(3.0f);
        } else if (skinBlurLevel > 8 && skinBlurLevel <= 10) {
            skinBlurFilter.setStepScale(4.0f);
        }
        this.skinBlurLevel = skinBlurLevel;
    }

    /**
     * 美白等级
     * @param whiteLevel 范围 【1-10】
     */
    public void setWhiteLevel(int whiteLevel) {
        if (whiteLevel <= 0 || whiteLevel > 10) {
            throw new IllegalArgumentException("white level illegal");
        }

        if (this.whiteLevel == whiteLevel) {
            this.whiteLevel = whiteLevel;
            return;
        }
        // The ratio falls as the level rises: level 7 is in the 7 to 8 bucket and sets 0.65, and
        // level 10 sets 0.5.
        if (whiteLevel == 1) {
            whiteFilter.setRatio(1.0f);
        } else if (whiteLevel > 1 && whiteLevel <= 3) {
            whiteFilter.setRatio(0.85f);
        } else if (whiteLevel > 3 && whiteLevel <= 6) {
            whiteFilter.setRatio(0.75f);
        } else if (whiteLevel > 6 && whiteLevel <= 8) {
            whiteFilter.setRatio(0.65f);
        } else if (whiteLevel > 8 && whiteLevel <= 10) {
            whiteFilter.setRatio(0.5f);
        }
        this.whiteLevel = whiteLevel;
    }

    /**
     * 粉嫩等级
     * @param pinkLevel 范围 【1-10】
     */
    public void setPinkLevel(int pinkLevel) {
        if (pinkLevel <= 0 || pinkLevel > 10) {
            throw new IllegalArgumentException("pink level illegal");
        }

        if (this.pinkLevel == pinkLevel) {
            this.pinkLevel = pinkLevel;
            return;
        }
        // Each bucket passes four floats to setMixColor; level 9 is in the 9 to 10 bucket and sets
        // (0.98, 0.6, 0.74, 0.25), while level 1 sets the fourth value to 0.
        if (pinkLevel == 1) {
            pinkFilter.setMixColor(1.0f, 1.0f, 1.0f, 0.0f);
        } else if (pinkLevel > 1 && pinkLevel <= 3) {
            pinkFilter.setMixColor(0.98f, 0.86f, 0.92f, 0.1f);
        } else if (pinkLevel > 3 && pinkLevel <= 6) {
            pinkFilter.setMixColor(0.98f, 0.72f, 0.86f, 0.15f);
        } else if (pinkLevel > 6 && pinkLevel <= 8) {
            pinkFilter.setMixColor(0.98f, 0.66f, 0.8f, 0.2f);
        } else if (pinkLevel > 8 && pinkLevel <= 10) {
            pinkFilter.setMixColor(0.98f, 0.6f, 0.74f, 0.25f);
        }
        this.pinkLevel = pinkLevel;
    }

    /**
     * 设置icon
     * @param icon 需要显示的icon
     * @param position icon在屏幕的位置
     */
    public void setIcon(@NonNull Bitmap icon, @NonNull Rect position) {
        iconFilter.setIcon(icon, position);
    }

    /**
     * 更新icon
     * @param icon 需要显示的icon
     * @param position icon在屏幕的位置
     */
    public void updateIcon(@Nullable Bitmap icon, @Nullable Rect position) {
        iconFilter.updateIcon(icon, position);
    }
}
