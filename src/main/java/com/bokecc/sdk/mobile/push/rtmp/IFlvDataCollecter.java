/*
 * Callback through which FLV tag data is handed on, together with a type int.
 */
package com.bokecc.sdk.mobile.push.rtmp;

/**
 * RTMP flv格式数据的收集接口
 */
public interface IFlvDataCollecter {
    void collect(DWFlvData flvTag, int type);
}
