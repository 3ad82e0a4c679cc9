// Stand-in for the unserved MPAndroidChart library: the entries of a pie chart and their slice colours.
package com.github.mikephil.charting.data;

import android.content.Context;
import android.graphics.Color;

import java.util.List;

public class PieDataSet {

    private final List<PieEntry> entries;
    private int[] colors = { Color.rgb(140, 234, 255) };

    /** The label names the set in the library's legend; the stand-in's legend lists the entries only. */
    public PieDataSet(List<PieEntry> entries, String label) {
        this.entries = entries;
    }

    /** Takes colour resource ids and resolves them against the context. */
    public void setColors(int[] colorResIds, Context context) {
        colors = new int[colorResIds.length];
        for (int i = 0; i < colorResIds.length; i++) {
            colors[i] = context.getColor(colorResIds[i]);
        }
    }

    public List<PieEntry> getEntries() {
        return entries;
    }

    /** Colours repeat when there are more entries than colours. */
    public int getColor(int index) {
        return colors[index % colors.length];
    }
}
