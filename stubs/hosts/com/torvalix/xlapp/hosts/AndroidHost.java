/*
 * Host glue: makes Robolectric behave like the phone the app runs on. Robolectric answers
 * bindService with a null binder unless told which service to hand out, so the app's own bound
 * services are created here and handed to every bindService call for them.
 */
package com.torvalix.xlapp.hosts;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;

import com.torvalix.xlapp.service.BluetoothLeService;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;

public final class AndroidHost {

    private AndroidHost() {
    }

    /** Creates each bound service the app uses and lets bindService reach it for real. */
    public static void bindServicesForReal(Application app) {
        bind(app, BluetoothLeService.class);
    }

    private static void bind(Application app, Class<? extends Service> type) {
        Intent intent = new Intent(app, type);
        Service service = Robolectric.buildService(type, intent).create().get();
        Shadows.shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, type), service.onBind(intent));
    }
}
