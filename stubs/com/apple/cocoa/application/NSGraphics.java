// Stand-in for Cocoa's NSGraphics: draws attributed text upright into the current (y-up) Java2D context, and beeps.
package com.apple.cocoa.application;

import com.apple.cocoa.foundation.*;
import java.awt.*;
import java.awt.font.FontRenderContext;
import java.awt.font.LineMetrics;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;

public class NSGraphics {
    private static final FontRenderContext frc = new FontRenderContext(null, true, true);

    // The text box's bottom-left is at p.
    public static void drawAttributedString(NSAttributedString s, NSPoint p) {
        NSSize size = sizeOfAttributedString(s);
        draw(s, lines(s, Float.MAX_VALUE), new NSRect(p, size), false);
    }

    // From the rect's top, the lines wrapped to its width; what falls outside the rect is cut off.
    public static void drawAttributedString(NSAttributedString s, NSRect r) {
        draw(s, lines(s, r.width()), r, true);
    }

    public static NSSize sizeOfAttributedString(NSAttributedString s) {
        Font font = font(s);
        float width = 0;
        ArrayList<String> lines = lines(s, Float.MAX_VALUE);
        for (String line : lines) width = Math.max(width, width(font, line));
        return new NSSize(width, lines.size() * lineHeight(font));
    }

    public static void beep() { Toolkit.getDefaultToolkit().beep(); }

    private static void draw(NSAttributedString s, ArrayList<String> lines, NSRect r, boolean clip) {
        // One font, colour and alignment apply to all the text, while Cocoa draws each run with
        // its own attributes.
        NSDictionary attributes = s.attributes();
        Font font = font(s);
        Object color = attributes.objectForKey("NSColor"), style = attributes.objectForKey("NSParagraphStyle");
        int alignment = style instanceof NSParagraphStyle ? ((NSParagraphStyle) style).alignment() : 0;
        Graphics2D g = (Graphics2D) NSGraphicsContext.graphics().create();
        if (clip) g.clip(new Rectangle2D.Float(r.x(), r.y(), r.width(), r.height()));
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
        g.setFont(font);
        g.setColor(color instanceof NSColor ? ((NSColor) color).awtColor() : Color.black);
        g.translate(r.x(), r.maxY()); // flipped locally so the text is upright, y down from the top
        g.scale(1, -1);
        float lineHeight = lineHeight(font), ascent = font.getLineMetrics("X", frc).getAscent();
        for (int i = 0; i < lines.size(); i++) {
            String line = lines.get(i);
            float free = r.width() - width(font, line);
            g.drawString(line, alignment == 1 ? free : alignment == 2 ? free / 2 : 0, i * lineHeight + ascent);
        }
        g.dispose();
    }

    private static Font font(NSAttributedString s) {
        Object font = s.attributes().objectForKey("NSFont");
        return (font instanceof NSFont ? (NSFont) font : NSFont.systemFontOfSize(12)).awtFont();
    }

    private static float lineHeight(Font font) {
        LineMetrics m = font.getLineMetrics("X", frc);
        return m.getAscent() + m.getDescent() + m.getLeading();
    }

    private static float width(Font font, String line) { return (float) font.getStringBounds(line, frc).getWidth(); }

    // Lines split on "\n" (tabs shown as spaces), each broken between words to fit the width.
    private static ArrayList<String> lines(NSAttributedString s, float wrap) {
        Font font = font(s);
        ArrayList<String> lines = new ArrayList<String>();
        // Tabs become four spaces here, not Cocoa's tab stops.
        for (String line : s.string().replace("\t", "    ").split("\n", -1)) {
            while (width(font, line) > wrap) {
                int indent = line.length() - line.stripLeading().length(), cut = line.lastIndexOf(' ');
                while (cut > indent && width(font, line.substring(0, cut)) > wrap) cut = line.lastIndexOf(' ', cut - 1);
                // A word wider than the wrap width stays whole, unlike Cocoa, which breaks it.
                if (cut <= indent) break;
                lines.add(line.substring(0, cut));
                line = line.substring(cut + 1);
            }
            lines.add(line);
        }
        return lines;
    }
}
