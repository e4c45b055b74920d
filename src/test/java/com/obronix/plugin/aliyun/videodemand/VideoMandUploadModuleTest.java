/*
 * Drives VideoMandUploadModule end to end under Robolectric, feeding it local video files and
 * reading what it reports through its status, result and progress callbacks. Each test inits the
 * module with JSON settings, queues files with addFile and calls start. It then checks the
 * payloads in order with Callback.next and the module's string states with getStatus and
 * getAllStatus. Uploads report from another thread, so state checks that depend on timing go
 * through await. JUnit builds a new instance for each test, so every test gets a fresh module and
 * fresh callbacks.
 */
package com.obronix.plugin.aliyun.videodemand;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.UniAppHost;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.time.Instant;
import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Supplier;

@RunWith(RobolectricTestRunner.class)
public class VideoMandUploadModuleTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final VideoMandUploadModule module = new UniAppHost().load(new VideoMandUploadModule());
    private final UniAppHost.Callback status = new UniAppHost.Callback("status");
    private final UniAppHost.Callback result = new UniAppHost.Callback("result");

    /**
     * The bytes come from a Random seeded with the size, so two files of equal size have identical
     * content; folder.newFile gives each one a new name.
     */
    private File video(int size) throws Exception {
        File file = folder.newFile();
        byte[] bytes = new byte[size];
        new Random(size).nextBytes(bytes);
        Files.write(file.toPath(), bytes);
        return file;
    }

    private void addFile(File file) {
        module.addFile(new JSONObject().fluentPut("filePath", file.getPath()).fluentPut("title", file.getName()));
    }

    /**
     * Polls up to 500 times with 10 ms sleeps, about 5 s in all, then asserts once more so that a
     * timeout fails showing the last value seen.
     */
    private static void await(String expected, Supplier<String> actual) throws InterruptedException {
        for (int i = 0; i < 500 && !expected.equals(actual.get()); i++) {
            Thread.sleep(10);
        }
        assertEquals(expected, actual.get());
    }

    @Test
    public void voucherUploadReportsProgressAndStoresTheFile() throws Exception {
        UniAppHost.Callback progress = new UniAppHost.Callback("progress");
        File video = new File(folder.getRoot(), "clip.mp4");
        // Copies the generated bytes into a file named clip.mp4, so the upload carries that name.
        Files.write(video.toPath(), Files.readAllBytes(video(2500).toPath()));
        module.init(JSONObject.parseObject("{type:'voucher',uploadAuth:'auth',uploadAddress:'address',partSize:1000}"), progress, status, result);
        addFile(video);
        module.start();

        assertEquals(101, status.next().getIntValue("status"));
        // The expected values follow the parts: with partSize 1000 on 2500 bytes, 1000/2500 = 40,
        // 2000/2500 = 80, and the last 500 bytes reach 100.
        assertEquals(40, progress.next().getIntValue("progress"));
        assertEquals(80, progress.next().getIntValue("progress"));
        assertEquals(100, progress.next().getIntValue("progress"));
        JSONObject done = result.next();
        assertEquals(200, done.getIntValue("status"));
        String videoId = done.getJSONObject("data").getJSONObject("result").getString("videoid");
        // The uploaded copy is read from the directory named by the vod.storage system property,
        // under the returned videoid, and it must match the source byte for byte.
        assertArrayEquals(Files.readAllBytes(video.toPath()), Files.readAllBytes(new File(System.getProperty("vod.storage"), videoId + ".mp4").toPath()));
        assertEquals("success", module.getStatus(0));
        await("finished", module::getAllStatus);
    }

    @Test
    public void expiredCredentialsWaitForUpdateToken() throws Exception {
        String later = Instant.now().plusSeconds(3600).toString();
        // The fixed expireTime lies in the past, so the first file is expected to stop with status
        // 104 and getvodauth until updateToken supplies new credentials.
        module.init(JSONObject.parseObject("{type:'sts',accessKeyId:'id',accessKeySecret:'secret',secretToken:'token',expireTime:'2020-01-01T00:00:00Z'}"),
                new UniAppHost.Callback("progress"), status, result);
        addFile(video(10));
        addFile(video(20));
        module.start();
        assertEquals(101, status.next().getIntValue("status"));
        assertEquals(104, status.next().getIntValue("status"));
        assertEquals("getvodauth", module.getAllStatus());
        // The new expireTime is an hour ahead, so the queue resumes, and the second file then
        // needs no further token.
        module.updateToken(JSONObject.parseObject("{type:'sts',accessKeyId:'id',accessKeySecret:'secret',secretToken:'token',expireTime:'" + later + "'}"));
        assertEquals(200, result.next().getIntValue("status"));
        // each file of the queue gets its result
        assertEquals(101, status.next().getIntValue("status"));
        assertEquals(200, result.next().getIntValue("status"));

        // voucher mode with no uploadAuth waits for one too
        module.init(new JSONObject(), new UniAppHost.Callback("progress"), status, result);
        addFile(video(10));
        module.start();
        assertEquals(101, status.next().getIntValue("status"));
        assertEquals(104, status.next().getIntValue("status"));
        module.updateToken(JSONObject.parseObject("{uploadAuth:'auth'}"));
        assertEquals(200, result.next().getIntValue("status"));
    }

    @Test
    public void missingFileFails() throws Exception {
        module.init(JSONObject.parseObject("{uploadAuth:'auth'}"), new UniAppHost.Callback("progress"), status, result);
        addFile(new File(folder.getRoot(), "missing.mp4"));
        module.start();
        JSONObject failed = result.next();
        assertEquals(400, failed.getIntValue("status"));
        // A path that doesn't exist is expected to fail with result status 400 and code
        // FileNotExist, and the overall state is expected to settle on failure.
        assertEquals("FileNotExist", failed.getJSONObject("data").getString("code"));
        await("failure", module::getStatus);
    }

    @Test
    public void queueControlShowsInTheStatus() throws Exception {
        AtomicBoolean first = new AtomicBoolean(true);
        // Pauses the whole queue from inside the first progress report; getAndSet makes this
        // happen only once, and the payload is still recorded first.
        UniAppHost.Callback pauseOnFirstPart = new UniAppHost.Callback("progress") {
            @Override
            public void invokeAndKeepAlive(Object data) {
                super.invokeAndKeepAlive(data);
                if (first.getAndSet(false)) {
                    module.pauseAll();
                }
            }
        };
        module.init(JSONObject.parseObject("{uploadAuth:'auth',partSize:1000}"), pauseOnFirstPart, status, result);
        File video = video(4000);
        addFile(video);
        addFile(video(4000));
        module.start();
        await("paused", module::getStatus);
        assertEquals("paused", module.getAllStatus());
        // The second file never started, so it stays init.
        assertEquals("init", module.getStatus(1));

        // Pausing a single file cancels it, and resume puts it back to init; stop deletes the
        // file.
        module.pause(0);
        assertEquals("canceled", module.getStatus(0));
        module.resume(0);
        assertEquals("init", module.getStatus(0));
        module.stop(1);
        assertEquals("deleted", module.getStatus(1));
        module.resumeAll();
        JSONObject done = result.next();
        assertEquals(200, done.getIntValue("status"));
        // With the second file deleted, the one result is for the path of the first file.
        assertEquals(video.getPath(), done.getJSONObject("data").getJSONObject("fileInfo").getString("filePath"));
        await("finished", module::getAllStatus);
        assertEquals("success", module.getStatus(0));
        module.deleteFile(0);
        assertEquals("deleted", module.getStatus(0));

        // Re-adding the same path queues it as index 2; index 3 holds nothing and reads as error,
        // as index 0 does once clearFiles has emptied the list.
        addFile(video);
        module.stopAll();
        assertEquals("stoped", module.getAllStatus());
        assertEquals("canceled", module.getStatus(2));
        assertEquals("error", module.getStatus(3));
        module.clearFiles();
        assertTrue(module.listFiles().isEmpty());
        assertEquals("error", module.getStatus(0));
    }

    @Test
    public void emptyChecks() {
        assertTrue(VideoMandUploadModule.isJsonArrayEmpty(null));
        assertTrue(VideoMandUploadModule.isJsonArrayEmpty(new JSONArray()));
        assertFalse(VideoMandUploadModule.isJsonArrayEmpty(JSONArray.parseArray("[1]")));
        assertTrue(VideoMandUploadModule.isJsonObjectEmpty(null));
        assertTrue(VideoMandUploadModule.isJsonObjectEmpty(new JSONObject()));
        assertFalse(VideoMandUploadModule.isJsonObjectEmpty(JSONObject.parseObject("{a:1}")));
        assertTrue(VideoMandUploadModule.isStrEmpty(null));
        assertTrue(VideoMandUploadModule.isStrEmpty(""));
        assertTrue(VideoMandUploadModule.isStrEmpty(" \t"));
        // isStrEmpty trims first, so whitespace alone counts as empty; isIntEmpty treats 0 as
        // empty but not -1.
        assertFalse(VideoMandUploadModule.isStrEmpty(" a "));
        assertTrue(VideoMandUploadModule.isIntEmpty(0));
        assertFalse(VideoMandUploadModule.isIntEmpty(-1));
    }
}
