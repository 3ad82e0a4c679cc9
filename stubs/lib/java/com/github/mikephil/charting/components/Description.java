// Stand-in for the unserved MPAndroidChart library: the chart's description label, which the stand-in chart never draws.
package com.github.mikephil.charting.components;

public class Description {

    private boolean enabled = true;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
