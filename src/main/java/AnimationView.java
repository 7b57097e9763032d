import com.apple.cocoa.application.NSBezierPath;
import com.apple.cocoa.application.NSColor;
import com.apple.cocoa.application.NSSound;
import com.apple.cocoa.application.NSView;
import com.apple.cocoa.foundation.NSPoint;
import com.apple.cocoa.foundation.NSRect;
import com.apple.cocoa.foundation.NSSelector;
import com.apple.cocoa.foundation.NSTimer;

import java.util.Vector;

/**
 * A see-through view over the map that shows short explosions (grey poofs when usePoofs is on):
 * circles that grow and fade over a few frames. The world thread orders them; a timer on the
 * main run loop moves them on and repaints only their rects, and stops when none is left.
 */
public class AnimationView extends NSView
{
	private static final NSSound explosionSound = NSSound.soundNamed("explosion");
	private static final int frames = 10;
	private static final float maxRadius = 24;
	
	private Vector explosions = new Vector();
	private NSTimer timer;
	private NSSelector stepSelector = new NSSelector("step", new Class[] {});
	
	public AnimationView(NSRect frame)
	{
		super(frame);
	}
	
	public boolean isOpaque()
	{
		return false;
	}
	
	/**
	 * The world thread calls this while step and drawRect run on the main thread; the lock guards
	 * the list and the timer.
	 */
	synchronized void explosionCenteredAt(NSPoint center)
	{
		Explosion explosion = new Explosion(center);
		explosions.add(explosion);
		setNeedsDisplay(explosion.rect);
		if(timer == null)
		{
			// Repeats every 0.05 seconds, so an explosion's ten frames last about half a second;
			// only one timer runs however many explosions are alive.
			timer = new NSTimer(0.05, this, stepSelector, null, true);
			LuxController.mainRunLoop.addTimerForMode(timer, "NSDefaultRunLoopMode");
		}
	}
	
	synchronized void step()
	{
		// Backwards, so removing at i does not skip the explosion after it.
		for(int i=explosions.size()-1; i>=0; i--)
		{
			Explosion explosion = (Explosion)explosions.get(i);
			// the repaint comes after this method, so a finished one is erased by it
			setNeedsDisplay(explosion.rect);
			// Each explosion is drawn at frames 0 to 9 and dropped when the step takes it to 10.
			if(++explosion.frame == frames)
				explosions.remove(i);
		}
		if(explosions.isEmpty())
		{
			// The timer is dropped as well, so the next explosion starts a new one.
			timer.invalidate();
			timer = null;
		}
	}
	
	void explosionSound()
	{
		explosionSound.play();
	}
	
	public synchronized void drawRect(NSRect aRect)
	{
		for(int i=0; i<explosions.size(); i++)
		{
			Explosion explosion = (Explosion)explosions.get(i);
			if(explosion.rect.intersectsRect(aRect))
				explosion.draw();
		}
	}
	
	private static class Explosion
	{
		NSPoint center;
		NSRect rect;
		int frame = 0;
		/**
		 * Read once when it is made, so turning the option over leaves live explosions as they
		 * are.
		 */
		boolean poof = LuxOptions.usePoofs;
		
		Explosion(NSPoint center)
		{
			this.center = center;
			rect = new NSRect(center.x() - maxRadius, center.y() - maxRadius, 2*maxRadius, 2*maxRadius);
		}
		
		void draw()
		{
			// Frame 0 gives alpha 1 and radius 7.2; frame 5 gives alpha 0.75 and radius 15.6;
			// frame 9 gives 22.3, still inside rect, so its repaints cover it.
			float grown = (float)frame / frames;
			float alpha = 1 - grown*grown;
			float radius = maxRadius * (0.3f + 0.7f*grown);
			if(poof)
				NSColor.colorWithCalibratedRGB(0.55f, 0.55f, 0.55f, 0.8f*alpha).set();
			else
				NSColor.colorWithCalibratedRGB(1f, 0.5f, 0f, alpha).set();
			circle(radius).fill();
			if(poof)
				NSColor.colorWithCalibratedRGB(0.8f, 0.8f, 0.8f, 0.8f*alpha).set();
			else
				NSColor.colorWithCalibratedRGB(1f, 0.9f, 0.2f, alpha).set();
			circle(radius*0.55f).fill();
		}
		
		private NSBezierPath circle(float radius)
		{
			return NSBezierPath.bezierPathWithOvalInRect(new NSRect(center.x() - radius, center.y() - radius, 2*radius, 2*radius));
		}
	}
}
