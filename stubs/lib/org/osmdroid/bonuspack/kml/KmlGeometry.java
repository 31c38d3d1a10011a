// Stand-in for osmbonuspack's kml.KmlGeometry (and its Point / LineString / Polygon kinds),
// written for this app's callers: coordinates read from KML and the osmdroid overlay for them.
package org.osmdroid.bonuspack.kml;

import android.graphics.drawable.BitmapDrawable;

import java.util.ArrayList;
import java.util.List;

import org.osmdroid.util.BoundingBox;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.Polygon;
import org.osmdroid.views.overlay.Polyline;

/**
 * One class tagged by Type here, whereas osmbonuspack has an abstract KmlGeometry with KmlPoint,
 * KmlLineString, KmlPolygon and KmlMultiGeometry subclasses, so instanceof checks on those classes
 * find nothing in this stub.
 */
public class KmlGeometry {

    public enum Type { POINT, LINE_STRING, POLYGON }

    public final Type mType;
    /** The point, the line's vertices, or the polygon's outer ring. */
    public final List<GeoPoint> mCoordinates;
    /** Inner rings (holes) of a polygon; empty otherwise. */
    public final List<List<GeoPoint>> mHoles = new ArrayList<List<GeoPoint>>();

    public KmlGeometry(Type type, List<GeoPoint> coordinates) {
        mType = type;
        mCoordinates = coordinates;
    }

    public BoundingBox getBoundingBox() {
        if (mCoordinates.isEmpty()) {
            return null;
        }
        double north = -90, south = 90, east = -180, west = 180;
        for (GeoPoint p : mCoordinates) {
            north = Math.max(north, p.getLatitude());
            south = Math.min(south, p.getLatitude());
            east = Math.max(east, p.getLongitude());
            west = Math.min(west, p.getLongitude());
        }
        return new BoundingBox(north, east, south, west);
    }

    public Overlay buildOverlay(MapView map, Style style, KmlPlacemark placemark) {
        switch (mType) {
            case POINT: {
                Marker marker = new Marker(map);
                marker.setPosition(mCoordinates.get(0));
                marker.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM);
                if (style.icon != null) {
                    marker.setIcon(new BitmapDrawable(map.getContext().getResources(), style.icon));
                }
                marker.setTitle(placemark.mName);
                marker.setSnippet(placemark.mDescription);
                return marker;
            }
            case LINE_STRING: {
                Polyline line = new Polyline();
                line.setPoints(mCoordinates);
                line.setColor(style.lineColor);
                line.setWidth(style.lineWidth);
                line.setTitle(placemark.mName);
                line.setSnippet(placemark.mDescription);
                return line;
            }
            default: {
                Polygon polygon = new Polygon();
                polygon.setPoints(mCoordinates);
                if (!mHoles.isEmpty()) {
                    polygon.setHoles(mHoles);
                }
                polygon.setFillColor(style.fillColor);
                polygon.setStrokeColor(style.lineColor);
                polygon.setStrokeWidth(style.lineWidth);
                polygon.setTitle(placemark.mName);
                polygon.setSnippet(placemark.mDescription);
                return polygon;
            }
        }
    }
}
