// Replacement for the Aliyun VOD upload SDK: in place of the VOD service, the uploads are stored in a local folder.
package com.alibaba.sdk.android.vod.upload.common;

/** The state of the upload client. */
public enum VodUploadStateType {
    INIT, STARTED, GETVODAUTH, PAUSED, STOPED, FINISHED, FAIlURE
}
