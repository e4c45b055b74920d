// Replacement for the Aliyun VOD upload SDK: in place of the VOD service, the uploads are stored in a local folder.
package com.alibaba.sdk.android.vod.upload;

import com.alibaba.sdk.android.vod.upload.model.UploadFileInfo;
import com.alibaba.sdk.android.vod.upload.model.VodUploadResult;

/** What the client reports, from its worker thread. */
public interface VODUploadCallback {
    void onUploadSucceed(UploadFileInfo uploadFileInfo, VodUploadResult result);

    void onUploadFailed(UploadFileInfo uploadFileInfo, String code, String message);

    void onUploadProgress(UploadFileInfo uploadFileInfo, long uploadedSize, long totalSize);

    void onUploadTokenExpired();

    void onUploadRetry(String code, String message);

    void onUploadRetryResume();

    void onUploadStarted(UploadFileInfo uploadFileInfo);
}
