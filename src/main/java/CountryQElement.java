/**
 * A singly linked queue node that pairs a country code with an ordering value; nodes chain through
 * next, and size counts this node plus every node after it by walking the chain.
 */
public class CountryQElement
{
    protected CountryQElement next = null;
    protected int countryCode;
    protected int orderValue;

// Constructors
    public CountryQElement()
    {
        // -1 in both fields marks an element that holds no country and no value.
        countryCode = -1;
        orderValue = -1;
    }

    public CountryQElement(Country country, int newValue)
    {
        countryCode = country.getCode();
        orderValue = newValue;
    }
    
// Accessor methods    
    public CountryQElement getNext()
    {
        return next;
    }
    
    public void setNext(CountryQElement newElement)
    {
        next = newElement;
    }
    
    public int getCode()
    {
        return countryCode;
    }
    
    public int getValue()
    {
        return orderValue;
    }

// Utility methods    
    public int size()
    {
        // The last node returns 1 and each earlier node adds one, so a chain of three nodes gives
        // 3.
        if (next == null)
            return 1;
        else
            return next.size() + 1;
    }
}
