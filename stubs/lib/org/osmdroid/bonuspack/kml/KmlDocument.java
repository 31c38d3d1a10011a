// Stand-in for osmbonuspack's kml.KmlDocument, written for this app's callers (OpenMapFragment
// loadKmlFile): reads a .kml or .kmz file with the XML pull parser into mKmlRoot, a folder of
// placemarks with Point, LineString and Polygon geometries (MultiGeometry flattened). KML styles,
// overlays of other kinds and gx: extensions are skipped.
package org.osmdroid.bonuspack.kml;

import android.util.Log;
import android.util.Xml;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.osmdroid.util.GeoPoint;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class KmlDocument {

    private static final String TAG = "KmlDocument";

    /** The document's top folder; empty until a parse succeeds, and kept as is when one fails. */
    public KmlFolder mKmlRoot = new KmlFolder();

    /** Parses a .kml file; returns false (and logs) when it cannot be read or is not KML. */
    public boolean parseKMLFile(File file) {
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            return parseKMLStream(in);
        } catch (IOException e) {
            Log.w(TAG, "cannot read " + file, e);
            return false;
        } finally {
            close(in);
        }
    }

    /** Parses a .kmz file: its doc.kml entry, or else the first entry ending in .kml. */
    public boolean parseKMZFile(File file) {
        ZipFile zip = null;
        try {
            zip = new ZipFile(file);
            ZipEntry entry = zip.getEntry("doc.kml");
            for (Enumeration<? extends ZipEntry> e = zip.entries(); entry == null && e.hasMoreElements(); ) {
                ZipEntry candidate = e.nextElement();
                if (!candidate.isDirectory() && candidate.getName().toLowerCase().endsWith(".kml")) {
                    entry = candidate;
                }
            }
            if (entry == null) {
                Log.w(TAG, "no .kml inside " + file);
                return false;
            }
            InputStream in = zip.getInputStream(entry);
            try {
                return parseKMLStream(in);
            } finally {
                close(in);
            }
        } catch (IOException e) {
            Log.w(TAG, "cannot read " + file, e);
            return false;
        } finally {
            if (zip != null) {
                try {
                    zip.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    private boolean parseKMLStream(InputStream in) {
        try {
            XmlPullParser p = Xml.newPullParser();
            p.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
            p.setInput(in, null);
            p.nextTag();
            boolean kml = "kml".equals(p.getName());
            if (!kml && !"Document".equals(p.getName())) {
                Log.w(TAG, "not a KML document: root is " + p.getName());
                return false;
            }
            KmlFolder root = new KmlFolder();
            readContainer(p, root, kml);
            mKmlRoot = root;
            return true;
        } catch (XmlPullParserException | IOException | RuntimeException e) {
            Log.w(TAG, "KML parse failed", e);
            return false;
        }
    }

    /** Reads the children of kml / Document / Folder; the kml element's Document merges into the root. */
    private void readContainer(XmlPullParser p, KmlFolder folder, boolean isRoot)
            throws XmlPullParserException, IOException {
        while (p.nextTag() == XmlPullParser.START_TAG) {
            String tag = p.getName();
            if ("name".equals(tag)) {
                folder.mName = readText(p);
            } else if ("description".equals(tag)) {
                folder.mDescription = readText(p);
            } else if ("Document".equals(tag) && isRoot) {
                readContainer(p, folder, false);
            } else if ("Document".equals(tag) || "Folder".equals(tag)) {
                KmlFolder sub = new KmlFolder();
                readContainer(p, sub, false);
                folder.mItems.add(sub);
            } else if ("Placemark".equals(tag)) {
                folder.mItems.add(readPlacemark(p));
            } else {
                // Visibility and ExtendedData children also end up here and are dropped, whereas
                // osmbonuspack's KmlDocument stores them on the feature (mVisibility,
                // mExtendedData), so a hidden placemark is still drawn from this stub.
                skip(p);
            }
        }
    }

    private KmlPlacemark readPlacemark(XmlPullParser p) throws XmlPullParserException, IOException {
        KmlPlacemark placemark = new KmlPlacemark();
        while (p.nextTag() == XmlPullParser.START_TAG) {
            String tag = p.getName();
            if ("name".equals(tag)) {
                placemark.mName = readText(p);
            } else if ("description".equals(tag)) {
                placemark.mDescription = readText(p);
            } else {
                readGeometry(p, placemark.mGeometries);
            }
        }
        return placemark;
    }

    /** Adds the geometry at the current tag to out (all of them for a MultiGeometry); skips other tags. */
    private void readGeometry(XmlPullParser p, List<KmlGeometry> out) throws XmlPullParserException, IOException {
        String tag = p.getName();
        if ("MultiGeometry".equals(tag)) {
            while (p.nextTag() == XmlPullParser.START_TAG) {
                readGeometry(p, out);
            }
        } else if ("Point".equals(tag)) {
            addIfAny(out, new KmlGeometry(KmlGeometry.Type.POINT, readCoordinates(p)));
        } else if ("LineString".equals(tag) || "LinearRing".equals(tag)) {
            addIfAny(out, new KmlGeometry(KmlGeometry.Type.LINE_STRING, readCoordinates(p)));
        } else if ("Polygon".equals(tag)) {
            List<GeoPoint> outer = new ArrayList<GeoPoint>();
            List<List<GeoPoint>> holes = new ArrayList<List<GeoPoint>>();
            while (p.nextTag() == XmlPullParser.START_TAG) {
                if ("outerBoundaryIs".equals(p.getName())) {
                    outer = readCoordinates(p);
                } else if ("innerBoundaryIs".equals(p.getName())) {
                    holes.add(readCoordinates(p));
                } else {
                    skip(p);
                }
            }
            KmlGeometry polygon = new KmlGeometry(KmlGeometry.Type.POLYGON, outer);
            polygon.mHoles.addAll(holes);
            addIfAny(out, polygon);
        } else {
            skip(p);
        }
    }

    private static void addIfAny(List<KmlGeometry> out, KmlGeometry geometry) {
        if (!geometry.mCoordinates.isEmpty()) {
            out.add(geometry);
        }
    }

    /** Collects the points of every coordinates element inside the current element, then leaves it. */
    private List<GeoPoint> readCoordinates(XmlPullParser p) throws XmlPullParserException, IOException {
        List<GeoPoint> points = new ArrayList<GeoPoint>();
        int depth = 1;
        while (depth > 0) {
            int event = p.next();
            if (event == XmlPullParser.START_TAG) {
                if ("coordinates".equals(p.getName())) {
                    parseTuples(readText(p), points);
                } else {
                    depth++;
                }
            } else if (event == XmlPullParser.END_TAG) {
                depth--;
            } else if (event == XmlPullParser.END_DOCUMENT) {
                throw new XmlPullParserException("unexpected end of document");
            }
        }
        return points;
    }

    /** Reads "lon,lat[,alt]" tuples separated by white space; malformed tuples are left out. */
    private static void parseTuples(String text, List<GeoPoint> out) {
        String normalized = text.trim().replaceAll("\\s*,\\s*", ",");
        if (normalized.isEmpty()) {
            return;
        }
        for (String tuple : normalized.split("\\s+")) {
            String[] parts = tuple.split(",");
            try {
                double lon = Double.parseDouble(parts[0]);
                double lat = Double.parseDouble(parts[1]);
                if (parts.length > 2 && !parts[2].isEmpty()) {
                    out.add(new GeoPoint(lat, lon, Double.parseDouble(parts[2])));
                } else {
                    out.add(new GeoPoint(lat, lon));
                }
            } catch (RuntimeException e) {
                Log.w(TAG, "bad coordinate tuple: " + tuple);
            }
        }
    }

    /** Returns the trimmed text inside the current element (text of nested tags included) and leaves it. */
    private static String readText(XmlPullParser p) throws XmlPullParserException, IOException {
        StringBuilder text = new StringBuilder();
        int depth = 1;
        while (depth > 0) {
            int event = p.next();
            if (event == XmlPullParser.TEXT) {
                text.append(p.getText());
            } else if (event == XmlPullParser.START_TAG) {
                depth++;
            } else if (event == XmlPullParser.END_TAG) {
                depth--;
            } else if (event == XmlPullParser.END_DOCUMENT) {
                throw new XmlPullParserException("unexpected end of document");
            }
        }
        return text.toString().trim();
    }

    /** Skips the current element and everything inside it. */
    private static void skip(XmlPullParser p) throws XmlPullParserException, IOException {
        int depth = 1;
        while (depth > 0) {
            int event = p.next();
            if (event == XmlPullParser.START_TAG) {
                depth++;
            } else if (event == XmlPullParser.END_TAG) {
                depth--;
            } else if (event == XmlPullParser.END_DOCUMENT) {
                throw new XmlPullParserException("unexpected end of document");
            }
        }
    }

    private static void close(InputStream in) {
        if (in != null) {
            try {
                in.close();
            } catch (IOException ignored) {
            }
        }
    }
}
