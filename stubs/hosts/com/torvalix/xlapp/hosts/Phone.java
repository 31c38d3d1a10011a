/*
 * Host glue: a phone running the app on Robolectric, driven as a user drives it. It starts the
 * app from the launcher, lets the main looper, the app's background threads and its started
 * services run, and keeps the activity stack as Android does: an activity the app starts is
 * created on top, a finished one is destroyed and its result handed back to the one below.
 */
package com.torvalix.xlapp.hosts;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.TextView;

import com.torvalix.xlapp.StarterActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

public class Phone {

    private final Application app;
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<ActivityController<? extends Activity>>();
    private final List<Integer> requestCodes = new ArrayList<Integer>();
    private final List<Intent> otherApps = new ArrayList<Intent>();
    public final RadioStandIn radio;
    private boolean printScreens;
    /** The phone's clock and real time when it was switched on. */
    private final long startUptime = SystemClock.uptimeMillis();
    private final long startNanos = System.nanoTime();

    private Phone(String locale) throws Exception {
        Locale.setDefault(Locale.forLanguageTag(locale));
        RuntimeEnvironment.setQualifiers("+" + locale.replace("-", "-r"));
        StandInServer.start();
        app = RuntimeEnvironment.getApplication();
        AndroidHost.setUpPhone(app);
        radio = RadioStandIn.switchOn();
    }

    /** A phone in the given locale (e.g. "zh-CN", "en-US"), the app not yet started. */
    public static Phone withLocale(String locale) throws Exception {
        return new Phone(locale);
    }

    /** Prints each screen as it opens: SCREEN class [visible texts]. */
    public Phone printingScreens() {
        printScreens = true;
        return this;
    }

    /** Taps the app's icon: StarterActivity opens, and whatever it leads to within a few seconds. */
    public Phone launch() throws Exception {
        open(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(app, StarterActivity.class), -1);
        return run(Duration.ofSeconds(3));
    }

    public Application app() {
        return app;
    }

    /** The intents the app has sent to other apps (share chooser, viewers, settings), oldest first. */
    public List<Intent> sentToOtherApps() {
        return otherApps;
    }

    /** The activity on top. */
    public Activity current() {
        return stack.get(stack.size() - 1).get();
    }

    /** Lets the phone run for a while of its time, in steps of 100 ms. */
    public Phone run(Duration time) throws Exception {
        for (long t = 0; t < time.toMillis(); t += 100) {
            step();
        }
        return this;
    }

    /** Runs until the activity on top is of the given type, for at most 60 s of real time. */
    public <T extends Activity> T waitFor(Class<T> type) throws Exception {
        waitUntil(() -> type.isInstance(current()));
        return type.cast(current());
    }

    /** Runs until the condition holds, for at most 60 s of real time. */
    public Phone waitUntil(BooleanSupplier condition) throws Exception {
        long end = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("still on " + current().getClass().getSimpleName() + ", toast: " + lastToast());
            }
            step();
        }
        return this;
    }

    /** Runs until the app shows a toast, and returns its text. */
    public String waitForToast() throws Exception {
        waitUntil(() -> lastToast() != null);
        return lastToast();
    }

    private void step() throws Exception {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // The app's own threads (radio writer, AsyncTask, HTTP) work in real time: the phone's
        // clock does not run ahead of it, so the app's timeouts hold as on a phone.
        long ahead = SystemClock.uptimeMillis() - startUptime - (System.nanoTime() - startNanos) / 1000000;
        Thread.sleep(Math.max(10, ahead));
        radio.advertise();
        AndroidHost.runStartedServices(app);
        ShadowActivity.IntentForResult next;
        while (!stack.isEmpty() && (next = shadowOf(current()).getNextStartedActivityForResult()) != null) {
            open(next.intent, next.requestCode);
        }
        for (int i = stack.size() - 1; i >= 0; i--) {
            Activity a = stack.get(i).get();
            if (a.isFinishing() && !a.isDestroyed()) {
                close(i);
            }
        }
    }

    private void open(Intent intent, int requestCode) throws Exception {
        // An implicit intent counts as another app's even when the app's own manifest has an
        // activity that matches it, where Android would resolve it to that activity.
        if (intent.getComponent() == null) {
            // for another app (a chooser, a viewer, the installer): it does not run here;
            // shadowOf(app).getNextStartedActivity() still has it
            otherApps.add(intent);
            return;
        }
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityInfo info = app.getPackageManager().getActivityInfo(intent.getComponent(), PackageManager.GET_META_DATA);
        // With FLAG_ACTIVITY_CLEAR_TOP alone, the kept instance gets the intent through newIntent;
        // Android, in the standard launch mode without FLAG_ACTIVITY_SINGLE_TOP, finishes that
        // instance and creates a new one.
        boolean clearTop = (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0
                || info.launchMode == ActivityInfo.LAUNCH_SINGLE_TASK;
        for (int i = 0; clearTop && i < stack.size(); i++) {
            if (type.isInstance(stack.get(i).get()) && !stack.get(i).get().isFinishing()) {
                while (stack.size() > i + 1) {
                    stack.get(stack.size() - 1).get().finish();
                    close(stack.size() - 1);
                }
                stack.get(i).newIntent(intent);
                return;
            }
        }
        // Task flags such as FLAG_ACTIVITY_NEW_TASK and FLAG_ACTIVITY_CLEAR_TASK, and the
        // singleTop mode, are not read: every activity lands on this one stack, and starting the
        // type already on top makes a second instance, where Android would hand the intent to the
        // top one.
        if (!stack.isEmpty() && !current().isFinishing()) {
            stack.get(stack.size() - 1).pause().stop();
        }
        ActivityController<? extends Activity> c = Robolectric.buildActivity(type, intent).setup();
        stack.add(c);
        requestCodes.add(requestCode);
        shadowOf(Looper.getMainLooper()).idle();
        if (printScreens) {
            System.out.println("SCREEN " + type.getSimpleName() + " " + texts());
        }
    }

    private void close(int i) {
        ActivityController<? extends Activity> c = stack.remove(i);
        int requestCode = requestCodes.remove(i);
        boolean wasTop = i == stack.size();
        c.pause().stop().destroy();
        // A result goes back only when the finished activity was on top; one finished lower down
        // gives none, while Android still sends it to the activity that asked for it.
        if (wasTop && !stack.isEmpty()) {
            ActivityController<? extends Activity> below = stack.get(stack.size() - 1);
            if (requestCode >= 0) {
                shadowOf(below.get()).receiveResult(c.getIntent(), shadowOf(c.get()).getResultCode(),
                        shadowOf(c.get()).getResultIntent());
            }
            if (!below.get().isFinishing()) {
                below.restart().resume();
            }
        }
    }

    /** Presses the back key on the activity on top: the key goes down and up, as Android sends it. */
    public Phone back() throws Exception {
        // The key always goes to the activity, even while a dialog shows; on Android the dialog's
        // window takes it first.
        current().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        current().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        return run(Duration.ofMillis(500));
    }

    /**
     * The phone's GPS receiver, with six satellites in use, reports a fix; the phone then runs
     * 6 s, so the next fix passes the app's 5 s update interval.
     */
    public Phone gpsFix(double lat, double lon, double alt) throws Exception {
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        GnssStatus.Builder sky = new GnssStatus.Builder();
        for (int sv = 1; sv <= 6; sv++) {
            sky.addSatellite(GnssStatus.CONSTELLATION_GPS, sv, 40, 45, 60 * sv, true, true, true, false, 0, false, 0);
        }
        shadowOf(lm).simulateGnssStatus(sky.build());
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lon);
        fix.setAltitude(alt);
        fix.setAccuracy(5);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(lm).simulateLocation(fix);
        return run(Duration.ofSeconds(6));
    }

    /** Whether a list on screen has a row that shows the given text. */
    public boolean hasRow(int listId, String text) {
        AdapterView<?> list = (AdapterView<?>) current().findViewById(listId);
        return list != null && list.getAdapter() != null && index(list, text) >= 0;
    }

    /** The row of a list on screen that shows the given text, as the list's adapter makes it. */
    public View row(int listId, String text) {
        return row((AdapterView<?>) current().findViewById(listId), text);
    }

    public View row(AdapterView<?> list, String text) {
        return list.getAdapter().getView(position(list, text), null, list);
    }

    /** Taps the row of a list that shows the given text. */
    public Phone tapRow(int listId, String text) throws Exception {
        return tapRow((AdapterView<?>) current().findViewById(listId), text);
    }

    public Phone tapRow(AdapterView<?> list, String text) throws Exception {
        int i = position(list, text);
        ShadowToast.reset();
        list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getAdapter().getItemId(i));
        return run(Duration.ofMillis(300));
    }

    /**
     * Presses and holds the row of a list that shows the given text. When the app does not take
     * the long press, lifting the finger taps the row, as a list view does.
     */
    public Phone longTapRow(AdapterView<?> list, String text) throws Exception {
        int i = position(list, text);
        View row = list.getAdapter().getView(i, null, list);
        if (!list.getOnItemLongClickListener().onItemLongClick(list, row, i, list.getAdapter().getItemId(i))) {
            list.performItemClick(row, i, list.getAdapter().getItemId(i));
        }
        return run(Duration.ofMillis(300));
    }

    private static int position(AdapterView<?> list, String text) {
        int i = index(list, text);
        if (i < 0) {
            throw new AssertionError("no row " + text);
        }
        return i;
    }

    private static int index(AdapterView<?> list, String text) {
        Adapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            List<String> texts = new ArrayList<String>();
            collect(adapter.getView(i, null, list), texts);
            if (texts.contains(text)) {
                return i;
            }
        }
        return -1;
    }

    /** Taps a button (DialogInterface.BUTTON_POSITIVE, ...) of the dialog on top. */
    public Phone tapDialog(int which) throws Exception {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i).isShowing() && shown.get(i) instanceof AlertDialog
                    && ((AlertDialog) shown.get(i)).getButton(which) != null
                    && ((AlertDialog) shown.get(i)).getButton(which).getVisibility() == View.VISIBLE) {
                ShadowToast.reset();
                ((AlertDialog) shown.get(i)).getButton(which).performClick();
                return run(Duration.ofMillis(300));
            }
        }
        throw new AssertionError("no dialog with button " + which);
    }

    public Phone tap(int viewId) throws Exception {
        View v = current().findViewById(viewId);
        if (v == null) {
            throw new AssertionError("no view " + app.getResources().getResourceEntryName(viewId)
                    + " on " + current().getClass().getSimpleName());
        }
        ShadowToast.reset();
        // performClick runs the listener even on a disabled view or one not shown, which a finger
        // on Android could not tap.
        v.performClick();
        return run(Duration.ofMillis(300));
    }

    public Phone type(int viewId, String text) {
        ((TextView) current().findViewById(viewId)).setText(text);
        return this;
    }

    public String lastToast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** The visible texts of the screen on top, in layout order. */
    public List<String> texts() {
        List<String> texts = new ArrayList<String>();
        collect(current().getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collect(View v, List<String> texts) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            texts.add(((TextView) v).getText().toString());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), texts);
            }
        }
    }

    /** Saves what the screen on top shows as a PNG (needs Robolectric's native graphics). */
    public File screenshot(File file) throws Exception {
        View root = current().getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
