// Stand-in for Umeng's UMBaseAdapter (screenshot source), written for this app's callers:
// subclasses supply the bitmap; nothing in the stand-in ever asks for it.
package com.umeng.scrshot.adapter;

import android.graphics.Bitmap;

public abstract class UMBaseAdapter {

    public abstract Bitmap getBitmap();
}
