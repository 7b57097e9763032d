/*
 * Runs the board window for one Lux game: it loads the board off the main thread, builds the map
 * and bottom-bar views, and swaps the bottom-bar buttons as the game moves from loading to the
 * human turns and on to game over. The constructor loads the "board" nib and calls startGame,
 * which makes a new LuxWorld and runs run() on a background thread. run() loads the board, lays
 * out the buttons for local or network play, then starts the world's own thread. The world reports
 * back through the user* and startUserTurn callbacks, and button actions go back to the world.
 * Network play goes through NetBoss, for lost players, votes and the next map. Window delegate
 * methods save the window position and tear everything down through kill.
 */
import com.apple.cocoa.application.NSAlertPanel;
import com.apple.cocoa.application.NSApplication;
import com.apple.cocoa.application.NSButton;
import com.apple.cocoa.application.NSColor;
import com.apple.cocoa.application.NSDrawer;
import com.apple.cocoa.application.NSFont;
import com.apple.cocoa.application.NSSound;
import com.apple.cocoa.application.NSTextField;
import com.apple.cocoa.application.NSView;
import com.apple.cocoa.application.NSWindow;
import com.apple.cocoa.foundation.NSAttributedString;
import com.apple.cocoa.foundation.NSAutoreleasePool;
import com.apple.cocoa.foundation.NSDictionary;
import com.apple.cocoa.foundation.NSNotification;
import com.apple.cocoa.foundation.NSPoint;
import com.apple.cocoa.foundation.NSRect;
import com.apple.cocoa.foundation.NSSelector;
import com.apple.cocoa.foundation.NSSize;
import com.apple.cocoa.foundation.NSTimer;

public class GameController implements Runnable
{
    ViewManager viewManager;
    LuxOptions ops;
    LuxWorld world;
    LuxView luxView;
    BottomBarView bottomBarView;
    /**
     * True on the machine that runs the game, so it moves turns on for seats that are taken over,
     * counts next-map votes and offers Next Map at game over.
     */
    boolean masterControl;	// we are the guy running the game
    boolean doneCreation;	// have we finished loading the board
    /**
     * Set by gameOver and cleared whenever a board loads or is replayed. Together with
     * buttonNextMapVisible it decides whether closing the window asks for confirmation.
     */
    private boolean gameIsOver = false;
    /**
     * True while the bar shows the Next Map or Vote button instead of the turn buttons. run() and
     * gameOver set it, and the first country click clears it. While it is set, buttonCards does
     * nothing.
     */
    private boolean buttonNextMapVisible = false;
    
    public NSDrawer chatDrawer;
    public NSWindow boardWindow;
    public NSButton buttonCards;
    public NSButton buttonFortify;
    public NSButton buttonEndTurn;
    public NSButton buttonCashSet;
    public NSButton buttonNewGame;
    public NSButton buttonReplay;
    public NSButton buttonNextMap;
    public NSButton buttonVoteNextMap;
    /**
     * Net count of yes votes, which only the master uses. A vote withdrawn by unchecking takes one
     * off. run() resets it to zero at each load.
     */
    private int voteCount = 0;	// for voting
    
    NetBoss netBoss;		// the netboss if there is one
    
    /**
     * These flags are static, so every open board shares them. Each one stays true until its tip
     * has been shown once. reloadTutorial reads them from Prefs and kill writes them back.
     */
    private static boolean tutorialStart = true;
    private static boolean tutorialStart2 = true;
    private static boolean tutorialStart3 = true;
    private static boolean tutorialPlaceInitialArmies = true;
    private static boolean tutorialAttackDraw = true;
    private static boolean tutorialTookCountry = true;
    private static boolean tutorialEliminatedPlayer = true;
    private static boolean tutorialAttackPhase = true;
    private static boolean tutorialStartTurn = true;
    private static boolean tutorialStartTurnWithSet = true;
    private static boolean tutorialFirstCard = true;
    private static boolean tutorialFirstFortifyPhase = true;
    private static boolean tutorialPlaceInitialArmiesAll = true;
    private static boolean tutorialMoveInArmies = true;
    private static boolean tutorialShowCards = true;
    private static boolean tutorialCashCards = true;
    private static boolean tutorialIncomes = true;
    private static boolean tutorialDoneMovingIn = true;
    
    Stats stats;
    
    /**
     * A system sound played at the start of human turns and country picks, when
     * LuxOptions.useSound is on.
     */
    private static final NSSound yourTurnSound = NSSound.soundNamed("Basso");
    /**
     * Remembered by lostClient so dismissClientLostSheet can find that client's seats once the
     * sheet closes.
     */
    private String lostClientName;
    
    private PlayerInfoController playerInfo;
    
    NSWindow saveSheet;
    NSTextField saveTextField;
    
    NSTextField resizeNameField;
    NSTextField resizeNumberField;
    NSWindow resizeSheet;
    
    /**
     * The steps run in a set order. netBoss is linked back to this controller first. The nib load
     * then connects boardWindow and the button outlets and calls awakeFromNib. startGame comes
     * last because it needs boardWindow.
     */
    public GameController(LuxOptions ops, boolean masterControl, NetBoss netBoss)
    {
	this.ops = ops;
	this.masterControl = masterControl;
	this.netBoss = netBoss;
	if(netBoss != null)
	    netBoss.setControl(this);
	
	viewManager = new ViewManager();
	stats = new Stats(this);
	reloadTutorial();
	
	NSApplication.loadNibNamed("board", this);
	startGame();
    }
    
    public void awakeFromNib()
    {
	// Registers this controller with the shared LuxController once the nib outlets are connected.
	// kill removes it again.
	LuxController.shared().addMe(this);
    }
    
    public void startGame()
    {
	// The window goes back to the origin saved by windowDidMove, under a key for the custom board
	// or one key for each built-in board size.
	String posString;
	if(ops.customBoard) posString = Prefs.get("customBoardPoint");
	else posString = Prefs.get("boardSize" + ops.boardSize + "Point");
	boardWindow.setFrameOrigin(NSPoint.fromString(posString));
	
	if(luxView == null)
	{
	    // Objects autoreleased while the two views are built go into a local pool. The pool is
	    // popped only after both views are attached to the content view.
	    int myPool = NSAutoreleasePool.push();
	    // The map view fills the window above a 34-pixel bottom bar. For example, an 800x634 frame
	    // gives an 800x600 map at y=34 and an 800x34 bar at y=0.
	    luxView = new LuxView(new NSRect(0, 34, boardWindow.frame().width(), boardWindow.frame().height() - 34), this);
	    bottomBarView = new BottomBarView(new NSRect(0, 0, boardWindow.frame().width(), 34), this);
	    boardWindow.contentView().addSubview(luxView);
	    boardWindow.contentView().addSubview(bottomBarView);
	    NSAutoreleasePool.pop(myPool);
	}
	else
	{
	    // On a replay of the next map, the existing views are only resized to the current frame.
	    luxView.setFrame(new NSRect(0, 34, boardWindow.frame().width(), boardWindow.frame().height() - 34));
	    bottomBarView.setFrame(new NSRect(0, 0, boardWindow.frame().width(), 34));
	}
	
	// Each start makes a fresh world. The board itself is loaded by run() on a new thread.
	world = new LuxWorld(this);
	new Thread(this).start();
    }
    
    /**
     * The content area is the board size plus 34 pixels for the bottom bar. For example, a 700x500
     * board needs 700x534, and the window is resized only when its content differs from that.
     */
    void setBoardSize()
    {
	NSSize dim = new NSSize(ops.width, ops.height + 34);
	if(!dim.equals(boardWindow.contentView().frame().size()))
	    boardWindow.setContentSize(dim);
	luxView.setFrame(new NSRect(0, 34, ops.width, ops.height));
	bottomBarView.setFrame(new NSRect(0, 0, ops.width, 34));
	boardWindow.makeKeyAndOrderFront(this);
    }
    
    /**
     * This is the loader thread started by startGame. Because it is synchronized, a second start
     * on the same controller waits for the one before it to finish.
     */
    public synchronized void run()
    {	
	luxView.setLoadText("Initializing...");
		
	try
	{
	    // Any failure while setting the title is ignored, so the load goes on anyway.
	    boardWindow.setTitle("Lux (" + ops.boardName() + ")");
	}
	catch(Throwable t)
	{
	}
	
	int myPool = NSAutoreleasePool.push();
	try
	{
	    // Reads and builds the board for this controller. Any failure lands in the catch below,
	    // which deletes the random board file, closes the window, shows an alert, pops the pool
	    // and ends the thread.
	    new LoadBoard(this);
	}
	catch(Throwable e)
	{
	    debug("Lux -> a GameController failed to load his board. Kill him off");
	    e.printStackTrace();
	    ops.deleteRandomBoardFile();
	    
	    String boardName = null;
	    if(ops != null)
		boardName = ops.boardName();
	    
	    boardWindow.close();
	    NSAlertPanel.runAlert("Map Error", "There was an error trying to load the file '" + boardName + "'", "OK", null, null);
	    NSAutoreleasePool.pop(myPool);
	    return;
	}
	
	// The world is finished only once the board has loaded, and the map view then takes the player
	// colors from the options.
	world.finishCreation();
	luxView.setColors(ops.colorPass());
	
	
	// The vote button's title is drawn in white 13-point system font through an attributed string.
	Object[] atts={"NSFont", "NSColor"};
	Object[] vals={NSFont.systemFontOfSize(13.0F), NSColor.whiteColor()};
	buttonVoteNextMap.setAttributedTitle(
	    new NSAttributedString("Vote For Next Map",
		new NSDictionary(vals, atts)));
	
	NSAutoreleasePool.pop(myPool);
	
	luxView.setLoadText(null);
	// The turn buttons stay disabled until startUserTurn calls giveUserButtons for a human turn.
	killUserButtons();
	buttonNextMapVisible = true;
	
	// In network play, the local-only buttons are taken off the bar. Next Map is later shown only
	// to the master at game over.
	if(netBoss != null)
	{
	    buttonCards.removeFromSuperview();
	    buttonFortify.removeFromSuperview();
	    buttonEndTurn.removeFromSuperview();
	    buttonCashSet.removeFromSuperview();
	    buttonNewGame.removeFromSuperview();
	    buttonReplay.removeFromSuperview();
	    buttonNextMap.removeFromSuperview();
	    
	    voteCount = 0;
	    boolean weControlSomeone = false;
	    // This stops at the first seat that this machine's GUI controls. Only such machines get
	    // the Vote button, and the rest keep buttonNextMapVisible false.
	    for(int i=0; i<ops.guiControl.length; i++)
	    {
		weControlSomeone = weControlSomeone || ops.guiControl[i];
		if(weControlSomeone)
		    break;
	    }
	    if(weControlSomeone)
	    {
		bottomBarView.addSubview(buttonVoteNextMap);
		buttonVoteNextMap.setFrameOrigin(new NSPoint(luxView.bounds().width() - 152, 8));
	    }
	    else
		buttonNextMapVisible = false;
	    
	    // The chat drawer is opened by a zero-interval timer on the main run loop, so "open" is
	    // sent from that loop rather than from this loader thread.
	    netBoss.prepForDrawer();
	    chatDrawer.setContentView((NSView) netBoss.getChatView());
	    NSSelector openMessage = new NSSelector("open", new Class [] {});
	    LuxController.mainRunLoop.addTimerForMode(new NSTimer(0d, chatDrawer, openMessage, null, false), "NSDefaultRunLoopMode");
	}
	else
	{
	    // In local play the Next Map button sits 122 pixels in from the right edge of the map. For
	    // an 800-wide map that puts it at x=678.
	    buttonVoteNextMap.removeFromSuperview();
	    bottomBarView.addSubview(buttonNextMap);
	    buttonNextMap.setFrameOrigin(new NSPoint(luxView.bounds().width() - 122, -1));
	}
	
	gameIsOver = false;
	
	// A player-info panel that is still open is shown again for the new board.
	if(playerInfo != null && playerInfo.isActive())
	    playerInfo.show(this);
	
	// The world thread starts only after the buttons are set up, so its first callbacks find the
	// bar in its pre-game state.
	// A network host's NetBoss.startGame holds its lock until every connection has the options
	// and observes the game, so no client misses the first moves of the deal.
	if(netBoss != null && masterControl)
	    synchronized(netBoss) {}
	new Thread(world).start();
	doneCreation = true;
	
	// After the yield, this thread drops to the lowest priority for the no-argument LoadBoard it
	// builds last, below the world thread it has just started.
	Thread.yield();
	Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
	new LoadBoard();
    }
    
    /**
     * A null name leaves the current title in place.
     */
    void setBoardName(String name)
    {
	if(name == null)
	    return;
	
	boardWindow.setTitle("Lux (" + name + ")");
    }
    
    public void toggleChatDrawer(Object sender)
    {
	chatDrawer.toggle(this);
    }
    
    /**
     * Closing the alert sheet sends "close" to the board window. windowWillClose then tears the
     * game down through kill.
     */
    public void lostServer()
    {
	boardWindow.makeKeyAndOrderFront(this);
	LuxController.beep();
	NSSelector action = new NSSelector("close", new Class [] {});
	NSAlertPanel.beginInformationalAlertSheet("Connection Lost", null, null, null, boardWindow, boardWindow, action, null, null, "The network connection to the server was lost. This game will now be aborted.");
    }
    
    /**
     * The sheet's layout depends on freeGuests. With guests, the default button gives the seat to
     * a guest and "this" is passed as contextInfo. Without guests, the default button takes the
     * seat over and contextInfo is null. dismissClientLostSheet tells the cases apart by that
     * context.
     */
    public void lostClient(String clientName, boolean freeGuests)
    {
	lostClientName = clientName;
	boardWindow.makeKeyAndOrderFront(this);
	LuxController.beep();
	
	NSSelector action = new NSSelector("dismissClientLostSheet", new Class [] {NSWindow.class, Integer.class, Object.class});
	if(freeGuests)
	{
	    NSAlertPanel.beginInformationalAlertSheet("Client Lost",
		"Give To A Guest", "Abort The Game", "Take It Over", boardWindow, this,
		action, null, this,
		"The client '" + clientName + "' has exited the game. What would you like to do with the nation he controlled?");
	}
	else
	{
	    NSAlertPanel.beginInformationalAlertSheet("Client Lost",
		"Take It Over", "Abort The Game", null, boardWindow, this,
		action, null, null,
		"The client '" + clientName + "' has exited the game. What would you like to do with the nation he controlled?");
	}
    }
    
    public void dismissClientLostSheet(NSWindow sheet, int returnCode, Object contextInfo)
    {
	// 0 = abort; 1 = default button; contextInfo is set only when guests were offered
	if(returnCode == NSAlertPanel.AlternateReturn)
	    boardWindow.close();
	else if(contextInfo == null || returnCode != NSAlertPanel.DefaultReturn)
	{
	    // Every human seat that carries the lost client's name is handled, so a client holding
	    // several seats has all of them taken over.
	    for(int i=0; i<ops.playerNames.length; i++)
	    {
		if((ops.playerNames[i]).equals(lostClientName)
		    && ops.playerTypes[i].equals("Human"))
		{
		    takeOverPlayer(i);
		}
	    }
	}
	else
	{
	    // The Give To A Guest case: each human seat named for the lost client goes to a guest
	    // through netBoss.
	    for(int i=0; i<ops.playerNames.length; i++)
	    {
		if((ops.playerNames[i]).equals(lostClientName)
		    && ops.playerTypes[i].equals("Human"))
		{
		    netBoss.giveGuestPlayer(i);
		    // as for Take It Over, the lost seat's turn moves on here and the clients follow
		    if(world.currentPlayer == i)
			world.nextPlayer();
		}
	    }
	}
	// Cleared once the sheet closes, so a later loss starts fresh.
	lostClientName = null;
    }
    
    /**
     * The seat is marked as controlled by this machine's GUI, so buttonCards and the world treat
     * it as local from now on.
     */
    void takeOverPlayer(int playerIndex)
    {
	ops.guiControl[playerIndex] = true;
	// If the seat taken over is the current player, the master's world moves on with nextPlayer
	// (a guest's world follows the master's).
	if(masterControl && world.currentPlayer == playerIndex)
	{
	    world.nextPlayer();
	}
	// a guest has no turn buttons yet: its next click on the board brings them up
	if(buttonEndTurn.superview() == null)
	    buttonNextMapVisible = true;
	// The same notice is printed in the local chat and sent to every connection.
	netBoss.print("<< '" + netBoss.name() + "' is now controlling player '" + ops.playerNames[playerIndex] + "' >>");
        netBoss.sendToAll("<< '" + netBoss.name() + "' is now controlling player '" + ops.playerNames[playerIndex] + "' >>");
    }
    
    /**
     * A missing pref defaults to true, so on a first run every tip is shown.
     */
    public static void reloadTutorial()
    {
	tutorialStart = Prefs.getBoolean("tutorialStart", true);
	tutorialStart2 = Prefs.getBoolean("tutorialStart2", true);
	tutorialStart3 = Prefs.getBoolean("tutorialStart3", true);
	tutorialPlaceInitialArmies = Prefs.getBoolean("tutorialPlaceInitialArmies", true);
	tutorialAttackDraw = Prefs.getBoolean("tutorialAttackDraw", true);
	tutorialTookCountry = Prefs.getBoolean("tutorialTookCountry", true);
	tutorialEliminatedPlayer = Prefs.getBoolean("tutorialEliminatedPlayer", true);
	tutorialAttackPhase = Prefs.getBoolean("tutorialAttackPhase", true);
	tutorialStartTurn = Prefs.getBoolean("tutorialStartTurn", true);
	tutorialStartTurnWithSet = Prefs.getBoolean("tutorialStartTurnWithSet", true);
	tutorialFirstCard = Prefs.getBoolean("tutorialFirstCard", true);
	tutorialFirstFortifyPhase = Prefs.getBoolean("tutorialFirstFortifyPhase", true);
	tutorialPlaceInitialArmiesAll = Prefs.getBoolean("tutorialPlaceInitialArmiesAll", true);
	tutorialMoveInArmies = Prefs.getBoolean("tutorialMoveInArmies", true);
	tutorialShowCards = Prefs.getBoolean("tutorialShowCards", true);
	tutorialCashCards = Prefs.getBoolean("tutorialCashCards", true);
	tutorialIncomes = Prefs.getBoolean("tutorialIncomes", true);
	tutorialDoneMovingIn = Prefs.getBoolean("tutorialDoneMovingIn", true);
    }

	/**
	 * The three opening tips are shown on three separate calls in order, one per call. After that,
	 * each call clears the helper box.
	 */
	public void userChooseCountries()
	{
		if(tutorialStart)
		{
			tutorialStart = false;
			luxView.setHelperText(
				"Welcome to Lux. I'm Timmy the tutorial box. I'll be giving you a few tips as you start out.\n"
				+"The first thing that happens in each game is the players choose their initial countries.\n"
				+"So click a country to pick it.");
		}
		else if(tutorialStart2)
		{
			tutorialStart2 = false;
			luxView.setHelperText(
				"When selecting countries, you want to build a base to expand from.\n"
				+"Try and choose countries that are all close to each other.");
		}
		else if(tutorialStart3)
		{
			tutorialStart3 = false;
			luxView.setHelperText(
				"The path to victory usually starts out by taking over a continent.\n"
				+"So try and position yourself towards that end.\n"
				+"(Continents are distinguished by the color of the country border)");
		}
		else luxView.setHelperText(null);
		
		if(LuxOptions.useSound)
		    yourTurnSound.play();
	}
	
	public void userPlaceInitialArmies()
	{
		// Only the first two calls show tips. Later calls leave the helper text as it is.
		if(tutorialPlaceInitialArmies)
		{
			tutorialPlaceInitialArmies = false;
			luxView.setHelperText(
				"Once all the countries have been picked, it's time to place your initial armies.\n"
				+"The number you get depends on the number of players in the game,\n"
				+"and you place them 4 at a time until they are all gone.");
		}
		else if(tutorialPlaceInitialArmiesAll)
		{
			tutorialPlaceInitialArmiesAll = false;
			luxView.setHelperText(
				"You can place all your armies in one country by\n"
				+"holding the shift key or clicking the right mouse button.");
		}
		
		if(LuxOptions.useSound)
		    yourTurnSound.play();
	}
	
	public void userEliminatedPlayer()
	{
		if(tutorialEliminatedPlayer)
		{
			tutorialEliminatedPlayer = false;
			luxView.setHelperText(
				"Since you just totally eliminated that player from the game,\n"
				+"you get all the cards they had (if any).");
		}
	}
	
	public void userAttackDraw()
	{
		if(tutorialAttackDraw)
		{
			tutorialAttackDraw = false;
			luxView.setHelperText(
				"Don't lose heart if you don't win right away. Each click is actually a battle of\n"
				+"epic proportions involving blitzkriegs, sieges, personal heroics and some dice rolls.\n"
				+"Often it will take more than one attack to beat down the opposition.\n"
				+"(In the preferences you can set it to automatically attack until someone has won)");
		}
	}
	
	public void userTookCountry()
	{
		if(tutorialTookCountry)
		{
			tutorialTookCountry = false;
			luxView.setHelperText(
				"Huzzah!!!");
		}
	}
	
	public void userMoveInArmies()
	{
		if(tutorialMoveInArmies)
		{
			tutorialMoveInArmies = false;
			luxView.setHelperText(
				"Congratulations, you just conquered an enemy country.\n"
				+"Now you must choose how many armies to advance to your new territory.\n"
				+"(In the preferences you can set it to automatically move in everyone)");
		}
	}
	
	public void doneMovingIn()
	{
		if(tutorialDoneMovingIn)
		{
			tutorialDoneMovingIn = false;
			luxView.setHelperText(
				"You now have three possible courses of action...\n"
                +"You can continue to attack and spread the glory of your name.\n"
				+"You can enter the fortify phase and move your armies around between your countries.\n"
				+"Or you could end your turn and let the other guys go.");
		}
	}
	
	public void userAttackPhase()
	{
		if(tutorialAttackPhase)
		{
			tutorialAttackPhase = false;
			luxView.setHelperText(
				"Now it's time to take over the world.\n"
				+"The flashing country has been activated. Click on a neighbor to invade.");
		}
	}
	
	/**
	 * Called by the world at the start of each human turn. It enables the buttons, updates the
	 * Cards title and chooses at most one tip in priority order.
	 */
	public void startUserTurn(Card[] cards)
	{
		giveUserButtons();
		// More than four cards counts as having a set without asking Card.containsASet. For
		// example, 5 cards gives hasSet true, and 3 cards depends on containsASet.
		boolean hasSet = cards.length > 4 || Card.containsASet(cards);
		updateCardButton(cards.length, hasSet);
		if(LuxOptions.useSound)
		    yourTurnSound.play();
		
		if(tutorialStartTurn)
		{
			tutorialStartTurn = false;
			luxView.setHelperText(
				"It is now the start of your turn. Each turn you recieve an income of armies.\n"
				+"The minimum is 3 per turn. You get more armies if you own more land.");
		}
		else if(hasSet && tutorialStartTurnWithSet)
		{
			tutorialStartTurnWithSet = false;
			luxView.setHelperText(
				"Notice that when you have a cashable card set\n"
				+"the Cards button becomes the default button.\n"
				+"You can only cash cards in before you place any armies,\n"
                +"so you might want to take a peak.");
		}
		else if(tutorialFirstCard && cards.length == 1)
		{
			tutorialFirstCard = false;
			luxView.setHelperText(
				"Since you took over a country last turn you recieved a card.\n"
				+"When you get  a set of 3 matching cards you can cash them in.");
		}
        else if(tutorialIncomes)
        {
            tutorialIncomes = false;
            luxView.setHelperText(
                "The number of armies you get at the start of each turn is as follows:\n"
                +"For every three countries you own you get 1 army (but you always get at least 3).\n"
                +"Plus for each full continent you own you get bonus armies equal to the number of countries in that continent.");
        }
		else luxView.setHelperText(null);
		
		// The cards open by themselves with more than four cards, or by the whenShowCards setting:
		// 1 opens them only with a set, 2 with any card, and 3 always. Any other value opens them
		// only at five or more cards. For example, with setting 2 and 1 card, the cards open.
		if(cards.length > 4
			|| (LuxOptions.whenShowCards == 1 && hasSet)
			|| (LuxOptions.whenShowCards == 2 && cards.length > 0)
			|| LuxOptions.whenShowCards == 3)
		{
			buttonCards(this);
		}
	}
	
	/**
	 * With a set, the Cards button takes the Return key equivalent, so pressing Return opens the
	 * cards. Otherwise the key equivalent is cleared.
	 */
	public void updateCardButton(int numberCards, boolean hasSet)
	{
		buttonCards.setTitle("Cards (" + numberCards + ")");
		if(hasSet)
			buttonCards.setKeyEquivalent("\r");
		else
			buttonCards.setKeyEquivalent("");
	}
    
    public void buttonGameOptions(Object sender)
    {
	boardWindow.performClose(this);
    }
	
	public void buttonCards(Object sender)
	{
		// This works only during play, and only when the current player is controlled from this
		// machine's GUI. Clicks at other times are ignored without a beep.
		if(!buttonNextMapVisible && ops.guiControl[world.getCurrentPlayer()])
		{
			luxView.setHelperText(null);
			if(luxView.cardsMode())
			{
				// SLIDE THE CARDS AWAY
				if(world.getCurrentPlayerCards().length > 4
					// with five or more cards they must be cashed before hiding
					&& (ops.immediateCardCash || world.turnPhase == 0))
				{
				    LuxController.beep();
				    return;
				}
				luxView.hideCards();
				
				buttonCards.setTitle("Cards (" + world.getCurrentPlayerCards().length + ")");
				buttonCards.setKeyEquivalent("");
				buttonCashSet.setEnabled(false);
				
				buttonCashSet.removeFromSuperview();
				bottomBarView.addSubview(buttonFortify);
				bottomBarView.addSubview(buttonEndTurn);
				
				return;
			}
			Card[] cards = world.getCurrentPlayerCards();
			// Cashing is allowed in the card phase, or at any time with five or more cards when
			// immediateCardCash is on.
			boolean canCash = world.cardPhase() || (cards.length > 4 && ops.immediateCardCash);
			// getBestSet supplies the preselection, given the player and the countries they own.
			luxView.showCards(cards, canCash,
				Card.getBestSet(cards, world.getCurrentPlayer(), world.countries));
			
			if(tutorialShowCards && cards.length > 0)
			{
				tutorialShowCards = false;
				luxView.setHelperText(
					"Each card is associated with the country that it has on it.\n"
					+"If you own the country on a card that you cash you'll get bonus armies in that country.");
			}
			
			buttonCards.setKeyEquivalent("\r");
			if(canCash)
			{
				// When a set can be cashed, Return no longer triggers Cards and Cash Set is
				// enabled. With five or more cards the Cards button is disabled too, so the panel
				// cannot be hidden until buttonCashSet enables it again.
				if(Card.containsASet(cards))
				{
					if(tutorialCashCards)
					{
						tutorialCashCards = false;
						luxView.addHelperText(
							"A cashable set of cards is made up of either three cards with\n"
							+"all the same symbol, or three cards each with different symbols.\n"
							+"A random set is automatically selected for you if you have one.");
					}
					buttonCards.setKeyEquivalent("");
					buttonCashSet.setEnabled(true);
					if(cards.length > 4)
					{
						buttonCards.setEnabled(false);
					}
				}
			}
			else if(cards.length > 2)
			{
				luxView.addHelperText(
					"NOTE: You can only cash in cards at the very start of your turn.");
			}
			
			// While the cards are shown, the bar holds Cards, now reading Hide Cards, and Cash Set
			// in End Turn's spot, 100 pixels from the right.
			buttonCards.setTitle("Hide Cards");
			buttonFortify.removeFromSuperview();
			buttonEndTurn.removeFromSuperview();
			bottomBarView.addSubview(buttonCashSet);
			buttonCashSet.setFrameOrigin(new NSPoint(luxView.bounds().width() - 100, -1));
		}
	}
	
	/**
	 * Cashes the selected cards through the world and beeps if the world refuses. On success the
	 * bar returns to the turn buttons and the Cards title is updated.
	 */
	public void buttonCashSet(Object sender)
	{
		if(world.cashUserCards(luxView.getSelectedCards()))
		{
			luxView.hideCards();
			luxView.setHelperText(null);
			buttonCards.setEnabled(true);
			
			Card[] curCards = world.getCurrentPlayerCards();
			updateCardButton(curCards.length, Card.containsASet(curCards));
			buttonCashSet.setEnabled(false);
			
			buttonCashSet.removeFromSuperview();
			bottomBarView.addSubview(buttonFortify);
			bottomBarView.addSubview(buttonEndTurn);
			
			// If five or more cards are still held after cashing, or the show setting calls for
			// it, the panel reopens at once. The rule is the same as in startUserTurn.
			Card[] cards = world.getCurrentPlayerCards();
			boolean hasSet = cards.length > 4 || Card.containsASet(cards);
			if(cards.length > 4
				|| (LuxOptions.whenShowCards == 1 && hasSet)
				|| (LuxOptions.whenShowCards == 2 && cards.length > 0)
				|| LuxOptions.whenShowCards == 3)
			{
				buttonCards(this);
			}
		}
		else LuxController.beep();
	}
	
	public void buttonFortify(Object sender)
	{
		// Fortify cannot start while the cards are shown, or when the world says the player cannot
		// fortify yet.
		if(luxView.cardsMode() || !world.userCanStartFortifyPhase())
		{
			LuxController.beep();
			return;
		}
		
        // Fortify can be entered once. Return then moves to End Turn, since ending the turn is the
        // only step left.
        buttonFortify.setEnabled(false);
        buttonCards.setKeyEquivalent("");
        buttonEndTurn.setKeyEquivalent("\r");
        if(tutorialFirstFortifyPhase)
        {
            tutorialFirstFortifyPhase = false;
            luxView.setHelperText(
                "You can fortify your armies into neighboring countries that you own.\n"
                +"Start by selecting the country you want to move from and then place your armies in the desired neighbor country.\n"
                +"NOTE: Your guys get tired with all this moving around, so they can only be fortified once per turn.");
        }
        else
        {
            luxView.setHelperText(null);
        }		
	}
	
	public void buttonEndTurn(Object sender)
	{
		// The turn cannot end while the cards are shown or while armies are held mid-move, meaning
		// getFluxArmies is not zero.
		if(luxView.cardsMode() || luxView.getFluxArmies() != 0)
		{
			LuxController.beep();
		}
		else
		{
			luxView.setHelperText(null);
			killUserButtons();
			buttonCards.setKeyEquivalent("");
			buttonEndTurn.setKeyEquivalent("");
			bottomBarView.setFluxBox(0);
			luxView.hideCards();
			// last: the world thread may start this player's next turn (buttons, cards) at once
			world.endUserTurn();
		}
	}
	
	/**
	 * When the shareware lock is on, this returns without a beep. Otherwise the same board is
	 * cleared and a new world thread starts on it. Any failure is printed and answered with a
	 * beep.
	 */
	public void buttonReplayMap(Object sender)
	{
		if (LuxController.shared().isSharewareLocked())
			return;
		gameIsOver = false;
		buttonReplay.removeFromSuperview();
		buttonNewGame.removeFromSuperview();
		
		try
		{
		    luxView.clearViewForReuse();
		    world.clearForReuse();
		    new Thread(world).start();
		}
		catch(Throwable e)
		{
		    System.out.println("Lux -> the board failed to reload:");
		    e.printStackTrace();
		    LuxController.beep();
		}
	}
    
    /**
     * In network play the net boss starts the next game for everyone. Locally, the current options
     * are read again, put in proper order by ensureProperOrder, and the next board is loaded here.
     */
    public void buttonNextMap(Object sender)
    {
	if (LuxController.shared().isSharewareLocked())
	    return;
	if(netBoss != null)
	{
	    buttonNextMap.removeFromSuperview();
	    netBoss.startGame();
	}
	else
	{
	    ops = LuxController.shared().currentOptions().ensureProperOrder();
	    playNextMap();
	}
    }
    
    /**
     * A checked button (state 1) votes yes and an unchecked one withdraws. The master counts its
     * own vote directly, and other machines pass theirs to the master through netBoss.
     */
    public void buttonVote(NSButton sender)
    {
	boolean voteFor = sender.state() == 1;
	if(masterControl)
	    recieveVote(voteFor);
	else
	    netBoss.passVote(voteFor);
    }
    
    /**
     * Votes carry when yes votes make up at least half of the human seats. For example, with 4
     * humans, 2 votes give 2*2 >= 4, so the next game starts. With 5 humans it takes 3 votes.
     */
    public void recieveVote(boolean voteFor)
    {
	if(voteFor)
	{
	    voteCount++;
	    
	    int humanCount = 0;
	    for(int i=0; i<ops.playerTypes.length; i++)
	    {
		if("Human".equals(ops.playerTypes[i]))
		    humanCount++;
	    }
	    
	    if(voteCount * 2 >= humanCount)
	    {
		netBoss.startGame();
	    }
	}
	else voteCount--;
    }
    
    /**
     * Used when new options arrive for the next network game. It clears doneCreation and the vote
     * checkbox before the next board loads.
     */
    public void takeNewOps(LuxOptions ops)
    {
	this.ops = ops;
	netBoss.print("[Loading the next world]");
	doneCreation = false;
	
	buttonVoteNextMap.setState(0);
	playNextMap();
    }
    
    /**
     * The old world is killed before startGame makes a new one, so the two never run together.
     */
    private void playNextMap()
    {
	luxView.setLoadText("dumping the suck-a-junk");
	luxView.clearView();
	if(world != null)
	    world.kill();
	buttonNewGame.removeFromSuperview();
	buttonReplay.removeFromSuperview();
	
	startGame();
    }
    
	/**
	 * The first click after a board loads, while the game is not over, swaps the next-map buttons
	 * for the three turn buttons. They are spaced 93 pixels apart from the right edge, so on an
	 * 800-wide map they sit at x=700, 607 and 514. That click also counts one shareware use.
	 */
	public void countryClicked(int country, boolean shiftPressed, boolean commandPressed, int numberSelected)
	{
		if(buttonNextMapVisible && !gameIsOver)
		{
		    buttonNextMapVisible = false;
		    buttonNextMap.removeFromSuperview();
		    buttonVoteNextMap.removeFromSuperview();
		    bottomBarView.addSubview(buttonEndTurn);
		    bottomBarView.addSubview(buttonFortify);
		    bottomBarView.addSubview(buttonCards);
		    buttonEndTurn.setFrameOrigin(new NSPoint(luxView.bounds().width() - 100, -1));
		    buttonFortify.setFrameOrigin(new NSPoint(luxView.bounds().width() - 193, -1));
		    buttonCards.setFrameOrigin(new NSPoint(luxView.bounds().width() - 286, -1));
		    LuxController.shared().upSharewareCount();
		}
		luxView.setHelperText(null);
		world.countryClicked(country, shiftPressed, commandPressed, numberSelected);
	}
	
	/**
	 * The Cards title comes from the current player's hand, so this must run while that player is
	 * current.
	 */
	public void giveUserButtons()
	{
		buttonEndTurn.setEnabled(true);
		buttonCards.setEnabled(true);
		buttonCards.setTitle("Cards (" + world.getCurrentPlayerCards().length + ")");
		buttonFortify.setEnabled(true);
	}
	
	public void killUserButtons()
	{
		buttonEndTurn.setEnabled(false);
		buttonCards.setEnabled(false);
		buttonFortify.setEnabled(false);
	}
	
	/**
	 * The delay is set on LuxWorld, which all worlds share, and only when this controller has a
	 * world.
	 */
	public void setDelay(int delay)
	{
		if(this.world != null)
			LuxWorld.setDelay(delay);
	}
	
	/**
	 * At game over in network play, only the master gets Next Map. Locally, New Game, Replay and
	 * Next Map sit at 352, 237 and 122 pixels from the right edge.
	 */
	public void gameOver()
	{
		buttonCards.removeFromSuperview();
		buttonFortify.removeFromSuperview();
		buttonEndTurn.removeFromSuperview();
		buttonVoteNextMap.removeFromSuperview();
		if(netBoss != null)
		{
			if(masterControl)
			{
				bottomBarView.addSubview(buttonNextMap);
				buttonNextMap.setFrameOrigin(new NSPoint(luxView.bounds().width() - 122, -1));
			}
		}
		else
		{
			bottomBarView.addSubview(buttonReplay);
	    	bottomBarView.addSubview(buttonNewGame);
		    bottomBarView.addSubview(buttonNextMap);
		    buttonNextMap.setFrameOrigin(new NSPoint(luxView.bounds().width() - 122, -1));
		    buttonReplay.setFrameOrigin(new NSPoint(luxView.bounds().width() - 237, -1));
		    buttonNewGame.setFrameOrigin(new NSPoint(luxView.bounds().width() - 352, -1));
		}
		buttonNextMapVisible = true;
		gameIsOver = true;
		// With autoplay on, the master waits two seconds on the calling thread and then presses
		// Next Map, unless a click in the meantime has hidden it.
		if(masterControl && Prefs.getBoolean("autoplay", false))
		{
		    try{Thread.sleep(2000);}catch(Throwable e){}
		    if(buttonNextMapVisible)
			buttonNextMap(this);
		}
	}
	
	/**
	 * Only the master in a network game tells the net boss that initial placement is done.
	 */
	void doneInitialArmies()
	{
		if(masterControl && netBoss != null)
		{
			netBoss.doneInitialArmies();
		}
	}
	
	/**
	 * Both getters pass through to the world.
	 */
	public int getPlayerIncome(int player)
	{
		return world.calculatePlayerIncome(player);
	}
	
	public int getNextCardSetValue()
	{
		return world.getNextCardSetValue();
	}
	
	public void kill(Object sender)
	{
		// when the net boss asks, just close the window; closing calls back here
		if(sender == netBoss)
		{
			boardWindow.close();
			return;
		}
		// The real teardown, reached through windowWillClose. The controller leaves the shared
		// LuxController, and the shared tutorial flags are saved and synced to Prefs before the
		// world, the views, netBoss, the player panel and stats are killed and released.
		LuxController.shared().killMe(this);
		
	    Prefs.putBoolean("tutorialStart", tutorialStart);
	    Prefs.putBoolean("tutorialStart2", tutorialStart2);
	    Prefs.putBoolean("tutorialStart3", tutorialStart3);
	    Prefs.putBoolean("tutorialPlaceInitialArmies", tutorialPlaceInitialArmies);
	    Prefs.putBoolean("tutorialAttackDraw", tutorialAttackDraw);
	    Prefs.putBoolean("tutorialTookCountry", tutorialTookCountry);
	    Prefs.putBoolean("tutorialEliminatedPlayer", tutorialEliminatedPlayer);
	    Prefs.putBoolean("tutorialAttackPhase", tutorialAttackPhase);
	    Prefs.putBoolean("tutorialStartTurn", tutorialStartTurn);
	    Prefs.putBoolean("tutorialStartTurnWithSet", tutorialStartTurnWithSet);
	    Prefs.putBoolean("tutorialFirstCard", tutorialFirstCard);
	    Prefs.putBoolean("tutorialFirstFortifyPhase", tutorialFirstFortifyPhase);
	    Prefs.putBoolean("tutorialPlaceInitialArmiesAll", tutorialPlaceInitialArmiesAll);
	    Prefs.putBoolean("tutorialMoveInArmies", tutorialMoveInArmies);
	    Prefs.putBoolean("tutorialShowCards", tutorialShowCards);
	    Prefs.putBoolean("tutorialCashCards", tutorialCashCards);
	    Prefs.putBoolean("tutorialIncomes", tutorialIncomes);
	    Prefs.putBoolean("tutorialDoneMovingIn", tutorialDoneMovingIn);
	    Prefs.sync();
	        
	    world.kill();
		world = null;
	    viewManager.kill();
	    viewManager = null;
		luxView.kill();
		luxView.removeFromSuperview();
		luxView = null;
		bottomBarView.kill();
		bottomBarView.removeFromSuperview();
		bottomBarView = null;
		ops = null;
		if(netBoss != null)
		{
			netBoss.kill();
			netBoss = null;
		}
		if(playerInfo != null)
		{
		    playerInfo.kill();
		    playerInfo = null;
		}
		if(stats != null)
		{
		    stats.kill();
		    stats = null;
		}
		// Every bar button is taken off its view and its reference dropped, so the controller
		// keeps no outlets after it closes.
		buttonNextMap.removeFromSuperview();
		buttonCards.removeFromSuperview();
		buttonFortify.removeFromSuperview();
		buttonEndTurn.removeFromSuperview();
		buttonCashSet.removeFromSuperview();
		buttonNewGame.removeFromSuperview();
		buttonReplay.removeFromSuperview();
		buttonVoteNextMap.removeFromSuperview();
		boardWindow = null;
		
		buttonCards = null;
		buttonFortify = null;
		buttonEndTurn = null;
		buttonCashSet = null;
		buttonNewGame = null;
		buttonReplay = null;
		buttonNextMap = null;
		buttonVoteNextMap = null;
	}
	
	/**
	 * Flushes after each line, so messages from the loader thread show up at once.
	 */
	private void debug(Object text)
	{
		System.out.println(text);
		System.out.flush();
	}
	
    /**
     * Closing asks for confirmation in every network game, and locally only in mid-game, that is,
     * when the game is not over and the Next Map bar is not showing. Returning false holds the
     * window open until dismissSheet closes it.
     */
    public boolean windowShouldClose(NSWindow sender)
    {
	if(netBoss != null || !(gameIsOver || buttonNextMapVisible))
	{
	    NSSelector action = new NSSelector("dismissSheet", new Class [] {NSWindow.class, Integer.class, Object.class});
	    NSAlertPanel.beginInformationalAlertSheet("Abort This Game?", null, "Cancel", null, boardWindow, this, action, null, null, "Are you sure you want to exit?");
	    return false;
	}
	
	return true;
    }
    
    /**
     * Only the default button closes the window. Cancel leaves the game running.
     */
    public void dismissSheet(NSWindow sheet, int returnCode, Object contextInfo)
    {
	if(returnCode == NSAlertPanel.DefaultReturn)
	    boardWindow.close();
    }
    
    public void windowWillClose(com.apple.cocoa.foundation.NSNotification aNotification)
    {
	kill(this);
    }
    
    /**
     * The Themes menu follows whichever board window becomes key.
     */
    public void windowDidBecomeKey(com.apple.cocoa.foundation.NSNotification aNotification)
    {
	if(luxView != null)
	    LuxController.shared().updateThemesMenu(luxView.getTheme());
    }
    
    /**
     * The origin is stored under the same key that startGame reads, so each board size reopens
     * where it was last moved.
     */
    public void windowDidMove(com.apple.cocoa.foundation.NSNotification aNotification)
    {
	if(ops.customBoard)
	    Prefs.put("customBoardPoint", boardWindow.frame().origin().toString());
	else Prefs.put("boardSize" + ops.boardSize + "Point", boardWindow.frame().origin().toString());
    }
    
    /**
     * This does nothing until a world exists. The panel is made on first use and kept until kill.
     */
    public void showPlayerInfo(Object sender)
    {
	if(world == null)
	    return;
	if(playerInfo == null)
	    playerInfo = new PlayerInfoController();
	playerInfo.show(this);
    }
    
    /**
     * A custom board already on disk gets an informational sheet instead of a second save.
     * Otherwise the save sheet nib is loaded on first use, which also connects saveSheet and
     * saveTextField.
     */
    public void saveBoard(Object sender)
    {
	if(ops.customBoard && ops.boardFile.existsCustom())
	{
	    NSAlertPanel.beginInformationalAlertSheet("Double Trouble",
		null, null, null, boardWindow, null, null, null, null,
		"The board has already been saved to disk. You can find it at " + ops.boardFile.pathCustom() + ".");
	    return;
	}
	
	if(saveSheet == null)
	    NSApplication.loadNibNamed("saveSheet", this);
	
	String name;
	if(ops.customBoard)
	    name = ops.boardName();
	else name = "" + ops.boardSize + ops.boardNumber;
	saveTextField.setStringValue(name);
	NSApplication.sharedApplication().beginSheet(
	    saveSheet, boardWindow, this, null, null);
    }
    
    /**
     * Only the Save button is checked: the name must not be blank and must not start with a
     * period. A failed check leaves the sheet open with the field selected. Any other button just
     * closes the sheet.
     */
    public void endSaveSheet(NSButton sender)
    {
	String filename = saveTextField.stringValue();
	if("Save".equals(sender.title()))
	{
	    if("".equals(filename.trim()))
	    {
	        NSAlertPanel.runAlert("Name Error",
		    "You must enter a name for the board",
		    "OK", null, null);
		saveTextField.selectText(this);
	        return;
	    }
	    if(filename.startsWith("."))
	    {
	        NSAlertPanel.runAlert("Name Error",
		    "The filename may not start with a period",
		    "OK", null, null);
		saveTextField.selectText(this);
	        return;
	    }
	}
	NSApplication.sharedApplication().endSheet(saveSheet, 0);
	saveSheet.orderOut(this);
	if("Save".equals(sender.title()))
	{
	    // The .luxb extension is added only when missing. For example, "mymap" becomes
	    // "mymap.luxb", while "mymap.luxb" stays as it is.
	    if(!filename.endsWith(".luxb"))
		filename += ".luxb";
	    
	    ops.boardFile.saveCustom(filename);
	    LuxController.shared().buildSavedBoardMenu(filename);
	}
    }
    
    /**
     * Works like saveBoard with the resize sheet. The suggested name gets a "resized " prefix.
     */
    public void resizeBoard(Object sender)
    {
	if(resizeSheet == null)
	    NSApplication.loadNibNamed("resizeSheet", this);
	
	String name;
	if(ops.customBoard)
	    name = "resized " + ops.boardName();
	else name = "resized " + ops.boardSize + ops.boardNumber;
	resizeNameField.setStringValue(name);
	NSApplication.sharedApplication().beginSheet(
	    resizeSheet, boardWindow, this, null, null);
    }
    
    public void endResizeSheet(NSButton sender)
    {
	float resizeBy = 1f;
	String filename = resizeNameField.stringValue();
	if("Save".equals(sender.title()))
	{
		try
		{
			// The field holds a percentage. For example, "150" gives a factor of 1.5 and "50"
			// gives 0.5. Text that does not parse shows an alert and keeps the sheet open.
			resizeBy = 0.01f * Float.parseFloat(resizeNumberField.stringValue());
		}
		catch (Throwable e)
		{
			NSAlertPanel.runAlert("Number Error",
				"You must enter only a number in the Resize To field",
				"OK", null, null);
			resizeNumberField.selectText(this);
			return;
		}
		if("".equals(filename.trim()))
		{
			NSAlertPanel.runAlert("Name Error",
				"You must enter a name for the board",
				"OK", null, null);
			resizeNameField.selectText(this);
			return;
		}
		if(filename.startsWith("."))
		{
			NSAlertPanel.runAlert("Name Error",
				"The filename may not start with a period",
				"OK", null, null);
			resizeNameField.selectText(this);
			return;
		}
	}
	// The sheet closes for Cancel or for a Save that passed every check. Only Save writes the
	// scaled board and adds it to the saved-board menu.
	NSApplication.sharedApplication().endSheet(resizeSheet, 0);
	resizeSheet.orderOut(this);
	if("Save".equals(sender.title()))
	{
		if(!filename.endsWith(".luxb"))
			filename += ".luxb";
		
		ops.boardFile.saveResized(resizeBy, filename);
		LuxController.shared().buildSavedBoardMenu(filename);
	}
    }
}
