/*
 * Stand-in for the Baidu map SDK's Text (the SDK is served by no registry),
 * written for this app's callers: a text label overlay.
 */
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public final class Text extends Overlay {

    private String text;
    private LatLng position;
    final int bgColor;
    final int fontSize;
    final int fontColor;

    Text(String text, LatLng position, int bgColor, int fontSize, int fontColor) {
        this.text = text;
        this.position = position;
        this.bgColor = bgColor;
        this.fontSize = fontSize;
        this.fontColor = fontColor;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }
}
