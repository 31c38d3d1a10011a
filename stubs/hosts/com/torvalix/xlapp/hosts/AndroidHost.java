/*
 * Host glue: makes Robolectric behave like the phone the app runs on: a device with Bluetooth LE,
 * bound services that are really created, and started services that really run.
 */
package com.torvalix.xlapp.hosts;

import android.Manifest;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;

import com.torvalix.xlapp.chart.db.DBHelper;
import com.torvalix.xlapp.chart.services.MessageResponseAgent;
import com.torvalix.xlapp.chart.services.MessageService;
import com.torvalix.xlapp.map.fragments.MapFragment;
import com.torvalix.xlapp.service.BluetoothLeService;
import com.torvalix.xlapp.service.GpsService;
import com.torvalix.xlapp.service.ComService;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowEnvironment;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.concurrent.ScheduledThreadPoolExecutor;

public final class AndroidHost {

    private static final Map<String, Service> started = new HashMap<String, Service>();

    private AndroidHost() {
    }

    /** A phone with Bluetooth LE and a mounted SD card, its location and storage permissions granted. */
    public static void setUpPhone(Application app) {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Shadows.shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        started.clear();
        forgetChatDatabase();
        forgetProcessSingletons();
        forgetRecording();
        // the phone plays any sound the app hands it (3 s long)
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        bindServicesForReal(app);
    }

    /**
     * A new phone starts a new process: the chat database helper, which lives as long as the
     * process, must not carry the last run's database over.
     */
    public static void forgetChatDatabase() {
        try {
            Field field = DBHelper.class.getDeclaredField("helper");
            field.setAccessible(true);
            DBHelper helper = (DBHelper) field.get(null);
            if (helper != null) {
                helper.getDBUtils().close();
                field.set(null, null);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * A new phone starts a new process: the radio link (ComService) and the response agent, which
     * live as long as the process, must not carry the last run's context, link, queue and timers.
     */
    public static void forgetProcessSingletons() {
        try {
            Field agent = MessageResponseAgent.class.getDeclaredField("agent");
            agent.setAccessible(true);
            agent.set(null, null);
            ComService.romVer = -1;
            ComService.SOS_U_ID = -1;
            ComService.UPDATE_ROM_LOCK = false;
            GpsService.location = null;
            GpsService.useTotal = 0;
            for (String name : new String[] { "lastLatLng", "lastKnownLocation" }) {
                Field last = GpsService.class.getDeclaredField(name);
                last.setAccessible(true);
                last.set(null, null);
            }
            Field field = ComService.class.getDeclaredField("instance");
            field.setAccessible(true);
            ComService com = (ComService) field.get(null);
            if (com != null) {
                Field queue = ComService.class.getDeclaredField("timerQueue");
                queue.setAccessible(true);
                ((ScheduledThreadPoolExecutor) queue.get(com)).shutdownNow();
                Field battery = ComService.class.getDeclaredField("timerBattery");
                battery.setAccessible(true);
                ((Timer) battery.get(com)).cancel();
                field.set(null, null);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * A new phone starts a new process: the map's recording state and the last fix, which live as
     * long as the process, start over (an unfinished track is picked up again from its stored id).
     */
    public static void forgetRecording() {
        MapFragment.mState = MapFragment.STATE_CODE.normal;
        MapFragment.mTraceDbId = -1;
        MapFragment.mMi = 0;
        MapFragment.mLineCount = 0;
        GpsService.location = null;
    }

    /** Creates each bound service the app uses and lets bindService reach it for real. */
    public static void bindServicesForReal(Application app) {
        bind(app, BluetoothLeService.class);
        bind(app, MessageService.class);
    }

    private static void bind(Application app, Class<? extends Service> type) {
        Intent intent = new Intent(app, type);
        Service service = Robolectric.buildService(type, intent).create().get();
        Shadows.shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, type), service.onBind(intent));
    }

    /** Runs the services the app has asked startService for since the last call. */
    @SuppressWarnings("unchecked")
    public static void runStartedServices(Application app) throws ClassNotFoundException {
        Intent intent;
        while ((intent = Shadows.shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            Service service = started.get(name);
            if (service == null) {
                Class<? extends Service> type = (Class<? extends Service>) Class.forName(name);
                service = Robolectric.buildService(type, intent).create().get();
                started.put(name, service);
            }
            service.onStartCommand(intent, 0, 1);
        }
    }
}
