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

import com.torvalix.xlapp.chart.db.DBHelper;
import com.torvalix.xlapp.chart.services.MessageResponseAgent;
import com.torvalix.xlapp.chart.services.MessageService;
import com.torvalix.xlapp.service.BluetoothLeService;
import com.torvalix.xlapp.service.ComService;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.concurrent.ScheduledThreadPoolExecutor;

public final class AndroidHost {

    private static final Map<String, Service> started = new HashMap<String, Service>();

    private AndroidHost() {
    }

    /** A phone with Bluetooth LE, its location and storage permissions granted. */
    public static void setUpPhone(Application app) {
        Shadows.shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        started.clear();
        forgetChatDatabase();
        forgetProcessSingletons();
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
     * live as long as the process and hold the last run's context, start afresh too.
     */
    public static void forgetProcessSingletons() {
        try {
            Field agent = MessageResponseAgent.class.getDeclaredField("agent");
            agent.setAccessible(true);
            agent.set(null, null);
            Field instance = ComService.class.getDeclaredField("instance");
            instance.setAccessible(true);
            ComService com = (ComService) instance.get(null);
            if (com != null) {
                // The old process ends: its queue's timer and its battery timer stop with it.
                ((ScheduledThreadPoolExecutor) field(com, "timerQueue")).shutdownNow();
                ((Timer) field(com, "timerBattery")).cancel();
                try {
                    com.release();
                } catch (RuntimeException e) {
                    // its receiver and binding belonged to the last phone
                }
                instance.set(null, null);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Object field(Object o, String name) throws ReflectiveOperationException {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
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
