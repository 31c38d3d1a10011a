// Stand-in for osmbonuspack's kml.Style, written for this app's callers (OpenMapFragment
// loadKmlFile): the look given to every overlay built from a KML document.
package org.osmdroid.bonuspack.kml;

import android.graphics.Bitmap;

/**
 * Four plain final fields here, whereas osmbonuspack's Style keeps them in mIconStyle, mLineStyle
 * and mPolyStyle.
 */
public class Style {

    /** Marker icon for points; null keeps osmdroid's default marker. */
    public final Bitmap icon;
    /** ARGB colour of lines and polygon outlines. */
    public final int lineColor;
    /** Width in pixels of lines and polygon outlines. */
    public final float lineWidth;
    /** ARGB colour of polygon interiors. */
    public final int fillColor;

    public Style(Bitmap icon, int lineColor, float lineWidth, int fillColor) {
        this.icon = icon;
        this.lineColor = lineColor;
        this.lineWidth = lineWidth;
        this.fillColor = fillColor;
    }
}
