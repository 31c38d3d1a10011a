/*
 * Callbacks that a download task uses to report start, periodic progress, completion of all files
 * and errors to its caller.
 */
package com.torvalix.xlapp.net.requrest;

public interface DownloadProgressListener {
    //当下载进行改变时候执行
    public void updateDownloading(int cur, long currentLength, long maxLength, double speed, double time);

    //当文件下载完成时候执行
    public void onDownloaded(String tofile);

    //即将下载时执行
    public void onBeforeDownload(String fileurl);

    //下载错误执行
    public void onDownloadError(String errormsg);
}
