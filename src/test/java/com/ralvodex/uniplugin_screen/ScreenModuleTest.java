/*
 * Exercises ScreenModule under Robolectric, with UniAppHost acting as the user and the system. The
 * host grants or denies the permission request the module made last, consents to screen capture
 * and delivers the intents the module sends to ScreenCaptureService. Replies arrive on one
 * callback, are read in order and are keyed by their code string. The recording tests check that
 * each way of ending a recording (finish, cancel, stop, a failing stop, activity destroy, the
 * service stop) frees the module for the next startRecording, which expects 201 again.
 */
package com.ralvodex.uniplugin_screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaRecorder;
import android.os.Binder;
import android.os.Parcel;
import android.provider.MediaStore;
import android.view.WindowManager;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.UniAppHost;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowMediaRecorder;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ScreenModuleTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final UniAppHost host = new UniAppHost();
    private final ScreenModule module = host.load(new ScreenModule());
    private final UniAppHost.Callback callback = new UniAppHost.Callback("screen");

    private JSONObject recording(String videoName) {
        return new JSONObject().fluentPut("path", folder.getRoot().getPath()).fluentPut("videoName", videoName);
    }

    private ShadowContentResolver.InsertStatement albumInsert() {
        return shadowOf(host.activity.getContentResolver()).getInsertStatements().get(0);
    }

    private String code() throws InterruptedException {
        return callback.next().getString("code");
    }

    /** Starts a recording in the module: permissions (request 99), then consent (request 22). */
    private void startRecording(String videoName) throws InterruptedException {
        module.starScreenRecord(recording(videoName), callback);
        // Each entry point is expected to ask with its own request code: 99 here, 100 for
        // screenshots and 101 for recording through the service.
        assertEquals(99, shadowOf(host.activity).getLastRequestedPermission().requestCode);
        host.grantPermissions(module);
        assertEquals(ScreenModule.SCREEN_RECORD_REQUEST, shadowOf(host.activity).peekNextStartedActivityForResult().requestCode);
        host.consent(module);
        assertEquals("201", code());
    }

    @Test
    public void removePathDeletesTheFile() throws Exception {
        File file = folder.newFile();
        // removePath replies true after deleting the file and false for an empty path.
        module.removePath(file.getPath(), callback);
        assertTrue(callback.next().getBooleanValue("result"));
        assertFalse(file.exists());
        module.removePath("", callback);
        assertFalse(callback.next().getBooleanValue("result"));
    }

    @Test
    public void preventionBlocksCaptureUntilTurnedOff() throws Exception {
        module.openPreventScreenRecording();
        // FLAG_SECURE on the window marks the protection, and while it is set each of the three
        // capture entry points replies 400.
        assertTrue((host.activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);
        module.screenCaptureWithPath(new JSONObject(), callback);
        assertEquals("400", code());
        module.starScreenRecord(recording("a.mp4"), callback);
        assertEquals("400", code());
        module.starScreenRecordSec(recording("a.mp4"), callback);
        assertEquals("400", code());

        module.offPreventScreenRecording();
        assertEquals(0, host.activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE);
    }

    /** A recorder whose stop fails, as a real one does when it has no data yet. */
    @Implements(MediaRecorder.class)
    public static class StopFails extends ShadowMediaRecorder {
        @Implementation
        @Override
        protected void stop() {
            // Every stop on a shadowed MediaRecorder throws, so the cleanup in the module must
            // survive the exception.
            throw new RuntimeException("stop failed");
        }
    }

    @Test
    public void screenshotIsWrittenOnceStorageIsGranted() throws Exception {
        String dir = folder.getRoot().getPath();
        JSONObject shot = new JSONObject().fluentPut("imagePath", dir).fluentPut("imageName", "shot.png").fluentPut("saveToAlbum", true);
        module.screenCaptureWithPath(shot, callback);
        assertEquals(100, shadowOf(host.activity).getLastRequestedPermission().requestCode);
        // A denied storage permission makes the screenshot reply 400.
        host.denyPermissions(module);
        assertEquals("400", code());

        module.screenCaptureWithPath(shot, callback);
        host.grantPermissions(module);
        JSONObject reply = callback.next();
        assertEquals("200", reply.getString("code"));
        // The reply carries the path of the written file, and saveToAlbum produced one insert into
        // the external images collection.
        assertTrue(new File(reply.getString("path")).length() > 0);
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, albumInsert().getUri());

        // The permission is already granted to the application, so these calls need no host step;
        // an empty imagePath or imageName is expected to give 400.
        module.screenCaptureWithPath(new JSONObject().fluentPut("imagePath", "").fluentPut("imageName", "shot.png"), callback);
        assertEquals("400", code());
        module.screenCaptureWithPath(new JSONObject().fluentPut("imagePath", dir).fluentPut("imageName", ""), callback);
        assertEquals("400", code());
    }

    @Test
    public void recordingInTheModule() throws Exception {
        startRecording("record.mp4");
        // A second start while one is running is expected to reply 401 and leave the first
        // recording intact.
        module.starScreenRecord(recording("other.mp4"), callback);
        assertEquals("401", code());
        module.finshScreenRecord(callback);
        JSONObject reply = callback.next();
        assertEquals("200", reply.getString("code"));
        // The finished file sits at the path and name given at start, reported as an absolute
        // path.
        assertEquals(new File(folder.getRoot(), "record.mp4").getAbsolutePath(), reply.getString("path"));
        assertTrue(new File(reply.getString("path")).exists());

        startRecording("again.mp4");
        module.cancelScreenRecord();
        startRecording("third.mp4");
        module.finshScreenRecord(callback);
        assertEquals("200", code());

        // Without videoName the start is expected to fail with 400.
        module.starScreenRecord(new JSONObject().fluentPut("path", folder.getRoot().getPath()), callback);
        assertEquals("400", code());

        // the system refuses the projection
        module.starScreenRecord(recording("refused.mp4"), callback);
        host.grantPermissions(module);
        // This binder answers every transaction by writing a SecurityException into the reply, so
        // the first call the projection makes on it throws inside the module.
        host.consent(module, new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
                reply.writeException(new SecurityException("Media projections require a foreground service"));
                return true;
            }
        });
        assertEquals("400", code());
    }

    @Test
    @Config(shadows = StopFails.class)
    public void aRecordingWhoseStopFailsIsFreed() throws Exception {
        startRecording("short.mp4");
        // The test passes only if the next start reaches 201, that is, if stopScreenRecord
        // released the recorder although its stop threw.
        module.stopScreenRecord();
        startRecording("next.mp4");
    }

    @Test
    public void recordingThroughTheService() throws Exception {
        module.starScreenRecordSec(recording("service.mp4").fluentPut("isMicrophone", true).fluentPut("saveToAlbum", true), callback);
        // The service path asks with request code 101 and then starts the capture consent with
        // SCREEN_CAPTURE_REQUEST.
        assertEquals(101, shadowOf(host.activity).getLastRequestedPermission().requestCode);
        host.grantPermissions(module);
        assertEquals(ScreenModule.SCREEN_CAPTURE_REQUEST, shadowOf(host.activity).peekNextStartedActivityForResult().requestCode);
        host.consent(module);
        // Delivering the start intent runs onStartCommand of the service, after which isRecording
        // must be set and the module must have replied 201.
        host.deliverServiceIntent();
        assertTrue(ScreenCaptureService.isRecording);
        assertEquals("201", code());

        // the album copy and the reply wait until the service has finished the file
        Thread stop = new Thread(() -> module.stopRecording(callback));
        stop.start();
        stop.join(500);
        // join(500) returning while the thread is still alive shows that stopRecording blocks
        // until the service stops.
        assertTrue(stop.isAlive());
        // The second delivery runs the stop intent the module sent, and the notifyAll in the
        // service releases the waiting thread.
        host.deliverServiceIntent();
        JSONObject reply = callback.next();
        assertEquals("200", reply.getString("code"));
        assertEquals(new File(folder.getRoot(), "service.mp4").getAbsolutePath(), reply.getString("path"));
        assertEquals("service.mp4", albumInsert().getContentValues().getAsString(MediaStore.Video.Media.DISPLAY_NAME));
        assertFalse(ScreenCaptureService.isRecording);
    }

    @Test
    public void activityDestroyStopsTheRecording() throws Exception {
        startRecording("record.mp4");
        module.onActivityDestroy();
        // Destroying the activity ends the running recording with a 200 reply and lets a new one
        // start.
        assertEquals("200", code());
        startRecording("next.mp4");
    }
}
