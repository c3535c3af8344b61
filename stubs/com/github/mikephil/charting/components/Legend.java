// Stand-in for the MPAndroidChart library, written from this app's callers only: only the enabled
// flag is kept; LineChart draws no legend.
package com.github.mikephil.charting.components;

public class Legend {
    private boolean enabled = true;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
