/*
 * Produces tile URLs for osmdroid by appending tile coordinates as query parameters to a base URL
 * taken from OnlineTileSourceBase; every other setting goes to the superclass.
 */
package com.torvalix.xlapp.map.openmap;

import org.osmdroid.tileprovider.MapTile;
import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase;

/**
 * 谷歌中国瓦片源（mt1-3.google.cn），URL 形如 baseUrl&x=..&y=..&z=..
 * <p/>
 * name 同时是缓存目录名和离线 sqlite 的 provider，不可随意更改
 */
public class GoogleMapsTileSource extends OnlineTileSourceBase {

    /**
     * @param resourceId 旧版 osmdroid 的 ResourceProxy.string 参数，不使用，传 null
     * @param baseUrls   已含 lyrs/hl/gl/scale 参数的地址，随机选用一个
     */
    public GoogleMapsTileSource(String name, Object resourceId, int minZoom, int maxZoom,
                                int tileSizePixels, String imageFilenameEnding, String[] baseUrls) {
        super(name, minZoom, maxZoom, tileSizePixels, imageFilenameEnding, baseUrls);
    }

    @Override
    public String getTileURLString(MapTile tile) {
        // The base must already carry a query string, since '&' is appended; tile x=3, y=5 at zoom
        // 4 adds "&x=3&y=5&z=4".
        return getBaseUrl() + "&x=" + tile.getX() + "&y=" + tile.getY() + "&z=" + tile.getZoomLevel();
    }
}
