// Replacement for the Aliyun VOD upload SDK: in place of the VOD service, the uploads are stored in a local folder.
package com.alibaba.sdk.android.vod.upload;

import android.content.Context;

import com.alibaba.sdk.android.vod.upload.common.UploadStateType;
import com.alibaba.sdk.android.vod.upload.common.VodUploadStateType;
import com.alibaba.sdk.android.vod.upload.model.UploadFileInfo;
import com.alibaba.sdk.android.vod.upload.model.VodInfo;
import com.alibaba.sdk.android.vod.upload.model.VodUploadResult;
import com.alibaba.sdk.android.vod.upload.session.VodHttpClientConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Uploads the queued files one at a time on a worker thread, in parts of the part size, into the storage folder:
 * the system property vod.storage (default java.io.tmpdir/vod), then the storage location when one is set. A file
 * is stored as its videoId and its own extension. The callbacks come from the worker thread.
 */
public class VODUploadClientImpl implements VODUploadClient {
    private final List<UploadFileInfo> files = new ArrayList<>();
    private final Map<UploadFileInfo, String> uploadAuths = new HashMap<>();
    private VODUploadCallback callback;
    private VodUploadStateType status;
    private boolean sts;
    private String accessKeyId;
    private String accessKeySecret;
    private String securityToken;
    private String expireTime;
    private String region;
    private String storageLocation;
    private VodHttpClientConfig config;
    private long partSize = 1024 * 1024;
    private UploadFileInfo current;
    // Counts the credentials handed in, so that an upload waiting for them sees new ones arrive.
    private int renewals;
    private Thread worker;

    /**
     * The context is not kept in this stub, whereas the SDK's client keeps it for its work on the
     * device.
     */
    public VODUploadClientImpl(Context context) {
    }

    @Override
    public synchronized void init(VODUploadCallback callback) {
        this.callback = callback;
        sts = false;
        status = VodUploadStateType.INIT;
    }

    @Override
    public synchronized void init(String accessKeyId, String accessKeySecret, String securityToken, String expireTime, VODUploadCallback callback) {
        init(callback);
        sts = true;
        resumeWithToken(accessKeyId, accessKeySecret, securityToken, expireTime);
    }

    @Override
    public synchronized void setUploadAuthAndAddress(UploadFileInfo uploadFileInfo, String uploadAuth, String uploadAddress) {
        // The upload address is ignored here, while the SDK reads the storage bucket and object
        // from it; only the auth is kept, and later it is checked just for being non-empty.
        uploadAuths.put(uploadFileInfo, uploadAuth);
    }

    @Override
    public synchronized void resumeWithAuth(String uploadAuth) {
        if (current != null) {
            uploadAuths.put(current, uploadAuth);
        }
        renewals++;
        notifyAll();
    }

    @Override
    public synchronized void resumeWithToken(String accessKeyId, String accessKeySecret, String securityToken, String expireTime) {
        this.accessKeyId = accessKeyId;
        this.accessKeySecret = accessKeySecret;
        this.securityToken = securityToken;
        this.expireTime = expireTime;
        renewals++;
        notifyAll();
    }

    @Override
    public synchronized void setRegion(String region) {
        // The region is stored but nothing here reads it, unlike the SDK, which sends its requests
        // to the service in that region.
        this.region = region;
    }

    @Override
    public synchronized void setStorageLocation(String storageLocation) {
        this.storageLocation = storageLocation;
    }

    @Override
    public synchronized void setVodHttpClientConfig(VodHttpClientConfig config) {
        this.config = config;
    }

    @Override
    public synchronized void setPartSize(long partSize) {
        this.partSize = partSize;
    }

    @Override
    public synchronized void addFile(String filePath, VodInfo vodInfo) {
        files.add(new UploadFileInfo(filePath, vodInfo));
    }

    @Override
    public synchronized List<UploadFileInfo> listFiles() {
        return new ArrayList<>(files);
    }

    @Override
    public synchronized void clearFiles() {
        files.clear();
    }

    @Override
    public synchronized void start() {
        status = VodUploadStateType.STARTED;
        if (worker == null) {
            worker = new Thread(this::work, "vod-upload");
            worker.start();
        }
    }

    @Override
    public synchronized void pause() {
        if (status == VodUploadStateType.STARTED) {
            status = VodUploadStateType.PAUSED;
            for (UploadFileInfo info : files) {
                if (info.getStatus() == UploadStateType.UPLOADING) {
                    info.setStatus(UploadStateType.PAUSING);
                }
            }
        }
    }

    @Override
    public synchronized void resume() {
        if (status == VodUploadStateType.PAUSED) {
            status = VodUploadStateType.STARTED;
            notifyAll();
        }
    }

    @Override
    public synchronized void stop() {
        status = VodUploadStateType.STOPED;
        for (UploadFileInfo info : files) {
            if (unfinished(info)) {
                info.setStatus(UploadStateType.CANCELED);
            }
        }
        notifyAll();
    }

    @Override
    public synchronized void cancelFile(int index) {
        UploadFileInfo info = files.get(index);
        if (unfinished(info)) {
            info.setStatus(UploadStateType.CANCELED);
            notifyAll();
        }
    }

    @Override
    public synchronized void resumeFile(int index) {
        UploadFileInfo info = files.get(index);
        if (info.getStatus() == UploadStateType.CANCELED || info.getStatus() == UploadStateType.PAUSED) {
            info.setStatus(UploadStateType.INIT);
            notifyAll();
            if (status == VodUploadStateType.FINISHED) {
                start();
            }
        }
    }

    @Override
    public synchronized void deleteFile(int index) {
        files.get(index).setStatus(UploadStateType.DELETED);
        notifyAll();
    }

    @Override
    public synchronized VodUploadStateType getStatus() {
        return status;
    }

    private static boolean unfinished(UploadFileInfo info) {
        UploadStateType state = info.getStatus();
        return state == UploadStateType.INIT || state == UploadStateType.UPLOADING
                || state == UploadStateType.PAUSING || state == UploadStateType.PAUSED;
    }

    private void work() {
        try {
            UploadFileInfo info;
            while ((info = next()) != null) {
                upload(info);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** The next queued file, now UPLOADING; null, with the worker gone, once the queue is done or stopped. */
    private synchronized UploadFileInfo next() throws InterruptedException {
        while (status == VodUploadStateType.PAUSED) {
            wait();
        }
        current = null;
        if (status != VodUploadStateType.STOPED) {
            for (UploadFileInfo info : files) {
                if (info.getStatus() == UploadStateType.INIT) {
                    info.setStatus(UploadStateType.UPLOADING);
                    current = info;
                    return info;
                }
            }
            status = VodUploadStateType.FINISHED;
        }
        worker = null;
        return null;
    }

    private void upload(UploadFileInfo info) throws InterruptedException {
        callback.onUploadStarted(info);
        if (!authorized(info)) {
            return;
        }
        File file = new File(info.getFilePath());
        InputStream in;
        try {
            in = new FileInputStream(file);
        } catch (FileNotFoundException e) {
            fail(info, "FileNotExist", e.getMessage());
            return;
        }
        // Here the videoId is a random UUID with its hyphens removed, where the SDK gets the id
        // from the VOD service.
        String videoId = UUID.randomUUID().toString().replace("-", "");
        File target = new File(storage(), videoId + extension(file.getName()));
        try (InputStream input = in; OutputStream out = new FileOutputStream(target)) {
            byte[] part = new byte[(int) partSize];
            long total = file.length();
            long uploaded = 0;
            int read;
            while ((read = input.read(part)) > 0) {
                out.write(part, 0, read);
                uploaded += read;
                callback.onUploadProgress(info, uploaded, total);
                if (!goOn(info)) {
                    target.delete();
                    return;
                }
            }
        } catch (IOException e) {
            target.delete();
            fail(info, "UploadFailed", e.getMessage());
            return;
        }
        synchronized (this) {
            info.setStatus(UploadStateType.SUCCESS);
        }
        callback.onUploadSucceed(info, new VodUploadResult(videoId, null));
    }

    /** Waits in GETVODAUTH until credentials that hold are handed in; false when the file is dropped meanwhile. */
    private synchronized boolean authorized(UploadFileInfo info) throws InterruptedException {
        while (!(sts ? tokenValid() : !isEmpty(uploadAuths.get(info)))) {
            status = VodUploadStateType.GETVODAUTH;
            int seen = renewals;
            callback.onUploadTokenExpired();
            while (seen == renewals && info.getStatus() == UploadStateType.UPLOADING) {
                wait();
            }
            if (info.getStatus() != UploadStateType.UPLOADING) {
                return false;
            }
            status = VodUploadStateType.STARTED;
        }
        return true;
    }

    private boolean tokenValid() {
        if (isEmpty(accessKeyId) || isEmpty(accessKeySecret) || isEmpty(securityToken) || expireTime == null) {
            return false;
        }
        try {
            return Instant.parse(expireTime).isAfter(Instant.now());
        } catch (DateTimeParseException e) {
            return false;
        }
    }

    /** At the end of a part: a pausing file waits while the client is paused; false once the file is dropped. */
    private synchronized boolean goOn(UploadFileInfo info) throws InterruptedException {
        if (info.getStatus() == UploadStateType.PAUSING) {
            info.setStatus(UploadStateType.PAUSED);
        }
        while (info.getStatus() == UploadStateType.PAUSED && status == VodUploadStateType.PAUSED) {
            wait();
        }
        if (info.getStatus() == UploadStateType.PAUSED) {
            info.setStatus(UploadStateType.UPLOADING);
        }
        return info.getStatus() == UploadStateType.UPLOADING;
    }

    private void fail(UploadFileInfo info, String code, String message) {
        synchronized (this) {
            info.setStatus(UploadStateType.FAIlURE);
        }
        callback.onUploadFailed(info, code, message);
    }

    private File storage() {
        File dir = new File(System.getProperty("vod.storage", new File(System.getProperty("java.io.tmpdir"), "vod").getPath()));
        if (storageLocation != null) {
            dir = new File(dir, storageLocation);
        }
        dir.mkdirs();
        return dir;
    }

    private static String extension(String name) {
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot);
    }

    private static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }
}
