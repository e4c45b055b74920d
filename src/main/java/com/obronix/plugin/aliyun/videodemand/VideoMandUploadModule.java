/*
 * Exposes the Alibaba Cloud VOD upload SDK to uni-app JavaScript as a module. init builds one
 * VODUploadClient, configures it from a JSON object and wires SDK events to three JS callbacks.
 * Scripts then queue files with addFile, drive them with start, pause, resume and stop or their
 * per-index variants, and poll states as strings. The shared uploader field is assigned only in
 * init, so init has to run before any other method that uses it. initStart picks either STS
 * credentials or voucher mode (uploadAuth plus uploadAddress), then applies optional region,
 * bucket, HTTP and part-size settings once the client is initialised.
 */
package com.obronix.plugin.aliyun.videodemand;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.sdk.android.vod.upload.VODUploadCallback;
import com.alibaba.sdk.android.vod.upload.VODUploadClient;
import com.alibaba.sdk.android.vod.upload.VODUploadClientImpl;
import com.alibaba.sdk.android.vod.upload.common.UploadStateType;
import com.alibaba.sdk.android.vod.upload.common.VodUploadStateType;
import com.alibaba.sdk.android.vod.upload.model.UploadFileInfo;
import com.alibaba.sdk.android.vod.upload.model.VodInfo;
import com.alibaba.sdk.android.vod.upload.model.VodUploadResult;
import com.alibaba.sdk.android.vod.upload.session.VodHttpClientConfig;

import io.dcloud.common.core.permission.PermissionControler;
import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 阿里云视频点播上传
 */
public class VideoMandUploadModule extends UniModule {
    /**
     * Single client shared by every method. It is assigned only in init, so any call made before
     * init dereferences null.
     */
    private VODUploadClient uploader;
    public VideoMandUploadModule() {
    }
    final int REQUEST_CODE = 11111; // 权限请求码 可以是其他的变量
    /**
     * Permissions that init asks for, which here is only INTERNET.
     */
    private static final String[] permissionsInit = {Manifest.permission.INTERNET};

    /**
     * True only when the runtime check reports PERMISSION_DENIED; a granted permission gives
     * false.
     */
    private boolean lacksPermission(Activity activity, String permission) {
        return ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_DENIED;
    }
    //    在需要的位置直接调用即可
    public void requestPermissions(String[] permissions) {
        // Issues one request for each entry that is still denied, and each request carries the
        // full array rather than just that entry. The context is cast to Activity, so the module
        // has to be hosted by an Activity.
        for (String permission : permissions) {
            if (mUniSDKInstance.getContext() != null) {
                Activity mActivity = (Activity) mUniSDKInstance.getContext();
                if (lacksPermission(mActivity, permission)) {
                    PermissionControler.requestPermissions(mActivity, permissions, REQUEST_CODE);
                }
            }
        }
    }
    /**
     * 1.初始化，初始化阿里云
     */
    @UniJSMethod(uiThread = false)
    public void init(JSONObject conf, final UniJSCallback CallProgress,final UniJSCallback CallStatus,final UniJSCallback CallResult){
        // The permission request is not awaited, so client creation continues straight away.
        requestPermissions(permissionsInit);

        // If construction throws, the exception is caught and only its stack trace is read.
        // uploader then keeps its previous value (null on the first init) and the calls below use
        // that value.
        try{
//            创建VODUploadClientImpl
            uploader = new VODUploadClientImpl(mUniSDKInstance.getContext().getApplicationContext());
        }catch (Exception error){
            error.getStackTrace();
        }
//        清空数据
        clearFiles();
//        初始化
        initStart(conf, new OnVodListener() {
            // Each handler wraps an SDK event into JSON and sends it with invokeAndKeepAlive, so
            // the same JS callback can fire for many events. Results go to CallResult, progress
            // goes to CallProgress and lifecycle events go to CallStatus.
            @Override
            public void onUploadSucceed(UploadFileInfo uploadFileInfo, VodUploadResult result) {
                JSONObject data = new JSONObject();
                data.put("fileInfo",uploadFileInfo);
                data.put("result",result);
//                返回上传结果
                JSONObject ret = new JSONObject();
                // Success is reported as status 200 with fileInfo and the SDK result in data.
                // Failure below uses 400, with the SDK code in data and its message as msg.
                ret.put("status",200);
                ret.put("data",data);
                ret.put("msg","success");
                CallResult.invokeAndKeepAlive(ret);
            }

            @Override
            public void onUploadFailed(UploadFileInfo uploadFileInfo, String code, String message) {
                JSONObject data = new JSONObject();
                data.put("fileInfo",uploadFileInfo);
                data.put("code",code);
//                返回上传结果
                JSONObject ret = new JSONObject();
                ret.put("status",400);
                ret.put("data",data);
                ret.put("msg",message);
                CallResult.invokeAndKeepAlive(ret);
            }

            @Override
            public void onUploadProgress(UploadFileInfo uploadFileInfo, long uploadedSize, long totalSize) {
                // Percent is computed in float, left to right: 2,500,000 of 10,000,000 bytes gives
                // 0.25*100 = 25. The int cast truncates, so 99.9 reports 99. When totalSize is 0,
                // the division gives NaN or Infinity, which the cast turns into 0 or
                // Integer.MAX_VALUE.
                int v = (int) (uploadedSize*1.0f / totalSize*100);
                Log.i("TAG", "onUploadProgress: "+v+": "+uploadedSize+"--->"+totalSize);

                JSONObject data = new JSONObject();
                data.put("progress",v);
                data.put("current",uploadedSize);
                data.put("size",totalSize);
//                返回上传进度
                CallProgress.invokeAndKeepAlive(data);
            }

            @Override
            public void onUploadTokenExpired() {
//                返回token过期
                JSONObject ret = new JSONObject();
                // Status codes sent to CallStatus are 104 for token expired, 103 for retry, 102
                // for retry resumed and 101 for started. data is an empty string when the event
                // carries no payload.
                ret.put("status",104);
                ret.put("data","");
                ret.put("msg","tokenExpired");
                CallStatus.invokeAndKeepAlive(ret);
            }

            @Override
            public void onUploadRetry(String code, String message) {
                JSONObject data = new JSONObject();
                data.put("code",code);
//                返回重试
                JSONObject ret = new JSONObject();
                ret.put("status",103);
                ret.put("data",data);
                ret.put("msg",message);
                CallStatus.invokeAndKeepAlive(ret);
            }

            @Override
            public void onUploadRetryResume() {
//                返回重试恢复
                JSONObject ret = new JSONObject();
                ret.put("status",102);
                ret.put("data","");
                ret.put("msg","resume");
                CallStatus.invokeAndKeepAlive(ret);
            }

            @Override
            public void onUploadStarted(UploadFileInfo uploadFileInfo) {
                JSONObject data = new JSONObject();
                data.put("fileInfo",uploadFileInfo);
//                返回开始
                JSONObject ret = new JSONObject();
                ret.put("status",101);
                ret.put("data",data);
                ret.put("msg","started");
                CallStatus.invokeAndKeepAlive(ret);
            }
        });
    }
    /**
     * * 2.设置uploadToke
     * @param conf
     * @param listener
     */
    public void initStart(JSONObject conf,OnVodListener listener){
//        获取模式 sts / voucher
        String types = "voucher";
        // Any type other than "sts", including a missing key, takes the voucher path.
        if (conf.containsKey("type")){
            types = conf.getString("type");
        }

        // A separate copy is needed because types is reassigned above, and the anonymous callback
        // can only capture effectively final locals.
        String finalType  = types;
//        AccessKeyId:授权参数 账号
        String AccessKeyId = "";
        if (conf.containsKey("accessKeyId")){
            AccessKeyId = conf.getString("accessKeyId");
        }
//        AccessKeySecret:授权参数 密钥
        String AccessKeySecret = "";
        if (conf.containsKey("accessKeySecret")){
            AccessKeySecret = conf.getString("accessKeySecret");
        }

        String SecretToken = "";
//        SecretToken:授权参数 token
        if (conf.containsKey("secretToken")){
            SecretToken = conf.getString("secretToken");
        }

        String expireTime = "";
//        expireTime:授权参数 到期时间
        if (conf.containsKey("expireTime")){
            expireTime = conf.getString("expireTime");
        }

//        uploadAuth:授权
        String uploadAuth = "";
        if (conf.containsKey("uploadAuth")){
            uploadAuth = conf.getString("uploadAuth");
        }
//        uploadAddress:上传地址
        String uploadAddress = "";
        if (conf.containsKey("uploadAddress")){
            uploadAddress = conf.getString("uploadAddress");
        }

        // Copied for the same capture rule as finalType. These values are fixed when init runs,
        // and updateToken does not replace them.
        String finalUploadAuth = uploadAuth;
        String finalUploadAddress = uploadAddress;
        // Passes every SDK event on to listener unchanged, except onUploadStarted, which first
        // attaches credentials.
        VODUploadCallback callback = new VODUploadCallback() {
            @Override
            public void onUploadSucceed(UploadFileInfo uploadFileInfo, VodUploadResult result) {
                listener.onUploadSucceed(uploadFileInfo,result);
            }

            @Override
            public void onUploadFailed(UploadFileInfo uploadFileInfo, String code, String message) {
                listener.onUploadFailed(uploadFileInfo,code,message);
            }
//        上传进度
            @Override
            public void onUploadProgress(UploadFileInfo uploadFileInfo, long uploadedSize, long totalSize) {
                listener.onUploadProgress(uploadFileInfo,uploadedSize,totalSize);
            }
//        STS
            @Override
            public void onUploadTokenExpired() {
                listener.onUploadTokenExpired();
            }
//        STS
            @Override
            public void onUploadRetry(String code, String message) {
                listener.onUploadRetry(code,message);
            }
//        STS
            @Override
            public void onUploadRetryResume() {
                listener.onUploadRetryResume();
            }
//        上传开始 非sts模式先设置 uploadAuthAndAddress
            @Override
            public void onUploadStarted(UploadFileInfo uploadFileInfo) {
                // In voucher mode, each file is given the uploadAuth and uploadAddress captured at
                // init when it starts, before listener hears of the start. In sts mode the client
                // already received the token in init.
                if (!finalType.equals("sts")){
                    uploader.setUploadAuthAndAddress(uploadFileInfo, finalUploadAuth, finalUploadAddress);
                }
                listener.onUploadStarted(uploadFileInfo);
            }
        };
        // Missing credential keys are passed as empty strings. Client init runs first; the
        // optional settings below are applied afterwards, and each one is skipped when its key is
        // absent.
        if (finalType.equals("sts")){
            uploader.init(AccessKeyId,AccessKeySecret,SecretToken,expireTime,callback);

        }else {
            uploader.init(callback);
        }

//        region:区域 可选
        if (conf.containsKey("region")){
           setRegion(conf.getString("region"));
        }

//        设置可选上传存储空间
        if (conf.containsKey("bucket")){
            setBucket(conf.getString("bucket"));
        }
//        设置请求SDK配置信息
        if (conf.containsKey("vodHttpConfig")){
            setVodHttpClientConfig(conf.getJSONObject("vodHttpConfig"));
        }

//        设置分块大小
        if (conf.containsKey("partSize")){
            // getIntValue reads an int, which is widened to the long that setPartSize takes.
            setPartSize(conf.getIntValue("partSize"));
        }
    }


    /**
     * 3.更新 token
     */
    @UniJSMethod(uiThread = false)
    public void updateToken(JSONObject conf){
//        获取模式 sts / voucher
        String types = "voucher";
        // Parses the same keys as initStart except uploadAddress, because voucher mode here calls
        // only resumeWithAuth.
        if (conf.containsKey("type")){
            types = conf.getString("type");
        }

//        AccessKeyId:授权参数 账号
        String AccessKeyId = "";
        if (conf.containsKey("accessKeyId")){
            AccessKeyId = conf.getString("accessKeyId");
        }
//        AccessKeySecret:授权参数 密钥
        String AccessKeySecret = "";
        if (conf.containsKey("accessKeySecret")){
            AccessKeySecret = conf.getString("accessKeySecret");
        }

        String SecretToken = "";
//        SecretToken:授权参数 token
        if (conf.containsKey("secretToken")){
            SecretToken = conf.getString("secretToken");
        }

        String expireTime = "";
//        expireTime:授权参数 到期时间
        if (conf.containsKey("expireTime")){
            expireTime = conf.getString("expireTime");
        }

//        uploadAuth:授权
        String uploadAuth = "";
        if (conf.containsKey("uploadAuth")){
            uploadAuth = conf.getString("uploadAuth");
        }
//        更新授权信息
        if (types.equals("sts")){
            // STS mode resumes with the four token values; any other type resumes with uploadAuth
            // alone.
            uploader.resumeWithToken(AccessKeyId,AccessKeySecret,SecretToken,expireTime);
        }else {
            uploader.resumeWithAuth(uploadAuth);
        }
    }

    /**
     * 3.设置服务地址
     */
    public void setRegion(String region){
        uploader.setRegion(region);
    }

    /**
     * 4.指定存储位置
     */
    public void setBucket(String bucket){
        uploader.setStorageLocation(bucket);
    }

    /**
     * 5.设置请求SDK配置信息
     */
    public void setVodHttpClientConfig(JSONObject param){
        // The defaults of 5 retries and 15000 for both timeouts apply to any key that param lacks.
        int maxRetry = 5;
        int connect = 15000;
        int socket = 15000;
        if (param.containsKey("maxRetry")){
//            重试次数
            maxRetry = param.getIntValue("maxRetry");
        }
        if (param.containsKey("connect")){
            //        链接超时时间
            connect = param.getIntValue("connect");
        }
        if (param.containsKey("socket")){
//        接口访问超时时间
            socket = param.getIntValue("socket");
        }

        // The three values go through the SDK builder, and the built config is passed to the
        // client.
        VodHttpClientConfig config = new VodHttpClientConfig.Builder()
                .setMaxRetryCount(maxRetry)
                .setConnectionTimeout(connect)
                .setSocketTimeout(socket)
                .build();

        uploader.setVodHttpClientConfig(config);
    }
    /**
     * 回调
     */
    public interface OnVodListener{
        /**
         * Mirrors the VODUploadCallback methods one for one, so initStart can relay SDK events to
         * whatever handler init supplies.
         */
        void onUploadSucceed(UploadFileInfo uploadFileInfo, VodUploadResult result);
        void onUploadFailed(UploadFileInfo uploadFileInfo, String code, String message);
        void onUploadProgress(UploadFileInfo uploadFileInfo, long uploadedSize, long totalSize);
        void onUploadTokenExpired();
        void onUploadRetry(String code, String message);
        void onUploadRetryResume();
        void onUploadStarted(UploadFileInfo uploadFileInfo);
    }

    /**
     * 6.设置分块大小
     */
    public void setPartSize(long partSize){
        uploader.setPartSize(partSize);
    }
    /**
     * 1.添加文件
     */
    @UniJSMethod(uiThread = false)
    public void addFile(JSONObject param){
        // A missing filePath means an empty path is passed to addFile. title, desc, cateId and
        // tags are set only when present.
        VodInfo info = new VodInfo();
        String filePath = "";
        if (param.containsKey("filePath")){
            filePath = param.getString("filePath");
        }
        if (param.containsKey("title")){
            info.setTitle(param.getString("title"));
        }
        if (param.containsKey("desc")){
            info.setDesc(param.getString("desc"));
        }
        if (param.containsKey("cateId")){
            info.setCateId(param.getIntValue("cateId"));
        }
        if (param.containsKey("tags")) {
            // tags is read as one string and wrapped in a one-element list, so "a,b" stays a
            // single tag.
            info.setTags(Collections.singletonList(param.getString("tags")));
        }
        uploader.addFile(filePath, info);
    }

    /**
     * 2.开始
     */
    @UniJSMethod(uiThread = false)
    public void start(){
        uploader.start();
    }

    /**
     * 2.停止/暂停 传入数组可停止指定文件 默认0
     */
    @UniJSMethod(uiThread = false)
    public void pause(int ...index){
        // Only the first vararg is used. No argument means index 0, and extra indices are ignored.
        // The chosen index goes to cancelFile.
        int p = 0;
        if (index !=null && index.length != 0){
            p = index[0];
        }
        uploader.cancelFile(p);
    }

    /**
     * 2.停止/暂停 停止全部文件
     */
    @UniJSMethod(uiThread = false)
    public void pauseAll(){
        // Delegates to the client-wide pause; resumeAll and stopAll likewise call resume and stop
        // on the whole client.
        uploader.pause();
    }

    /**
     * 3.恢复上传 传入数组可恢复指定文件 默认0
     */
    @UniJSMethod(uiThread = false)
    public void resume(int ...index){
        int p = 0;
        if (index !=null && index.length != 0){
            p = index[0];
        }
        // Uses the same index rule as pause and passes the index to resumeFile.
        uploader.resumeFile(p);
    }

    /**
     * 3.恢复上传 恢复全部文件
     */
    @UniJSMethod(uiThread = false)
    public void resumeAll(){
        uploader.resume();
    }
    /**
     * 4.取消上传 传入数组可取消指定文件 默认0
     */
    @UniJSMethod(uiThread = false)
    public void stop(int ...index){
        int p = 0;
        if (index !=null && index.length != 0){
            p = index[0];
        }
        // Uses the same index rule and passes the index to deleteFile. deleteFile below does the
        // same, but takes a required index.
        uploader.deleteFile(p);
    }

    /**
     * 4.取消上传 取消全部文件
     */
    @UniJSMethod(uiThread = false)
    public void stopAll(){
        uploader.stop();
    }

    /**
     * 4.取消上传 取消指定文件
     */
    @UniJSMethod(uiThread = false)
    public void deleteFile(int index){
        uploader.deleteFile(index);
    }

    /**
     * 5.清空数据
     */
    @UniJSMethod(uiThread = false)
    public void clearFiles(){
        // init calls this right after creating the client, so every init begins with an empty
        // queue.
        uploader.clearFiles();
    }

    /**
     * 6.获取任务
     */
    @UniJSMethod(uiThread = false)
    public List<UploadFileInfo> listFiles(){
        // Any exception, including one from a null uploader, gives an empty list, which getStatus
        // turns into "error".
        try {
            return uploader.listFiles();
        }catch (Exception e){
            return new ArrayList<>();
        }

    }

    /**
     * 8.获取单个状态
     */
    @UniJSMethod(uiThread = false)
    public String getStatus(int... index){
        List<UploadFileInfo> list = listFiles();
        // Logs the array reference, not its contents.
        Log.i("TAG", "getAStatus: "+index);
        int p = 0;
        if (index != null &&index.length != 0){
           p = index[0];
        }
        // An index at or beyond the list size, for example 2 with two files queued, falls through
        // to "error", as does a status not matched below.
        if (list.size() > p){
            UploadFileInfo info = list.get(p);
            // Each UploadStateType constant maps to a lowercase string that the JS side compares
            // against.
            if(info.getStatus() == UploadStateType.INIT) {
                // 上传初始化
                return "init";
            } else if(info.getStatus() == UploadStateType.UPLOADING) {
                // 上传中,获取进度
                return "uploading";
            } else if(info.getStatus() == UploadStateType.CANCELED) {
                // 取消上传
                return "canceled";
            } else if(info.getStatus() == UploadStateType.PAUSED) {
                // 上传暂停
                return "paused";
            } else if(info.getStatus() == UploadStateType.SUCCESS) {
                // 上传成功
                return "success";
            }else if(info.getStatus() == UploadStateType.PAUSING) {
                // 上传暂停中
                return "pausing";
            }else if(info.getStatus() == UploadStateType.DELETED) {
                // 上传文件已删除
                return "deleted";
            }else if(info.getStatus() == UploadStateType.FAIlURE) {
                // 上传失败
                return "failure";
            }
        }
        return "error";
    }

    /**
     * 8.获取全部状态
     */
    @UniJSMethod(uiThread = false)
    public String getAllStatus(){
        try{
            // The client-wide state is mapped to strings the same way. An exception, such as the
            // one from a null client, is swallowed and reported as "error".
            VodUploadStateType type = uploader.getStatus();
            if(type == VodUploadStateType.INIT) {
                // 初始化状态
                return "init";
            } else if(type == VodUploadStateType.STARTED) {
                // 开始
                return "started";
            } else if(type == VodUploadStateType.GETVODAUTH) {
                // 获取uploadauth
                return "getvodauth";
            } else if(type == VodUploadStateType.STOPED) {
                // 上传停止
                return "stoped";
            } else if(type == VodUploadStateType.PAUSED) {
                // 上传暂停
                return "paused";
            } else if(type == VodUploadStateType.FINISHED) {
                // 上传结束
                return "finished";
            } else if(type == VodUploadStateType.FAIlURE) {
                // 上传失败
                return "failure";
            }
        }catch (Exception e){

        }
        return "error";
    }

    /**
     * True for a null array or one with no elements.
     */
    public static boolean isJsonArrayEmpty(JSONArray conf){
        if (conf == null || conf.isEmpty()){
            return true;
        }else {
            return false;
        }
    }

    /**
     * True for a null object or one with no keys.
     */
    public static boolean isJsonObjectEmpty(JSONObject conf){
        if (conf == null || conf.isEmpty()){
            return true;
        }else {
            return false;
        }
    }

    /**
     * Whitespace-only strings count as empty, as do null and "".
     */
    public static boolean isStrEmpty(String str) {
        return str == null || str.length() == 0 || str.trim().length() == 0;
    }

    /**
     * Treats 0 as empty, so a real value of zero cannot be told apart from an unset one.
     */
    public static boolean isIntEmpty(int conf){
        if (conf == 0){
            return true;
        }else {
            return false;
        }
    }
}
