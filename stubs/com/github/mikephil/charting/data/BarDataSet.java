package com.github.mikephil.charting.data;

import java.util.List;

/** Stand-in for MPAndroidChart's BarDataSet: the bars of one series, its label and colour. */
public class BarDataSet {
    private final List<BarEntry> entries;
    private final String label;
    private int color;

    public BarDataSet(List<BarEntry> entries, String label) {
        this.entries = entries;
        this.label = label;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public List<BarEntry> getValues() {
        return entries;
    }
}
