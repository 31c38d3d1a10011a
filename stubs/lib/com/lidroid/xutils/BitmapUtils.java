// Stand-in for the xUtils 2 class BitmapUtils, written for this app's callers.
package com.lidroid.xutils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads an image in the background and shows it on an ImageView on the main thread.
 * "assets/x" comes from the AssetManager as "x", "/x" from the file system, anything else is a
 * URL. Failures are ignored; a later display() on the same view wins over an earlier one.
 */
public class BitmapUtils {

    private static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(3);
    /** The last uri requested per view; touched on the main thread only. */
    private static final Map<View, String> PENDING = new WeakHashMap<View, String>();

    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public BitmapUtils(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public <T extends View> void display(final T container, final String uri) {
        if (container == null || uri == null) {
            return;
        }
        PENDING.put(container, uri);
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                // Every call decodes afresh, with no memory or disk cache as xUtils 2 keeps.
                final Bitmap bitmap = load(uri);
                if (bitmap == null) {
                    return;
                }
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // A container that is not an ImageView is never drawn on, whereas xUtils 2
                        // sets the bitmap as its background.
                        if (uri.equals(PENDING.get(container)) && container instanceof ImageView) {
                            PENDING.remove(container);
                            ((ImageView) container).setImageBitmap(bitmap);
                        }
                    }
                });
            }
        });
    }

    private Bitmap load(String uri) {
        InputStream in = null;
        try {
            if (uri.startsWith("assets/")) {
                in = context.getAssets().open(uri.substring("assets/".length()));
            } else if (uri.startsWith("/")) {
                return BitmapFactory.decodeFile(uri);
            } else {
                in = new URL(uri).openStream();
            }
            return BitmapFactory.decodeStream(in);
        } catch (Throwable e) {
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception ignored) {
                    // nothing to do
                }
            }
        }
    }
}
