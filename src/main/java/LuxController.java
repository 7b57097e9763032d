/*
 * Runs the Cocoa application and its New Game window. main hands control to NSApplication, which
 * builds this controller from the MainMenu nib. The constructor records the shared controller and
 * run loop, checks the stored registration and gathers agent names from the built-in lists and the
 * Agents folders. awakeFromNib runs once per nib: the MainMenu pass sets the pictures item and
 * Themes menu and opens the New Game window, whose nib load brings a second pass that fills the
 * seat pop-ups and the board menu. currentOptions turns those controls and the preferences into a
 * LuxOptions, which start hands to a new GameController.
 */
import com.apple.cocoa.application.NSAlertPanel;
import com.apple.cocoa.application.NSApplication;
import com.apple.cocoa.application.NSButton;
import com.apple.cocoa.application.NSColor;
import com.apple.cocoa.application.NSGraphics;
import com.apple.cocoa.application.NSMatrix;
import com.apple.cocoa.application.NSMenu;
import com.apple.cocoa.application.NSMenuItem;
import com.apple.cocoa.application.NSPopUpButton;
import com.apple.cocoa.application.NSTextField;
import com.apple.cocoa.application.NSWindow;
import com.apple.cocoa.foundation.NSBundle;
import com.apple.cocoa.foundation.NSRunLoop;
import com.apple.cocoa.foundation.NSSelector;

import java.io.File;
import java.util.Arrays;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.TreeSet;
import java.util.Vector;

//----------------------------------------------------------------------------
// The application: built by the MainMenu nib on the event thread. It owns the
// main menu's controller actions, the New Game window and the trial-over window.
//----------------------------------------------------------------------------

public class LuxController extends CrossPlatformLuxController
{
	/**
	 * Set by the constructor to the run loop of the thread that builds the controller.
	 */
	static NSRunLoop mainRunLoop;
	
	// the seat type choices before the agent names; 2 to 7 are the getRandomAI codes 0 to 5
	private static final String[] seatChoices = { "None", "Human", "Any Computer", "Easy Computer",
		"Easy-Medium Computer", "Medium Computer", "Medium-Hard Computer", "Hard Computer", "BoringAgent" };
	
	/**
	 * Parallel to colorValues: the name at index i has the RGB triple at index i.
	 */
	private static final String[] colorNames = { "black", "blue", "brown", "cyan", "darkgray", "gray", "green",
		"lightgray", "magenta", "orange", "purple", "red", "white", "yellow" };
	/**
	 * Components run from 0 to 1, as colorWithCalibratedRGB takes them; darkgray and lightgray are
	 * one third and two thirds of white.
	 */
	private static final float[][] colorValues = { {0,0,0}, {0,0,1}, {0.6f,0.4f,0.2f}, {0,1,1}, {1/3f,1/3f,1/3f},
		{0.5f,0.5f,0.5f}, {0,1,0}, {2/3f,2/3f,2/3f}, {1,0,1}, {1,0.5f,0}, {0.5f,0,0.5f}, {1,0,0}, {1,1,1}, {1,1,0} };
	
	// MainMenu outlets
	NSMenu themesMenu;
	NSMenuItem usePicturesItem;
	
	// NewGame outlets
	NSWindow newGameWindow;
	/**
	 * One entry per seat, matched by index with seatName; like the other NewGame outlets they stay
	 * null until that nib loads.
	 */
	NSPopUpButton[] seatType;
	NSTextField[] seatName;
	NSPopUpButton boardPopUp;
	NSMatrix initialCountriesMatrix;
	NSMatrix initialArmiesMatrix;
	NSButton publicSwitch;
	NSWindow sharewareOverWindow;
	NSTextField regNameField;
	NSTextField regCodeField;
	
	// the saved board the last currentOptions() used, for cycling
	private String lastSavedBoard;
	
	public static void main(String[] args)
	{
		NSApplication.main(args);
	}
	
	public LuxController()
	{
		sharedController = this;
		mainRunLoop = NSRunLoop.currentRunLoop();
		// The registration is checked against the name and code stored by register, so a valid
		// pair saved in an earlier run clears sharewareVersion here.
		sharewareVersion = !EsellerateWrapper.validRegistration(Prefs.get("regName"), Prefs.get("regCode"));
		setInitialSharewareCount();
		
		allAgents.addAll(easyAgents);
		allAgents.addAll(mediumAgents);
		allAgents.addAll(hardAgents);
		// the agent plug-ins in the folders LuxWorld loads them from
		moreAgents = new Vector();
		// The shared folder is scanned before the user's folder and each listing is sorted, so the
		// extra agents keep that order in the seat pop-ups.
		String[] agentFolders = { "/Library/Application Support/Lux/Agents", supportFolderPath()+"Agents" };
		for (int f = 0; f < agentFolders.length; f++)
		{
			String[] files = new File(agentFolders[f]).list();
			if (files == null)
				continue;
			Arrays.sort(files);
			for (int i = 0; i < files.length; i++)
			{
				// Only top-level classes count: a file such as Foo$1.class is skipped, while
				// Foo.class becomes Foo once the six characters of ".class" are cut off.
				if (!files[i].endsWith(".class") || files[i].indexOf('$') != -1)
					continue;
				String name = files[i].substring(0, files[i].length()-6);
				// A name already among the built-in agents, or found in the first folder, is not
				// added a second time.
				if (!allAgents.contains(name))
				{
					moreAgents.add(name);
					allAgents.add(name);
				}
			}
		}
	}
	
	// Called after each nib this controller is in: MainMenu first, then NewGame (loaded by
	// showNewGameWindow, so newGameWindow is set by then).
	public void awakeFromNib()
	{
		// newGameWindow is set only by the NewGame nib, so null means this is the MainMenu pass;
		// showNewGameWindow then loads NewGame, which calls this method again.
		if (newGameWindow == null)
		{
			usePicturesItem.setState(Prefs.getBoolean("usePictures", true) ? 1 : 0);
			updateThemesMenu(Prefs.get("theme", "Ocean"));
			showNewGameWindow(this);
			return;
		}
		for (int i = 0; i < seatType.length; i++)
		{
			// Each pop-up lists the nine seat choices first, so agent names start at index 9,
			// where currentOptions reads them back by title.
			for (int c = 0; c < seatChoices.length; c++)
				seatType[i].addItem(seatChoices[c]);
			for (int c = 0; c < allAgents.size(); c++)
				seatType[i].addItem((String)allAgents.get(c));
			// seat 1 human, seats 2-4 medium computers, the rest empty
			seatType[i].selectItemAtIndex(i == 0 ? 1 : (i < 4 ? 5 : 0));
		}
		// Only the first seat gets a name, the one userName finds.
		seatName[0].setStringValue(userName());
		buildSavedBoardMenu("Medium");
	}
	
	public boolean applicationShouldTerminate(NSApplication sender)
	{
		// closing the windows must not bring up the new game window
		killed = true;
		return true;
	}
	
	static void beep()
	{
		NSGraphics.beep();
	}
	
	/** A colour name, or "r,g,b" from 0 to 1. Null or junk gives null. */
	static NSColor colorFromString(String s)
	{
		if (s == null)
			return null;
		// Trimmed and lowercased first, so " Red " matches the name red.
		s = s.trim().toLowerCase();
		for (int i = 0; i < colorNames.length; i++)
		{
			if (colorNames[i].equals(s))
				return NSColor.colorWithCalibratedRGB(colorValues[i][0], colorValues[i][1], colorValues[i][2], 1);
		}
		try {
			// Commas and spaces both separate tokens, so "1, 0.5, 0" gives r=1, g=0.5, b=0; a
			// fourth token is ignored, and with fewer than three nextToken throws, which the catch
			// turns into null just like a number that fails to parse.
			StringTokenizer tok = new StringTokenizer(s, ", ");
			float r = Float.parseFloat(tok.nextToken());
			float g = Float.parseFloat(tok.nextToken());
			float b = Float.parseFloat(tok.nextToken());
			return NSColor.colorWithCalibratedRGB(r, g, b, 1);
		} catch (Throwable e) {
			System.out.println("Lux -> unknown color '"+s+"'");
			return null;
		}
	}
	
	String userName()
	{
		// The userName preference wins; without it the login name from the user.name system
		// property is used.
		return Prefs.get("userName", System.getProperty("user.name"));
	}
	
	// ---------------------------------------------------------------------------------
	// the options of the New Game window
	// ---------------------------------------------------------------------------------
	
	LuxOptions currentOptions()
	{
		// Seats with None (index 0) or no selection (-1) are skipped, so the arrays hold only the
		// filled seats and their indexes need not match the seat rows.
		Vector types = new Vector(), names = new Vector();
		for (int i = 0; i < seatType.length; i++)
		{
			int t = seatType[i].indexOfSelectedItem();
			if (t <= 0)
				continue;
			// Index 5, Medium Computer, becomes getRandomAI(3); index 8, BoringAgent, and every
			// agent name from index 9 on are passed by their title.
			String type = (t >= 2 && t <= 7) ? getRandomAI(t-2) : (t == 1 ? "Human" : seatType[i].titleOfSelectedItem());
			String name = seatName[i].stringValue().trim();
			types.add(type);
			// A blank name falls back to the user's name for a Human seat and to the type string
			// for any other.
			names.add("".equals(name) ? ("Human".equals(type) ? userName() : type) : name);
		}
		LuxOptions ops = new LuxOptions();
		ops.playerTypes = (String[])types.toArray(new String[types.size()]);
		ops.playerNames = (String[])names.toArray(new String[names.size()]);
		// Only the Human seats are driven from this screen.
		ops.guiControl = new boolean[types.size()];
		for (int i = 0; i < types.size(); i++)
			ops.guiControl[i] = "Human".equals(types.get(i));
		
		int b = boardPopUp.indexOfSelectedItem();
		int sizes = LuxOptions.boardSizes.length;
		// The first four items are the random sizes in the order of LuxOptions.boardSizes, so the
		// index picks the size directly.
		if (b < sizes)
		{
			// a new random map on each call
			ops.boardSize = LuxOptions.boardSizes[b];
			ops.boardNumber = rand.nextInt(LuxOptions.randomBoardsPerSize);
		}
		else
		{
			// with cycleSaved, a saved board just played moves on to the next one
			if (Prefs.getBoolean("cycleSaved", false) && boardPopUp.titleOfSelectedItem().equals(lastSavedBoard))
			{
				// With the items Small, Medium, Large, Huge, A, B and B (index 5) played last, 6
				// is past the end, so b wraps to 4, the first saved board A.
				b = (b+1 < boardPopUp.numberOfItems()) ? b+1 : sizes;
				boardPopUp.selectItemAtIndex(b);
			}
			ops.customBoard = true;
			// The title played is remembered; start and hostGame clear it first, so only a call
			// that does not go through them advances the saved board.
			ops.customName = lastSavedBoard = boardPopUp.itemTitleAtIndex(b);
			// A saved board is named by customName, which boardName returns in place of size and
			// number, so these two get fixed values.
			ops.boardSize = "Medium";
			ops.boardNumber = 0;
		}
		// Both matrices are read by row: row 1 of the countries matrix turns initialCountries on,
		// and the armies matrix row index is stored as it is.
		ops.initialCountries = initialCountriesMatrix.selectedRow() == 1;
		ops.initialArmies = initialArmiesMatrix.selectedRow();
		ops.useCards = Prefs.getBoolean("useCards", true);
		ops.cardSequence = Prefs.getInt("cardSequence", 0);
		ops.cardTransfer = Prefs.getBoolean("cardTransfer", false);
		ops.immediateCardCash = Prefs.getBoolean("immediateCardCash", false);
		return ops;
	}
	
	// the random sizes, then the saved boards; selects name (with or without .luxb), null keeps the selection
	void buildSavedBoardMenu(String name)
	{
		// With null, the title selected now survives the rebuild; a name like "half.luxb" is cut
		// to "half" to match the menu titles.
		if (name == null)
			name = boardPopUp.titleOfSelectedItem();
		else if (name.endsWith(".luxb"))
			name = name.substring(0, name.length()-5);
		boardPopUp.removeAllItems();
		for (int i = 0; i < LuxOptions.boardSizes.length; i++)
			boardPopUp.addItem(LuxOptions.boardSizes[i]);
		// A missing Saved folder lists as null, which leaves only the four sizes.
		String[] files = new File(supportFolderPath()+"Boards"+File.separator+"Saved").list();
		if (files != null)
		{
			Arrays.sort(files);
			for (int i = 0; i < files.length; i++)
			{
				// Dot files and anything not ending in .luxb are left out, and the extension is
				// cut from the title.
				if (files[i].endsWith(".luxb") && !files[i].startsWith("."))
					boardPopUp.addItem(files[i].substring(0, files[i].length()-5));
			}
		}
		if (name != null)
			boardPopUp.selectItemWithTitle(name);
	}
	
	// the themes found where LuxView.loadTheme looks, each sending changeTheme to the first responder
	void updateThemesMenu(String theme)
	{
		String[] folders = { NSBundle.mainBundle().bundlePath()+"/Contents/Resources/Themes",
			"/Library/Application Support/Lux/Themes", supportFolderPath()+"Themes" };
		// The TreeSet sorts the names and merges a theme found in more than one folder into a
		// single item.
		TreeSet themes = new TreeSet();
		for (int l = 0; l < folders.length; l++)
		{
			File[] files = new File(folders[l]).listFiles();
			// A missing folder gives null, which the loop condition treats as empty.
			for (int i = 0; files != null && i < files.length; i++)
			{
				if (files[i].isDirectory())
					themes.add(files[i].getName());
			}
		}
		// The menu is emptied first, so each call rebuilds it instead of adding duplicate items.
		while (themesMenu.numberOfItems() > 0)
			themesMenu.removeItemAtIndex(0);
		NSSelector changeTheme = new NSSelector("changeTheme", new Class[] {NSMenuItem.class});
		for (Iterator it = themes.iterator(); it.hasNext(); )
		{
			String name = (String)it.next();
			NSMenuItem item = new NSMenuItem(name, changeTheme, "");
			// Only the item named theme gets the check mark.
			item.setState(name.equals(theme) ? 1 : 0);
			themesMenu.addItem(item);
		}
	}
	
	// ---------------------------------------------------------------------------------
	// actions
	// ---------------------------------------------------------------------------------
	
	public void newGame(Object sender)
	{
		showNewGameWindow(this);
	}
	
	public void start(Object sender)
	{
		if (isSharewareLocked())
			return;
		lastSavedBoard = null; // Start plays the board shown; only Next Map moves on
		// ensureProperOrder may rotate the seats so that a random one goes first, before the
		// GameController receives the options.
		new GameController(currentOptions().ensureProperOrder(), true, null);
		newGameWindow.orderOut(this);
	}
	
	public void hostGame(Object sender)
	{
		if (isSharewareLocked())
			return;
		lastSavedBoard = null;
		// Passes whether the public switch is on.
		new NetBoss(publicSwitch.state() == 1);
		newGameWindow.orderOut(this);
	}
	
	public void joinGame(Object sender)
	{
		if (isSharewareLocked())
			return;
		JoinGame.show();
		newGameWindow.orderOut(this);
	}
	
	public void buy(Object sender)
	{
		UpdateController.shared().gotoLuxBuy(sender);
	}
	
	// only a registration the validator accepts is stored
	public void register(Object sender)
	{
		String name = regNameField.stringValue();
		String code = regCodeField.stringValue();
		if (!EsellerateWrapper.validRegistration(name, code))
		{
			NSAlertPanel.runAlert("Registration Failed", "That name and registration code could not be validated.", "OK", null, null);
			return;
		}
		Prefs.put("regName", name);
		Prefs.put("regCode", code);
		// Written out at once, so the constructor finds the pair on the next launch.
		Prefs.sync();
		// Clears the flag the constructor derived from the stored registration.
		sharewareVersion = false;
		sharewareOverWindow.orderOut(this);
	}
	
	// ---------------------------------------------------------------------------------
	// abstract methods
	// ---------------------------------------------------------------------------------
	
	void showSharewareOverWindow()
	{
		sharewareOverWindow.makeKeyAndOrderFront(this);
	}
	
	void showNewGameWindow(Object sender)
	{
		// Loading NewGame sets the outlets and runs the second pass of awakeFromNib before the
		// window is shown.
		if (newGameWindow == null)
			NSApplication.loadNibNamed("NewGame", this);
		newGameWindow.makeKeyAndOrderFront(this);
	}
	
	String firstRunRandomBoardFileLocation()
	{
		// Boards that ship inside the application bundle's Resources folder.
		return NSBundle.mainBundle().bundlePath()+"/Contents/Resources/Boards/Random";
	}
	
	String firstRunSavedBoardFileLocation()
	{
		return NSBundle.mainBundle().bundlePath()+"/Contents/Resources/Boards/Saved";
	}
}
