package hmi.dom.base;

/**
 * Thrown when an XML document does not satisfy the named schema.
 */
public class ValidateException extends Exception
{
    private static final long serialVersionUID = 1L;

    public ValidateException(Exception cause, String data, String schemaName)
    {
        super("Document does not validate against schema " + schemaName + ": " + cause.getMessage(), cause);
    }
}
