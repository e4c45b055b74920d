// Replacement for the Aliyun VOD upload SDK: in place of the VOD service, the uploads are stored in a local folder.
package com.alibaba.sdk.android.vod.upload.common;

/** The state of one queued file. */
public enum UploadStateType {
    INIT, UPLOADING, SUCCESS, FAIlURE, CANCELED, PAUSING, PAUSED, DELETED
}
