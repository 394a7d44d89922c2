package mellevex.exception;

/**
 * The checked exception of the framework: a step failed and the caller decides what to show or log.
 */
public class IMException extends Exception
{
    public IMException(String message)
    {
        super(message);
    }
}
