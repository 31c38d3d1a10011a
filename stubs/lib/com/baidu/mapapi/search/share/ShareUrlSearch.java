/*
 * Stand-in for the Baidu search SDK's ShareUrlSearch (the SDK is served by no registry), written
 * for this app's callers. The stand-in has no short-URL service: each request answers the
 * listener, on the main thread, with an error result that carries no URL.
 */
package com.baidu.mapapi.search.share;

import android.os.Handler;
import android.os.Looper;

public class ShareUrlSearch {

    private final Handler main = new Handler(Looper.getMainLooper());
    private OnGetShareUrlResultListener listener;

    private ShareUrlSearch() {
    }

    public static ShareUrlSearch newInstance() {
        return new ShareUrlSearch();
    }

    public void setOnGetShareUrlResultListener(OnGetShareUrlResultListener listener) {
        this.listener = listener;
    }

    public boolean requestLocationShareUrl(LocationShareURLOption option) {
        main.post(() -> {
            if (listener != null) {
                listener.onGetLocationShareUrlResult(new ShareUrlResult("short-URL service not available"));
            }
        });
        return true;
    }

    public void destroy() {
        listener = null;
        main.removeCallbacksAndMessages(null);
    }
}
