/*
 * Extends an osmdroid OverlayItem with a radius, a fill colour and a Stroke, all stored as plain
 * fields without checks; an unset radius is 0, and getStroke returns null until setStroke is
 * called.
 */
package com.torvalix.xlapp.map.openmap;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.overlay.OverlayItem;

/**
 * 圆圈覆盖物的一个圆：位置、半径（屏幕像素）和边线
 */
public class CircleOverlayItem extends OverlayItem {

    private int fillColor;
    private float radius;
    private Stroke stroke;

    public CircleOverlayItem(String title, String snippet, GeoPoint point) {
        super(title, snippet, point);
    }

    /**
     * 填充色；CircleOverlay 目前用边线颜色填充，不读取此值
     */
    public void setFillColor(int fillColor) {
        this.fillColor = fillColor;
    }

    /**
     * @param radius 半径，屏幕像素
     */
    public void setRadius(float radius) {
        this.radius = radius;
    }

    public float getRadius() {
        return radius;
    }

    public void setStroke(Stroke stroke) {
        this.stroke = stroke;
    }

    public Stroke getStroke() {
        return stroke;
    }

    /**
     * 边线：宽度（像素）和颜色
     */
    public class Stroke {
        /**
         * Stroke is an inner, non-static class, so it is built through an item instance, as
         * item.new Stroke(2f, color), and its width and colour are final once built.
         */
        private final float width;
        private final int color;

        public Stroke(float width, int color) {
            this.width = width;
            this.color = color;
        }

        public float getWidth() {
            return width;
        }

        public int getColor() {
            return color;
        }
    }
}
