/*
 * Stand-in for the Baidu map SDK's TextOptions (the SDK is served by no registry),
 * written for this app's callers.
 */
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

/**
 * Passes only text, position, colours and font size to Text; the SDK's options also set align,
 * typeface and rotate.
 */
public final class TextOptions extends OverlayOptions {

    private int bgColor;
    private int fontSize = 12;
    private int fontColor = 0xff000000;
    private String text;
    private LatLng position;

    public TextOptions bgColor(int bgColor) {
        this.bgColor = bgColor;
        return this;
    }

    public TextOptions fontSize(int fontSize) {
        this.fontSize = fontSize;
        return this;
    }

    public TextOptions fontColor(int fontColor) {
        this.fontColor = fontColor;
        return this;
    }

    public TextOptions text(String text) {
        this.text = text;
        return this;
    }

    public TextOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    @Override
    Overlay newOverlay() {
        return new Text(text, position, bgColor, fontSize, fontColor);
    }
}
