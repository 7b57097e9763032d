import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.util.Random;
import java.util.Vector;
import java.util.prefs.Preferences;

//----------------------------------------------------------------------------
// Holds the platform-independent logic shared by the Lux controllers:
// startup, shareware counting, AI selection, tutorial and window tracking.
//----------------------------------------------------------------------------

abstract class CrossPlatformLuxController
{
	final public static float luxVersion = 3.32f;
	final public static String luxServer = "http://gameserver.example/";
    /**
     * Absolute path of a count file. setInitialSharewareCount reads it before checking the
     * preferences.
     */
    final protected static String sharewareFilename = "/Library/Preferences/.com.hoopy.cnt";
    
	public Thread mainThread;
	protected boolean sharewareVersion;
	protected int sharewareCount;
    protected boolean killed = false;
    protected Vector windows = new Vector();
	
	// shared controller
	protected static LuxController sharedController;
	public static LuxController shared() { return sharedController; }
	
	// Lists of agents
	protected Random rand;
	protected Vector allAgents;
	protected Vector easyAgents;
	protected Vector mediumAgents;
	protected Vector hardAgents;
	protected Vector moreAgents;
    
    // ---------------------------------------------------------------------------------
    // abstract methods
    // ---------------------------------------------------------------------------------
    
    abstract void showSharewareOverWindow();
    abstract void showNewGameWindow(Object sender);
    abstract String firstRunRandomBoardFileLocation();
    abstract String firstRunSavedBoardFileLocation();
    
    
    // ---------------------------------------------------------------------------------
    // constructors
    // ---------------------------------------------------------------------------------
    
	public CrossPlatformLuxController()
	{
		System.out.println("Lux version "+luxVersion+" is now starting under user "+System.getProperty("user.name"));
		System.out.println("  -> OS: "+System.getProperty("os.name")+" "+System.getProperty("os.version")+" "+System.getProperty("os.arch"));
		System.out.println("  -> VM: "+System.getProperty("java.version")+" / "+System.getProperty("java.class.version"));
		System.out.println("  -> MRJ: "+System.getProperty("mrj.version"));
		System.out.println("  -> home: "+System.getProperty("user.home"));
		System.out.println("  -> working: "+System.getProperty("user.dir"));
		System.out.println("  -> support: "+supportFolderPath());

		rand = new Random();
		// Records the thread that built the controller.
		mainThread = Thread.currentThread();

		allAgents = new Vector();
		
		easyAgents = new Vector();
		mediumAgents = new Vector();
		hardAgents = new Vector();
        
		easyAgents.add("Angry");
		easyAgents.add("Communist");
		easyAgents.add("Stinky");
		mediumAgents.add("Cluster");
		mediumAgents.add("Pixie");
		mediumAgents.add("Shaft");
		mediumAgents.add("Yakool");
		hardAgents.add("Bort");
		hardAgents.add("Boscoe");
		hardAgents.add("EvilPixie");
		hardAgents.add("Quo");
        
        // Copy over the random board files, if necessary
        try {
            // make sure the theme dir exists
            new File(LuxController.supportFolderPath()+"Themes").mkdirs();
            
            File randomBoardDir = new File(LuxController.supportFolderPath()+"Boards"+File.separator+"Random");
            randomBoardDir.mkdirs();
            File savedBoardDir = new File(LuxController.supportFolderPath()+"Boards"+File.separator+"Saved");
            // mkdirs returns true only when it creates the folder, so the random boards are
            // replaced only when no Saved folder existed yet.
            boolean savedDirCreated = savedBoardDir.mkdirs();
            
            if (savedDirCreated) {
                // it was just created, so dump all the old random boards and copy in the bundled ones
                System.out.println("Lux -> copying board files over");
                // listFiles returns null for a missing or unreadable folder. The resulting
                // exception is caught below and ends all copying.
                File[] theBoards = randomBoardDir.listFiles();
                for (int i = 0; i < theBoards.length; i++)
                    theBoards[i].delete();
                
                File bundleBoardDir = new File(firstRunRandomBoardFileLocation());
                theBoards = bundleBoardDir.listFiles();
                for (int i = 0; i < theBoards.length; i++) {
                    copyFile(theBoards[i].getPath(), randomBoardDir.getPath() + File.separator + theBoards[i].getName());
                }
            }
            
            // also try to copy just the saved ones that are missing and were never copied before
            File bundleBoardDir = new File(firstRunSavedBoardFileLocation());
            File[] theBoards = bundleBoardDir.listFiles();
            for (int i=0; i<theBoards.length; i++) {
                // A bundled saved board is copied only when it is absent and was never copied
                // before, so a board the user deleted is not restored. The flag is set even when
                // the file already existed.
                if (!new File(savedBoardDir.getPath() + File.separator + theBoards[i].getName()).exists()
                    && !Prefs.getBoolean("savedBoardCopied"+theBoards[i].getName(),false)) {
                    copyFile(theBoards[i].getPath(), savedBoardDir.getPath() + File.separator + theBoards[i].getName());
                }
                Prefs.putBoolean("savedBoardCopied"+theBoards[i].getName(), true);
            }
        } catch (Throwable t) {
            // A failure here is only logged, and startup carries on.
            debug("Lux -> error copying over initial boards: "+t);
        }
    }
    
    // ---------------------------------------------------------------------------------
    //  Behaviors...Shareware count & AI list
    // ---------------------------------------------------------------------------------
    
    void setInitialSharewareCount()
    {
        try {
            BufferedReader in;
                
            in = new BufferedReader(new FileReader(sharewareFilename));
            // An empty file makes readLine return null and parseInt throw. The catch leaves the
            // count as it was.
            String input = in.readLine();
            in.close();
            // use the higher of the two counts (so if the pref isn't reset, it's OK)
            sharewareCount = Math.max(Integer.parseInt(input), sharewareCount);
        } catch (Throwable e) {
        }
        
		// The Preferences API needs class version 48.0 or later. The higher of the file count and
		// the stored count wins.
		try {
            // check to see if there's a count in the preferences (only on class versions that support them)
            if (Float.parseFloat(System.getProperty("java.class.version")) >= 48.0f) {
    			Preferences prefs = Preferences.userNodeForPackage(LuxController.class);
    			sharewareCount = Math.max(sharewareCount, prefs.getInt("regCount4",0));
            }
		} catch (Throwable e) {
            System.out.println(e);
        }
        sharewareCount = Math.max(sharewareCount, Prefs.getInt("regCount4", 0));
        
        // make sure the count is set
        if (sharewareCount < 0)
            sharewareCount = 20;
    }
    
	/**
	 * diffcode runs from 0 to 5, and any other value returns null. Code 0 needs allAgents to be
	 * filled first, or nextInt(0) throws. Codes 2 and 4 draw evenly from two lists together.
	 */
	String getRandomAI(int diffcode)
	{
		int pos;
		switch (diffcode)
		{
			case 0: return (String)allAgents.get(rand.nextInt(allAgents.size()));
			case 1: return (String)easyAgents.get(rand.nextInt(easyAgents.size()));
			case 2:
				// With 3 easy and 4 medium agents, pos is 0 to 6. Values 0 to 2 pick an easy
				// agent, and 3 to 6 pick medium agent pos-3.
				pos = rand.nextInt(easyAgents.size()+mediumAgents.size());
				if (pos < easyAgents.size())
					return (String)easyAgents.get(pos);
				return (String)mediumAgents.get(pos-easyAgents.size());
			case 3: return (String)mediumAgents.get(rand.nextInt(mediumAgents.size()));
			case 4:
				pos = rand.nextInt(hardAgents.size()+mediumAgents.size());
				if (pos < hardAgents.size())
					return (String)hardAgents.get(pos);
				return (String)mediumAgents.get(pos-hardAgents.size());
			case 5: return (String)hardAgents.get(rand.nextInt(hardAgents.size()));			
			default:
				System.out.println("Lux -> ERROR in getRandomAI(). bad diffcode ("+diffcode+").");
				return null;
		}
	}

    
    // ------------------------------------------------------------------------
	// Tutorial Methods
	// ------------------------------------------------------------------------

	public void stopTutorial(Object sender)
	{
		// This key list must match the one in restartTutorial, or some tutorial steps keep their
		// old state.
		Prefs.putBoolean("tutorialStart", false);
		Prefs.putBoolean("tutorialStart2", false);
		Prefs.putBoolean("tutorialStart3", false);
		Prefs.putBoolean("tutorialPlaceInitialArmies", false);
		Prefs.putBoolean("tutorialAttackDraw", false);
		Prefs.putBoolean("tutorialTookCountry", false);
		Prefs.putBoolean("tutorialEliminatedPlayer", false);
		Prefs.putBoolean("tutorialAttackPhase", false);
		Prefs.putBoolean("tutorialStartTurn", false);
		Prefs.putBoolean("tutorialStartTurnWithSet", false);
		Prefs.putBoolean("tutorialFirstCard", false);
		Prefs.putBoolean("tutorialFirstFortifyPhase", false);
		Prefs.putBoolean("tutorialPlaceInitialArmiesAll", false);
		Prefs.putBoolean("tutorialMoveInArmies", false);
		Prefs.putBoolean("tutorialShowCards", false);
		Prefs.putBoolean("tutorialCashCards", false);
		Prefs.putBoolean("tutorialIncomes", false);
		Prefs.putBoolean("tutorialDoneMovingIn", false);
		GameController.reloadTutorial();		
	}
	
	public void restartTutorial(Object sender)
	{
		Prefs.putBoolean("tutorialStart", true);
		Prefs.putBoolean("tutorialStart2", true);
		Prefs.putBoolean("tutorialStart3", true);
		Prefs.putBoolean("tutorialPlaceInitialArmies", true);
		Prefs.putBoolean("tutorialAttackDraw", true);
		Prefs.putBoolean("tutorialTookCountry", true);
		Prefs.putBoolean("tutorialEliminatedPlayer", true);
		Prefs.putBoolean("tutorialAttackPhase", true);
		Prefs.putBoolean("tutorialStartTurn", true);
		Prefs.putBoolean("tutorialStartTurnWithSet", true);
		Prefs.putBoolean("tutorialFirstCard", true);
		Prefs.putBoolean("tutorialFirstFortifyPhase", true);
		Prefs.putBoolean("tutorialPlaceInitialArmiesAll", true);
		Prefs.putBoolean("tutorialMoveInArmies", true);
		Prefs.putBoolean("tutorialShowCards", true);
		Prefs.putBoolean("tutorialCashCards", true);
		Prefs.putBoolean("tutorialIncomes", true);
		Prefs.putBoolean("tutorialDoneMovingIn", true);
		GameController.reloadTutorial();
	}
	  
	  
	// ------------------------------------------------------------------------
	// Preference Methods
	// ------------------------------------------------------------------------
	
	public void showRankings(Object sender) 
	{
		RankingController.show();
	}
	
	public void showPreferences(Object sender) 
	{ 
		PrefsController.show();
	}
	  
	// add to the shareware count and save it out
	public void upSharewareCount()
	{
		sharewareCount = sharewareCount+1;
		// setInitialSharewareCount reads this count back from the defaults at the next start.
		Prefs.putInt("regCount4",sharewareCount);
		Prefs.sync();
	}
	
	boolean isSharewareLocked()
	{
		// 20 is the trial limit. A negative starting count is also raised to 20, which counts as
		// locked.
		if (sharewareVersion && sharewareCount >= 20)
		{
			// show the end of trial dialog
			showSharewareOverWindow();
			LuxController.beep();
			return true;
		}
		return false;
	}
	
	// ------------------------------------------------------------------------
	// Main window closing methods
	// ------------------------------------------------------------------------
	
	// record a window for closing
	public void addMe(Object window)
	{
		// No duplicates are kept, so a single killMe removes a window.
		if (!windows.contains(window))
			windows.add(window);
	}

	// Window closed, remove it from the list and if there's no more
	// windows opened, then bring up the JoinGame or new game window
	public void killMe(Object dead)
	{
		// Removing an unknown object has no effect. Only an object whose exact class is ChatArea
		// opens JoinGame, and any other window opens the new game window.
		windows.remove(dead);

		// don't do anything if we are closing out the program
		if (killed)
			return;
    
		// if the last window has been closed then bring up a dialog
		if (windows.size() == 0)
		{
			// a closed chat window brings up JoinGame, anything else the new game window
			if (dead != null && dead.getClass() == ChatArea.class)
				JoinGame.show();
			else
				showNewGameWindow(this);
		}
	}

    // returns true if all went ok
    boolean copyFile(String from, String to)
    {
        // 512-byte copy buffer. read returns -1 at the end of the file, which ends the loop.
        byte[] buf = new byte[0x200];
        try {
            // Open the file for reading; both streams are closed however the copy ends
            try (FileInputStream in = new FileInputStream(from);
                 FileOutputStream out = new FileOutputStream(to)) {
                // Copy the bits from instream to outstream 
                for (int numRead = in.read(buf); numRead > 0; numRead = in.read(buf)) 
                    out.write(buf, 0, numRead); 
            }
            return true;
        } catch (Throwable e) {
            System.out.println("Error copying file " + from + " to " + to + ": " + e);
        }
        return false;
    }
   
    static String supportFolderPath()
    {
 		// Without MRJ (not on Mac OS), use a support folder in the working directory
        if (System.getProperty("mrj.version") == null) {
            // mrj.version is set only by the Mac OS Java runtime. Both paths end with a separator,
            // so callers append names directly.
            return System.getProperty("user.dir", "noWorkingDirectory") + File.separator + "Lux Support"+File.separator;
        } else {
            return System.getProperty("user.home", "noHomeDirectory") + File.separator + "Library" + File.separator + "Application Support" + File.separator + "Lux" + File.separator;
        }
    }
    
    // change the borderwidth of all the game windows
    void setBorderWidth(int width)
    {
        int i = 0;
        Object maybeGameController;
        while (i < windows.size()) {
            maybeGameController = windows.get(i);
            // An exact class match, so subclasses of GameController are skipped.
            if (maybeGameController.getClass() == GameController.class) {
                ((GameController)maybeGameController).luxView.setBorderWidth(width);
            }
            i += 1;
        }
    }
    
	void debug(Object text)
	{
		System.out.println(text);
		// Flushing makes each message appear at once.
		System.out.flush();
	}
}
