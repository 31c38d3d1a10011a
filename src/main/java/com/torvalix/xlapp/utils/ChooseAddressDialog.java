/*
 * A full-width dialog with two NumberPickers for province and city, filled from a text asset that
 * the constructor reads once. provinces and cities are parallel lists: entry i of cities holds the
 * city names for province i, and each picker index looks up both. Changing the province rebuilds
 * the city picker through showCities. OK passes the chosen names to the listener if one is set,
 * and both buttons dismiss the dialog. setAddress works only after construction, once the lists
 * and pickers exist.
 */
package com.torvalix.xlapp.utils;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.NumberPicker;

import com.orhanobut.logger.Logger;
import com.torvalix.xlapp.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * 选择省份、城市的对话框，数据来自assets/address.txt
 */
public class ChooseAddressDialog extends Dialog {
    // 数据文件，每行 省份:城市1,城市2,...
    private static final String ADDRESS_FILE = "address.txt";

    private final List<String> provinces = new ArrayList<String>();
    /**
     * Indexed the same way as provinces, one city array per province.
     */
    private final List<String[]> cities = new ArrayList<String[]>();
    private NumberPicker npProvince;
    private NumberPicker npCity;
    private OnAddressCListener addressListener;

    // 选择完成回调接口
    public interface OnAddressCListener {
        void onClick(String province, String city);
    }

    public ChooseAddressDialog(Context context) {
        super(context, R.style.Dialog);
        setContentView(R.layout.dialog_choose_address);

        Window window = getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        // Set on the window after setContentView so the dialog spans the screen width.
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(params);

        // Must run before the pickers are configured, because their ranges come from the loaded
        // lists.
        loadAddress(context);

        npProvince = (NumberPicker) findViewById(R.id.npProvince);
        npCity = (NumberPicker) findViewById(R.id.npCity);
        npProvince.setMinValue(0);
        // With no data the maximum stays 0 rather than -1, which setMaxValue would reject.
        // Displayed values stay unset, so the picker shows a plain number.
        npProvince.setMaxValue(Math.max(provinces.size() - 1, 0));
        if (!provinces.isEmpty()) {
            npProvince.setDisplayedValues(provinces.toArray(new String[provinces.size()]));
        }
        // Without wrapping, scrolling stops at the first and last province.
        npProvince.setWrapSelectorWheel(false);
        npProvince.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                // 切换省份后城市回到第一个
                showCities(newVal, 0);
            }
        });
        // Fills the city picker for the initial province 0.
        showCities(0, 0);

        findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        findViewById(R.id.btnOk).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Skipped when nothing was loaded, since provinces.get would throw on an empty
                // list.
                if (addressListener != null && !provinces.isEmpty()) {
                    int p = npProvince.getValue();
                    addressListener.onClick(provinces.get(p), cities.get(p)[npCity.getValue()]);
                }
                dismiss();
            }
        });
    }

    /**
     * 设置默认选中的省份和城市，找不到时选第一个
     */
    public void setAddress(String province, String city) {
        // indexOf matches with equals, so the name must match exactly. An unknown or null province
        // returns early and leaves both pickers unchanged.
        int p = provinces.indexOf(province);
        if (p < 0) {
            return;
        }
        int c = 0;
        String[] list = cities.get(p);
        for (int i = 0; i < list.length; i++) {
            // An unknown or null city falls back to index 0.
            if (list[i].equals(city)) {
                c = i;
                break;
            }
        }
        // NumberPicker.setValue does not call the change listener, so the city list for p has to
        // be rebuilt explicitly right after.
        npProvince.setValue(p);
        showCities(p, c);
    }

    /**
     * 设置确定按钮的回调
     */
    public void setAddresskListener(OnAddressCListener listener) {
        this.addressListener = listener;
    }

    /**
     * 显示某省份的城市列表
     */
    private void showCities(int province, int selected) {
        // An out-of-range province, which happens only when nothing was loaded, gets an empty
        // list.
        String[] list = province < cities.size() ? cities.get(province) : new String[0];
        // displayedValues must be cleared first: its length may not be below maxValue + 1.
        npCity.setDisplayedValues(null);
        npCity.setMinValue(0);
        // Kept at 0 or above, because setMaxValue rejects negative values.
        npCity.setMaxValue(Math.max(list.length - 1, 0));
        if (list.length > 0) {
            npCity.setDisplayedValues(list);
        }
        npCity.setValue(selected);
        npCity.setWrapSelectorWheel(false);
    }

    /**
     * 读取assets中的省市数据，忽略空行和#开头的注释行
     */
    private void loadAddress(Context context) {
        BufferedReader reader = null;
        try {
            // Decodes as UTF-8 regardless of the platform default charset.
            reader = new BufferedReader(new InputStreamReader(context.getAssets().open(ADDRESS_FILE),
                    StandardCharsets.UTF_8));
            String line;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                int sep = line.indexOf(':');
                // Lines with no colon, or starting with one (sep 0, meaning an empty province
                // name), are skipped too.
                if (line.length() == 0 || line.startsWith("#") || sep <= 0) {
                    continue;
                }
                provinces.add(line.substring(0, sep).trim());
                // split drops trailing empty strings, so "A: x, y," gives cities {"x", "y"}, while
                // "A:" gives a single empty name.
                String[] list = line.substring(sep + 1).split(",");
                for (int i = 0; i < list.length; i++) {
                    list[i] = list[i].trim();
                }
                cities.add(list);
            }
        } catch (IOException e) {
            // On a read error the lines already read stay loaded, and the dialog opens with
            // partial or no data.
            Logger.e(e, "读取省市数据失败");
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    // ignore
                }
            }
        }
    }
}
