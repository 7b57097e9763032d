//  PlayerEnumerator
/*
	This class will filter the input Country enumeration and step through only
	the countries that match the criteria we are looking for.
*/

public class PlayerEnumerator extends CountryEnumerator {
	
	private int player;
	
	// initialize the enumerator
	public PlayerEnumerator ( int player, Country[] countries ) {
		// The fields are assigned before getNextReady(), which prepares the first matching
		// country.
		this.countries = countries;
		this.player = player;
		getNextReady();
	}
	
	// Chain in another enumerator that will do part of the filtering
	public PlayerEnumerator ( int player, CountryEnumerator chained ) {
		// The chained enumerator's countries array is shared, not copied.
		this.chained = chained;
		countries = chained.countries;
		this.player = player;
		getNextReady();
	}
	
	/**
	 * A country is a hit only when its owner equals player.
	 */
	protected boolean isAHit ( int code ) {
		if ( countries[ code ].getOwner() == player ) return true;
		else return false;
	}
	
}
