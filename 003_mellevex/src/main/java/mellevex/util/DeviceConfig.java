package mellevex.util;

import mellevex.imsession.IMEnvBase;

/**
 * The settings of one device (a DICOM device, an archive or a peer server), kept in the .rec file
 * $DICOM_VAR/devices/&lt;device&gt;.cfg. A device without a file has the defaults.
 */
public class DeviceConfig
{
    /** Results asked of a device when its file sets no QR_LIMIT. */
    public static final int DEFAULT_QR_LIMIT = 500;

    IMProperties m_props = new IMProperties();

    public DeviceConfig(String device)
    {
        m_props.recRead(IMEnvBase.getEnv("DICOM_VAR") + "/devices/" + device + ".cfg");
    }

    /** The most results a query of this device returns (QR_LIMIT). */
    public int getQueryRetrieveLimit()
    {
        try {
            return Integer.parseInt(m_props.getProperty("QR_LIMIT", "").trim());
        } catch (NumberFormatException e) {
            return DEFAULT_QR_LIMIT;
        }
    }
}
