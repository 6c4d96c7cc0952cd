/*
 * Builds MediaCodec encoders for the push pipeline: an AAC audio encoder and an H.264 (AVC) video
 * encoder, each configured by writing CoreParameters values into the MediaFormat the caller passes
 * in. Both factories return null instead of throwing when the encoder cannot be created, so
 * callers must check the result. The video path first scans the device codec list through
 * findEncoderForType and returns early when no AVC encoder exists.
 */
package com.bokecc.sdk.mobile.push.core;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.os.Build;

import com.bokecc.sdk.mobile.push.model.CoreParameters;

import java.io.IOException;

public class MediaCodecHelper {
    private static final String TAG = MediaCodecHelper.class.getSimpleName();

    //音频支持 硬编码 ACC
    public static MediaCodec createAudioMediaCodec(CoreParameters coreParameters, MediaFormat audioFormat) {
        // Writes the profile, bit rate and max input size into the caller's format in place. The
        // MIME type is not set here, so audioFormat must already carry KEY_MIME; otherwise the
        // lookup below fails and null is returned.
        audioFormat.setInteger(MediaFormat.KEY_AAC_PROFILE, coreParameters.mediacodecAACProfile);
        audioFormat.setInteger(MediaFormat.KEY_BIT_RATE, coreParameters.mediacodecAACBitRate);
        audioFormat.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, coreParameters.mediacodecAACMaxInputSize);
        try {
            // Any exception, not only IOException, is caught and turned into null.
            return MediaCodec.createEncoderByType(audioFormat.getString(MediaFormat.KEY_MIME));
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns null when the device lists no AVC encoder. Otherwise it fills videoFormat in place
     * with size, bit rate, frame rate and key-frame interval from CoreParameters.
     * COLOR_FormatSurface asks for Surface input, so frames reach the encoder through an input
     * surface rather than byte buffers.
     */
    public static MediaCodec createVideoMediaCodec(CoreParameters coreParameters, MediaFormat videoFormat) {
        MediaCodecInfo mediaCodecInfo = findEncoderForType(MediaFormat.MIMETYPE_VIDEO_AVC);
        if (null == mediaCodecInfo) {
            return null;
        }
        videoFormat.setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_VIDEO_AVC);
        videoFormat.setInteger(MediaFormat.KEY_WIDTH, coreParameters.videoWidth);
        videoFormat.setInteger(MediaFormat.KEY_HEIGHT, coreParameters.videoHeight);
        videoFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        videoFormat.setInteger(MediaFormat.KEY_BIT_RATE, coreParameters.mediacdoecAVCBitRate);
        videoFormat.setInteger(MediaFormat.KEY_FRAME_RATE, coreParameters.mediacodecAVCFrameRate);
        videoFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, coreParameters.mediacodecAVCIFrameInterval);
        MediaCodecInfo.CodecCapabilities codecCapabilities = mediaCodecInfo.getCapabilitiesForType(MediaFormat.MIMETYPE_VIDEO_AVC);
        // Bitrate-mode queries exist only from API 21, and below that the mode key is left unset.
        // CBR is preferred and CQ is the fallback; if neither is supported, the encoder's default
        // mode applies.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            MediaCodecInfo.EncoderCapabilities encoderCapabilities = codecCapabilities.getEncoderCapabilities();
            if (encoderCapabilities.isBitrateModeSupported(MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CBR)) {
                videoFormat.setInteger(MediaFormat.KEY_BITRATE_MODE, MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CBR);
            } else if (encoderCapabilities.isBitrateModeSupported(MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CQ)) {
                videoFormat.setInteger(MediaFormat.KEY_BITRATE_MODE, MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CQ);
            }
        }
        try {
            // The encoder is created by MIME type, so the platform picks which AVC encoder to use;
            // findEncoderForType above only checks that one exists.
            return MediaCodec.createEncoderByType(videoFormat.getString(MediaFormat.KEY_MIME));
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Scans MediaCodecList in order, skipping decoders, and returns the first encoder whose
     * supported types match mimeType case-insensitively, or null if none matches.
     */
    private static MediaCodecInfo findEncoderForType(String mimeType) {
        int numCodecs = MediaCodecList.getCodecCount();
        for (int i = 0; i < numCodecs; i++) {
            MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(i);
            if (!codecInfo.isEncoder()) {
                continue;
            }
            String[] supportedTypes = codecInfo.getSupportedTypes();
            for (String type : supportedTypes) {
                if (type.equalsIgnoreCase(mimeType)) {
                    return codecInfo;
                }
            }
        }
        return null;
    }


}
