import com.apple.cocoa.application.NSBezierPath;
import com.apple.cocoa.application.NSColor;
import com.apple.cocoa.application.NSFont;
import com.apple.cocoa.application.NSGraphics;
import com.apple.cocoa.application.NSMutableParagraphStyle;
import com.apple.cocoa.application.NSParagraphStyle;
import com.apple.cocoa.application.NSPopUpButton;
import com.apple.cocoa.application.NSView;
import com.apple.cocoa.foundation.NSAttributedString;
import com.apple.cocoa.foundation.NSDictionary;
import com.apple.cocoa.foundation.NSRect;

/**
 * The 34 point bar under the map. From the left: a box per player in its colour (the current
 * player framed in white), a popup for how many armies one click places, the armies still to
 * place, and the cards while they show.
 * GameController puts its buttons on the right. The world thread calls the setters, so they only
 * change state and ask for a redraw.
 */
public class BottomBarView extends NSView
{
	private static final int[] armyChoices = {1, 3, 5, 10};
	private static final NSColor barColor = NSColor.colorWithCalibratedRGB(0.25f, 0.25f, 0.25f, 1f);
	
	private NSColor[] colors;
	private int currentPlayer = 0;
	private int fluxArmies = 0;
	private boolean cardsShown = false;
	private int numberOfCards, nextSetValue;
	private NSPopUpButton armiesPopUp;
	private NSDictionary fluxText;
	private NSDictionary cardsText;
	
	public BottomBarView(NSRect frame, GameController control)
	{
		super(frame);
		armiesPopUp = new NSPopUpButton(new NSRect(130, 5, 52, 24), false);
		for(int i=0; i<armyChoices.length; i++)
			armiesPopUp.addItem("" + armyChoices[i]);
		// The first choice, one army a click, to start.
		armiesPopUp.selectItemAtIndex(0);
		addSubview(armiesPopUp);
		
		NSMutableParagraphStyle centered = new NSMutableParagraphStyle();
		centered.setParagraphStyle(NSParagraphStyle.defaultParagraphStyle());
		centered.setAlignment(2);
		fluxText = new NSDictionary(new Object[] {NSFont.boldSystemFontOfSize(12), centered},
			new Object[] {"NSFont", "NSParagraphStyle"});
		cardsText = new NSDictionary(new Object[] {NSFont.systemFontOfSize(11), NSColor.whiteColor()},
			new Object[] {"NSFont", "NSColor"});
	}
	
	synchronized void setColors(NSColor[] colors)
	{
		this.colors = colors;
		setNeedsDisplay(true);
	}
	
	synchronized void nextPlayer()
	{
		if(colors != null)
			currentPlayer = (currentPlayer + 1) % colors.length;
		setNeedsDisplay(true);
	}
	
	synchronized void resetPlayer()
	{
		currentPlayer = 0;
		setNeedsDisplay(true);
	}
	
	synchronized void setFluxBox(int armies)
	{
		fluxArmies = armies;
		setNeedsDisplay(true);
	}
	
	synchronized int getFluxArmies()
	{
		return fluxArmies;
	}
	
	synchronized void showCards(int numberOfCards, int nextSetValue)
	{
		this.numberOfCards = numberOfCards;
		this.nextSetValue = nextSetValue;
		cardsShown = true;
		setNeedsDisplay(true);
	}
	
	synchronized void hideCards()
	{
		cardsShown = false;
		setNeedsDisplay(true);
	}
	
	/**
	 * The popup's choice, but never more than the armies still to place (LuxWorld takes a click's
	 * armies off that count without checking) and never less than 1.
	 */
	synchronized int getNumberSelectedArmies()
	{
		// Popup at 10 with 4 armies left gives 4; with none left it still gives 1.
		return Math.max(1, Math.min(armyChoices[armiesPopUp.indexOfSelectedItem()], fluxArmies));
	}
	
	synchronized void clearView()
	{
		currentPlayer = 0;
		fluxArmies = 0;
		cardsShown = false;
		setNeedsDisplay(true);
	}
	
	/**
	 * With the colours gone, drawRect draws no player boxes.
	 */
	synchronized void kill()
	{
		colors = null;
	}
	
	public synchronized void drawRect(NSRect aRect)
	{
		barColor.set();
		NSBezierPath.fillRect(aRect);
		
		for(int i=0; colors != null && i<colors.length; i++)
		{
			// Boxes 16 points wide every 20 points from x 8; the sixth ends at 124, left of the
			// popup at x 130.
			NSRect box = new NSRect(8 + 20*i, 9, 16, 16);
			if(i == currentPlayer)
			{
				NSColor.whiteColor().set();
				// White inset by -3, then bar colour inset by -1 over it, leaves a 2 point white
				// ring with a 1 point gap round the box.
				NSBezierPath.fillRect(box.rectByInsettingRect(-3, -3));
				barColor.set();
				NSBezierPath.fillRect(box.rectByInsettingRect(-1, -1));
			}
			// the colours are see-through, as on the map: over white they look as they do there
			NSColor.whiteColor().set();
			NSBezierPath.fillRect(box);
			colors[i].set();
			NSBezierPath.fillRect(box);
		}
		
		// The army box shows only while armies are left to place.
		if(fluxArmies > 0)
		{
			NSRect fluxBox = new NSRect(188, 8, 34, 18);
			NSColor.whiteColor().set();
			NSBezierPath.fillRect(fluxBox);
			NSColor.blackColor().set();
			NSBezierPath.strokeRect(fluxBox);
			NSGraphics.drawAttributedString(new NSAttributedString("" + fluxArmies, fluxText), fluxBox.rectByInsettingRect(0, 1));
		}
		
		if(cardsShown)
			NSGraphics.drawAttributedString(new NSAttributedString("Cards: " + numberOfCards + "\nNext set: " + nextSetValue, cardsText),
				new NSRect(228, 2, 80, 30));
	}
}
