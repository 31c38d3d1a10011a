package com.torvalix.xlapp.map;

/**
 * Same signature as OnClickInterface.
 */
public interface UIControlInterface {

    /**
     * 回调函数，点击响应覆盖物后，触发该函数。
     *
     * @param overlayItem
     * @param index       响应覆盖物的位置索引
     */
    void onClick(MyOverlayItem overlayItem, int index);
}
