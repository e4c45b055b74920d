// Stand-in for the uni-app runtime: the page instance that hosts a module.
package io.dcloud.feature.uniapp;

import android.content.Context;

public class UniSDKInstance {
    private final Context context;

    public UniSDKInstance(Context context) {
        this.context = context;
    }

    /** The Activity hosting the module. */
    public Context getContext() {
        return context;
    }
}
