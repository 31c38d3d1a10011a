/*
 * File browser list entry whose fields are fixed except the selection flag. The browser toggles
 * that flag, and the adapter reads it when drawing the checkbox. Entries sort by their display
 * text.
 */
package com.torvalix.xlapp.common.filebrowser;

import android.graphics.drawable.Drawable;

/**
 * 文件列表条目：文字、图标、类型和选中状态.
 */
public class IconText implements Comparable<IconText> {

    private final String text;
    private final Drawable icon;
    private final int type;
    private final String path;
    private final boolean isDirectory;
    /**
     * The only mutable field; every entry starts unselected.
     */
    private boolean select = false;

    /**
     * @param text        显示的文字
     * @param icon        图标
     * @param type        0 目录或返回上级，1 文件
     * @param path        文件的绝对路径，目录为空串
     * @param isDirectory 是否目录
     */
    public IconText(String text, Drawable icon, int type, String path, boolean isDirectory) {
        this.text = text;
        this.icon = icon;
        this.type = type;
        this.path = path;
        this.isDirectory = isDirectory;
    }

    public String getText() {
        return text;
    }

    public Drawable getIcon() {
        return icon;
    }

    public int getType() {
        return type;
    }

    public String getPath() {
        return path;
    }

    public boolean isDirectory() {
        return isDirectory;
    }

    public boolean isSelect() {
        return select;
    }

    public void setSelect(boolean select) {
        this.select = select;
    }

    /**
     * 按文字排序
     */
    @Override
    public int compareTo(IconText other) {
        // String.compareTo compares UTF-16 code units and is case-sensitive, so "Zip" sorts before
        // "apk"; text must not be null.
        return text.compareTo(other.text);
    }
}
