/*
 * Reads and switches the system auto-brightness mode, and overrides brightness for a single
 * activity window. Both mode setters go through putBrightnessMode, which checks the write-settings
 * grant and swallows failures. setBrightness changes only the window attributes and needs no
 * permission.
 */
package com.torvalix.xlapp.utils;

import android.app.Activity;
import android.content.ContentResolver;
import android.os.Build;
import android.provider.Settings;
import android.view.WindowManager;

import com.orhanobut.logger.Logger;

/**
 * 屏幕亮度工具
 */
public class BrightnessTools {

    /**
     * 系统是否开启了自动亮度
     */
    public static boolean isAutoBrightness(ContentResolver resolver) {
        try {
            // A missing setting is treated as manual mode.
            return Settings.System.getInt(resolver, Settings.System.SCREEN_BRIGHTNESS_MODE)
                    == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC;
        } catch (Settings.SettingNotFoundException e) {
            return false;
        }
    }

    /**
     * 关闭自动亮度（需要修改系统设置的权限，没有时不做任何事）
     */
    public static void stopAutoBrightness(Activity activity) {
        putBrightnessMode(activity, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
    }

    /**
     * 开启自动亮度（需要修改系统设置的权限，没有时不做任何事）
     */
    public static void startAutoBrightness(Activity activity) {
        putBrightnessMode(activity, Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
    }

    /**
     * 设置当前窗口的亮度，只影响该界面。1 表示最亮（显示二维码时使用）；大于 1 的值按系统的
     * 0-255 刻度换算；0 及以下恢复为跟随系统。
     */
    public static void setBrightness(Activity activity, int brightness) {
        WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
        // Mapping examples: 0 or -5 returns to the system brightness, 1 gives full, 128 gives
        // about 0.50, and 300 is capped at 255, giving 1.0.
        if (brightness <= 0) {
            lp.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
        } else if (brightness == 1) {
            lp.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL;
        } else {
            lp.screenBrightness = Math.min(brightness, 255) / 255f;
        }
        // The attributes must be set back onto the window; editing lp alone changes nothing on
        // screen.
        activity.getWindow().setAttributes(lp);
    }

    private static void putBrightnessMode(Activity activity, int mode) {
        try {
            // From API 23 writing system settings needs the user's WRITE_SETTINGS grant.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.System.canWrite(activity)) {
                return;
            }
            Settings.System.putInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, mode);
        } catch (Exception e) {
            // Any failure is only logged, so callers cannot tell whether the mode actually
            // changed.
            Logger.e("修改亮度模式失败.", e);
        }
    }
}
