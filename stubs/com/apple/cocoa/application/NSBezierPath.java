// Stand-in for Cocoa's NSBezierPath, over a non-zero-winding GeneralPath drawn antialiased on the current Java2D context.
package com.apple.cocoa.application;

import com.apple.cocoa.foundation.*;
import java.awt.*;
import java.awt.geom.*;

public class NSBezierPath {
    private static float defaultLineWidth = 1;
    private static final int[] joins = { BasicStroke.JOIN_MITER, BasicStroke.JOIN_ROUND, BasicStroke.JOIN_BEVEL };
    /**
     * The fill rule is always non-zero and the stroke below always uses butt caps and a miter
     * limit of 10; this stub has no setters for them, while Cocoa lets all three be changed (with
     * these as its defaults).
     */
    private final GeneralPath path = new GeneralPath(GeneralPath.WIND_NON_ZERO);
    private float lineWidth = defaultLineWidth;
    private int lineJoin = 0;

    public NSBezierPath() {}

    public static NSBezierPath bezierPathWithOvalInRect(NSRect rect) {
        NSBezierPath p = new NSBezierPath();
        p.path.append(new Ellipse2D.Float(rect.x(), rect.y(), rect.width(), rect.height()), false);
        return p;
    }

    private static NSBezierPath rect(NSRect r) {
        NSBezierPath p = new NSBezierPath();
        p.path.append(new Rectangle2D.Float(r.x(), r.y(), r.width(), r.height()), false);
        return p;
    }

    public static void fillRect(NSRect rect) { rect(rect).fill(); }
    public static void strokeRect(NSRect rect) { rect(rect).stroke(); }
    public static void setDefaultLineWidth(float width) { defaultLineWidth = width; }

    public void moveToPoint(NSPoint p) { path.moveTo(p.x(), p.y()); }
    public void lineToPoint(NSPoint p) { path.lineTo(p.x(), p.y()); }
    public void closePath() { path.closePath(); }
    public void setLineWidth(float width) { lineWidth = width; }
    public void setLineJoinStyle(int style) { lineJoin = style; }

    private static Graphics2D graphics() {
        Graphics2D g = NSGraphicsContext.graphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        return g;
    }

    public void stroke() {
        Graphics2D g = graphics();
        Stroke old = g.getStroke();
        g.setStroke(new BasicStroke(lineWidth, BasicStroke.CAP_BUTT, joins[lineJoin], 10));
        g.draw(path);
        g.setStroke(old);
    }

    public void fill() { graphics().fill(path); }

    public NSRect bounds() {
        Rectangle2D r = path.getBounds2D();
        return new NSRect((float) r.getX(), (float) r.getY(), (float) r.getWidth(), (float) r.getHeight());
    }

    public boolean containsPoint(NSPoint p) { return path.contains(p.x(), p.y()); }
    public void addClip() { graphics().clip(path); }
}
