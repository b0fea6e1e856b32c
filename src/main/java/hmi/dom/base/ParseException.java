package hmi.dom.base;

import org.xml.sax.SAXException;

/**
 * Thrown when XML text is not well-formed.
 */
public class ParseException extends Exception
{
    private static final long serialVersionUID = 1L;

    public ParseException(SAXException cause)
    {
        super(cause.getMessage(), cause);
    }
}
