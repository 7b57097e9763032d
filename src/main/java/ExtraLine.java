import com.apple.cocoa.application.NSBezierPath;
import com.apple.cocoa.application.NSColor;
import com.apple.cocoa.foundation.NSPoint;

import java.util.StringTokenizer;

//---------------------------------------------------------------------------------
//  A placeholder for any line on the map. Not particularly useful unless overdrawn
//  on every redraw.
//---------------------------------------------------------------------------------

public class ExtraLine
{
	private NSBezierPath shape;
	NSColor color;
	
	private int width = 1;
	boolean above = false;

	// Create by passing in two points
	public ExtraLine(NSPoint a, NSPoint b)
	{
		shape = new NSBezierPath();
		shape.moveToPoint(a);
		shape.lineToPoint(b);	
	}
	
	/**
	 * position holds x,y pairs split by spaces or commas. The first pair starts the path and each
	 * later pair adds a segment. An odd count throws, and a missing width keeps 1.
	 */
	public ExtraLine(String xml)
	{
		String position = XML.extract("position",xml);		
		StringTokenizer tok = new StringTokenizer(position, " ,");
		shape = new NSBezierPath();
		shape.moveToPoint(new NSPoint((float)Integer.parseInt(tok.nextToken()), (float)Integer.parseInt(tok.nextToken())));
		while (tok.hasMoreTokens()) {
			shape.lineToPoint(new NSPoint((float)Integer.parseInt(tok.nextToken()), (float)Integer.parseInt(tok.nextToken())));
		}
		
		color = LuxController.colorFromString(XML.extract("color",xml));
		
		String widthString = XML.extract("width",xml);
		if (widthString != null)
			width = Integer.parseInt(widthString);
			
		// above is set only by the exact text "true".
		if ("true".equals(XML.extract("above",xml)))
			above = true;
	}
	
	//
	// Older format: reads exactly two points from a plain list of
	// coordinates, so it depends on the order of the data.
	//
	public ExtraLine(String input, boolean version1)
	{		
		// Reads only the first two pairs and ignores any extra tokens. Fewer than four numbers
		// throws.
		StringTokenizer tok = new StringTokenizer(input, " ,");
		shape = new NSBezierPath();
		shape.moveToPoint(new NSPoint((float)Integer.parseInt(tok.nextToken()), (float)Integer.parseInt(tok.nextToken())));
		shape.lineToPoint(new NSPoint((float)Integer.parseInt(tok.nextToken()), (float)Integer.parseInt(tok.nextToken())));
	}
	
	void draw()
	{
		// The width is applied at draw time, so changing it later takes effect on the next redraw.
		shape.setLineWidth(width);
		shape.stroke();
	}
}
