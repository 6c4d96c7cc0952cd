/*
 * Receives the download details of the requested videos as one list.
 */
package com.bokecc.sdk.mobile.download;

import java.util.List;

/**
 * 下载信息结果: 每个请求的视频一条
 */
public interface OnDownloadInfoListener {

    void onDownloadInfo(List<DownloadInfo> downloadInfos);
}
