// Replacement for the Aliyun VOD upload SDK: in place of the VOD service, the uploads are stored in a local folder.
package com.alibaba.sdk.android.vod.upload;

import com.alibaba.sdk.android.vod.upload.common.VodUploadStateType;
import com.alibaba.sdk.android.vod.upload.model.UploadFileInfo;
import com.alibaba.sdk.android.vod.upload.model.VodInfo;
import com.alibaba.sdk.android.vod.upload.session.VodHttpClientConfig;

import java.util.List;

/** A queue of files uploaded one at a time. */
public interface VODUploadClient {
    /** Voucher mode: each file gets its uploadAuth through setUploadAuthAndAddress. */
    void init(VODUploadCallback callback);

    /** STS mode: expireTime is an ISO-8601 instant. */
    void init(String accessKeyId, String accessKeySecret, String securityToken, String expireTime, VODUploadCallback callback);

    void setUploadAuthAndAddress(UploadFileInfo uploadFileInfo, String uploadAuth, String uploadAddress);

    void resumeWithAuth(String uploadAuth);

    void resumeWithToken(String accessKeyId, String accessKeySecret, String securityToken, String expireTime);

    void setRegion(String region);

    void setStorageLocation(String storageLocation);

    void setVodHttpClientConfig(VodHttpClientConfig config);

    void setPartSize(long partSize);

    void addFile(String filePath, VodInfo vodInfo);

    List<UploadFileInfo> listFiles();

    void clearFiles();

    void start();

    void pause();

    void resume();

    void stop();

    void cancelFile(int index);

    void resumeFile(int index);

    void deleteFile(int index);

    VodUploadStateType getStatus();
}
