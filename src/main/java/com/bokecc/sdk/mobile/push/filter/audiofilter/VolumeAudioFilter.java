/*
 * Gain stage on each frame; the volatile scale lets another thread change volume between frames,
 * and onFrame always writes target and returns true.
 */
package com.bokecc.sdk.mobile.push.filter.audiofilter;

/**
 * Scales 16-bit little-endian PCM samples: 0 mutes, 1 keeps them, larger values amplify (clipped).
 */
public class VolumeAudioFilter extends BaseAudioFilter {

    private volatile float volumeScale = 1.0f;

    public void setVolumeScale(float scale) {
        volumeScale = scale;
    }

    @Override
    public boolean onFrame(byte[] orig, byte[] target, long ptsMs, int seq) {
        // Two bytes per sample, stopping at the shorter array; an odd last byte is left unwritten.
        for (int i = 0; i + 1 < orig.length && i + 1 < target.length; i += 2) {
            // The low byte is masked while the high byte keeps its sign, so bytes 00 80 read as
            // -32768.
            int sample = (short) ((orig[i] & 0xFF) | (orig[i + 1] << 8));
            // Clamped to the 16-bit range: 20000 at scale 2 gives 40000, stored as 32767.
            int scaled = Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, Math.round(sample * volumeScale)));
            target[i] = (byte) scaled;
            target[i + 1] = (byte) (scaled >> 8);
        }
        return true;
    }
}
