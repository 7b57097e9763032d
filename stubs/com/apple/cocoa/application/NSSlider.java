// Stand-in for Cocoa's NSSlider, over Swing: a JSlider of whole numbers from min to max; moving it sends the action as it goes.
package com.apple.cocoa.application;

import com.apple.cocoa.foundation.*;
import javax.swing.JSlider;

public class NSSlider extends NSControl {
    private volatile double min, max = 1;

    public NSSlider() { this(new NSRect()); }
    public NSSlider(NSRect frame) {
        super(frame, new JSlider());
        JSlider s = (JSlider) control;
        s.setOpaque(false);
        s.addChangeListener(e -> {
            if (quiet) return;
            value = Integer.toString(s.getValue());
            sendAction();
        });
    }
    public void setMinValue(double min) { this.min = min; update(); }
    public void setMaxValue(double max) { this.max = max; update(); }

    void sync() {
        super.sync();
        quiet = true;
        ((JSlider) control).getModel().setRangeProperties(Math.round(floatValue()), 0, (int) min, (int) max, false);
        quiet = false;
    }
}
