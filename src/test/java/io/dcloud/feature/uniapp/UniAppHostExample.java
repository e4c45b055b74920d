// The example host: loads both modules and calls their methods as a uni-app page would, printing every callback.
package io.dcloud.feature.uniapp;

import com.alibaba.fastjson.JSONObject;
import com.obronix.plugin.aliyun.videodemand.VideoMandUploadModule;
import com.ralvodex.uniplugin_screen.ScreenModule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class UniAppHostExample {
    @Test
    public void run() throws Exception {
        UniAppHost host = new UniAppHost();
        // Outputs go to target/example under the working directory and are kept after the run.
        File dir = new File("target/example").getAbsoluteFile();
        dir.mkdirs();

        VideoMandUploadModule upload = host.load(new VideoMandUploadModule());
        File video = new File(dir, "clip.mp4");
        // A zero-filled file of 3 MiB plus 100 bytes; no partSize is set, so the default of the
        // module applies.
        Files.write(video.toPath(), new byte[3 * 1024 * 1024 + 100]);
        UniAppHost.Callback result = new UniAppHost.Callback("upload result");
        upload.init(JSONObject.parseObject("{type:'voucher',uploadAuth:'auth',uploadAddress:'address'}"),
                new UniAppHost.Callback("upload progress"), new UniAppHost.Callback("upload status"), result);
        upload.addFile(new JSONObject().fluentPut("filePath", video.getPath()).fluentPut("title", "clip")
                .fluentPut("desc", "an example").fluentPut("cateId", 1).fluentPut("tags", "example"));
        upload.start();
        // Waits up to 10 s for the result of the upload, so getAllStatus is printed after it.
        result.next();
        System.out.println("getAllStatus: " + upload.getAllStatus());

        ScreenModule screen = host.load(new ScreenModule());
        screen.screenCaptureWithPath(new JSONObject().fluentPut("imagePath", dir.getPath()).fluentPut("imageName", "shot.png")
                .fluentPut("saveToAlbum", true), new UniAppHost.Callback("screenshot"));
        // One grant answers the permission request of the screenshot.
        host.grantPermissions(screen);

        UniAppHost.Callback record = new UniAppHost.Callback("record");
        screen.starScreenRecord(new JSONObject().fluentPut("path", dir.getPath()).fluentPut("videoName", "record.mp4"), record);
        host.grantPermissions(screen);
        host.consent(screen);
        // Finishes right after consent; the record callback receives both the start reply and the
        // finish reply.
        screen.finshScreenRecord(record);

        UniAppHost.Callback service = new UniAppHost.Callback("record in service");
        screen.starScreenRecordSec(new JSONObject().fluentPut("path", dir.getPath()).fluentPut("videoName", "service.mp4")
                .fluentPut("isMicrophone", true), service);
        host.grantPermissions(screen);
        host.consent(screen);
        // Runs the start command of the service, which begins the service recording.
        host.deliverServiceIntent();
        // stopRecording is a uiThread = false method: the runtime calls it off the main thread, and it waits for the service
        Thread js = new Thread(() -> screen.stopRecording(service));
        js.start();
        // deliverServiceIntent polls up to 5 s for the stop intent the js thread sends, and
        // running that intent wakes the thread; join has no timeout, so the test would hang if the
        // thread never woke.
        host.deliverServiceIntent();
        js.join();
        // Called last, once every recording has ended.
        screen.onActivityDestroy();
    }
}
