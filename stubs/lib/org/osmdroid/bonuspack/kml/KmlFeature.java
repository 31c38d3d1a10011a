// Stand-in for osmbonuspack's kml.KmlFeature, written for this app's callers: the common base of
// folders and placemarks, with a name, a description, a bounding box and an overlay builder.
package org.osmdroid.bonuspack.kml;

import org.osmdroid.util.BoundingBox;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;

public abstract class KmlFeature {

    /** Optional hook told about each overlay built, so a caller can restyle it. */
    public interface Styler {
        /**
         * Only onFeature exists in this stub; osmbonuspack's Styler also declares onPoint,
         * onLineString and onPolygon, which an implementing caller must supply there.
         */
        void onFeature(Overlay overlay, KmlFeature feature);
    }

    public String mName;
    public String mDescription;

    /** The box around every coordinate of this feature, or null when it has none. */
    public abstract BoundingBox getBoundingBox();

    /** Builds the osmdroid overlay for this feature, drawn with the given style. */
    public abstract Overlay buildOverlay(MapView map, Style defaultStyle, Styler styler, KmlDocument kmlDocument);

    static BoundingBox union(BoundingBox a, BoundingBox b) {
        if (a == null) {
            return b;
        }
        if (b == null) {
            return a;
        }
        return new BoundingBox(Math.max(a.getLatNorth(), b.getLatNorth()), Math.max(a.getLonEast(), b.getLonEast()),
                Math.min(a.getLatSouth(), b.getLatSouth()), Math.min(a.getLonWest(), b.getLonWest()));
    }
}
