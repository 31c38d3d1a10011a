/*
 * Stand-in for the Baidu map SDK's MapView (the SDK is served by no registry), written for this
 * app's callers: a plain FrameLayout holding a BaiduMap. It draws no map tiles; once attached it
 * posts the map's OnMapLoadedCallback, and it passes touches, taps, long presses and drags on to
 * the BaiduMap's listeners.
 */
package com.baidu.mapapi.map;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {

    private final BaiduMap map;
    private final GestureDetector gestures;
    private Point scaleControlPosition;
    private boolean zoomControlsShown = true;

    public MapView(Context context) {
        this(context, null);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (BitmapDescriptorFactory.context == null) {
            BitmapDescriptorFactory.context = context.getApplicationContext() != null
                    ? context.getApplicationContext() : context;
        }
        map = new BaiduMap(this);
        gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                map.onTap(e.getX(), e.getY());
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                map.onLongPress(e.getX(), e.getY());
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                map.onScroll(dx, dy);
                return true;
            }
        });
    }

    public BaiduMap getMap() {
        return map;
    }

    public void setScaleControlPosition(Point position) {
        scaleControlPosition = position;
    }

    public Point getScaleControlPosition() {
        return scaleControlPosition;
    }

    public void showZoomControls(boolean show) {
        // The flag is only recorded and no zoom buttons exist here, unlike the SDK's view.
        zoomControlsShown = show;
    }

    public boolean isZoomControlsShown() {
        return zoomControlsShown;
    }

    /**
     * These are empty here, whereas in the SDK they pause and resume map rendering and must follow
     * the activity's lifecycle.
     */
    public void onPause() {
    }

    public void onResume() {
    }

    public void onDestroy() {
        // In this stub this only clears the overlays, whereas the SDK's onDestroy also releases
        // the map itself.
        map.clear();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        post(map::onAttached);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        map.onTouch(ev);
        gestures.onTouchEvent(ev);
        return true;
    }
}
