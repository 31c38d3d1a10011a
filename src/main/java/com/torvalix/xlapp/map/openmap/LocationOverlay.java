/*
 * Extends osmdroid's my-location overlay so that each incoming fix is first converted by the
 * owning fragment's getLocalLatLng, and draws a compass rose that turns with the device heading
 * around the current position. A compass provider started in the constructor calls
 * onOrientationChanged, which stores the azimuth and invalidates only the area of the rose. draw
 * then lets the superclass paint the person icon and adds the rose, rotated by the azimuth plus
 * the display rotation. onLocationChanged caches the position in projected pixels, which
 * invalidateCompass and drawCompass turn into screen pixels for the current view.
 */
package com.torvalix.xlapp.map.openmap;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.location.Location;
import android.view.Display;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.WindowManager;

import com.baidu.mapapi.model.LatLng;
import com.torvalix.xlapp.R;

import org.osmdroid.views.MapView;
import org.osmdroid.views.Projection;
import org.osmdroid.views.overlay.compass.IOrientationConsumer;
import org.osmdroid.views.overlay.compass.IOrientationProvider;
import org.osmdroid.views.overlay.compass.InternalCompassOrientationProvider;
import org.osmdroid.views.overlay.mylocation.IMyLocationProvider;
import org.osmdroid.views.overlay.mylocation.MyLocationNewOverlay;

public class LocationOverlay extends MyLocationNewOverlay implements IOrientationConsumer {

    private static final String TAG = "LocationOverlay";
    private final float[] mMatrixValues = new float[9];
    private final Matrix mMatrix = new Matrix();
    private static final Paint sSmoothPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    /**
     * Stays NaN until the first orientation callback; draw skips the compass while it is NaN.
     */
    private float mAzimuth = Float.NaN;
    private boolean mIsCompassEnabled = true;
    public IOrientationProvider mOrientationProvider;
    private final Matrix mCompassMatrix = new Matrix();
    private Bitmap mCompassRoseBitmap;
    /**
     * Half the bitmap size minus half a pixel, with integer division done first: a 41-pixel-wide
     * bitmap gives 20 - 0.5 = 19.5, which centers the rose on the fix.
     */
    protected final float mCompassRoseCenterX;
    protected final float mCompassRoseCenterY;
    /**
     * Position of the last fix in zoom-independent projected pixels, filled by onLocationChanged
     * and converted to screen pixels in mMapCoordsTranslated each time it is needed.
     */
    private final Point mMapCoordsProjected = new Point();
    private final Point mMapCoordsTranslated = new Point();
    private final Display mDisplay;
    private Context context;
    private Location mLocation;

    public LocationOverlay(final IMyLocationProvider myLocationProvider, final MapView mapView, OpenMapFragment frag) {
        super(myLocationProvider, mapView);
        fragment = frag;
        context = frag.getActivity();


        // Puts the hotspot at the center of the superclass's person bitmap, so the icon is
        // centered on the fix instead of anchored at a corner.
        mPersonHotspot.x = mPersonBitmap.getWidth() /2.0f;
        mPersonHotspot.y = mPersonBitmap.getHeight() /2.0f;

        final WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        mDisplay = windowManager.getDefaultDisplay();


        // The provider calls back into this overlay; if it fails to start, mIsCompassEnabled stays
        // false and draw never paints the rose.
        this.mOrientationProvider = new InternalCompassOrientationProvider(context);
        boolean success = mOrientationProvider.startOrientationProvider(this);
        this.mIsCompassEnabled = success;

        this.mCompassRoseBitmap = BitmapFactory.decodeResource(context.getResources(),
                R.drawable.icon_myloc_compass);
        this.mCompassRoseCenterX = (this.mCompassRoseBitmap.getWidth() / 2) - 0.5f;
        this.mCompassRoseCenterY = (this.mCompassRoseBitmap.getHeight() / 2) - 0.5f;

    }

    private OpenMapFragment fragment;

    @Override
    public boolean onTouchEvent(MotionEvent event, MapView mapView) {
        // Returning false consumes no touch, so events reach other overlays and the map.
        return false;
    }

    @Override
    public void onLocationChanged(Location location, IMyLocationProvider source) {
        LatLng l = new LatLng(location.getLatitude(), location.getLongitude());
        // The fix is overwritten in place with the fragment's converted coordinates before
        // anything else sees it, so the superclass and later readers get the converted values.
        LatLng p = fragment.getLocalLatLng(l);
        location.setLatitude(p.latitude);
        location.setLongitude(p.longitude);

        mLocation = location;

        // Coordinates are scaled to microdegrees and truncated by the int cast, so a latitude of
        // 31.5 becomes 31500000.
        this.mMapView.getProjection().toProjectedPixels((int) (location.getLatitude() * 1e6), (int) (location.getLongitude() * 1e6),
                this.mMapCoordsProjected);

        // The superclass is called last, so it stores and draws the location that has already been
        // converted.
        super.onLocationChanged(location, source);
    }


    /** @return whether the compass orientation provider was started successfully */
    public boolean isCompassEnabled() {
        return this.mIsCompassEnabled;
    }


    // ===========================================================
    // Methods
    // ===========================================================

    private int getDisplayOrientation() {

        // Maps the Surface rotation constant to degrees; any other value falls back to 0.
        switch (this.mDisplay.getOrientation()) {
            case Surface.ROTATION_90:
                return 90;
            case Surface.ROTATION_180:
                return 180;
            case Surface.ROTATION_270:
                return 270;
            case Surface.ROTATION_0:
            default:
                return 0;
        }
    }

    private void invalidateCompass() {
        if (this.mMapView != null) {

            // Without a projection, the screen position from the previous call is reused for the
            // area computed below.
            if(this.mMapView.getProjection() != null){

                this.mMapView.getProjection().toPixelsFromProjected(this.mMapCoordsProjected, this.mMapCoordsTranslated);

            }

            final float cx = this.mMapCoordsTranslated.x;
            final float cy = this.mMapCoordsTranslated.y;

            // The dirty rectangle reaches the rose's half-size on each side of the fix: a fix at
            // (300, 500) with a center offset of 19.5 gives 280, 480, 319, 519, then 275, 475,
            // 324, 524 after the 5-pixel padding.
            final int l = (int)(cx - this.mCompassRoseCenterX);
            final int t = (int)(cy - this.mCompassRoseCenterY);
            final int r = (int)(cx + this.mCompassRoseCenterX);
            final int b = (int)(cy + this.mCompassRoseCenterY);

            // redraw only the area around the compass rose
            this.mMapView.postInvalidateMapCoordinates(l - 5, t - 5, r + 5, b + 5);

        }
    }

    @Override
    public void onOrientationChanged(final float orientation, final IOrientationProvider source) {

        this.mAzimuth = orientation;

        this.invalidateCompass();

    }

    @Override
    public void draw(final Canvas c, final MapView mapView, final boolean shadow) {
        super.draw(c, mapView, shadow);
        // The person icon from super.draw is painted even when the compass is off.
        if (!isCompassEnabled() || Float.isNaN(mAzimuth)) {
            return;
        }

        // Adds the screen rotation to the sensor azimuth: an azimuth of 30 with the display turned
        // 90 degrees gives a bearing of 120.
        drawCompass(c, (mAzimuth + this.getDisplayOrientation()), mapView.getProjection().getScreenRect());
    }

    protected void drawCompass(final Canvas canvas, final float bearing, final Rect screenRect) {
        final Projection pj = this.mMapView.getProjection();
        pj.toPixelsFromProjected(this.mMapCoordsProjected, this.mMapCoordsTranslated);

        final float x = this.mMapCoordsTranslated.x;
        final float y = this.mMapCoordsTranslated.y;

        //get the current scale and rotation (without the rotation of the compass from bearing!)

        canvas.getMatrix(mMatrix);
        mMatrix.getValues(mMatrixValues);
        // Each scale is the length of a matrix column, so it stays correct when the canvas is also
        // rotated; a canvas scaled by 2 with no rotation gives 2.
        final float scaleX = (float)Math.sqrt((mMatrixValues[Matrix.MSCALE_X] * mMatrixValues[Matrix.MSCALE_X]) +
                (mMatrixValues[Matrix.MSKEW_Y] * mMatrixValues[Matrix.MSKEW_Y]));
        final float scaleY = (float)Math.sqrt((mMatrixValues[Matrix.MSCALE_Y] * mMatrixValues[Matrix.MSCALE_Y]) +
                (mMatrixValues[Matrix.MSKEW_X] * mMatrixValues[Matrix.MSKEW_X]));

        //rotate and scale the compass to match the underlying map
        canvas.save();
        // -scale for the map zoom to cancel out scaling from canvas
        canvas.scale(1f / scaleX, 1f / scaleY, x, y);
        // -bearing for the orientation
        canvas.rotate(-bearing, x, y);
        // After the inverse scale and the rotation about (x, y), the bitmap is drawn with its
        // center on the fix, so it keeps its own pixel size at any zoom; mPaint comes from the
        // superclass.
        canvas.drawBitmap(mCompassRoseBitmap, x - this.mCompassRoseCenterX, y - this.mCompassRoseCenterY, mPaint);
        canvas.restore();
    }


}
