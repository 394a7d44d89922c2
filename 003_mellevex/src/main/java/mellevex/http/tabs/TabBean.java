package mellevex.http.tabs;

/**
 * The product's licence check: the licensed modules (512 = reporting, ...).
 * No licence ships with this build and none is made, so every module is refused.
 */
public class TabBean
{
    public static boolean hasLicense(int module)
    {
        return false;
    }
}
