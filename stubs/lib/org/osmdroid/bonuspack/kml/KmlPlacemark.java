// Stand-in for osmbonuspack's kml.KmlPlacemark, written for this app's callers: a KML Placemark
// with its geometries (several when it holds a MultiGeometry).
package org.osmdroid.bonuspack.kml;

import java.util.ArrayList;
import java.util.List;

import org.osmdroid.util.BoundingBox;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.FolderOverlay;
import org.osmdroid.views.overlay.Overlay;

public class KmlPlacemark extends KmlFeature {

    /**
     * A list here, whereas osmbonuspack's KmlPlacemark holds a single mGeometry, with a
     * MultiGeometry kept as one KmlMultiGeometry that holds the parts.
     */
    public final List<KmlGeometry> mGeometries = new ArrayList<KmlGeometry>();

    @Override
    public BoundingBox getBoundingBox() {
        BoundingBox box = null;
        for (KmlGeometry geometry : mGeometries) {
            box = union(box, geometry.getBoundingBox());
        }
        return box;
    }

    /** One geometry gives its Marker/Polyline/Polygon; several give a FolderOverlay; none gives null. */
    @Override
    public Overlay buildOverlay(MapView map, Style defaultStyle, Styler styler, KmlDocument kmlDocument) {
        Overlay result = null;
        if (mGeometries.size() == 1) {
            result = mGeometries.get(0).buildOverlay(map, defaultStyle, this);
        } else if (mGeometries.size() > 1) {
            FolderOverlay folder = new FolderOverlay();
            folder.setName(mName);
            folder.setDescription(mDescription);
            for (KmlGeometry geometry : mGeometries) {
                folder.add(geometry.buildOverlay(map, defaultStyle, this));
            }
            result = folder;
        }
        if (result != null && styler != null) {
            styler.onFeature(result, this);
        }
        return result;
    }
}
