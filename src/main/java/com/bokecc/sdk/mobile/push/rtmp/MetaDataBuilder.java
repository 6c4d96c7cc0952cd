/*
 * Builds the AMF0 onMetaData payload that RtmpSender writes once after connecting. Each
 * addProperty encodes a key and a numeric value into one byte array and adds its length to
 * dataLength. build then allocates exactly the needed buffer and writes the header, property
 * count, properties and end marker in that order.
 */
package com.bokecc.sdk.mobile.push.rtmp;

import com.bokecc.sdk.mobile.push.config.StreamParams;

import java.util.ArrayList;

public class MetaDataBuilder {

    private ArrayList<byte[]> properties = new ArrayList<>();
    private int dataLength = 0;

    private byte[] buffer;
    private int position;

    private static final byte[] END_MARKER = new byte[]{
            0x0, 0x0, 0x9
    };

    public MetaDataBuilder() {

    }

    public MetaDataBuilder(StreamParams configuration) {
        this();
        // audiodatarate is written in kbps and only for 32000, 48000 or 64000; any other bitrate,
        // or any sample rate but 44100, leaves that property out.
        addProperty("audiocodecid", 10);
        switch (configuration.audioBitrate) {
            case 32000:
                addProperty("audiodatarate", 32);
                break;
            case 48000:
                addProperty("audiodatarate", 48);
                break;
            case 64000:
                addProperty("audiodatarate", 64);
                break;
        }
        switch (configuration.audioSampleRate) {
            case 44100:
                addProperty("audiosamplerate", 44100);
        }
        addProperty("videocodecid", 7);
        addProperty("framerate", configuration.videoFrameRate);
        addProperty("width", configuration.videoWidth);
        addProperty("height", configuration.videoHeight);
        // Bitrate in bits per second becomes kbps, so 800000 gives 800.
        addProperty("videodatarate", configuration.videoBitrate / 1000);
    }


    public void addProperty(String key, int value) {
        writeProperty(
                encodeString(key),
                (byte) 0x00,
                encodeDouble(value)
        );
    }

    private void writeProperty(byte[] key, byte dataType, byte[] value) {
        // Each property is the key bytes, one type byte (0x00, an AMF0 number) and the 8-byte
        // double: the key "width" takes 2 + 5 + 1 + 8 = 16 bytes.
        int length = key.length + 1 + value.length;
        byte[] property = new byte[length];
        System.arraycopy(key, 0, property, 0, key.length);
        property[key.length] = dataType;
        System.arraycopy(value, 0, property, key.length + 1, value.length);
        properties.add(property);
        dataLength += length;
    }

    public byte[] build() {
        //amf header + data objects + Object marker + Object count + End marker
        buffer = new byte[dataLength + 21];

        position = 0;
        writeByte(0x02);
        writeBytes(encodeString("onMetaData"));
        writeByte(0x08);
        writeBytes(encodeNumber(properties.size(), 4));
        for (byte[] property : properties) {
            writeBytes(property);
        }
        writeBytes(END_MARKER);
        return buffer;
    }

    private void writeByte(int data) {
        buffer[position] = (byte) data;
        position++;
    }

    private void writeBytes(byte[] data) {
        System.arraycopy(data, 0, buffer, position, data.length);
        position += data.length;
    }

    private byte[] encodeString(String str) {
        //2 bytes: String length
        byte[] result = new byte[2 + str.length()];
        // The 2-byte length is taken from the character count, which equals the byte count for the
        // ASCII keys used here.
        System.arraycopy(encodeNumber(str.length(), 2), 0, result, 0, 2);
        System.arraycopy(str.getBytes(), 0, result, 2, str.length());
        return result;
    }

    private byte[] encodeNumber(long number, int length) {
        byte[] result = new byte[length];
        for (int i = 0; i < length; i++) {
            // Writes the lowest length bytes big-endian: 258 with length 2 becomes 0x01 0x02.
            result[result.length - 1 - i] = (byte) ((number >> (8 * i)) & 0xFF);
        }
        return result;
    }

    private byte[] encodeDouble(double decimal) {
        return encodeNumber(Double.doubleToLongBits(decimal), 8);
    }
}
