// Stand-in for Umeng's MobclickAgent, written for this app's callers: the session calls
// (onResume / onPause from every Activity) are accepted and nothing is recorded or sent.
package com.umeng.analytics;

import android.content.Context;

public class MobclickAgent {

    private MobclickAgent() {
    }

    public static void onResume(Context context) {
    }

    public static void onPause(Context context) {
    }
}
