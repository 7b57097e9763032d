import java.util.Random;
import java.util.Vector;

/**
 * This class holds all of the objects that make up the game world. It is also
 * the implied judge of the game. All of the game's legalities are implied by
 * it's methods. Game Over, Eliminated, Attack again, etc...
 * It is the player's responsibility to play by the rules, and it is this
 * class's responsibility to check to make sure the player isn't cheating.
 */
public class LuxWorld implements Runnable {
	// for recording how long a game took and where each player finished
	int[] finalRounds, finalPosition;
	int playersEliminated = 0;
	
	//whether controlled by player or agent
	private boolean[] guiControl;
	private Thread worldThread;
	private boolean killed = false;
	private static int delay;
	private Board board;
	int currentPlayer;	//should be 0-(number of agents minus one)
	int gamePhase; //currently in phase ( choosing countries )
	int turnPhase;	//the cards phase, attack phase, etc...
	Country[] countries;
	private LuxAgent[] agents;
	Vector[] agentsCards;
	private Vector cardDeck;
	private int nextCardSetValue; //-1 until the first set value is assigned
	//set once the sequence passes 24
	private boolean cardPeakReached;
	int armiesFromCards;//armies earned from cashed sets
	private boolean tookOverACountry;
	private Random rand;	//random number generator
	private int userArmiesToPlace; //set in takeTurnsLoop and decremented as 
								   //the user places armies until 0
	   							   //also used for moving in armies after an attack
	   							   //also used for fortification armies
	private int armiesLeftToPlace; //for computers
	private int eachPlayerGetsArmies;//used for poll and even placement
	private int userSelectedCountry;
	private int placeInitialPerCall = 4;
    private boolean userAttackWasShifted;
    private boolean userAttackWasCommanded;
    private int userAttackedTo, userAttackedFrom; // for reselecting moved armies
	
	GameController control;
    private boolean stasisMode = false; //used in methods to put the world to sleep
    private boolean noHumanSpeedupActive = false;
    int gameRound; // how many rounds have been played
					// updated in takeTurnsLoop()
	
	public LuxWorld(GameController controlNew) {
		control = controlNew;
		userArmiesToPlace = 0;
		userSelectedCountry = -1;
        nextCardSetValue = -1;
        cardPeakReached = false;
        delay = (int) Prefs.getFloat("agentDelay", 400f);
		board = new Board(this);
		rand = new Random();
		currentPlayer = 0;
		turnPhase = -1;
		gamePhase = -1;
        incrementCardSetValue(); // so first call gets appropriate value
		return;
	}
	
	/**
	 * This method must be called implicitly after the LuxWorld object is created,
	 * like so:
	 * <pre>
	   world.setNumCountries(42);
	 * </pre>
	 */
	public void setNumCountries(int n) {
		//then fix me up with some countries
		countries= new Country[n];
		cardDeck = new Vector();
		//creates the unconnected countries
		for (int i=0; i<n; i++) {
			countries[i] = new Country(i, -1, this);
			// every country has said card...
			cardDeck.add(new Card(i, rand.nextInt(3)));
		}
		// plus an extra wild-card per 15 countries...
		for (int i = 0; i < n; i = i + 15)
			cardDeck.add(new Card(-1, 3)); // they all look the same..
		return;
	}
	
	/**
	 * This method must be called immediately after setNumCountries( int ).
	 * Copies the adjacency of the given countries onto this world's countries,
	 * matching them by country code.
	 * @see Board
	 * @see Country
	 */
	public void setCountryConnections(Country[] copyCountries) {
		//all countries have been created, make them aware of each other
		for (int i=0; i<countries.length; i++) {
			Country[] neighbors = copyCountries[i].getAdjoiningList();
			//now install their neighbors
			for (int n=0; n<neighbors.length; n++) {
				// Neighbours are looked up by code in this world's own array, so the copied
				// countries must use the same codes 0..n-1 as this world.
				countries[i].addToAdjoiningList(countries[neighbors[n].getCode()], this);
			}
		}
		return;
	}
	
	/**
	 * This method must be called immediately after setCountryConnections(...).
	 * Provide an array of continent codes, where each element's index
	 * corresponds to a country's code number and each element is the
	 * continent code for that country number.
	 * <pre>
		setCountryContinents( new int[] { 0, 1, 0 } );
	 * </pre>
	 * @see Board
	 * @see Country
	 */
	public void setCountryContinents(int[] contCodes) {
		for (int i=0; i<countries.length; i++) {
			countries[i].setContinentCode(contCodes[i], this);
            countries[i].setViewManager(control.viewManager);
		}
		board.setCountries(countries);
		return;
	}
	
	/**
	 * Makes the second country adjoin the first one.
	 */
	public void addCountryAdjoining(int country, int adjoining) {
		countries[country].addToAdjoiningList(countries[adjoining], this);
		return;
	}
	
	/**
	 * This method must be called during construction, after setting up the
	 * contries and before finishCreation(). Supply an array of continent
	 * bonus values.
	 * @see Board
	 */
	public void setContBonusValues(int[] conts) {
		board.setContBonusValues(conts);
		return;
	}
	
	/**
	 * This method must be called after all other positions have been taken
	 * care of, before the game has started. At this point, the game becomes
	 * turn-based, and the rest of the control is all driven from future calls.
	 */
	public void finishCreation() {
		String[] agentTitles = control.ops.playerTypes;
		agents = new LuxAgent[agentTitles.length];
		guiControl = control.ops.guiControl;
		agentsCards = new Vector[agents.length];
		//load in the agents
		AgentLoader loader = new AgentLoader(new String[] {
			"/Library/Application Support/Lux/Agents",
			LuxController.supportFolderPath() + "Agents"
		});
		for (int i=0; i<agents.length; i++) {
			if (agentTitles[i].equals("Human")) {
				agents[i] = new HumanAgent();
			}
			else if (agentTitles[i].equals("BoringAgent")) {
				agents[i] = new Boring();
			}
			else {
				control.luxView.setLoadText("waking " + agentTitles[i]);
				try {
                    // Any failure while loading, instantiating or calling name() falls back to a
                    // Boring agent, so the agents array never holds null after this loop.
                    Class agentClass = loader.loadClass(agentTitles[i]);
                    agents[i] = (LuxAgent) agentClass.newInstance();
                    agents[i].name(); // make sure the agent responds
                }
                catch (Throwable e) {
					debug("Error in LuxWorld.initAgents() -> could not load agent '" 
						+ agentTitles[i] + "', using BoringAgent instead. 65445688");
					debug(e);
					agents[i] = new Boring();
				}
			}
			control.luxView.setLoadText("loading complete: starting the game");
		}
		control.luxView.setLoadText("briefing agents");
		//give agent a copy of the game
		board.setAgents(agents);
		board.finished();
		
		//set the preferences and make brain connections
		for (int i=0; i<agents.length; i++) {
			// kill() can run on another thread during setup. This check stops briefing agents
			// whose board may already be gone.
			if( killed ) return;
			try {
				agents[i].setPrefs(i, board);
			}
			catch (Throwable e) {
				debug("There was an error setting prefs by " +
						agents[i].name() + ":");
				e.printStackTrace();
			}
			// Card hands are created here, after setPrefs. Nothing may touch agentsCards before
			// finishCreation completes.
			agentsCards[i] = new Vector();
		}
		
		// Integer division is used. Example: 3 players get 105/3 = 35 each. An unsupported player
		// count gives -1 from the table, so no placement loop ever places anything.
		eachPlayerGetsArmies = getTotalStartingArmies(agents.length)/agents.length;
		
		// initialize the final position tracer
		finalRounds = new int[agents.length];
		finalPosition = new int[agents.length];
		return;
	}

	/**
	 * Returns that name of the player.
	 * This should be used for graphical display only.
	 */
	public String getPlayerName(int player) {
		return control.ops.playerNames[player];
	}
	
	/**
	 * This method is suitable for giving to the agents as a player identifier.
	 */
	public int getCurrentPlayer() {
		return currentPlayer;
	}
	
	public void chooseCountriesRandomly() {
		//first, repeat loop until all countries are taken
        for (int i=0; !killed && i<countries.length; i++) {
            //then pick a random free country and deal it out in turn
            int temp;
            // Retries random picks until a free country is found. This terminates because the loop
            // hands out exactly countries.length countries.
            do {
                temp = rand.nextInt(countries.length);
            }
            while (countries[temp].getOwner() != -1 );
                    
            // Countries are dealt round-robin, so player 0 gets the first, the n-th and so on.
            // With 42 countries and 4 players, players 0 and 1 end up with one extra country each.
            countries[temp].setOwner(i%agents.length, this);
			try {
				Thread.sleep(200);
			} catch (Throwable e) {}
        }//end for loop
	}
	
	public void chooseInitialCountry() {
		gamePhase = 1;
		if (guiControl[currentPlayer]) {
			control.userChooseCountries();
			stasis();
			// GUI turns advance with zero delay; only computer turns use the agent delay.
			nextPlayer(0);
		}
		else if (!"Human".equals(agents[currentPlayer].name()) && control.masterControl) {
			//pick a country
			int choice = -1;
			try {
				choice = agents[currentPlayer].pickCountry();
			} 
			catch (Throwable e) {
				debug("There was an error choosing countries by " + 
						agents[currentPlayer].name() + ":");
				e.printStackTrace();
			}
		
			//if agent picked a non-available contry...
			if (choice < 0 || choice >= board.getNumberOfCountries() 
					||  countries[choice].getOwner() != -1) {
				//pick a random country
				do {
					choice = rand.nextInt(countries.length);
				}
				while (countries[choice].getOwner() != -1);
			}
			
			countries[choice].setOwner(currentPlayer, this);
			nextPlayer();
		}//!computer
		else {
			stasis();
		}
	}

	public void chooseUserCountry(int c) {
		//make sure it was available
		if (countries[c].getOwner() == -1) {
			countries[c].setOwner(currentPlayer, this);
			
			stasisMode = false; //kickstart the thread
			// Clearing stasisMode alone would let stasis() wake within 500 ms. The interrupt cuts
			// its sleep short.
			worldThread.interrupt(); // worldThread waits inside stasis()
		}//if s.c.
	}//end method
	
	
	// total starting armies for the given number of players, -1 if unsupported
	public int getTotalStartingArmies( int numberOfPlayers ) {
		// These are totals for all players, not per-player counts. They are divided by the player
		// count in finishCreation.
		if( numberOfPlayers == 2 ) return 80;
		if( numberOfPlayers == 3 ) return 105;
		if( numberOfPlayers == 4 ) return 120;
		if( numberOfPlayers == 5 ) return 125;
		if( numberOfPlayers == 6 ) return 120;
		else return -1;
	}
	
	// places in order: 1st player, 2nd, 3rd ... while
	// there are some left, then on until all are gone
	private void placeInitialArmiesRandomly() {
		int i = 0;
		// Cycles through the players in turn. Players who already have their share are skipped
		// without placing, so only players who still need armies receive them.
		while( !killed && !initialArmiesGone() ) {
			int agent = i % agents.length;
			
			// random country to place one army at
			if( !killed && BoardHelper.getPlayerArmies(agent, countries) < eachPlayerGetsArmies ) {
				int code;
				do {
					code = rand.nextInt( countries.length );
				} 	while( countries[code].getOwner() != agent);
				countries[code].addArmy( this );
				try {
					Thread.sleep( 35 );
				} catch(Throwable t) {}
			}
			i++;
		}
	}
	
	// places one army per iteration to each owner, starting countries by number
	private void placeInitialArmiesEvenly() {
		boolean placedArmy = true;
		// Each pass gives one army to every country whose owner is still short, in country-code
		// order. Passes repeat until a full pass places nothing.
		while( placedArmy ) {
			placedArmy = false;
			for( int i = 0; !killed && i < countries.length; i++) {
				if( BoardHelper.getPlayerArmies( countries[i].getOwner(), countries ) < eachPlayerGetsArmies ) {
					countries[i].addArmy(this);
					placedArmy = true;
					try {
						Thread.sleep( 35 );
					} catch(Throwable t) {}
				}
			}
		}
	}
	
	private boolean initialArmiesGone() {
		for( int i = 0; i < agents.length; i++) {
			if( BoardHelper.getPlayerArmies(i, countries) < eachPlayerGetsArmies ) return false;
		}
		return true;
	}

	//wont be called before waiting to make sure game and or gui is ready
	//for it.
	public void placeInitialArmiesPoll() {
		if (guiControl[currentPlayer]) {
			// A GUI player is offered at most placeInitialPerCall armies per turn. Example: with
			// 35 owed and 33 already placed, 2 are offered.
			int leftToPlace = eachPlayerGetsArmies - BoardHelper.getPlayerArmies(currentPlayer, countries);
			if (leftToPlace > 0) {
   		    	int toPlace = Math.min( placeInitialPerCall, leftToPlace );
   		    	armiesLeftToPlace = toPlace; // will be used for centerBoxCount
				control.bottomBarView.setFluxBox(toPlace);
				control.userPlaceInitialArmies();
				stasis();
				nextPlayer(0);
			}
			else nextPlayer();
		}
		else if (!"Human".equals(agents[currentPlayer].name()) && control.masterControl) {
			// if the computer still needs some, and if this is NOT a network participant
   		    int leftToPlace = eachPlayerGetsArmies - BoardHelper.getPlayerArmies(currentPlayer, countries);
   		    if( leftToPlace > 0 ) {
   		    	int toPlace = Math.min( placeInitialPerCall, leftToPlace );
				try {
	   		    	armiesLeftToPlace = toPlace; // will be used for centerBoxCount
				   	agents[currentPlayer].placeInitialArmies( toPlace );
				}
				catch (Throwable e) {
					debug("There was an error placing armies by " +
							agents[currentPlayer].name() + ":");
					e.printStackTrace();
				}
			}
			nextPlayer();
		}
		else {
			stasis();
		}
	}

	public void placeInitialUserArmies(int country, boolean shiftPressed, int numberSelected) {
		if (countries[country].getOwner() == currentPlayer) {
			if (shiftPressed) {
				// Shift places everything still owed from this round on the clicked country at
				// once.
				countries[country].setArmies(
					countries[country].getArmies()+armiesLeftToPlace, this);
				armiesLeftToPlace = 0;
				control.bottomBarView.setFluxBox(0);
			}
			else {
				countries[country].setArmies(countries[country].getArmies()+numberSelected, this);
				armiesLeftToPlace -= numberSelected;
				control.bottomBarView.setFluxBox(armiesLeftToPlace);
			}
		   // The world thread is resumed only when the offer is fully used, so over-placing past
		   // zero never resumes it.
		   if (armiesLeftToPlace == 0) {
		   	  stasisMode = false; //kickstart the thread
			  worldThread.interrupt();
		   }	
		}//if s.c.
	}//end method
	
	public boolean cardPhase() {
		if (turnPhase == 0) return true;
		return false;
	}
	
    //called by the Control, for cashing user card sets both manually and automatically.
    public boolean cashUserCards(Vector cards) {
        boolean cashed = false;
        // Sets are cashed repeatedly until fewer than 3 cards remain or no set exists. Each cash
        // moves its armies into userArmiesToPlace immediately, so armiesFromCards is 0 between
        // iterations.
        while ( cards.size() > 2 ) { // need 3 or more cards to even try
            Card[] arr = new Card[cards.size()];
            cards.copyInto(arr);
            if( !Card.containsASet( arr ) ) return cashed; // no set, done
            Card[] set = Card.getBestSet( arr, currentPlayer, countries);
            if (cashCards(set[0], set[1], set[2])) {
                cashed = true;
                userArmiesToPlace += armiesFromCards;
                control.bottomBarView.setFluxBox(userArmiesToPlace);
                armiesFromCards = 0;
                for( int i = cards.size() - 1; i > -1; i-- )
                    //remove exactly the cashed card instances
                    if( cards.get(i) == set[0] || cards.get(i) == set[1]
                        || cards.get(i) == set[2] )
                        cards.removeElementAt(i);
            }
        }
        return cashed;
    }
			
	// sets armiesFromCards if returns ok, controller should move the arms into
	// userArmiesToPlace
	public boolean cashCards(Card card1, Card card2, Card card3) {
		//first check if cards phase
		if (agentsCards[currentPlayer].size() < 5 && turnPhase != 0) {
			debug("oops. cashCards() was called outside of the cardsPhase.");
			return false;
		}
		//check if they are true cards
		if (!Card.isASet(card1, card2, card3)) {
			debug("oops. cashCards() was called with cards that aren't a set.");
			return false;
		}
		//check if player has cards
		if (agentsCards[currentPlayer].contains(card1)
			 && agentsCards[currentPlayer].contains(card2) 
			 && agentsCards[currentPlayer].contains(card3)) {
			// The value is added, not assigned, so several sets cashed in one turn stack. Callers
			// must reset armiesFromCards to 0 after moving it elsewhere.
			armiesFromCards += nextCardSetValue;
			incrementCardSetValue();
			networkCashCards( currentPlayer );
											
			//and add extra armies on the cards' countries if applicable
			if( card1.getCode() != -1
					&& countries[card1.getCode()].getOwner() == currentPlayer ) {
				countries[card1.getCode()].addArmy(this);
				countries[card1.getCode()].addArmy(this);
			}
			if( card2.getCode() != -1
					&& countries[card2.getCode()].getOwner() == currentPlayer ) {
				countries[card2.getCode()].addArmy(this);
				countries[card2.getCode()].addArmy(this);
			}
			if( card3.getCode() != -1
					&& countries[card3.getCode()].getOwner() == currentPlayer ) {
				countries[card3.getCode()].addArmy(this);
				countries[card3.getCode()].addArmy(this);
			}
			//put cards on bottom of deck
			for( int i = agentsCards[currentPlayer].size() - 1; i > -1; i-- ) {
				// reverse iterate so removals don't shift the remaining indices
				if( agentsCards[currentPlayer].elementAt(i) == card1 ||
					agentsCards[currentPlayer].elementAt(i) == card2 ||
					agentsCards[currentPlayer].elementAt(i) == card3 ) {
						Card used = (Card) agentsCards[currentPlayer].remove(i);
						// if two wild cards are already in the deck, drop this one
						if( used.getCode() == -1 ) {
							// The count stops at 3 because only "fewer than 2" matters. A cashed
							// wild card goes back into the deck only while the deck holds 0 or 1
							// wilds; otherwise it leaves play.
							int wildsInDeck = 0;
							for( int c = 0; c < cardDeck.size() && wildsInDeck < 3; c++)
								if (((Card) cardDeck.get(c)).getCode() == -1)
									wildsInDeck++;
							if( wildsInDeck < 2 ) cardDeck.add(used);
						}
						else cardDeck.add(used);
				}
			}	
			return true;
		}//if (cards contained)	
		else {
			debug("i don't think so. " + agents[currentPlayer].name() +
			" called cashCards() with cards that he doesn't have.");
			return false;
		}
	}
	
	void networkCashCards( int player ) {
		try {
			NetBoss boss = control.netBoss;
			if( boss != null )
				boss.sendToAll( "playerCashedCards: " + player );
		}
		catch( Throwable t ) {
			debug( "Lux -> in networkCashCards() " + t );
		}
	}
	
	//call when a player conquers a country
	void givePlayerCard(int player) {
		if (killed) return;

		if (control.ops.useCards) {
			
			if (cardDeck.size() > 0) {
				agentsCards[currentPlayer].addElement( cardDeck.remove(0) );
			}
			//even if there are none left, let them get one wild card on me
			else agentsCards[currentPlayer].addElement( new Card(-1, 3) );
			
		}
	}
	// used for broadcasting the act to the server ...
	void networkGivePlayerCard(int player) {
		if (control.ops.useCards) {
			try { 
				NetBoss boss = control.netBoss;
				if( boss != null )
					boss.sendToAll( "givePlayerCard: " + currentPlayer );
			}
			catch( Throwable t ) {
				debug( "Lux -> in givePlayerCard() " + t );
			}
		}
	}
	
	// for use giving information to the agents during cardsPhase
	public Card[] getCurrentPlayerCards() {
		Card[] cards = new Card[ agentsCards[currentPlayer].size() ];
		agentsCards[currentPlayer].copyInto(cards);
		return cards;
	}

	public int getNextCardSetValue() { return nextCardSetValue; }
	
	//called at setup and whenever a set is cashed in
	void incrementCardSetValue() {
		int cardSequence = control.ops.cardSequence;
		//set up a behavior for each cardSequence type...
		
		//5,5,5...
		if (cardSequence == 0) nextCardSetValue = 5;
		
		//else if 4-6-8-10-12-14 stuff
		else if (cardSequence == 1) {
		   if (nextCardSetValue == -1) nextCardSetValue = 4;
		   else nextCardSetValue += 2;
		}
		
		//else if 5-10-15-20-25-30-35..
		else if (cardSequence == 2) {
		   if (nextCardSetValue == -1) nextCardSetValue = 5;
		   else nextCardSetValue += 5;
		}
		
		//else if 4,6,8,10,15,20,25...
		else if (cardSequence == 3) {
			if( nextCardSetValue == -1 ) nextCardSetValue = 4;
			else if( nextCardSetValue < 10 ) nextCardSetValue += 2;
			else nextCardSetValue += 5;
		}
		
		//else if 4,6,8,10,15,20,25, then 10 from there on
		else if (cardSequence == 4) {
			if( cardPeakReached ) nextCardSetValue = 10;
			else if( nextCardSetValue == -1) nextCardSetValue = 4;
			else if( nextCardSetValue < 10 ) nextCardSetValue += 2;
			else nextCardSetValue += 5;
			
			if( nextCardSetValue > 24 )
				cardPeakReached = true; // alert, made for next call
		}
				
		//inform of the error
		else {
			debug("ERROR in LuxWorld.incrementCardSetValue() -> no such cardSequence. using 5,5,5...     23111002");
			nextCardSetValue = 5;
		}
		return;
	}
	
	/**
	 * Runs the turns until the game is over or the world is killed.
	 */
	public void takeTurnsLoop() {
		gameRound = 0;
		//run this loop until the game is over... at wich time it will terminate
		while (!killed) {
			//if game is over...
			if (gameIsOver()) {
				gameOver();
				return;
			}
			

            // A round is counted each time play wraps back to player 0, including rounds where
            // player 0 is already out.
            if (currentPlayer == 0) { // a "round" of everyone playing
                gameRound++;
                if( noHumanSpeedupActive )
                   // no humans left, drop the delay to zero
                   delay = 0;
			}
		
			//give human the control
			if (guiControl[currentPlayer]) {
				//make sure the player isn't defeated already		
				if (BoardHelper.playerIsStillInTheGame( currentPlayer, countries )) {
					userArmiesToPlace = calculateCurrentPlayerIncome();
					control.bottomBarView.setFluxBox(userArmiesToPlace);
					turnPhase = 0; //start the card phase
					armiesFromCards = 0;
					tookOverACountry = false;
					control.startUserTurn(getCurrentPlayerCards());
				
					// wait for it...
					stasis();
					// The user's turn ends only when stasis is released with nothing left to
					// place. A release while armies remain puts the thread back to sleep.
					while( !killed && userArmiesToPlace != 0 ) {
						debug("Lux -> checkpoint 76532234");
						stasis();
					}
				}	
				nextPlayer(0);
			}
			// computer agent gets a turn
			else if (!"Human".equals(agents[currentPlayer].name()) && control.masterControl) {
				// Eliminated players still get their slot in the rotation; their turn is skipped.
				if (BoardHelper.playerIsStillInTheGame( currentPlayer, countries )) { // may have left or been booted
					takeCurrentComputerPlayersTurn();
                }
				nextPlayer();
			}
			else { // not controlled here, wait
				stasis();
			}
		}//while !killed
		return;
	}
	
	// puts the world thread to sleep until stasisMode is cleared or the game
	// is over. used to wait for asynchronously updated user input.
	private void stasis() {
		stasisMode = true;
		// Only another thread can end this wait, by clearing stasisMode or by the game becoming
		// over. Interrupts just shorten the sleep.
		while( stasisMode && !gameIsOver() ) {
			try {
				Thread.sleep( 500 ); // these intervals shouldn't be noticeable
			} catch( Throwable e ) {}
		}
	}
	
	public void takeCurrentComputerPlayersTurn() {
		tookOverACountry =  false;
		currentComputerPlayersCardsPhase();
		// Card armies are added to income here because the agent's cardsPhase collected them into
		// armiesFromCards.
		armiesLeftToPlace = calculateCurrentPlayerIncome() + armiesFromCards;
		currentComputerPlayersPlacePhase();
		
		turnPhase = 2; //attack phase
		
		try {
			agents[currentPlayer].attackPhase();
		}
		catch (Throwable e) {
			debug("There was an error in " + agents[currentPlayer] +
					"'s attackPhase():");
			e.printStackTrace();
		}
		
		// At most one card is earned per turn, however many countries were taken.
		if (tookOverACountry) {
			tookOverACountry = false;
			givePlayerCard( currentPlayer );
			networkGivePlayerCard( currentPlayer );
		}
		
		turnPhase = 3; //fortify phase
		// Snapshots the movable armies before fortifyPhase, so armies moved during fortify cannot
		// be moved again.
		setUpMoveableArmies();
		try {
			agents[currentPlayer].fortifyPhase();
		}
		catch (Throwable e) {
			debug("There was an error in " + agents[currentPlayer] +
					"'s fortifyPhase():");
			e.printStackTrace();
		}

	}
	
	private void currentComputerPlayersCardsPhase() {
		turnPhase = 0;
		armiesFromCards = 0;
		//agent makes choices or not
		Card[] cards = new Card[agentsCards[currentPlayer].size()];
		agentsCards[currentPlayer].copyInto( cards );
		try {
			agents[currentPlayer].cardsPhase( cards );
		}
		catch (Throwable e) {
			debug("There was an error in " + agents[currentPlayer] +
					"'s cardsPhase():");
			e.printStackTrace();
		}
		
		// force cashing while the agent holds more than 4 cards
		while( agentsCards[currentPlayer].size() > 4 ) {
			Card[] bestSet = Card.getBestSet(
				getCurrentPlayerCards(), currentPlayer, countries);
			board.cashCards( bestSet[0], bestSet[1], bestSet[2] );
		}
	}
	
	private void currentComputerPlayersPlacePhase() {
		turnPhase = 1; //place phase
		
		try {
			agents[currentPlayer].placeArmies( armiesLeftToPlace );
		}
		catch (Throwable e) {
			debug("There was an error in " + agents[currentPlayer] +
					"'s placeArmies():");
			e.printStackTrace();
		}
		
		//complain if he didn't place everything
		if (armiesLeftToPlace > 0) {
			debug("agent " + agents[currentPlayer].name() +
			" didn't place all of his armies. what a bozo.");
		}
	}
	
	private int calculateCurrentPlayerIncome() {
		return control.stats.getIncome(currentPlayer);
	}
	
	public int calculatePlayerIncome(int player) {
		return control.stats.getIncome(player);
	}
	
	public boolean placeArmies(int numberOfArmies, int countryCode) {
		// test for legality...
		if (countries[countryCode].getOwner() == currentPlayer) {
			//fix to match if they try to place more!
			
			int toPlace = Math.min( numberOfArmies, armiesLeftToPlace );
			armiesLeftToPlace -= toPlace;
			countries[countryCode].setArmies(
					countries[countryCode].getArmies() + toPlace, this);
			return true;
		}
		else {
			//cheater!
			return false;
		}
	}
	
	/**
	 * Validity of attack not checked. Must be checked before this is called.<pre>
		- Is attacker country within bounds? => attackee
		- Is defender country within bounds? => attackee
		- Owner of attacker is current player? => attackee
		- Owner != current player? => attackee
		- turnPhase = 2? => attackee
		- Attacking country armies < 2? => attackee
		- First parameter touches second?  => attackee</pre>
		@see "attack()"
	 */
	private void userAttack(int countryCodeAttacker, int countryCodeDefender) {
		userAttackedFrom = countryCodeAttacker;
		userAttackedTo = countryCodeDefender;
		int defendingPlayer = countries[countryCodeDefender].getOwner();
			boolean tillDeath;
		// Holding command inverts the attack-till-dead option, and shift likewise inverts
		// auto-advance below. Exactly one of each pair of blocks runs.
		if ( ( LuxOptions.attackTillDead && !userAttackWasCommanded )
				|| ( !LuxOptions.attackTillDead && userAttackWasCommanded ) )
			tillDeath = true;
		else
			tillDeath = false;

		int temp;
		do {
			temp = innerAttack( countryCodeAttacker, countryCodeDefender, getUserAttackDice() );
		} while( tillDeath && temp == 0 ); 
		if( temp == 7 ) {
			// took over country ~ so the gui can "reselect" the attacking country
			// if the player can move more than one army into it, like in the rules
			tookOverACountry = true;
			// check is done here, in case defender ends up being the human player :-)
			if (gameIsOver()) {
				playerWasEliminated( defendingPlayer );
				return;
			}
			control.userTookCountry();
			
			// advance all but one army
			if ( ( LuxOptions.autoAdvance && !userAttackWasShifted )
					|| ( !LuxOptions.autoAdvance && userAttackWasShifted ) ) {
				// Every army except one leaves the attacker. When only one moves, the selection is
				// cleared because a single army cannot attack further.
				countries[countryCodeDefender].setArmies(
					countries[countryCodeAttacker].getArmies()-1, this);
				countries[countryCodeAttacker].setArmies(1, this);
				if( countries[countryCodeDefender].getArmies() == 1 ) {
					control.viewManager.selectCountry(-1);
					userSelectedCountry = -1;
				}
				else {
					control.viewManager.selectCountry(countryCodeDefender);
					userSelectedCountry = countryCodeDefender;
				}
			}
			// move in the attack dice, the rest is placed by clicks
			if ( ( LuxOptions.autoAdvance && userAttackWasShifted )
					|| ( !LuxOptions.autoAdvance && !userAttackWasShifted ) ) {
				// At least the dice that were rolled must move in (capped by what can leave), and
				// the rest is placed by clicks in phase 22. Example: 3 dice, 8 armies left: 3 move
				// in, 4 are pending, and 1 stays.
				int movein = Math.min( getUserAttackDice(),
						countries[countryCodeAttacker].getArmies() - 1 );
				userArmiesToPlace = countries[countryCodeAttacker].getArmies() - (movein + 1);
				control.bottomBarView.setFluxBox(userArmiesToPlace);
				countries[countryCodeDefender].setArmies( movein, this);
				countries[countryCodeAttacker].setArmies(1, this);
				
				if( userArmiesToPlace == 0 ) {
					// a single army cannot attack further, as in the branch above
					userSelectedCountry = ( movein == 1 ? -1 : countryCodeDefender );
					control.viewManager.selectCountry(userSelectedCountry);
					turnPhase = 2; //back to the attack phase
				}
				else {
					control.userMoveInArmies();
					// Phase 22 restricts clicks to userAttackedFrom and userAttackedTo until
					// userArmiesToPlace reaches 0.
					turnPhase = 22; //moving in armies after a conquest
				}
			}
			
			if (!BoardHelper.playerIsStillInTheGame(defendingPlayer, countries)) {
				playerWasEliminated(defendingPlayer);
			}
		}//end if took over a country
		// attacker is down to one army
		else if( temp == 13 ) {
			control.viewManager.selectCountry(-1);
			userSelectedCountry = -1;
		}
		else control.userAttackDraw();
	}//end method
	
	
	
	public boolean tookOverACountry() { return tookOverACountry; }
	
	/**
	 * Method performs and returns the outcome of an attack.
	 * If attackTillDead is true and defender is won, return value will
	 * be that of when defender has just won a territory.
	 */
	public int attack(int countryCodeAttacker, int countryCodeDefender, boolean attackTillDead, int numberOfDice) {
		//check some potential problems
		if (countryCodeAttacker < 0 || countryCodeAttacker >= board.getNumberOfCountries()) {
			debug("oops. " + agents[currentPlayer].name() +
			" called attack() with a bad attacker parameter.");
			return -6;
		}
		if (countryCodeDefender < 0 || countryCodeDefender >= board.getNumberOfCountries()) {
			debug("oops. " + agents[currentPlayer].name() +
			" called attack() with a bad defender parameter.");
			return -7;
		}
		//make sure that this agent owns the first country
		if (countries[countryCodeAttacker].getOwner() != currentPlayer) {
			debug("oops. " + agents[currentPlayer].name() +
			" called attack() with a attacker country that they don't own.");
			Thread.dumpStack();
			return -1;
		}
		//make sure that this agent doesn't own the second
		if (countries[countryCodeDefender].getOwner() == currentPlayer) {
			debug("oops. " + agents[currentPlayer].name() +
			" called attack() with a defender country that they own.");
			Thread.dumpStack();
			return -2;
		}
		//make sure attack phase
		if (turnPhase != 2) {
			debug("oops. " + agents[currentPlayer].name() +
			" called attack() outside of their attack phase.");
			return -3;
		}
		//only continue if the attacking country has more than one army
		if (countries[countryCodeAttacker].getArmies() < 2) {
			debug("oops. " + agents[currentPlayer].name() +
			" called attack() from a country with only 1 army.");
			Thread.dumpStack();
			return -4;
		}
		//make sure the two are actually touching
		if (!countries[countryCodeAttacker].isNextTo(countryCodeDefender)) {
			debug("oops. " + agents[currentPlayer].name() +
			" called attack() with two countries that don't touch.");
			return -5;
		}
		// This only logs; the attack still proceeds.
		if( countries[countryCodeDefender].getArmies() < 1 ) {
			debug( "Lux ERROR -> it shouldn't be possible to attack a country that has less then one army in it. 3876435231" );
		}
		int defendingPlayer = countries[countryCodeDefender].getOwner();
		
		//now do the dice rolling
			int temp;
		do {
			temp = innerAttack( countryCodeAttacker, countryCodeDefender, numberOfDice );
		} while( attackTillDead && temp == 0 ); // keep attacking until one side 
						// is defeated
		if (temp == 7) {
			tookOverACountry = true;
			if (!BoardHelper.playerIsStillInTheGame(defendingPlayer, countries)) {
				playerWasEliminated(defendingPlayer);
			}
		}//end if took over a country
		// slows the computer down
		try {
			// This delay applies to every attack call, including agent ones, so the delay setting
			// paces computer play.
			Thread.sleep(delay);
		} catch (Throwable e) {}
		return temp; //the message indicating winner of battle
	}//end method
	
	private void playerWasEliminated(int eliminatedPlayer) {
		if (gameIsOver()) {
			// Once the game is over, every country has the same owner, so country 0 names the
			// winner.
			int winner = countries[0].getOwner();
			addNewRecordBookStats( winner, 1 );
			finalRounds[winner] = gameRound;
			finalPosition[winner] = 1;
		}
		else {
			//the eliminating player gets the eliminated player's cards
			if (control.ops.cardTransfer) {
				//copy all cards into vector
				while (agentsCards[eliminatedPlayer].size() > 0)  {
					// Each transferred card is announced separately so network peers can keep the
					// hand counts in step.
					agentsCards[currentPlayer].add(agentsCards[eliminatedPlayer].remove(0));
                    networkGivePlayerCard( currentPlayer );
				}
				//update the user's card button and tell them
				if (guiControl[currentPlayer]) {
					control.updateCardButton(agentsCards[currentPlayer].size(),
							agentsCards[currentPlayer].size() > 4 ||
							Card.containsASet(getCurrentPlayerCards()));
					control.userEliminatedPlayer();
				}
				
				//make sure they don't have more than 4 cards
                //and behaves according to a new option
				if (control.ops.immediateCardCash 
						&& agentsCards[currentPlayer].size() > 4) {
					//for gui
					if (guiControl[currentPlayer]) {
						turnPhase = 0;
						control.buttonCards(this);
					}
					//for agent
					else {
						// The phase is saved and restored so an agent forced to cash in mid-attack
						// continues its attack phase. Only card armies are given here, not income.
						int oldTurnPhase = turnPhase;
						currentComputerPlayersCardsPhase();
						armiesLeftToPlace = armiesFromCards;
						currentComputerPlayersPlacePhase();
						turnPhase = oldTurnPhase;
					}
				}
			}
			else {
				// cards go back into the deck
				while ( agentsCards[eliminatedPlayer].size() > 0)  {
					cardDeck.add( agentsCards[eliminatedPlayer].remove(0) );
				}
			}
			
			if( Prefs.getBoolean( "noHumanSpeedup", true) ) {
				boolean aliveHuman = false;
				for( int i = 0; i < control.ops.playerTypes.length; i++ ) {
					if( i == eliminatedPlayer ) continue;
					if( !"Human".equals(control.ops.playerTypes[i]) ) continue;
					if( !BoardHelper.playerIsStillInTheGame( i, countries ) ) continue;
					aliveHuman = true;
				}
				
				if( !aliveHuman )
					noHumanSpeedupActive = true;
			}
		}
		
		// placement counts down from the number of players in the game
		addNewRecordBookStats( eliminatedPlayer, agents.length - playersEliminated );
		Prefs.sync();
		finalRounds[eliminatedPlayer] = gameRound;
		finalPosition[eliminatedPlayer] = agents.length - playersEliminated;
		
		playersEliminated++;
		return;
	}
	
	/**
	 * Per-player-name and per-agent totals are kept side by side. The average round or placement
	 * is the total divided by the games recorded.
	 */
	private void addNewRecordBookStats( int player, int position ) {
		int played = Prefs.getInt( "nameRoundsTotal_" +
				control.ops.playerNames[player], 0 );
		Prefs.putInt( "nameRoundsTotal_" +
				control.ops.playerNames[player], played + gameRound );
		
		played = Prefs.getInt( "agentRoundsTotal_" +
					agents[player].name(), 0 );
		Prefs.putInt( "agentRoundsTotal_" +
					agents[player].name(), played + gameRound);
		
		
		played = Prefs.getInt( "nameNewStatsGamesRecorded_" +
					control.ops.playerNames[player], 0 );
		Prefs.putInt( "nameNewStatsGamesRecorded_" +
					control.ops.playerNames[player], played + 1 );
		
		played = Prefs.getInt( "agentNewStatsGamesRecorded_" +
					agents[player].name(), 0 );
		Prefs.putInt( "agentNewStatsGamesRecorded_" +
					agents[player].name(), played + 1 );
		
		
		// ... placement :)
		played = Prefs.getInt( "namePlacementTotal_" +
				control.ops.playerNames[player], 0 );
		Prefs.putInt( "namePlacementTotal_" +
				control.ops.playerNames[player], played + position );
		
		played = Prefs.getInt( "agentPlacementTotal_" +
					agents[player].name(), 0 );
		Prefs.putInt( "agentPlacementTotal_" +
					agents[player].name(), played + position);
		return;
	}
			
	/** returns 7 if moved in
		returns 13 if the attacker is down to one army
		returns 0 if neither
	*/
	private int innerAttack( int countryCodeAttacker, int countryCodeDefender, int numberOfDice ) {
		//last chance check			
		if( countries[countryCodeDefender].getArmies() < 1 ) {
			debug( "Lux -> checkpoint 3876213752318" );
		}
		// find out how many dice they roll
		int attackDice;
		// Attack dice: the requested count is used only if it is 1 to 3 and the attacker keeps at
		// least one army behind. Otherwise it is 3 when the attacker has 4 or more armies, and
		// armies minus 1 below that. Example: 3 armies with a request of 3 rolls 2 dice.
		if( 	   countries[countryCodeAttacker].getArmies() > numberOfDice
				&& numberOfDice < 4 && numberOfDice > 0 )
			attackDice = numberOfDice;
		else if (  countries[countryCodeAttacker].getArmies() > 3 )
			attackDice = 3;
		else { attackDice = countries[countryCodeAttacker].getArmies() - 1; }
		
		int defendDice;
		// A defender with one army always rolls one die. Otherwise the agent's answer is asked
		// first, a GUI owner's preference then replaces it, and the result is clamped to 1..2.
		if( countries[countryCodeDefender].getArmies() == 1 ) defendDice = 1;
		else {
			defendDice = agents[countries[countryCodeDefender].getOwner()].howManyDefenceDice(countryCodeAttacker, countryCodeDefender );
			if( guiControl[countries[countryCodeDefender].getOwner()] )
				defendDice = getUserDefendDice();
			if( defendDice > 2 ) defendDice = 2;
			if( defendDice < 1 ) defendDice = 1;
		}
		
		//do the rollin
		int[] attackDiceArray = new int[ attackDice ];
		int[] defendDiceArray = new int[ defendDice ];
		for (int i=0; i<attackDice; i++) {
			attackDiceArray[i] = rand.nextInt(6)+1;
		}
		for (int i=0; i<defendDice; i++) {
			defendDiceArray[i] = rand.nextInt(6)+1;
		}

		//sort both rolls from highest to lowest
		if( attackDice > 1 && attackDiceArray[0] < attackDiceArray[1] ) {
			int temp = attackDiceArray[0];
			attackDiceArray[0] = attackDiceArray[1];
			attackDiceArray[1] = temp;
		}
		// The third die is compared with the middle one. If it is larger, it goes either to the
		// top or to the middle, depending on whether it also beats index 0. Example: 5,2,6 becomes
		// 6,5,2.
		if( attackDice == 3 && attackDiceArray[1] < attackDiceArray[2] ) {
			int temp = attackDiceArray[2];
			attackDiceArray[2] = attackDiceArray[1];
			
			if( attackDiceArray[0] < temp ) {
				attackDiceArray[1] = attackDiceArray[0]; // first dice's old value goes to second
				attackDiceArray[0] = temp; // third dice's old value is at first
			}
			else attackDiceArray[1] = temp; // third dice's old value goes in middle ( second )
		}
		if( defendDice == 2 && defendDiceArray[0] < defendDiceArray[1] ) {
			int temp = defendDiceArray[0];
			defendDiceArray[0] = defendDiceArray[1];
			defendDiceArray[1] = temp;
		}

		
		int attackerLoses = 0; 
		int defenderLoses = 0;
		// The highest dice are compared and the defender wins ties. This comparison always
		// happens, so every roll costs exactly one or two armies in total.
		if (attackDiceArray[0] > defendDiceArray[0]) {
			//defender loses an army
			defenderLoses++;
			control.viewManager.explode(countryCodeDefender);
		}
		else {
			//attacker loses an army
			attackerLoses++;
			control.viewManager.explode(countryCodeAttacker);
		}
		//if a second non-trivial comparison can be made...
		if (defendDice == 2 && attackDice > 1) {
			if (attackDiceArray[1] > defendDiceArray[1]) {
				//defender loses an army
				defenderLoses++;
				control.viewManager.explode(countryCodeDefender);
			}
			else {
				//attacker loses an army
				attackerLoses++;
				control.viewManager.explode(countryCodeAttacker);
			}
		}
		
		// remove the losses
		countries[countryCodeAttacker].setArmies(countries[countryCodeAttacker].getArmies()-attackerLoses, this);
		countries[countryCodeDefender].setArmies(countries[countryCodeDefender].getArmies()-defenderLoses, this);
		
		// A defender reaching zero armies changes owner before any armies move in. That is why a
		// GUI player can return 7 with the new country holding 0 armies, and userAttack then fills
		// it.
		if (countries[countryCodeDefender]// took over a country...
				.getArmies() == 0) {
			countries[countryCodeDefender].setOwner(countries[countryCodeAttacker].getOwner(), this);
			
			//gui players move their armies in themselves
			if (guiControl[currentPlayer]) {
				return 7;
			}
			
			//move as many in as they want
			int temp = agents[ countries[countryCodeAttacker].getOwner() ]
								.moveArmiesIn(countryCodeAttacker, countryCodeDefender);
								
			//correct obviously wrong responses...
			if (temp < attackDice) {
				temp = attackDice;
			}
			else if (temp > countries[countryCodeAttacker].getArmies() - 1) {
				temp = countries[countryCodeAttacker].getArmies()-1;
			}
			
			// arms transferred
			countries[countryCodeDefender].setArmies(temp, this);
            countries[countryCodeAttacker]
                    .setArmies(countries[countryCodeAttacker]
							  .getArmies() - temp, this);
			return 7; //took over a country ( and reassigned armies )
		}
		else if (countries[countryCodeAttacker].getArmies() == 1 ) {
			// A return of 13 means the attacker can no longer attack from this country. The attack
			// loops treat any value other than 0 as the end of a tillDead sequence.
			return 13;
		}
		else return 0; // completely indecisive, not "attackTillDead"
	}//end method
	
	private void setUpMoveableArmies() {
		for (int i=0; i<board.getNumberOfCountries(); i++) {
			countries[i].copyMoveableArmies(this);
		}
	}
	
	/**
	 * Method performs and returns the outcome of an army shift from one 
	 * country to another.
	 */
	public int fortifyArmies(int numberOfArmies, int countryCodeOrigin, int countryCodeDestination) {
		//check some potential problems
		if (0 > countryCodeOrigin || countryCodeOrigin >= board.getNumberOfCountries()) {
			debug("oops. " + agents[currentPlayer] + 
			" called fortifyArmies() with a bad origin country.");
			return -6;
		}
		if (0 > countryCodeDestination || countryCodeDestination >= board.getNumberOfCountries()) {
			debug("oops. " + agents[currentPlayer] + 
			" called fortifyArmies() with a bad destination country.");
			return -8;
		}
		if (numberOfArmies < 1) {
			debug("oops. " + agents[currentPlayer] + 
			" called fortifyArmies() with a non-positive number of armies.");
			Thread.dumpStack();
			return -1;
		}
		if (countries[countryCodeOrigin].getOwner() != currentPlayer) {
			debug("oops. " + agents[currentPlayer] + 
			" called fortifyArmies() with an origin country they don't own.");
			Thread.dumpStack();
			return -2;
		}
		if (countries[countryCodeDestination].getOwner() != currentPlayer) {
			debug("oops. " + agents[currentPlayer] + 
			" called fortifyArmies() with an destination country they don't own.");
			Thread.dumpStack();
			return -3;
		}
		//make sure the two are actually touching
		if (!countries[countryCodeOrigin].isNextTo(countryCodeDestination)) {
			debug("oops. " + agents[currentPlayer] + 
			" called fortifyArmies() with a two countries that don't touch.");
			return -4;
		}
		//make sure we even have armies that can be moved out of this country
		if (countries[countryCodeOrigin].getMoveableArmies() == 0) {
			debug("oops. " + agents[currentPlayer] + 
			" called fortifyArmies() with an origin country with 0 movable armies.");
			return -5;
		}
		//make sure we're in fortify phase
		if (turnPhase != 3) {
			debug("oops. " + agents[currentPlayer] + 
			" called fortifyArmies() while outside of the fortifyPhase.");
 			return -10;
		}
		
		int numberToMove;
		// Asking for as many armies as the country holds, or more, moves all but one. Example: 5
		// armies with 7 requested moves 4. No more than the origin's movable armies ever move.
		if (countries[countryCodeOrigin].getArmies() > numberOfArmies) {
			numberToMove = numberOfArmies;
		}
		else {
			numberToMove = countries[countryCodeOrigin].getArmies() - 1;
		}
		numberToMove = Math.min(numberToMove, countries[countryCodeOrigin].getMoveableArmies());
		countries[countryCodeOrigin].setArmies(
			countries[countryCodeOrigin].getArmies() - numberToMove, this);
		// Only the origin's movable count drops. Armies that arrive at the destination are not
		// movable this phase.
		countries[countryCodeOrigin].setMoveableArmies(
			(countries[countryCodeOrigin].getMoveableArmies() - numberToMove), this);
		countries[countryCodeDestination].setArmies(
			countries[countryCodeDestination].getArmies()
			+ numberToMove, this);
		
		return 1;
	}
	
	public boolean userCanStartFortifyPhase() {
		if (guiControl[currentPlayer] && turnPhase == 2) {
			userSelectedCountry = -1;
			control.viewManager.selectCountry(-1);
			turnPhase = 3;
			setUpMoveableArmies();
			return true;
		}
		else {
			return false;
		}
	}
	
	private void userStartFortify(int c) {
		if (countries[c].getMoveableArmies() > 0) {
			userSelectedCountry = c;
			control.viewManager.selectCountry(c);

			// The movable armies are taken off the origin now and sit in userArmiesToPlace until
			// clicks drop them. Clicking the origin again puts them back without reducing its
			// movable count.
			userArmiesToPlace = Math.min(countries[c].getMoveableArmies(), countries[c].getArmies() - 1);
			control.bottomBarView.setFluxBox(userArmiesToPlace);
			
			// lift the movable armies off the origin while the user places them
			countries[userSelectedCountry].setArmies(
						countries[c].getArmies() 
						- userArmiesToPlace, this);
		}
	}
	
	private int userFortifyTo(int c, int numberOfArmies) {
		if (numberOfArmies < 1) {
			return -1;
		}
		if (countries[c].getOwner() != currentPlayer) {
			return -3;
		}
		// The origin itself is allowed so unwanted armies can be returned to it.
		if (!countries[userSelectedCountry].isNextTo(c) && userSelectedCountry != c) {
			return -4;
		}
	
		numberOfArmies = Math.min(numberOfArmies, countries[userSelectedCountry].getMoveableArmies());
		countries[c].setArmies(countries[c].getArmies()+numberOfArmies, this);
		userArmiesToPlace -= numberOfArmies;
		control.bottomBarView.setFluxBox(userArmiesToPlace);
		if (userSelectedCountry != c) {
			countries[userSelectedCountry].setMoveableArmies(countries[userSelectedCountry].getMoveableArmies() - numberOfArmies, this);
		}
		
		if (userArmiesToPlace == 0) {
			userSelectedCountry = -1;
			control.viewManager.selectCountry(-1);
		}
		return 1;
	}
	
	public void endUserTurn() {
		if (guiControl[currentPlayer]) {
			if (tookOverACountry) {
				tookOverACountry = false;
				givePlayerCard( currentPlayer );
				networkGivePlayerCard( currentPlayer );
			}
			userSelectedCountry = -1;
			stasisMode = false; //kickstart the thread
			worldThread.interrupt();
		}
	}
	
	public void nextPlayer() {
		nextPlayer(delay);
	}
	
	private synchronized void nextPlayer(int turnDelay) {
		turnPhase = 0;
		// Play wraps modulo the agent count. Callers skip eliminated players rather than this
		// method.
		currentPlayer = (currentPlayer + 1) % (agents.length);
		if (!killed) {
			userSelectedCountry = -1;
			control.viewManager.selectCountry(-1);
			control.viewManager.nextPlayer();
		}
		//kick the world's thread alive again if this was called from the GUI
		stasisMode = false;
		// stasisMode is cleared without an interrupt here, so a waiting thread wakes within its
		// 500 ms sleep.
		Thread.yield(); // thread may still be in between interrupts
		
		try {
			Thread.sleep(turnDelay);
		} catch (Throwable e) {}
	}
	
	public void resetPlayer() {
		currentPlayer = 0;
		if (!killed) {
			control.viewManager.resetPlayer();
		}
	}
	
	public Board getBoard() {
		return board;
	}
	
	public String getAgentName(int agentNumber) {
		return agents[agentNumber].name();
	}
	
	private boolean gameIsOver() {
		int firstCountryOwner = countries[0].getOwner();
		// Owner -1 on country 0 means setup has not finished, which keeps an all-unowned board
		// from counting as a win.
		if (firstCountryOwner == -1) return false;	//countries not all chosen yet
		for (int i=1; i<board.getNumberOfCountries(); i++) {
			if (countries[i].getOwner() != firstCountryOwner) {
				return false;
			}
		}
		return true;
	}

	public void countryClicked(int c, boolean shiftPressed, boolean commandPressed, int numberSelected) {
		// always handle at least one army per click
		numberSelected = Math.max( numberSelected, 1 );
		
		if (!guiControl[currentPlayer]) return;
		// choose initial countries
		if (gamePhase == 1) {
			chooseUserCountry(c);
		}
		// place initial armies
		else if (gamePhase == 2) {
			placeInitialUserArmies(c, shiftPressed, numberSelected);
		}
		else if (gamePhase == 3) {
			// A click in the card phase skips straight to placing and handles the same click again
			// as a placement.
			if (turnPhase == 0) {// cards phase, move on to placing
				turnPhase++;
				countryClicked(c, shiftPressed, commandPressed, numberSelected);
			}
			else if (turnPhase == 1) {// place phase
				if (countries[c].getOwner() == currentPlayer) {
					if (shiftPressed) {
						countries[c].setArmies(
							countries[c].getArmies()+userArmiesToPlace, this);
						userArmiesToPlace = 0;
					}
					else {
						countries[c].setArmies(
							countries[c].getArmies()+numberSelected, this);
						userArmiesToPlace -= numberSelected;
					}
					control.bottomBarView.setFluxBox(userArmiesToPlace);
					if (userArmiesToPlace == 0) {
						turnPhase++;
						userSelectedCountry = c;
						control.viewManager.selectCountry(c);
						control.userAttackPhase();
					}
				}
			}//if
			else if (turnPhase == 2) { // attack phase
				//only select own countries that can attack, otherwise try an attack
				if (userSelectedCountry != -1 
						&& countries[userSelectedCountry].getOwner() != currentPlayer
					|| countries[c].getOwner() != currentPlayer 
					|| countries[c].getArmies() <= 1) {
					if (userSelectedCountry != -1) {
							userAttackWasShifted = shiftPressed;
							userAttackWasCommanded = commandPressed;
						//must be other person's country
						if (countries[c].isNextTo(userSelectedCountry)
							&& countries[c].getOwner() != currentPlayer) {
							userAttack(userSelectedCountry, c);
						}
					}
				}
				else {
					userSelectedCountry = c;
					control.viewManager.selectCountry(c);
				}

			}//else turnPhase 2, attack
			else if ( turnPhase == 22 ) { // moving in armies after a conquest
				//make sure attacker or conquered
				if( c == userAttackedFrom || c == userAttackedTo ) {
					if (shiftPressed) {
						countries[c].setArmies(
							countries[c].getArmies()+userArmiesToPlace, this);
						userArmiesToPlace = 0;
					}
					else {
						countries[c].setArmies(
							countries[c].getArmies()+numberSelected, this);
						userArmiesToPlace -= numberSelected;
					}
					control.bottomBarView.setFluxBox(userArmiesToPlace);
					if (userArmiesToPlace == 0) {
						turnPhase = 2; //back to the attack phase
						userSelectedCountry = c;
						control.viewManager.selectCountry(c);
						control.doneMovingIn();
					}
				}
			}
			else if( turnPhase == 3 ) {
				// The first click picks an origin with more than one army. Later clicks drop
				// armies until userFortifyTo clears the selection.
				if( userSelectedCountry == -1
						&& countries[c].getArmies() > 1
						&& countries[c].getOwner() == currentPlayer ) {
					userStartFortify(c);
				}
				else if( userSelectedCountry != -1 ) {
					if(shiftPressed) userFortifyTo( c, userArmiesToPlace );
					else userFortifyTo( c, numberSelected );
				}
			}//end else turnPhase 3, fortify armies
		}//end else="in game phase"
		//else game is over
	}//end method
	
	private void gameOver() {
		gamePhase = 4;
		control.viewManager.selectCountry(-1);
		userSelectedCountry = -1;
		
		//tell everyone who won!
			int winner = countries[0].getOwner();
		if( control.masterControl ) {
			String youWonText = null;
			try {
				youWonText = agents[winner].youWon();
			} catch (Throwable e) { 
				debug("Wowser, " + agents[winner].name() + " is stooopid. He threw an exception in youWon().");
			}
			// A null or failed youWon() still produces a message.
			if 	(youWonText == null) youWonText = "bee!";
			String winText;
			if (guiControl[winner]) {
				winText = 	"The Winner...\n\t\t"
						 	+ control.ops.playerNames[winner]
							+ "\n\"" + youWonText + "\"";
			}
			else {
				winText = 	"The Winner...\n\t\t"
						 + control.ops.playerNames[winner]
						 + " (" + agents[winner].name() + ")"
							+ "\n\"" + youWonText + "\"";
			}
			control.viewManager.gameOver(winText);
		}//if control
		
		//record the results for the Agent Records
		for (int i=0; i<agents.length; i++) {

			//agent played a game
			int played = Prefs.getInt("nameGamesPlayed_" +
							control.ops.playerNames[i], 0);
			Prefs.putInt("nameGamesPlayed_" +
							control.ops.playerNames[i], played + 1);
			
			played = Prefs.getInt("agentGamesPlayed_" +
								agents[i].name(), 0);
			Prefs.putInt("agentGamesPlayed_" + agents[i].name(), played + 1);
			
			//agent won a game
			if (i==winner) {
				int won = Prefs.getInt("agentGamesWon_" 
								+ agents[i].name(), 0);
				Prefs.putInt("agentGamesWon_" + agents[i].name(), won+1);
				
				won = Prefs.getInt("nameGamesWon_" +
								control.ops.playerNames[i], 0);
				Prefs.putInt("nameGamesWon_" + control.ops.playerNames[i], won + 1);
			}
		}
		Prefs.sync();
		if( control.masterControl ) {
			NetBoss boss = control.netBoss;
			if( boss != null )
				boss.addRankings( finalRounds, finalPosition );
		}
		control.gameOver();
		return;
	}
	
	private int getUserAttackDice() {
		return Prefs.getInt("attackDice", 3);
	}
	
	private int getUserDefendDice() {
		return Prefs.getInt("defendDice", 2);
	}
	
	public static void setDelay(int newDelay) {
		delay = newDelay;
	}
    
    public void setCountryOwner(int countryCode, int ownerCode) {
		int oldOwner = countries[countryCode].getOwner();
        countries[countryCode].setOwner(ownerCode, this);
		if( oldOwner != -1 )
			if( !BoardHelper.playerIsStillInTheGame( oldOwner, countries ) )
				playerWasEliminated( oldOwner );
    }
    
    public void setCountryArmies(int countryCode, int armies) {
        countries[countryCode].setArmies(armies, this);
    }

	public void run() {
		try {
			worldThread = Thread.currentThread();
			worldThread.setPriority(Thread.MIN_PRIORITY);
			gamePhase = 1;
			if( killed ) return;
			//choose initial countries
			if (control.ops.initialCountries) {
				// the master deals the countries, others wait until all are taken
				if( control.masterControl )
					chooseCountriesRandomly();
				else
					while( !killed && BoardHelper.playerIsStillInTheGame( -1, countries ) ) {
						try {
							Thread.sleep( 500 );
						} catch( Throwable t ) {}
					}
			}
			else
				while( !killed && BoardHelper.playerIsStillInTheGame(-1, countries) ) {
					chooseInitialCountry();
				}
			
			// a guest joining a game in progress may have had doneInitialArmies (phase 3) already
			if( gamePhase == 1 )
				gamePhase = 2;
			if( killed ) return;
			// A non-master under options 0 or 2 falls to the last branch and waits until
			// doneInitialArmies sets phase 3.
			if( control.ops.initialArmies == 0 && control.masterControl )
				placeInitialArmiesRandomly();
			else if( control.ops.initialArmies == 1 )
				while( !killed && gamePhase == 2 && !initialArmiesGone() ) {
					placeInitialArmiesPoll();
				}
			else if( control.ops.initialArmies == 2 && control.masterControl )
				placeInitialArmiesEvenly();
			// not the master, wait for the initial armies to be done
			else {
				while( !killed && gamePhase == 2 )
					try {
						Thread.sleep( 1000 );
					} catch( Throwable t ) {
						debug( "Lux -> interupt recieved while waiting for initial armies" );
					}
			}
	
			gamePhase = 3;
			if( killed ) return;
			control.doneInitialArmies();
			takeTurnsLoop();
		}
		catch (Throwable t) {
			debug( "Lux -> an exception was caught in game thread " + this + ". This is probably just a game shutting down hard." );
			t.printStackTrace();
		}
		worldThread = null;
	}

	void doneInitialArmies() {
		gamePhase = 3;
	}
	public synchronized void kill() {
		killed = true;
		// Clearing stasisMode and interrupting lets loops that check killed exit. The fields
		// cleared below may then cause the thread to stop with an exception, which run() catches.
		stasisMode = false; // world will die on its own
		if( worldThread != null )
			worldThread.interrupt(); // wake it if it is sleeping
		control = null;
		board.kill( this );
		board = null;
	}
	
	private void debug(Object text) {
		System.out.println(text);
		System.out.flush();
	}
	
	/**
	 * Reconfigures all objects in the LuxWorld so it can be used again by the
	 * GameController for a new game.
	 */
	public void clearForReuse() {
		// reset the countries
		for (int i=0; i<countries.length; i++) {
			countries[i].setOwner(-1, this);
			// Countries restart with one army and no owner, so ownership checks treat them as free
			// again.
			countries[i].setArmies(1, this);
		}
		
		// players' cards go back into the deck
		for( int i = 0; i < agents.length; i++ ) {
			cardDeck.addAll( agentsCards[i] );
			agentsCards[i] = new Vector();
		}
		
		userArmiesToPlace = 0;
		userSelectedCountry = -1;
		playersEliminated = 0; // the record book's placements count down from the player count again
		nextCardSetValue = -1;
		cardPeakReached = false;
		noHumanSpeedupActive = false;
		delay = (int) Prefs.getFloat("agentDelay", 400f);
		
		rand = new Random();
		resetPlayer(); //currentPlayer = 0;
		turnPhase = -1;
		gamePhase = -1;
		// nextCardSetValue is reset to -1 first so this call yields the first value of the
		// sequence.
		incrementCardSetValue(); //so the first set gets the appropriate value
		return;
	}
	
}//end class
