/*
 * Draws a filled, outlined circle on the osmdroid map for each item in a list, at the item's
 * geographic point and using its stroke color and width. The add and remove methods change the
 * same list that draw walks on each frame, so changes show on the next redraw. The one-argument
 * constructor starts with its own empty list; the two-argument one keeps the caller's list itself,
 * so the caller and the overlay share it.
 */
package com.torvalix.xlapp.map.openmap;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;

import java.util.ArrayList;
import java.util.List;

import org.osmdroid.views.MapView;
import org.osmdroid.views.Projection;
import org.osmdroid.views.overlay.Overlay;

/**
 * 圆圈覆盖物
 *
 * @param <Item> circle item type
 */
public class CircleOverlay<Item extends CircleOverlayItem> extends Overlay {
    // ===========================================================
    // Fields
    // ===========================================================
    private final List<Item> mItemList;
    /**
     * Reused for every item in draw to receive the projected screen position, so its content only
     * means something inside a single draw pass.
     */
    private final Point mCurScreenCoords = new Point();

    // ===========================================================
    // Constructors
    // ===========================================================
    public CircleOverlay(final Context ctx) {
        super(ctx);
        mItemList = new ArrayList<Item>();
    }

    public CircleOverlay(final Context ctx, List<Item> pList) {
        super(ctx);
        // No copy is made, so later changes the caller makes to pList appear in the overlay, and
        // changes made here appear in the caller's list.
        mItemList = pList;
    }

    // ===========================================================
    // Methods from SuperClass/Interfaces
    // ===========================================================

    @Override
    public void draw(final Canvas c, final MapView mapView, final boolean shadow) {
        final Projection pj = mapView.getProjection();
        for (final Item item : this.mItemList) {
            // The projection turns the item's latitude and longitude into pixel coordinates for
            // the current zoom and scroll, and writes them into the shared point.
            pj.toPixels(item.getPoint(), mCurScreenCoords);
            c.save();
            // FILL_AND_STROKE fills the disc with the stroke color and also paints the outline, so
            // the visible radius grows by half the stroke width; for example, radius 40 with width
            // 6 gives about 43 canvas units.
            Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
            p.setColor(item.getStroke().getColor());
            p.setStrokeWidth(item.getStroke().getWidth());
            p.setStyle(Paint.Style.FILL_AND_STROKE);

            c.drawCircle(mCurScreenCoords.x, mCurScreenCoords.y, item.getRadius(), p);
            c.restore();
        }
    }

    // ===========================================================
    // Methods
    // ===========================================================
    public boolean addItem(Item item) {
        boolean result = mItemList.add(item);
        return result;
    }

    /**
     * Inserts at a list index; an index below 0 or above the current size makes the list throw
     * IndexOutOfBoundsException.
     */
    public void addItem(int location, Item item) {
        mItemList.add(location, item);
    }

    public boolean addItems(List<Item> items) {
        boolean result = mItemList.addAll(items);
        return result;
    }

    /**
     * Removes all of the elements from this overlay.
     */
    public void removeAllItems() {
        removeAllItems(true);
    }

    public void removeAllItems(boolean withPopulate) {
        // Clear all items.
        mItemList.clear();
    }

    public boolean removeItem(Item item) {
        boolean result = mItemList.remove(item);
        return result;
    }

    /**
     * Removes by index and returns the removed item; a call with an int argument picks this
     * overload over the object one.
     */
    public Item removeItem(int position) {
        Item result = mItemList.remove(position);
        return result;
    }

    /**
     * Returns the live list, not a copy, so edits made through it also change what draw paints.
     */
    public List<Item> getItems() {
        return mItemList;
    }
}
