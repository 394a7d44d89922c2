package mellevex.exception;

/**
 * An error to show the user on an error page. The callers also name the page it happened on,
 * the title of the error page and the URL its back link leads to; the error page that shows
 * them is not part of this build, so only the message is kept.
 */
public class IMGeneralException extends IMException
{
    public IMGeneralException(String message, String page, String title, String backUrl)
    {
        super(message);
    }
}
