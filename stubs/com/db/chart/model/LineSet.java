// Stand-in: williamchart 2.x (com.db.chart) is not served here in the version the app calls.
// Called members only, with the getters LineChartView draws from.
package com.db.chart.model;

import android.graphics.Color;

import java.util.ArrayList;

/**
 * One line of a chart: labelled values, drawn from beginAt up to (not including) endAt, in its
 * colour and thickness, straight or smooth, with dots on its points.
 */
public class LineSet {

    private final ArrayList<String> labels = new ArrayList<>();
    private final ArrayList<Float> values = new ArrayList<>();
    private int color = Color.BLACK;
    private float thickness = 1;
    private int begin = 0;
    private int end = -1;
    private int dotsColor = 0;
    private float dotsRadius = 0;
    private boolean smooth = false;

    public void addPoint(String label, float value) {
        labels.add(label);
        values.add(value);
    }

    public int size() {
        return values.size();
    }

    public void setColor(int color) {
        this.color = color;
    }

    public void setThickness(float thickness) {
        this.thickness = thickness;
    }

    public void beginAt(int index) {
        begin = index;
    }

    public void endAt(int index) {
        end = index;
    }

    public void setDotsColor(int dotsColor) {
        this.dotsColor = dotsColor;
    }

    public void setDotsRadius(float dotsRadius) {
        this.dotsRadius = dotsRadius;
    }

    public void setSmooth(boolean smooth) {
        this.smooth = smooth;
    }

    public String getLabel(int index) {
        return labels.get(index);
    }

    public float getValue(int index) {
        return values.get(index);
    }

    public int getColor() {
        return color;
    }

    public float getThickness() {
        return thickness;
    }

    public int getBegin() {
        return begin;
    }

    /** endAt's index, or the size when endAt was not called. */
    public int getEnd() {
        return end < 0 ? size() : Math.min(end, size());
    }

    /** The line's colour until setDotsColor. */
    public int getDotsColor() {
        return dotsColor != 0 ? dotsColor : color;
    }

    /** The line's thickness until setDotsRadius, so the points show as small dots on the line. */
    public float getDotsRadius() {
        return dotsRadius > 0 ? dotsRadius : thickness;
    }

    public boolean isSmooth() {
        return smooth;
    }
}
