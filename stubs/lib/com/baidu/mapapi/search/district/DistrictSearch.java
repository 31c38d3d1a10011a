/*
 * Stand-in for the Baidu search SDK's DistrictSearch (the SDK is served by no registry), written
 * for this app's callers. The stand-in has no district data: every search answers the listener,
 * on the main thread, with a result that found nothing.
 */
package com.baidu.mapapi.search.district;

import android.os.Handler;
import android.os.Looper;

public class DistrictSearch {

    private final Handler main = new Handler(Looper.getMainLooper());
    private OnGetDistricSearchResultListener listener;

    private DistrictSearch() {
    }

    public static DistrictSearch newInstance() {
        return new DistrictSearch();
    }

    public void setOnDistrictSearchListener(OnGetDistricSearchResultListener listener) {
        this.listener = listener;
    }

    public boolean searchDistrict(DistrictSearchOption option) {
        main.post(() -> {
            if (listener != null) {
                listener.onGetDistrictResult(new DistrictResult());
            }
        });
        return true;
    }

    public void destroy() {
        listener = null;
        main.removeCallbacksAndMessages(null);
    }
}
