/*
 * Stand-in for the Baidu map SDK's BitmapDescriptor (the SDK is served by no registry):
 * the image of a map marker, written from this app's callers. It keeps the drawable id and
 * decodes the Bitmap on demand once an app context is known (set by the first MapView).
 * Serializable because the app keeps it in Serializable items; the Bitmap itself is transient.
 */
package com.baidu.mapapi.map;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.Serializable;

public class BitmapDescriptor implements Serializable {

    private static final long serialVersionUID = 1L;

    private final int resId;
    private transient Bitmap bitmap;

    BitmapDescriptor(int resId) {
        this.resId = resId;
    }

    /** The marker image, or null while no context is known to decode the resource with. */
    public Bitmap getBitmap() {
        if (bitmap == null && BitmapDescriptorFactory.context != null) {
            bitmap = BitmapFactory.decodeResource(BitmapDescriptorFactory.context.getResources(), resId);
        }
        return bitmap;
    }
}
