// A card of the deck: the code of the country on it and its symbol, 0 to 2. A wild card has
// code -1 and symbol 3.
public class Card {
	private int code, symbol;

	public Card(int code, int symbol) {
		this.code = code;
		this.symbol = symbol;
	}

	public int getCode() { return code; }
	public int getSymbol() { return symbol; }

	// three different cards, of one symbol or of three symbols; a wild card fits any set
	public static boolean isASet(Card a, Card b, Card c) {
		// The same card passed twice is no set.
		if (a == b || b == c || a == c) return false;
		// One wild card makes any three different cards a set.
		if (a.symbol == 3 || b.symbol == 3 || c.symbol == 3) return true;
		return (a.symbol == b.symbol && b.symbol == c.symbol)
			|| (a.symbol != b.symbol && b.symbol != c.symbol && a.symbol != c.symbol);
	}

	public static boolean containsASet(Card[] cards) {
		// With no countries every set scores 0, so this only tells whether one exists.
		return getBestSet(cards, -1, null) != null;
	}

	// the set with the most cards on countries the player owns (each gives 2 bonus armies there),
	// null when the cards hold no set
	public static Card[] getBestSet(Card[] cards, int player, Country[] countries) {
		Card[] best = null;
		int bestOwned = -1;
		for (int i = 0; i < cards.length; i++)
			for (int j = i + 1; j < cards.length; j++)
				for (int k = j + 1; k < cards.length; k++)
					if (isASet(cards[i], cards[j], cards[k])) {
						int owned = owned(cards[i], player, countries)
							+ owned(cards[j], player, countries) + owned(cards[k], player, countries);
						// Strictly greater, so of sets owning equally many the first found in i,
						// j, k order stays; bestOwned starts at -1 so the first set found is
						// always taken.
						if (owned > bestOwned) {
							best = new Card[] { cards[i], cards[j], cards[k] };
							bestOwned = owned;
						}
					}
		return best;
	}

	private static int owned(Card card, int player, Country[] countries) {
		// Wild cards, code -1, own no country and must not index the array.
		if (countries != null && card.code != -1 && countries[card.code].getOwner() == player) return 1;
		return 0;
	}
}
