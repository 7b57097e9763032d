// Stand-in for Cocoa's NSImage, over ImageIO: a picture drawn upright into the current (y-up) context, scaled to its size.
package com.apple.cocoa.application;

import com.apple.cocoa.foundation.*;
import java.awt.*;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;

public class NSImage {
    private final BufferedImage image;
    private volatile NSSize size;
    private volatile BufferedImage scaled; // the picture at its current size, made when drawn

    public NSImage(String path, boolean byReference) {
        BufferedImage read = null;
        try {
            read = javax.imageio.ImageIO.read(new File(path));
        } catch (Exception e) {}
        if (read == null) throw new IllegalArgumentException("Lux -> not a readable image: " + path);
        image = read;
        size = new NSSize(read.getWidth(), read.getHeight());
    }

    // A new image each call; null when the bundle has no such picture.
    public static NSImage imageNamed(String name) {
        try {
            return new NSImage(NSBundle.mainBundle().resourcePath() + "/" + name, true);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    public void setScalesWhenResized(boolean flag) {} // it always scales
    public void setSize(NSSize size) { this.size = size; }
    public NSSize size() { return size; }

    /**
     * The operation is ignored; the image is always drawn over what is there.
     */
    public void compositeToPoint(NSPoint p, int operation) { draw(p.x(), p.y(), null); }

    // The part fromRect (image coordinates, y up) of the image goes to p.
    public void compositeToPointFromRect(NSPoint p, NSRect fromRect, int operation) {
        draw(p.x() - fromRect.x(), p.y() - fromRect.y(), new Rectangle2D.Float(p.x(), p.y(), fromRect.width(), fromRect.height()));
    }

    private void draw(float x, float y, Shape clip) {
        BufferedImage s = scaled();
        Graphics2D g = (Graphics2D) NSGraphicsContext.graphics().create();
        if (clip != null) g.clip(clip);
        g.translate(x, y + s.getHeight());
        g.scale(1, -1);
        g.drawImage(s, 0, 0, null);
        g.dispose();
    }

    private BufferedImage scaled() {
        NSSize z = size;
        int w = Math.max(1, Math.round(z.width())), h = Math.max(1, Math.round(z.height()));
        BufferedImage s = scaled;
        if (s == null || s.getWidth() != w || s.getHeight() != h) {
            s = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB_PRE);
            Graphics2D g = s.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            g.drawImage(image, 0, 0, w, h, null);
            g.dispose();
            scaled = s;
        }
        return s;
    }
}
