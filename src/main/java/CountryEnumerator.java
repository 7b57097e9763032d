//----------------------------------------------------------------------------
// Simple class that is an enumerator for countries. You have to create the 
// class and pass in the array of countries to itterate over.
//----------------------------------------------------------------------------

public abstract class CountryEnumerator 
{

    /**
     * Index of the last array slot examined. It starts at -1 so the first getNextReady begins at
     * index 0.
     */
    private int checkedTo = -1;
    private Country next = null;
    protected Country[] countries;
    protected CountryEnumerator chained;
    
    public boolean hasNext()
    {
        if (next == null)
            return false;
        return true;
    }
    
    /**
     * Returns the country found earlier, then looks ahead to the next match. Past the end it
     * returns null.
     */
    public Country next()
    {
        Country temp = next;
        getNextReady();
        return temp;
    }
    
    /**
     * Until this runs once, next stays null and hasNext is false. A slot is skipped unless this
     * enumerator and every chained one accept it.
     */
    protected void getNextReady()
    {
        checkedTo++;
        while (checkedTo < countries.length && !isAFullHit(checkedTo))
        {
            checkedTo++;
        }
        
        if (checkedTo >= countries.length)
            next = null;
        else
            next = countries[checkedTo];
    }

    private boolean isAFullHit(int code)
    {
        // The chained tests run first, so a country counts only if the whole chain accepts it.
        if (chained != null && !chained.isAFullHit(code))
            return false;
        return isAHit(code);
    }
    
    // to be implemented by subclasses
    protected abstract boolean isAHit(int code);
}
