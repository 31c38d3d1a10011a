/*
 * Holds the settings and progress of one offline map download: a source URL, a destination file
 * and a temp folder, a zoom range, and a latitude/longitude box given by its north-west and
 * south-east edges. Fields are public and are also exposed through plain getters and setters that
 * do no checks. Nothing here checks that pMinZoom is at most pMaxZoom or that pNorth lies above
 * pSouth. The task field links the entity to the job that runs the download.
 */
package com.torvalix.xlapp.map.openmap;

public class DownloadEntity {
    public int progress;
    public int isFinish;
    public int id;
    public String name;


    // 单个链接下载
    public String pServerURL = "";
    public String pDestinationFile;
    /**
     * Points to the task that runs this download; it stays null until a caller assigns it.
     */
    public OffLineListActivity.DownloadTask task;
    public String pTempFolder;
    // Zoom 取值范围
    public int pMinZoom;
    public int pMaxZoom;


    // 经纬度（西北，东南）
    public double pNorth;
    public double pWest;
    public double pSouth;
    public double pEast;


    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public int getIsFinish() {
        return isFinish;
    }

    public void setIsFinish(int isFinish) {
        this.isFinish = isFinish;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getpServerURL() {
        return pServerURL;
    }

    public void setpServerURL(String pServerURL) {
        this.pServerURL = pServerURL;
    }

    public String getpDestinationFile() {
        return pDestinationFile;
    }

    public void setpDestinationFile(String pDestinationFile) {
        this.pDestinationFile = pDestinationFile;
    }

    public String getpTempFolder() {
        return pTempFolder;
    }

    public void setpTempFolder(String pTempFolder) {
        this.pTempFolder = pTempFolder;
    }

    public int getpMinZoom() {
        return pMinZoom;
    }

    public void setpMinZoom(int pMinZoom) {
        this.pMinZoom = pMinZoom;
    }

    public int getpMaxZoom() {
        return pMaxZoom;
    }

    public void setpMaxZoom(int pMaxZoom) {
        this.pMaxZoom = pMaxZoom;
    }

    public double getpNorth() {
        return pNorth;
    }

    public void setpNorth(double pNorth) {
        this.pNorth = pNorth;
    }

    public double getpWest() {
        return pWest;
    }

    public void setpWest(double pWest) {
        this.pWest = pWest;
    }

    public double getpSouth() {
        return pSouth;
    }

    public void setpSouth(double pSouth) {
        this.pSouth = pSouth;
    }

    public double getpEast() {
        return pEast;
    }

    public void setpEast(double pEast) {
        this.pEast = pEast;
    }
}
