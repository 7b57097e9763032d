/*
 * Acts as the agent for a human player: every game-play callback is empty or returns a fixed
 * value, because the person makes those moves through the interface. youWon is the only method
 * with real logic, choosing one congratulation line at random, and it is the only user of Random.
 */
import java.util.Random;

//----------------------------------------------------------------------------
//  Placeholder agent for a human player; it makes no moves itself.
//----------------------------------------------------------------------------

public class HumanAgent implements LuxAgent
{

//----------------------------------------------------------------------------
// Interface help methods to run the game
//----------------------------------------------------------------------------
	public String name()
    { return "Human"; }

	public void setPrefs(int newID, Board theboard) {}
	/**
	 * Always answers two defence dice, whatever the attacking and defending countries are.
	 */
	public int howManyDefenceDice(int countryCodeAttacker, int countryCodeDefender) { return 2; }

    
// Game-play methods; the human makes these moves, so nothing is done here
	public int pickCountry()
    { return -1; }
    
	/**
	 * Gives -1 rather than a country code, the same as pickCountry.
	 */
	public int placeInitialArmy() 
    { return -1; }
 
    public void cardsPhase(Card[] cards) {}
    public void placeInitialArmies(int numberOfArmies) {}
	public void placeArmies(int numberOfArmies) {}
	public void attackPhase() {}
	/**
	 * Ignores both country codes and returns the same large count on every call.
	 */
	public int  moveArmiesIn(int countryCodeAttacker,int countryCodeDefender) { return 1000000; }
	public void fortifyPhase() {}

	/**
	 * No reply is given to any message.
	 */
	public String message(String message,Object data) { return null; }
    public String youWon() {
        // A few entries hold a newline so that they show on two lines.
        String[] answers = {"I am Human, hear me roar","Congrats Human","You're a credit to humanity","Way to go, champ","You win! Now take off your pants","Look outside, you're king of the world","You risk-ed it all and took it...all","Win 10 more times and I'll tell you a secret!","You win! Now go to gamesite.example","Way to go, chump...I mean...chimp.","You sunk my battle-Lux","MORTAL KOMBAT!","I'll bet you a sapling you can't win again","You take a lickin' and keep on...Luxin'","You get a degree in Luxology!","Like a virgin, Luxed for the very first time","The Lux-addict is in my mind","I Lux you were here","Welcome to the Luxchine","I have become,\n comfortably Luxed","It's too late to Lux the weight you used to need","You're like Win-nie, but where's your...poo","You're like that guy from American History Lux","You're like that guy, you know, Malcom Lux?","Speaking words of wisdom, Lux it be","This week, on the Lux-Philes...you win","Lux like an Egyptian","Blinded by the Lux","You're high-class in borrowed Lux","The cow says...Lux","Now it's time to fortify your SOUL!","Is this the real life?\nIs this just Luxtasy?","Caught in a Luxslide,\nNo escape from reality","Oh the humanity!!!"};
        // A new Random is made on each call; nextInt(answers.length) yields 0 to 33 here, so any
        // of the 34 lines can be picked.
        Random rand = new Random();
        return answers[rand.nextInt(answers.length)];
    }

}
