/*
 * Callback that receives the map image produced by snapshot.
 */
package com.torvalix.xlapp.map;

import android.graphics.Bitmap;

public interface ISnapshotReadyCallback
{
	public void onSnapshotReady(Bitmap bmp);
}
