// Stand-in for the uni-app host, under Robolectric: it does what the host, the user and the system do for a module.
package io.dcloud.feature.uniapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class UniAppHost {
    /**
     * One real Activity per host, set up through resume.
     */
    public final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private ServiceController<? extends Service> service;

    /** Creates the module's page instance around the Activity, as the host does when it loads a module. */
    public <T extends UniModule> T load(T module) {
        module.mUniSDKInstance = new UniSDKInstance(activity);
        return module;
    }

    /** The user grants the permissions the module asked for, and the host forwards the result. */
    public void grantPermissions(UniModule module) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // The grant is also recorded in the application, so later permission checks see it. The
        // zeroed array reads as PERMISSION_GRANTED (0) for each permission.
        shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
        module.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[request.requestedPermissions.length]);
    }

    /** The user refuses the permissions the module asked for, and the host forwards the result. */
    public void denyPermissions(UniModule module) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, PackageManager.PERMISSION_DENIED);
        module.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }

    /** The user agrees to the screen capture that the module asked for, and the host forwards the grant. */
    public void consent(UniModule module) {
        consent(module, new Binder());
    }

    /** As consent(module), with the system's projection behind the grant. */
    public void consent(UniModule module, IBinder projection) {
        // Takes the request out of the queue, unlike peek, so the next consent sees the next
        // request.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        Bundle grant = new Bundle();
        // getMediaProjection reads the projection binder from this extra.
        grant.putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", projection);
        module.onActivityResult(request.requestCode, Activity.RESULT_OK, new Intent().putExtras(grant));
    }

    /** The system hands the intent that the module sent with startForegroundService to its service, waiting for it up to 5 s. */
    public void deliverServiceIntent() throws ClassNotFoundException, InterruptedException {
        Intent intent = shadowOf(activity.getApplication()).getNextStartedService();
        // Polls up to 500 × 10 ms = 5 s, because another thread may start the service. If none
        // comes, intent stays null and the next lines throw.
        for (int i = 0; intent == null && i < 500; i++) {
            Thread.sleep(10);
            intent = shadowOf(activity.getApplication()).getNextStartedService();
        }
        // One controller is reused so that a later stop intent reaches the same service instance
        // and its recorder.
        if (service == null) {
            service = Robolectric.buildService(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class), intent).create();
        }
        service.withIntent(intent).startCommand(0, 1);
        // Runs posted main-thread work, such as the broadcast that reports a started recording.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A page's callback: prints each payload as JSON and keeps it; like the runtime's, it is released by invoke. */
    public static class Callback implements UniJSCallback {
        private final String name;
        private final BlockingQueue<JSONObject> payloads = new LinkedBlockingQueue<>();
        private volatile boolean released;

        public Callback(String name) {
            this.name = name;
        }

        @Override
        public void invoke(Object data) {
            invokeAndKeepAlive(data);
            // After invoke, later payloads are dropped without notice.
            released = true;
        }

        @Override
        public void invokeAndKeepAlive(Object data) {
            if (released) {
                return;
            }
            System.out.println(name + ": " + JSON.toJSONString(data));
            // Payloads must be JSONObject. Anything else throws ClassCastException on the caller's
            // thread.
            payloads.add((JSONObject) data);
        }

        /** The next payload, waiting for it up to 10 s; null when none came. */
        public JSONObject next() throws InterruptedException {
            // Callers that read from the result fail with NullPointerException after the 10 s
            // timeout.
            return payloads.poll(10, TimeUnit.SECONDS);
        }
    }
}
