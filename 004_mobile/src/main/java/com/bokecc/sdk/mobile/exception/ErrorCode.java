/*
 * Enum of error constants, each bound to a fixed int given in its constructor and read back
 * through Value(). The numbers fall into bands by hundreds: the 1xx constants are unprefixed or
 * PLAY-related, 2xx carry DOWNLOAD_, 3xx UPLOAD_, 4xx AD_ and 5xx DRM_. Within a band the numbers
 * mostly rise by one, and the 1xx band skips 110 between 109 and 111. HuodeException turns a
 * constant into its int through Value() and falls back to -1 when none is set, so no constant here
 * uses -1.
 */
package com.bokecc.sdk.mobile.exception;

/**
 * 错误码类
 * 
 */
public enum ErrorCode {
      /**
     * 视频信息错误
     */
    COPY_IS_NULL( 101),
    /**
     * 视频的clipId无内容，提交后台检测视频
     */
    VIDEO_COPY_IS_NULL( 102),
    /**
     * 音频的clipId无内容，提交后台检测视频
     */
    AUDIO_COPY_IS_NULL(103),
    /**
     * 用户授权失败
     */
    AUTH_VERIFY_FAIL( 104),
    /**
     * 视频正在转码
     */
    PLAYINFO_STATUS_ERROR( 105),
    /**
     * 获取到正播信息为空，提交后台检测
     */
    PLAYINFO_RESULT_IS_NULL( 106),
    /**
     * 正播信息请求连接失败，检查网络环境，重新请求
     */
    HTTP_RESPONSE_ERROR( 107),
    /**
     * 授权请求失败
     */
    REQUEST_FAIL( 108),
    /**
     * 视频已删除
     */
    VIDEO_IS_DELETED( 109),
    /**
     * 视频请求未知错误
     */
    PLAY_REQUEST_UNKNOW_ERROR( 111),
    /**
     * 获取视频清晰度未知错误
     */
    PLAY_GET_DEFINITION_ERROR( 112),
    /**
     * 为DRM时未知错误
     */
    PLAY_OFFLINE_VIDEO_UNKNOW_ERROR( 113),
    
    /**
     * 获取视频信息失败，提交后台检测，重新生成
     */
    DOWNLOADURL_IS_NULL( 201),
    /**
     * 下载视频时视频信息为空，提交后台检测，重新生成
     */
    DOWNLOAD_VIDEO_COPY_IS_NULL( 202),
    /**
     * 视频正在转码
     */
    DOWNLOAD_VIDEO_STATUS_ERROR( 203),
    /**
     * 用户授权失败
     */
    DOWNLOAD_AUTH_VERIFY_FAIL( 204),
    /**
     * 获取下载信息为空，检查网络环境，重新下载
     */
    DOWNLOAD_RESULT_IS_NULL( 205),
    /**
     * 下载请求连接失败，检查网络环境，重新下载
     */
    DOWNLOAD_RESPONSE_ERROR( 206),
    /**
     * 下载的结果错误
     */
    DOWNLOAD_RESULT_FAIL( 207),
    /**
     * 清晰度监听为空
     */
    DOWNLOAD_DEFINITION_LISTENER_NULL( 208),
    /**
     * 已经下载完成对视频不能进行停止
     */
    DOWNLOAD_SET_END_ERROR( 209),
    /**
     * 请求失败，检查网络重新进行下载
     */
    DOWNLOAD_RESPONSECODE_ERROR( 210),
    /**
     * 未选择下载视频清晰度
     */
    DOWNLOAD_FILE_IS_NULL( 211),
    /**
     * 下载时失败，文件写入出错
     */
    DOWNLOAD_INIT_IOEXCEPTION( 212),
    /**
     * 解析视频信息失败
     */
    DOWNLOAD_INIT_JSONEXCEPTION( 213),
    /**
     * 视频信息无法获取
     */
    DOWNLOAD_INIT_NULLPOINTEREXCEPTION( 214),
    /**
     * 初始化失败
     */
    DOWNLOAD_INIT_EXCEPTION( 215),
    /**
     * 下载时失败，文件写入出错
     */
    DOWNLOAD_RESUME_IOEXCEPTION( 216),
    /**
     * 解析视频信息失败
     */
    DOWNLOAD_RESUME_JSONEXCEPTION( 217),
    /**
     * 视频信息无法获取
     */
    DOWNLOAD_RESUME_NULLPOINTEREXCEPTION( 218),
    /**
     * 恢复下载失败
     */
    DOWNLOAD_RESUME_EXCEPTION( 219),
    /**
     * 获取视频清晰度失败，提交后台检测
     */
    DOWNLOAD_GET_DEFINITION_JSONEXCEPTION( 220),
    /**
     * 未设置下载文件名
     */
    DOWNLOAD_FILE_NAME_IS_NULL( 221),
    /**
     *  想要上传的文件不能为空
     */
    UPLOAD_DOCUMENT_IS_NULL( 301),
   /**
    *  请检查上传工作空间id是否正确
    */
    UPLOAD_SPARK_ERROR( 302),
   /**
    *  上传第一步失败，重新配置userid等信息
    */
     UPLOAD_CHECK_FIRST_ERROR( 303),
     /**
      *  请检查用户信息是否正确，是否可以上传文件
      */
     UPLOAD_CHECKUPLOAD_RESULT_ERROR( 304),
      /**
       *  重新发送请求
       */
     UPLOAD_CHECKUPLOAD_RESULT_IS_NULL( 305),
     /**
      *  请检查上传大小是否正确
      */
     UPLOAD_CHECKUPLOAD_RANGE_ERROR( 306),
     /**
      *  请联系工作人员检查上传大小
      */
     UPLOAD_CHECKUPLOAD_RANGE_NOT_EXIST( 307),
     /**
      *  请重新发送请求
      */
     UPLOAD_HTTPURLCONNECTION_IS_NULL( 308),
     /**
      *  请联系工作人员
      */
     UPLOAD_RESUME_ERROR( 309),
     /**
      *  重新发送请求
      */
     UPLOAD_RESUME_UNKNOW_ERROR( 310),
     /**
      * 请求参数不正确
      */
     UPLOAD_REQUEST_PARAM_INVALID( 311),
     /**
      * 请检查是否进入上传SparkEnter方法进行之前的准备
      */
     UPLOAD_GET_SPARK_IOEXCEPTION( 312),
     /**
      *  文件没有找到
      */
     UPLOAD_FILE_IOEXCEPTION( 313),
     /**
      *  请检查网络环境，重新上传文件
      */
     UPLOAD_INTERRUPTED_EXCEPTION( 314),
     /**
      *  文件格式错误
      */
     UPLOAD_SPARK_XMLEXCEPTION( 315),
     /**
      * These two watermark constants continue the upload band at 316 and 317, straight after 315.
      */
     UPLOAD_WATERMARK_COLOR_ERROR( 316),
     UPLOAD_WATERMARK_TEXT_ERROR( 317),
     /**
      * The ad band runs from 401 to 408. The first four alternate a request failure and a JSON
      * failure for the front case and then the pause case. The last four give null and error
      * results for each case.
      */
     AD_FRONT_REQUEST_FAIL( 401),
     AD_FRONT_JSON_FAIL( 402),
     AD_PAUSE_REQUEST_FAIL( 403),
     AD_PAUSE_JSON_FAIL( 404),
     AD_FRONT_JSON_IS_NULL( 405),
     AD_FRONT_JSON_IS_ERROR( 406),
     AD_PAUSE_JSON_IS_NULL( 407),
     AD_PAUSE_JSON_IS_ERROR( 408),
     /**
      * The DRM band runs from 501 to 505 with no gaps.
      */
     DRM_FILE_IS_NULL( 501),
     DRM_NOT_PCM_FILE( 502),
     DRM_VERSION_NUMBER_WRONG( 503),
     DRM_SOURCE_FILE_IS_NULL( 504),
     /**
      * The semicolon closes the constant list; every constant above passes exactly one int to the
      * constructor below.
      */
     DRM_LOAD_DATA_FAIL( 505);
    /**
     * Field initializers run before the constructor body wherever they appear in the source, so
     * value is first set to 0 and then replaced here by the constant's code.
     */
    private ErrorCode(int code) {
        this.value = code;
    }

    /**
     * The = 0 is overwritten for every constant by the constructor, so no constant ends up
     * reporting 0.
     */
    private int value = 0;

    /**
     * The method name is capitalized unlike a usual getter, and callers must use it as it stands.
     */
    public int Value() {
        return value;
    }
}
