/*
 * Exposes screen tools to uni-app JavaScript: deleting a file, turning the window's secure flag on
 * and off, saving a screenshot of the activity's own view, and recording the screen. Recording has
 * two paths that share the module's fields. In the MediaRecorder path, starScreenRecord asks for
 * permissions with request 99, onRequestPermissionsResult then asks for screen-capture consent
 * with request 22, and onActivityResult builds the recorder and virtual display in this module. In
 * the service path, starScreenRecordSec passes its parameters through Constance and asks for
 * permissions with request 101, and startScreenCapture asks for consent with request 1001.
 * onActivityResult then hands the consent result to ScreenCaptureService, which reports its start
 * by broadcast. Replies are JSON objects whose code string is 200 for a finished file, 201 for a
 * started recording, 400 for an error and 401 when a recording is already running.
 */
package com.ralvodex.uniplugin_screen;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.io.File;
import java.io.IOException;

/**
 * 录屏
 */
public class ScreenModule extends UniModule {
    //录屏授权结果请求码
    public static final int SCREEN_CAPTURE_REQUEST = 1001;

    /*----------------截屏参数-----------------*/
    //初始化回调函数
    private UniJSCallback mCallback;
    //初始化化传递参数
    private JSONObject mOptions;
    //截屏是否保存到相册
    private boolean savePictureToAlbum;
    //是否开启防截屏、录屏
    private boolean isFlagSecure;


    /*---------------- 录屏参数-----------------*/
    private final String TAG = "ScreenModule";
    //录屏请求码
    public static final int SCREEN_RECORD_REQUEST = 22;
    //MediaRecorder录屏
    private MediaRecorder recorder;
    //录屏文件保存路径
    private File videoFile;
    //是否开启麦克风
    private boolean isMicrophone;
    /**
     * Set from the saveToAlbum option on each start call and read by the stop methods, which copy
     * the finished video to the album when it is true.
     */
    private boolean saveVideoToAlbum;
    //录屏回调
    private UniJSCallback mVideoCallback;
    //判断是否正在录制
    private boolean recordIng;
    //录屏控制器
    private MediaProjectionManager mProjectionManager;
    // 录屏截屏权限参数
    private String[] permissions;
    //录屏模式
    private int recordMode = 0;
    //录屏的文件路径
    private String filePath;
    //录屏的名称
    private String fileName;
    /**
     * Static, so one projection is shared by every instance of the module; the MediaRecorder path
     * creates it after consent and stops it when recording ends.
     */
    private static MediaProjection mediaProjection;
    /**
     * Mirrors the screen into the recorder's input surface; it is released and cleared on stop, on
     * cancel and on a failed start.
     */
    private VirtualDisplay virtualDisplay;
    //录屏开始广播是否已注册
    private boolean receiverRegistered;

    //删除文件
    @UniJSMethod(uiThread = true)
    public void removePath(String path,UniJSCallback callback){
        // The reply goes through invokeAndKeepAlive, so the same JS callback can still be called
        // later.
        JSONObject jsonObject = new JSONObject();

        // A null or empty path replies false without touching the file system; otherwise the reply
        // carries File.delete's result, which is false for a missing file or a non-empty
        // directory.
        if(path!=null&&!TextUtils.isEmpty(path)){
            boolean flag = new File(path).delete();
            Log.d(TAG, "结果: "+flag);
            jsonObject.put("result",flag);
        }else {
            jsonObject.put("result",false);
        }
        callback.invokeAndKeepAlive(jsonObject);
    }


    /**
     * 开启防截屏、录屏
     */
    @UniJSMethod(uiThread = true)
    public void openPreventScreenRecording() {
        // The field is checked by the screenshot and recording starts, which refuse with code 400
        // while it is true; FLAG_SECURE also makes the system block screenshots and recordings of
        // this window.
        isFlagSecure = true;
        // The module context is cast to Activity here and in the other methods, so the module has
        // to be hosted by an activity.
        Activity activity = (Activity) mUniSDKInstance.getContext();
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
    }

    /**
     * 关闭防截屏、录屏
     */
    @UniJSMethod(uiThread = true)
    public void offPreventScreenRecording() {
        // Clearing the field lets screenCaptureWithPath and both recording starts run again.
        isFlagSecure = false;
        Activity activity = (Activity) mUniSDKInstance.getContext();
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
    }

    /**
     * 保存截屏文件
     */
    @UniJSMethod(uiThread = true)
    public void screenCaptureWithPath(JSONObject options, UniJSCallback callback) {
        /*当前开启防止录屏截屏模式,不可截屏*/
        if(isFlagSecure){
            // The refusal is sent before mCallback is replaced, so a pending screenshot reply
            // still goes to the earlier callback.
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("msg","已开启防截屏/录屏模式禁止截屏");
            jsonObject.put("code","400");
            callback.invokeAndKeepAlive(jsonObject);
            return;
        }

        // Both values are kept because the shot may run later, in onRequestPermissionsResult, once
        // the permission dialog has been answered.
        this.mCallback = callback;
        this.mOptions = options;
        // onRequestPermissionsResult matches this code to resume the screenshot.
        int requestCode = 100;
        Activity activity = (Activity) mUniSDKInstance.getContext();
        boolean readCheck = ContextCompat.checkSelfPermission(activity,
                Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        boolean writeCheck = ContextCompat.checkSelfPermission(activity,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;

        // With both storage permissions already held, the shot is taken at once and no dialog is
        // shown.
        if (readCheck && writeCheck) {
            takeScreenShot(mOptions);
        } else {
            // The field is overwritten here, but onRequestPermissionsResult checks the array the
            // system returns rather than this field.
            permissions = new String[]{
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
            };
            ((Activity) mUniSDKInstance.getContext()).requestPermissions(permissions, requestCode);
        }
    }


    /**
     * 录屏--通过Service录制
     */
    @UniJSMethod(uiThread = true)
    public void starScreenRecordSec(JSONObject options, UniJSCallback callback) {
        // Secure mode refuses the service recording with code 400 before any state is changed.
        if(isFlagSecure){
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("msg","已开启防截屏/录屏模式禁止录屏");
            jsonObject.put("code","400");
            callback.invokeAndKeepAlive(jsonObject);
            return;
        }

        // The callback is stored before the busy check, so a call refused with 401 still replaces
        // the callback that the start broadcast and a permission denial later reply to.
        this.mVideoCallback = callback;
        // This path checks the service's static flag, not recordIng, so it sees only recordings
        // made by the service.
        if(ScreenCaptureService.isRecording){
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("msg","正在录屏中");
            jsonObject.put("code","401");
            callback.invokeAndKeepAlive(jsonObject);
            return;
        }
        /*接收录屏开始广播*/
        if(receiver!=null&&!receiverRegistered){
            // The service reports the actual start through this broadcast. The receiver then sends
            // code 201 to the caller. It is registered once, and unregistered at destroy.
            ContextCompat.registerReceiver(mUniSDKInstance.getContext(), receiver, new IntentFilter("MY_CUSTOM_ACTION"), ContextCompat.RECEIVER_NOT_EXPORTED);
            // Setting the flag keeps later starts from registering the same receiver a second
            // time.
            receiverRegistered = true;
        }

        // Both flags are reset on each call so options from an earlier recording do not carry over
        // when a key is missing.
        saveVideoToAlbum = false;
        isMicrophone = false;
        if (options != null) {
            /*存储路径*/
            if (options.containsKey("path") && options.getString("path") != null && !TextUtils.isEmpty(options.getString("path"))) {
                // A path and a video name are both required; if either is missing or empty the
                // caller gets the same code 400 reply and nothing else changes.
                if (options.containsKey("videoName") && options.getString("videoName") != null && !TextUtils.isEmpty(options.getString("videoName"))) {
                    filePath = options.getString("path");
                    fileName = options.getString("videoName");
                } else {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("msg", "存储路径或名称为空");
                    jsonObject.put("code", "400");
                    this.mVideoCallback.invokeAndKeepAlive(jsonObject);
                    return;
                }
            } else {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("msg", "存储路径或名称为空");
                jsonObject.put("code", "400");
                this.mVideoCallback.invokeAndKeepAlive(jsonObject);
                return;
            }

            /*录屏控制器*/
            if (mProjectionManager == null) {
                // The manager is looked up once through the application context and reused by
                // later calls.
                mProjectionManager = (MediaProjectionManager) mUniSDKInstance.getContext().getApplicationContext().getSystemService(Context.MEDIA_PROJECTION_SERVICE);
            }
            // Cleared so that a stop before the new file exists produces no album copy and no
            // reply with the old path.
            videoFile = null;

            // getBooleanValue gives false for an absent or null key, so the album copy is opt-in.
            if (options.containsKey("saveToAlbum") && options.getBooleanValue("saveToAlbum")) {
                saveVideoToAlbum = true;
            }

            if (options.containsKey("isMicrophone") && options.getBooleanValue("isMicrophone")) {
                isMicrophone = true;
                // recordMode becomes 1 with microphone and 0 without; the recording itself is set
                // up from isMicrophone.
                recordMode = 1;
            } else {
                recordMode = 0;
            }

            // These static fields carry the file location and the microphone choice to the
            // service, which cannot read the module's fields.
            Constance.filePath = filePath;
            Constance.fileName = fileName;
            Constance.isMicrophone = isMicrophone;
            // Storage permissions are always requested; RECORD_AUDIO is added only when the
            // microphone is wanted, so a run without sound needs no audio grant.
            permissions =
                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
            if (isMicrophone) {
                permissions =
                        new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                Manifest.permission.RECORD_AUDIO};
            }

            ((Activity) mUniSDKInstance.getContext()).requestPermissions(permissions, 101);
        } else {
            // Null options end the call with code 400 and no permission request.
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("msg", "存储路径或名称为空");
            jsonObject.put("code", "400");
            this.mVideoCallback.invokeAndKeepAlive(jsonObject);
        }
    }

    /**
     * 开始录屏
     */
    @UniJSMethod(uiThread = true)
    public void starScreenRecord(JSONObject options, UniJSCallback callback) {
        /*当前开启防止录屏截屏模式,不可截屏*/
        if(isFlagSecure){
            // Secure mode refuses the MediaRecorder recording with code 400 before the callback is
            // stored.
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("msg","已开启防截屏/录屏模式禁止录屏");
            jsonObject.put("code","400");
            callback.invokeAndKeepAlive(jsonObject);
            return;
        }

        this.mVideoCallback = callback;
        // recordIng tracks only the MediaRecorder path, so this check does not see a recording
        // made by the service.
        if(recordIng){
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("msg","正在录屏中");
            jsonObject.put("code","401");
            callback.invokeAndKeepAlive(jsonObject);
            return;
        }



        // Reset before parsing so a missing key means false for this recording.
        saveVideoToAlbum = false;
        isMicrophone = false;
        this.mVideoCallback = callback;
        if (options != null) {
            /*存储路径*/
            if (options.containsKey("path") && options.getString("path") != null && !TextUtils.isEmpty(options.getString("path"))) {
                // As in the service path, path and videoName must both be non-empty, or the call
                // ends with code 400.
                if(options.containsKey("videoName") && options.getString("videoName") != null && !TextUtils.isEmpty(options.getString("videoName"))) {
                //path属性存在, 拿到值
                filePath = options.getString("path");
                fileName = options.getString("videoName");
                }else{
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("msg","存储路径或名称为空");
                    jsonObject.put("code","400");
                    this.mVideoCallback.invokeAndKeepAlive(jsonObject);
                    return;
                }
            } else {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("msg","存储路径或名称为空");
                jsonObject.put("code","400");
                this.mVideoCallback.invokeAndKeepAlive(jsonObject);
                return;
            }

            /*录屏控制器*/
            if (mProjectionManager == null) {
                mProjectionManager = (MediaProjectionManager) mUniSDKInstance.getContext().getApplicationContext().getSystemService(Context.MEDIA_PROJECTION_SERVICE);
            }
            // Cleared so the stop methods send no reply until onActivityResult has created the new
            // file.
            videoFile = null;


            if (options.containsKey("saveToAlbum") && options.getBooleanValue("saveToAlbum")) {
                saveVideoToAlbum = true;
            }

            if (options.containsKey("isMicrophone") && options.getBooleanValue("isMicrophone")) {
                isMicrophone = true;
                recordMode = 1;
            } else {
                recordMode = 0;
            }

            // Storage permissions are always asked for, with RECORD_AUDIO added when isMicrophone
            // is set; request 99 leads on to the consent dialog.
            permissions =
                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
            if (isMicrophone) {
                permissions =
                        new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                Manifest.permission.RECORD_AUDIO};
            }

            ((Activity) mUniSDKInstance.getContext()).requestPermissions(permissions, 99);
        } else {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("msg","存储路径或名称为空");
            jsonObject.put("code","400");
            this.mVideoCallback.invokeAndKeepAlive(jsonObject);
        }
    }

    //开始录屏
    private void startScreenCapture() {
        // On versions before Q nothing is launched, so the service path then gets no consent
        // result and sends no reply.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // The consent result comes back to onActivityResult under SCREEN_CAPTURE_REQUEST and
            // starts the service path.
            Intent captureIntent = mProjectionManager.createScreenCaptureIntent();
            ((Activity) mUniSDKInstance.getContext()).startActivityForResult(captureIntent, SCREEN_CAPTURE_REQUEST);
        }
    }

    /**
     * Handles three request codes: 100 resumes the screenshot, 99 opens the consent dialog for the
     * MediaRecorder path and 101 opens it for the service path. Any other code is ignored.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // 当请求代码匹配时，才继续操作

        if (requestCode == 100) {
            // Request 100 always asks for exactly the two storage permissions, so both results
            // must be present and granted; otherwise the caller gets code 400.
            if (grantResults.length != 2 || grantResults[0] != PackageManager.PERMISSION_GRANTED || grantResults[1] != PackageManager.PERMISSION_GRANTED) {
                // The screenshot reply goes to mCallback, which screenCaptureWithPath stored
                // before asking.
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("code", "400");
                jsonObject.put("msg", "未获得权限");
                mCallback.invokeAndKeepAlive(jsonObject);
                return;
            }
            // The options saved in screenCaptureWithPath are used because this callback has no
            // access to the original arguments.
            takeScreenShot(mOptions);
        } else if (requestCode == 99) {
            // This compares against the permissions array returned by the system, which shadows
            // the field. Any denied entry ends the flow with code 400.
            if (grantResults.length != permissions.length) {
                // A length mismatch, such as an empty result when the dialog is interrupted, ends
                // the flow silently without a reply.
                return;
            }
            for (int i = 0; i < grantResults.length; i++) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("code", "400");
                    jsonObject.put("msg", "未获得权限");
                    mVideoCallback.invokeAndKeepAlive(jsonObject);
                    return;
                }
            }
            ((Activity) mUniSDKInstance.getContext()).startActivityForResult(mProjectionManager.createScreenCaptureIntent(), SCREEN_RECORD_REQUEST);
        } else if (requestCode == 101) {
            // Same silent return as request 99 when the result arrays do not line up.
            if (grantResults.length != permissions.length) {
                return;
            }
            for (int i = 0; i < grantResults.length; i++) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("code", "400");
                    jsonObject.put("msg", "未获得权限");
                    mVideoCallback.invokeAndKeepAlive(jsonObject);
                    return;
                }
            }
            // All permissions granted, so the service path moves on to the consent dialog.
            startScreenCapture();
        }
    }


    /*-------------------录屏取消------------------*/
    @UniJSMethod
    public void cancelScreenRecord() {
        /*录屏的情况---录屏要停止了，没有返回结果*/
        stopRecordingNoBack();

        /*MediaRecorder录屏*/
        if (recordIng && recorder != null) {
            // The order is stop, then reset, then release. If stop() throws, as it does right after
            // start(), the recorder, display and projection are still freed.
            try {
                // The inner try/finally frees the resources even if stop() throws; the outer catch
                // then only logs, so cancel never replies.
                try {
                    recorder.stop();
                } finally {
                    recorder.reset();
                    recorder.release();
                    recorder = null;
                    if (virtualDisplay != null) {
                        virtualDisplay.release();
                        virtualDisplay = null;
                    }
                    // Stopping the projection ends the capture session, and a new recording needs
                    // a fresh consent.
                    mediaProjection.stop();
                    recordIng = false;
                }
            } catch (Exception e) {
                Log.d(TAG, "stopScreenRecord: " + e);
            }
        }
    }

    /*-------------------流程结束，返回相关参数------------------*/
    @UniJSMethod
    public void finshScreenRecord(UniJSCallback callback) {
        /*录屏的情况---录屏要停止了，有返回结果*/
        stopRecordingNoBack();

        /*MediaRecorder录屏*/
        if (recordIng && recorder != null) {
            // Unlike stopScreenRecord, the reply goes to the callback passed to this call rather
            // than the stored mVideoCallback.
            try {
                try {
                    recorder.stop();
                } finally {
                    recorder.reset();
                    recorder.release();
                    recorder = null;
                    if (virtualDisplay != null) {
                        virtualDisplay.release();
                        virtualDisplay = null;
                    }
                    mediaProjection.stop();
                    recordIng = false;
                }
                // videoFile is only set after consent, so a stop before that produces no album copy
                // and no reply.
                if (videoFile != null) {
                    // The album copy is made through ScreenUtils from the file path, after the
                    // recorder has been released.
                    if (saveVideoToAlbum) {
                        ScreenUtils.saveVideoToAlbum((Activity) mUniSDKInstance.getContext(), videoFile.getPath());
                    }
                }
                // Code 200 with the absolute path is sent only when a callback was passed and a
                // file was created.
                if (callback != null && videoFile != null) {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("code", "200");
                    jsonObject.put("path", videoFile.getAbsolutePath());
                    jsonObject.put("msg", "录制结束");
                    callback.invokeAndKeepAlive(jsonObject);
                }
            } catch (Exception e) {
                // A failure is only logged, so the caller gets no reply at all.
                Log.d(TAG, "stopScreenRecord: " + e);
            }
        }
    }

    /**
     * 结束录屏
     */
    @UniJSMethod(uiThread = false)
    public void stopScreenRecord() {
        /*录屏的情况---录屏要停止了，有返回结果*/
        stopRecordingNoBack();

        /*MediaRecorder录屏*/
        if (recordIng && recorder != null) {
            // Same teardown as cancel, but the stored start callback then gets the 200 reply;
            // onActivityDestroy also calls this method.
            try {
                try {
                    recorder.stop();
                } finally {
                    recorder.reset();
                    recorder.release();
                    recorder = null;
                    if (virtualDisplay != null) {
                        virtualDisplay.release();
                        virtualDisplay = null;
                    }
                    mediaProjection.stop();
                    recordIng = false;
                }
                if (videoFile != null) {
                    if (saveVideoToAlbum) {
                        ScreenUtils.saveVideoToAlbum((Activity) mUniSDKInstance.getContext(), videoFile.getPath());
                    }
                }
                // The reply goes to the callback stored by the start call, which has been kept
                // alive since it reported code 201.
                if (mVideoCallback != null && videoFile != null) {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("code", "200");
                    jsonObject.put("path", videoFile.getAbsolutePath());
                    jsonObject.put("msg", "录制结束");
                    mVideoCallback.invokeAndKeepAlive(jsonObject);
                }
            } catch (Exception e) {
                Log.d(TAG, "stopScreenRecord: " + e);
            }
        }
    }

    /**
     * This handles only the service path. It waits until the service has finished the file, so it
     * must not run on the main thread, and saves to the album through the Q-and-later helper,
     * unlike the MediaRecorder path.
     */
    @UniJSMethod(uiThread = false)
    public void stopRecording(UniJSCallback callback) {
        // When the service is not recording the method does nothing and the callback is never
        // called.
        if (ScreenCaptureService.isRecording) {
            // Sends the stop action; the loop below waits for the service to finish.
            stopRecordingNoBack();
            // 等服务停止录制、写完文件
            synchronized (ScreenCaptureService.class) {
                // The flag is checked again after each wake-up, so waiting ends only once a notify
                // on ScreenCaptureService.class comes and isRecording is false.
                while (ScreenCaptureService.isRecording) {
                    try {
                        ScreenCaptureService.class.wait();
                    } catch (InterruptedException e) {
                        // An interrupted wait returns at once with no reply and no album copy.
                        return;
                    }
                }
            }
            // videoFile was set in onActivityResult under SCREEN_CAPTURE_REQUEST, before the
            // service was started.
            if (videoFile != null) {
                if (saveVideoToAlbum) {
                    ScreenUtils.saveVideoToGalleryAfterQ((Activity) mUniSDKInstance.getContext(), videoFile);
                }
            }
            if (callback != null && videoFile != null) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("code", "200");
                jsonObject.put("path", videoFile.getAbsolutePath());
                jsonObject.put("msg", "录制结束");
                callback.invokeAndKeepAlive(jsonObject);
            }
        }
    }

    /**
     * Does nothing unless the service reports a recording; otherwise it sends the STOP_RECORDING
     * action. Every stop and cancel method calls it first, so the service path is stopped
     * whichever method is used.
     */
    private void stopRecordingNoBack() {
        if (!ScreenCaptureService.isRecording) {
            return;
        }
        Intent stopIntent = new Intent(mUniSDKInstance.getContext(), ScreenCaptureService.class);
        stopIntent.setAction("STOP_RECORDING");
        // Delivered through startForegroundService, the same way the service was started.
        ContextCompat.startForegroundService(mUniSDKInstance.getContext(), stopIntent);
    }

    /**
     * 截屏事件
     */
    public void takeScreenShot(JSONObject options) {
        // Filled with code 400 and a message on bad input; if no bitmap or path comes back it
        // stays without a code and is still sent.
        JSONObject jsonObject = new JSONObject();

        if (options != null) {
            if (options.containsKey("saveToAlbum") && options.getBooleanValue("saveToAlbum")) {
                // The flag is set again on every shot, so an absent key turns the album copy off.
                savePictureToAlbum = true;
            } else {
                savePictureToAlbum = false;
            }

            // imagePath and imageName must both be non-empty, or the reply is code 400.
            if (options.containsKey("imagePath") && options.getString("imagePath") != null && !TextUtils.isEmpty(options.getString("imagePath"))) {
                if (options.containsKey("imageName") && options.getString("imageName") != null && !TextUtils.isEmpty(options.getString("imageName"))) {
                    // 获取根视图的截屏
                    View rootView = ((Activity) mUniSDKInstance.getContext()).getWindow().getDecorView().getRootView();
                    // The software layer lets the drawing cache render the view tree into a
                    // bitmap; the layer type is set to hardware again once the bitmap has been
                    // used.
                    rootView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                    rootView.setDrawingCacheEnabled(true);
                    rootView.buildDrawingCache();
                    // The bitmap covers only this activity's decor view, not the whole device
                    // screen.
                    Bitmap bitmap = rootView.getDrawingCache();
                    if (bitmap != null) {
                        // ScreenUtils writes the bitmap under imagePath with imageName; code 200
                        // and the path are added only when a non-empty path comes back.
                        String path = ScreenUtils.bitmap2Path(bitmap, options.getString("imagePath"), options.getString("imageName"));
                        Log.d(TAG, "takeScreenShot: " + path);
                        if (path != null && !TextUtils.isEmpty(path)) {
                            jsonObject.put("code", "200");
                            jsonObject.put("path", path);
                        }
                        if (savePictureToAlbum) {
                            // The album copy uses the same bitmap and name, whether or not the
                            // file write gave a path.
                            ScreenUtils.saveImageToGallery(mUniSDKInstance.getContext(), bitmap, options.getString("imageName"));
                        }
                        rootView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
                    }
                } else {
                    jsonObject.put("code", "400");
                    jsonObject.put("msg", "路径或名称为空");
                }
            } else {
                jsonObject.put("code", "400");
                jsonObject.put("msg", "路径或名称为空");
            }
        } else {
            jsonObject.put("code", "400");
            jsonObject.put("msg", "参数为空");
        }

        // Skipped when takeScreenShot runs before any screenCaptureWithPath call has set
        // mCallback.
        if (mCallback != null) {
            mCallback.invokeAndKeepAlive(jsonObject);
        }
    }

    /**
     * 切换到后台
     */
    private void setToBackground() {
        // A home-category intent brings up the launcher, which moves this app to the background.
        Intent intentHome = new Intent(Intent.ACTION_MAIN);
        intentHome.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intentHome.addCategory(Intent.CATEGORY_HOME);
        mUniSDKInstance.getContext().startActivity(intentHome);
    }

    /**-------------获取录屏参数----------------*/
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // MediaRecorder path: runs only when the user accepted the dialog opened after request 99;
        // a refusal gets no reply.
        if (requestCode == SCREEN_RECORD_REQUEST && Activity.RESULT_OK == resultCode) {
            /*MediaRecorder录屏*/
            File dirFile = new File(filePath);
            if (!dirFile.exists()) {
                dirFile.mkdirs();
            }
            // An existing file with the same name is deleted so each recording starts from an
            // empty file.
            File file = new File(dirFile, fileName);
            if (file.exists()) {
                file.delete();
            }
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Set before the recording starts; the stop methods use it for the album copy and for
            // the reply path.
            videoFile = file;

            // A recorder left from an earlier run is reused; otherwise a new one is made.
            if (recorder == null) {
                recorder = new MediaRecorder();
            }
            ((Activity) mUniSDKInstance.getContext()).getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

            try {
                // The consent result code and intent are turned into a projection; failure replies
                // code 400 before any recorder set-up.
                mediaProjection = mProjectionManager.getMediaProjection(resultCode, data);
            } catch (Exception e) {
                e.printStackTrace();
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("code", "400");
                jsonObject.put("msg", "录屏失败");
                mVideoCallback.invokeAndKeepAlive(jsonObject);
                return;
            }
            try {
                // recordScreen configures and prepares the recorder and returns the display that
                // feeds its surface.
                virtualDisplay = recordScreen(mUniSDKInstance.getContext(), recorder, mediaProjection, file, isMicrophone);
                // Code 201 is sent only once start() returns. If the set-up or start() throws,
                // recordIng stays false, everything is freed and the caller gets code 400.
                recorder.start();
                recordIng = true;
                if (mVideoCallback != null) {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("code", "201");
                    jsonObject.put("msg", "开始录制");
                    mVideoCallback.invokeAndKeepAlive(jsonObject);
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Teardown on failure mirrors stop: the recorder, the display and the projection
                // are all freed so the next start begins clean.
                recorder.reset();
                recorder.release();
                recorder = null;
                if (virtualDisplay != null) {
                    virtualDisplay.release();
                    virtualDisplay = null;
                }
                if (mediaProjection != null) {
                    mediaProjection.stop();
                }
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("code", "400");
                jsonObject.put("msg", "录屏失败");
                mVideoCallback.invokeAndKeepAlive(jsonObject);
            }
        } else if (requestCode == SCREEN_CAPTURE_REQUEST && Activity.RESULT_OK == resultCode && data != null) {
            // Service path: creates the target file the same way as the MediaRecorder path, using
            // filePath and fileName from starScreenRecordSec.
            File dirFile = new File(filePath);
            if (!dirFile.exists()) {
                dirFile.mkdirs();
            }
            File file = new File(dirFile, fileName);
            if (file.exists()) {
                file.delete();
            }
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
            videoFile = file;
            // The service reads the target file from this static field, because it does not see
            // the module's videoFile.
            Constance.fileNew = file;
            DisplayMetrics metrics = new DisplayMetrics();
            Log.d(TAG, "createVirtualDisplay开始: " + metrics.densityDpi);
            // Only the consent result code and intent go to the service, which makes the
            // projection itself.
            Intent intent = new Intent(mUniSDKInstance.getContext(), ScreenCaptureService.class);
            intent.putExtra("resultCode", resultCode);
            intent.putExtra("data", data);
            // A foreground service is used, and the start is later confirmed through the broadcast
            // handled by receiver.
            ContextCompat.startForegroundService(mUniSDKInstance.getContext(), intent);
        }
    }

    /**
     * 按屏幕尺寸配置 recorder 录入 file，并把 projection 映射到它的输入 surface；ScreenCaptureService 也用它录屏
     */
    static VirtualDisplay recordScreen(Context context, MediaRecorder recorder, MediaProjection projection, File file, boolean isMicrophone) {
        // Real display metrics give the recording size and density, so the video matches the
        // screen.
        DisplayMetrics metrics = new DisplayMetrics();
        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(metrics);

        int screenWidth = metrics.widthPixels;
        int screenHeight = metrics.heightPixels;
        // Odd sizes are rounded up to even; for example a width of 1081 becomes 1082 and 1080
        // stays as it is.
        if (screenWidth % 2 == 1) {
            screenWidth = screenWidth + 1;
        }
        if (screenHeight % 2 == 1) {
            screenHeight = screenHeight + 1;
        }
        // Sources are set before setOutputFormat, and encoders after it, as MediaRecorder's state
        // order requires.
        if (isMicrophone) {
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
        } else {
            recorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
        }
        // MPEG-4 container with H.264 video, plus AAC audio only when the microphone source was
        // set.
        recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);

        recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);

        // The audio encoder is set only when an audio source exists, because MediaRecorder needs
        // the source first.
        if (isMicrophone) {
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        }

        recorder.setVideoSize(screenWidth, screenHeight);
        // A fixed rate of 20 frames per second, whatever the display's refresh rate.
        recorder.setVideoFrameRate(20);
        // Bit rate is 3.6 bits per pixel per second; for 1080 by 2400 that is 2,592,000 pixels
        // times 3.6 = 9,331,200 bps.
        recorder.setVideoEncodingBitRate((int) (screenWidth * screenHeight * 3.6));
        recorder.setOutputFile(file.getPath());
        try {
            // A failed prepare is only printed and set-up goes on; callers catch whatever the
            // later steps throw.
            recorder.prepare();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Android 14 起，创建虚拟显示前必须先注册回调
        projection.registerCallback(new MediaProjection.Callback() {
        }, null);
        // getSurface is read after prepare, and the display uses the same even size so frames fill
        // the recorder's input. Callers must call start() themselves.
        return projection.createVirtualDisplay("ScreenCapture", screenWidth, screenHeight, metrics.densityDpi, DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, recorder.getSurface(), null, null);
    }

    @Override
    public void onActivityDestroy() {
        // Stops a MediaRecorder recording and sends the stop action to the service before the
        // activity goes; a running recording still replies code 200.
        stopScreenRecord();
        if(receiver!=null){
            // 仅在 starScreenRecordSec 中注册过，未注册时忽略
            try {
                mUniSDKInstance.getContext().unregisterReceiver(receiver);
            } catch (IllegalArgumentException e) {
                // Only logged, so destroying continues and the super call below still runs.
                Log.d(TAG, "unregisterReceiver: " + e);
            }
        }
        super.onActivityDestroy();
    }

    /**
     * Created with the module, so starScreenRecordSec can register it on its first call.
     */
    private BroadcastReceiver receiver=new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only a "data" extra equal to "startCapture" makes a reply; any other message is
            // ignored.
            String msg = intent.getStringExtra("data");
            // The reply goes to whichever callback the latest start call stored, and is skipped if
            // none was stored.
            if("startCapture".equals(msg)&&mVideoCallback!=null){
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("code", "201");
                jsonObject.put("msg", "开始录制");
                mVideoCallback.invokeAndKeepAlive(jsonObject);
            }
        }
    };
}
