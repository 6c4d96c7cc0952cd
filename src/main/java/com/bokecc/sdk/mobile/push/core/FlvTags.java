/*
 * Static forwarders to Packager with no state and no checks of their own. AvcConfigBuilder turns
 * an encoder's output format into the AVC sequence-header record. VideoTagWriter writes the FLV
 * video tag header into a caller's array, so Packager's size rules hold unchanged.
 */
package com.bokecc.sdk.mobile.push.core;

import android.media.MediaFormat;

/**
 * FLV tag writing under the names the media output thread uses: {@link Packager}'s work.
 */
public class FlvTags {

    public static class AvcConfigBuilder {

        public static byte[] build(MediaFormat format) {
            return Packager.H264Packager.generateAVCDecoderConfigurationRecord(format);
        }
    }

    public static class VideoTagWriter {

        public static void write(byte[] dst, int pos, boolean isSequenceHeader, boolean isKeyFrame, int length) {
            Packager.FLVPackager.fillFlvVideoTag(dst, pos, isSequenceHeader, isKeyFrame, length);
        }
    }
}
