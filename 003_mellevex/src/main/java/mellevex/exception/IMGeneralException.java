package mellevex.exception;

/**
 * An error to show the user on an error page: the message, the page it happened on,
 * the title of the error page and the URL its back link leads to.
 */
public class IMGeneralException extends IMException
{
    public final String m_page;
    public final String m_title;
    public final String m_backUrl;

    public IMGeneralException(String message, String page, String title, String backUrl)
    {
        super(message);
        m_page = page;
        m_title = title;
        m_backUrl = backUrl;
    }
}
