/*
 * Stand-in for the Baidu search SDK's ShareUrlResult (the SDK is served by no registry),
 * written for this app's callers: the stand-in's results are always errors without a URL.
 */
package com.baidu.mapapi.search.share;

public class ShareUrlResult {

    /** Why there is no URL. */
    public final String error;

    /**
     * The error is a String here, whereas the Baidu SDK's result carries it as a
     * SearchResult.ERRORNO value.
     */
    ShareUrlResult(String error) {
        this.error = error;
    }

    /** Null: the stand-in makes no short URLs. */
    public String getUrl() {
        return null;
    }
}
