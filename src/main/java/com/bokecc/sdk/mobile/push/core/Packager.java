/*
 * Builds the bytes that wrap H.264 and AAC encoder output for FLV. H264Packager reads the SPS and
 * PPS from a MediaFormat into the decoder configuration record sent as the video sequence header.
 * FLVPackager writes the short video and audio tag headers into a caller-owned array at an offset
 * and allocates nothing. No state is kept between calls.
 */
package com.bokecc.sdk.mobile.push.core;

import android.media.MediaFormat;

import java.nio.ByteBuffer;

/**
 * FLV/AVC packaging of the encoders' output.
 */
public class Packager {

    public static class H264Packager {

        /**
         * The AVCDecoderConfigurationRecord of an encoder's output format, from its SPS (csd-0)
         * and PPS (csd-1), each given with a 4-byte start code.
         */
        public static byte[] generateAVCDecoderConfigurationRecord(MediaFormat format) {
            // csd-0 and csd-1 are the MediaFormat keys that carry the SPS and PPS, so the format
            // must be the encoder's output format once it has reported them.
            byte[] sps = withoutStartCode(format.getByteBuffer("csd-0"));
            byte[] pps = withoutStartCode(format.getByteBuffer("csd-1"));
            // 11 fixed bytes: 6 of header, 2 for the SPS length, 1 PPS count and 2 for the PPS
            // length; a 15-byte SPS and a 4-byte PPS give a 30-byte record.
            byte[] record = new byte[11 + sps.length + pps.length];
            record[0] = 1;
            // Profile, profile compatibility and level are the SPS bytes after its NAL header
            // byte, so the SPS must hold at least 4 bytes.
            record[1] = sps[1];
            record[2] = sps[2];
            record[3] = sps[3];
            // Per the AVC record layout, 0xFF declares 4-byte NAL length fields, matching the 4
            // length bytes fillFlvVideoTag writes, and 0xE1 says one SPS follows.
            record[4] = (byte) 0xFF;
            record[5] = (byte) 0xE1;
            record[6] = (byte) (sps.length >> 8);
            record[7] = (byte) sps.length;
            System.arraycopy(sps, 0, record, 8, sps.length);
            int pos = 8 + sps.length;
            record[pos] = 1;
            record[pos + 1] = (byte) (pps.length >> 8);
            record[pos + 2] = (byte) pps.length;
            System.arraycopy(pps, 0, record, pos + 3, pps.length);
            return record;
        }

        private static byte[] withoutStartCode(ByteBuffer buffer) {
            // A duplicate has its own position, so reading it leaves the format's buffer
            // untouched; rewind makes the read start at index 0 whatever position the buffer had.
            ByteBuffer source = buffer.duplicate();
            source.rewind();
            byte[] bytes = new byte[source.remaining()];
            source.get(bytes);
            // Only a leading 00 00 00 01 start code is stripped, and only when more bytes follow
            // it; any other prefix is copied as it is.
            int skip = bytes.length > 4 && bytes[0] == 0 && bytes[1] == 0 && bytes[2] == 0 && bytes[3] == 1 ? 4 : 0;
            byte[] nal = new byte[bytes.length - skip];
            System.arraycopy(bytes, skip, nal, 0, nal.length);
            return nal;
        }
    }

    public static class FLVPackager {

        /**
         * The 5-byte AVC video tag header at pos (frame type, codec 7, packet type, composition
         * time 0); for a frame also the 4-byte length of its NAL unit.
         */
        public static void fillFlvVideoTag(byte[] dst, int pos, boolean isAVCSequenceHeader, boolean isIDR, int readDataLength) {
            // High nibble is the FLV frame type (1 key, 2 inter), low nibble the codec id 7 for
            // AVC; packet type 0 is the sequence header, 1 a NAL unit.
            dst[pos] = (byte) (isIDR ? 0x17 : 0x27);
            dst[pos + 1] = (byte) (isAVCSequenceHeader ? 0 : 1);
            dst[pos + 2] = 0;
            dst[pos + 3] = 0;
            dst[pos + 4] = 0;
            // Sequence headers put the configuration record straight after the 5 bytes, so only
            // frames get the big-endian length (300 becomes 00 00 01 2C) and need 9 bytes from
            // pos.
            if (!isAVCSequenceHeader) {
                dst[pos + 5] = (byte) (readDataLength >> 24);
                dst[pos + 6] = (byte) (readDataLength >> 16);
                dst[pos + 7] = (byte) (readDataLength >> 8);
                dst[pos + 8] = (byte) readDataLength;
            }
        }

        /** The 2-byte AAC audio tag header at pos (AAC, 44 kHz, 16 bit, stereo flag; packet type). */
        public static void fillFlvAudioTag(byte[] dst, int pos, boolean isAACSequenceHeader) {
            dst[pos] = (byte) 0xAF;
            dst[pos + 1] = (byte) (isAACSequenceHeader ? 0 : 1);
        }
    }
}
