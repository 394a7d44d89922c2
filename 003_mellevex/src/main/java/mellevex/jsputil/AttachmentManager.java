package mellevex.jsputil;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.layout.ConditionalAreaGroup;
import mellevex.util.Helper;
import mellevex.util.IMProperties;

import java.io.File;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Attachments of records: a file, or a folder of page files (a multiple attachment), named
 * &lt;type&gt;/&lt;id&gt;/&lt;name&gt; under getDirRoot(); a record's generic attachments (any number of them)
 * lie in its "generic" subfolder. The document type (DTNA) of each attachment is kept in the
 * ".doctypes" file of its folder (name=doctype). Who may see a document type is ruled by its rows in
 * DOCTYPEGROUPTBL (DGNA group) and DOCTYPEUSERTBL (DUNA user) for a location (DGLO/DULO, empty: all):
 * without such rules everybody, else only the users and groups named.
 */
public class AttachmentManager
{
    /** where attachments are shown */
    public enum LOCATION { SCHEDULERORDER, SCHEDULERPATIENT }

    /** what a user may do with an attachment */
    public enum ACCESS { NO, YES }

    private static final String GENERIC = "generic";
    private static final String DOCTYPES = ".doctypes";
    private static final List<String> IMAGES = Arrays.asList(".jpg", ".jpeg", ".png", ".gif", ".bmp", ".tif", ".tiff");

    public static String getDirRoot()
    {
        return IMEnvBase.getEnv("ATTACHMENTS");
    }

    /** file type scans are saved as unless the layout says (jpg or pdf) */
    public static String getScanTargetType()
    {
        return IMEnvBase.getEnv("SCAN_TARGETTYPE");
    }

    /** whether the scanner's own settings page is shown (Show or Hide) unless the layout says */
    public static String getScanSettings()
    {
        return IMEnvBase.getEnv("SCAN_SETTINGS");
    }

    /** the server printer: Printer of the user's Printing profile, else the PRINTER setting */
    public static String getPrinterInfoOnButton(IMSession ses)
    {
        String printer = null;
        try {
            printer = ConditionalAreaGroup.getProfileValue(ses, "Printing", "Printer");
        } catch (Exception e) {
            Helper.DEBUG("AttachmentManager.getPrinterInfoOnButton", Helper.toString(e));
        }
        return printer == null ? IMEnvBase.getEnv("PRINTER") : printer;
    }

    /** the name of the document type set as default by the flag column (DTQD, DTAD, DTOD, DTPD), or "" */
    public static String getDefaultDoctypeName(String colid)
    {
        try (PreparedStatement stmt = IMEnv.getDB().prepareStatement("SELECT DTNA FROM "
                + IMEnvBase.getEnv("DOCTYPETBL") + " WHERE " + colid + "='yes' ORDER BY DTUI")) {
            ResultSet rs = stmt.executeQuery();
            return rs.next() ? rs.getString(1) : "";
        } catch (Exception e) {
            Helper.ERRORLOG("AttachmentManager.getDefaultDoctypeName", Helper.throwable2String(e));
            return "";
        }
    }

    /** the extension of the name with its dot (".jpg"), or "" */
    public static String getExtension(String name)
    {
        int dot = name.lastIndexOf('.');
        return dot > name.lastIndexOf('/') ? name.substring(dot) : "";
    }

    public static String getNameWithoutExtension(String name)
    {
        return name.substring(0, name.length() - getExtension(name).length());
    }

    public static boolean isImage(String file)
    {
        return IMAGES.contains(getExtension(file).toLowerCase());
    }

    public static boolean isPdf(String file)
    {
        return ".pdf".equalsIgnoreCase(getExtension(file));
    }

    /** true if the attachment (relative to getDirRoot()) is a folder of pages */
    public static boolean isMultiple(String file)
    {
        return new File(getDirRoot(), file).isDirectory();
    }

    public static boolean isMultiple(String type, String id, String name)
    {
        return isMultiple(getRelativeFileName(type, id, name));
    }

    public static boolean isMultipleGeneric(String type, String id, String name)
    {
        return isMultiple(getRelativeFileNameGeneric(type, id, name));
    }

    public static String getRelativeFileName(String type, String id, String name)
    {
        return type + "/" + id + "/" + name;
    }

    public static String getRelativeFileNameGeneric(String type, String id, String name)
    {
        return getRelativeFileName(type, id, GENERIC + "/" + name);
    }

    public static String makeFileName(String type, String id, String name)
    {
        return getDirRoot() + "/" + getRelativeFileName(type, id, name);
    }

    /** the attachment, or null if there is none */
    public static File getFile(String type, String id, String name)
    {
        File f = new File(makeFileName(type, id, name));
        return f.exists() ? f : null;
    }

    /** the names of the record's generic attachments, sorted */
    public static String[] getNamesGeneric(String type, String id)
    {
        String[] names = new File(makeFileName(type, id, GENERIC)).list((dir, name) -> !name.startsWith("."));
        if (names == null)
            return new String[0];
        Arrays.sort(names);
        return names;
    }

    /** the names of the record's generic attachments that the user may see at the location */
    public static String[] getNamesGenericVisible(String type, String id, String regID, LOCATION loc)
    {
        List<String> visible = new ArrayList<String>();
        for (String name : getNamesGeneric(type, id)) {
            String docType = getDocType(makeFileName(type, id, GENERIC + "/" + name));
            if (getAccess(docType, regID, loc) != ACCESS.NO)
                visible.add(name);
        }
        return visible.toArray(new String[0]);
    }

    /** the document type name of the attachment (a full path), or null if none is recorded */
    public static String getDocType(String file)
    {
        File f = new File(file);
        return IMProperties.readValueFromFile(f.getParent() + "/" + DOCTYPES, f.getName());
    }

    /** the access of the user to attachments of the document type (null: the undefined type, DTUI 0) at the location */
    public static ACCESS getAccess(String docType, String regID, LOCATION loc)
    {
        String group = regID == null ? null : IMAdminToolbox.getUserGroup(regID);
        String docTypeCond = docType == null ? "d.DTUI=0" : "d.DTNA=?";
        String sql = "SELECT DGNA, 'G' FROM " + IMEnvBase.getEnv("DOCTYPEGROUPTBL") + " r, " + IMEnvBase.getEnv("DOCTYPETBL")
            + " d WHERE r.DTUI=d.DTUI AND " + docTypeCond + " AND (DGLO='' OR DGLO=?) UNION ALL SELECT DUNA, 'U' FROM "
            + IMEnvBase.getEnv("DOCTYPEUSERTBL") + " r, " + IMEnvBase.getEnv("DOCTYPETBL")
            + " d WHERE r.DTUI=d.DTUI AND " + docTypeCond + " AND (DULO='' OR DULO=?)";
        try (PreparedStatement stmt = IMEnv.getDB().prepareStatement(sql)) {
            int i = 1;
            for (int part = 0; part < 2; part++) {
                if (docType != null)
                    stmt.setString(i++, docType);
                stmt.setString(i++, loc.name());
            }
            ResultSet rs = stmt.executeQuery();
            boolean ruled = false;
            while (rs.next()) {
                ruled = true;
                String name = rs.getString(1);
                if (name.equals("G".equals(rs.getString(2)) ? group : regID))
                    return ACCESS.YES;
            }
            return ruled ? ACCESS.NO : ACCESS.YES;
        } catch (Exception e) {
            Helper.ERRORLOG("AttachmentManager.getAccess", Helper.throwable2String(e));
            return ACCESS.NO;
        }
    }
}
