/*
 * Stand-in for the Baidu map SDK's Polyline (the SDK is served by no registry),
 * written for this app's callers: a line overlay whose point list is its own live, mutable list.
 */
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public final class Polyline extends Overlay {

    private final List<LatLng> points = new ArrayList<>();
    private int color;
    private int width;

    Polyline(List<LatLng> points, int color, int width) {
        setPoints(points);
        this.color = color;
        this.width = width;
    }

    /** The line's own list: adding to it extends the line. */
    public List<LatLng> getPoints() {
        return points;
    }

    /** Copies the given points (the caller may reuse its list). */
    public void setPoints(List<LatLng> points) {
        this.points.clear();
        if (points != null) {
            this.points.addAll(points);
        }
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public int getWidth() {
        return width;
    }
}
