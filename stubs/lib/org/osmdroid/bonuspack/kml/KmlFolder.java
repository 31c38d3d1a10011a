// Stand-in for osmbonuspack's kml.KmlFolder, written for this app's callers: a KML Document or
// Folder holding placemarks and sub-folders; KmlDocument.mKmlRoot is one.
package org.osmdroid.bonuspack.kml;

import java.util.ArrayList;
import java.util.List;

import org.osmdroid.util.BoundingBox;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.FolderOverlay;
import org.osmdroid.views.overlay.Overlay;

public class KmlFolder extends KmlFeature {

    public final List<KmlFeature> mItems = new ArrayList<KmlFeature>();

    @Override
    public BoundingBox getBoundingBox() {
        BoundingBox box = null;
        for (KmlFeature item : mItems) {
            box = union(box, item.getBoundingBox());
        }
        return box;
    }

    /** Returns a FolderOverlay holding one overlay per item, in document order. */
    @Override
    public Overlay buildOverlay(MapView map, Style defaultStyle, Styler styler, KmlDocument kmlDocument) {
        FolderOverlay folder = new FolderOverlay();
        folder.setName(mName);
        folder.setDescription(mDescription);
        for (KmlFeature item : mItems) {
            Overlay overlay = item.buildOverlay(map, defaultStyle, styler, kmlDocument);
            if (overlay != null) {
                folder.add(overlay);
            }
        }
        if (styler != null) {
            styler.onFeature(folder, this);
        }
        return folder;
    }
}
