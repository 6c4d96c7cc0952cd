/*
 * Builds the body of an FLV script-data tag that announces stream metadata in AMF0 form. Each
 * setProperty call encodes one key/value pair and appends it to a list. getMetaData then writes
 * the "onMetaData" name, an ECMA array header with the pair count, all pairs in the order they
 * were added, and the end marker. The CoreParameters constructor fills the pairs from the encoder
 * settings. Pairs are never removed, so repeated getMetaData calls return every property set so
 * far, duplicate keys included.
 */
package com.bokecc.sdk.mobile.push.rtmp;

import com.bokecc.sdk.mobile.push.model.CoreParameters;

import java.util.ArrayList;

public class FLvMetaData {

    /**
     * AMF0 object-end marker: an empty two-byte key length followed by type 0x09.
     */
    private static final byte[] endMarker = new byte[]{0, 0, 9};
    private ArrayList<byte[]> tags = new ArrayList<>();
    /**
     * Running total of all encoded pair lengths, used to size the output buffer.
     */
    private int dataSize = 0;
    private int position;
    private byte[] buffer;

    public FLvMetaData(){}

    public FLvMetaData(CoreParameters params){
        this();
        // 10 and 7 are the FLV codec ids for AAC audio and AVC video.
        setProperty("audiocodecid", 10);
        // The audio data rate is written in kbps only for 32, 48 or 64 kbps, and the sample rate
        // only for 44100 Hz; any other value leaves that key out.
        switch (params.mediacodecAACBitRate){
            case 32000:
                setProperty("audiodatarate", 32);
                break;
            case 48000:
                setProperty("audiodatarate", 48);
                break;
            case 64000:
                setProperty("audiodatarate", 64);
                break;
        }
        switch (params.mediacodecAACSampleRate){
            case 44100:
                setProperty("audiosamplerate", 44100);
                break;
        }

        setProperty("videocodecid", 7);
        setProperty("framerate", params.videoFPS);
        setProperty("width", params.videoWidth);
        setProperty("height", params.videoHeight);
        // Bits per second become kbps, e.g. 1500000 is written as 1500.
        setProperty("videodatarate", params.videoBitrate / 1000);
    }

    public void setProperty(String key, int value){
        // Type 0 is an AMF number, so every int is stored as an 8-byte double.
        writeProperty(encodeString(key), (byte) 0, encodeDouble(value));
    }

    public void setProperty(String key, String value){
        writeProperty(encodeString(key), (byte) 2, encodeString(value));
    }

    private void writeProperty(byte[] key, byte datatype, byte[] data){
        int propertySize = key.length + 1 + data.length;
        byte[] property = new byte[propertySize];

        System.arraycopy(key, 0, property, 0, key.length);
        property[key.length] = datatype;
        System.arraycopy(data, 0, property, key.length + 1, data.length);

        tags.add(property);
        dataSize += propertySize;
    }

    public byte[] getMetaData(){
        // The 21 fixed bytes are 1 type byte, 12 for the encoded "onMetaData" (2 length bytes plus
        // 10 chars), 1 array marker, 4 count bytes and 3 end-marker bytes.
        buffer = new byte[dataSize + 21];
        position = 0;

        writeByte(2);//script data type: string (0x02) for onMetaData

        writeBytes(encodeString("onMetaData"));

        writeByte(8);//metaData format: ECMA array(0x08)

        writeBytes(encodeInteger(tags.size(), 4));

        for (byte[] property :
                tags) {
            writeBytes(property);
        }

        writeBytes(endMarker);

        return buffer;
    }

    private void writeByte(int value){
        buffer[position] = (byte) value;
        position++;
    }

    private void writeBytes(byte[] value){
        System.arraycopy(value, 0, buffer, position, value.length);
        position += value.length;
    }

    private byte[] encodeString(String text){
        byte[] flvString = new byte[text.length() + 2];
        System.arraycopy(encodeInteger(text.length(), 2), 0, flvString, 0, 2);
        // The layout is a two-byte big-endian length followed by the characters, e.g. "width"
        // becomes 0x00 0x05 and then five bytes.
        System.arraycopy(text.getBytes(), 0, flvString, 2, text.length());
        return flvString;
    }

    private byte[] encodeInteger(long value, int bytes){
        byte[] ui = new byte[bytes];
        for (int i = 0; i < bytes; i++) {
            // Byte i from the right holds bits i*8 upward, giving big-endian order: 300 with 2
            // bytes becomes 0x01 0x2C.
            ui[bytes - 1 - i] = (byte) ((value >> (i * 8)) & 0xff);
        }
        return ui;
    }

    private byte[] encodeDouble(double value){
        // The raw IEEE 754 bits are written big-endian, as AMF0 numbers require.
        long tmp = Double.doubleToLongBits(value);
        return encodeInteger(tmp, 8);
    }
}
