package mellevex.jsputil;

import java.util.List;

import mellevex.dotcom.DotcomConfig;
import mellevex.dotcom.DotcomDevice;
import mellevex.exception.IMException;
import mellevex.imsession.IMSession;
import mellevex.util.Helper;

/**
 * Where a database-only server sends a user for the pages that need a study's objects:
 * the nearest server below it that keeps objects (a hub), named by its URL.
 */
public class RedirectToolbox
{
    /** true if this server keeps the database only */
    public static boolean isDbOnly() throws IMException
    {
        return DotcomConfig.getConfig() != null && DotcomConfig.selfDevice().isDbOnly();
    }

    /** this server's scheme, host and port, URL-encoded for a parameter */
    public static String getThisHostEnc(IMSession imSess)
    {
        return Helper.URLEncode(imSess.httpx_host);
    }

    /** The URL of the nearest hub below this server (the study's objects lie below), null if none. */
    public static String getClosestRedirectForStudy(IMSession imSess, String studyUID) throws IMException
    {
        return DotcomDevice.getURL(closestHub(false));
    }

    /** The URL of the nearest hub below this server with the scheduler (where orders are kept), else of the nearest hub. */
    public static String getRedirectForOrder(IMSession imSess, String orderUID) throws IMException
    {
        return DotcomDevice.getURL(closestHub(true));
    }

    private static String closestHub(boolean scheduler) throws IMException
    {
        DotcomConfig config = DotcomConfig.getConfig();
        DotcomDevice self = DotcomConfig.selfDevice();
        List<String> hubs = config.getHubs(self.getId());
        if (scheduler && hubs.stream().anyMatch(h -> config.getDevice(h).hasScheduler()))
            hubs.removeIf(h -> !config.getDevice(h).hasScheduler());
        String found = null;
        int distance = Integer.MAX_VALUE;
        for (String hub : hubs) {
            int dist = config.getRoute(self, config.getDevice(hub)).size();
            if (dist < distance) {
                found = hub;
                distance = dist;
            }
        }
        if (found == null)
            throw new IMException("no server below " + self.getId() + " keeps objects");
        return found;
    }
}
