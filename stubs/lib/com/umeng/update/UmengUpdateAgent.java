// Stand-in for Umeng's UmengUpdateAgent, written for this app's callers: update(Context) is
// accepted and does nothing (no network check; the app's own VersionCheckTask does the real one).
package com.umeng.update;

import android.content.Context;

public class UmengUpdateAgent {

    private UmengUpdateAgent() {
    }

    public static void update(Context context) {
    }
}
