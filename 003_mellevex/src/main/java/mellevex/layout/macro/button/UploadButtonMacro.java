/*
 * Renders the HTML for a layout macro that lets the user scan, upload, view, print and delete
 * attachments belonging to the current record. checkProperties reads and validates the macro
 * properties into instance fields, and getHtml and putPrintButtons then read those fields, so
 * checkProperties must run first; otherwise m_printType is still null when putPrintButtons
 * dereferences it. getHtml takes the record id from the data source's root record. In generic mode
 * it lists all attachments of the scan type in a table; otherwise it shows controls for one named
 * attachment, after checking that the file exists and that the user's access to it is not NO. For
 * each attachment it shows, putPrintButtons adds workstation and server print links, chosen by
 * file type and print type.
 */
package mellevex.layout.macro.button;

import mellevex.exception.IMException;
import mellevex.jsputil.AttachmentManager;
import mellevex.layout.LayoutPart;
import mellevex.layout.OperatingMode;
import mellevex.layout.datasource.DBLDSEntry;
import mellevex.layout.datasource.DBLDSRecord;
import mellevex.layout.datasource.DBLayoutDataSource;
import mellevex.layout.datasource.LayoutDataSource;
import mellevex.util.Helper;
import mellevex.util.JSHelper;
import mellevex.util.LocalizedMessage;

import java.text.Format;

/**
 * Macro to put scan and browse (upload) buttons on a screen
 */
public class UploadButtonMacro extends ButtonMacro {
    // Name of the parameters
    protected static final String PRINTTYPE="printtype"; // client, server, client&server
    protected static final String SCANTYPE="scantype"; // e.g. order or patient
    protected static final String SCANNAME="scanname"; // name to use to store scan
    protected static final String SOURCE="source"; // scan or upload
    protected static final String PREVIEW="preview"; // yes to show a preview before printing
    protected static final String GENERIC="generic"; // can store multiple attachments
    public static final String LPPARAMS="lpparams"; // additional parameters for lp
    protected static final String TARGETTYPE = "targettype"; //target file type (pdf or jpg)
    protected static final String SCANMODE = "scanmode"; //scanMode used
    protected static final String SETTINGS = "settings"; //scan settings
    /**
     * Number of attachment cells per table row in the generic listing: with 8, the name at index 8
     * (the ninth) starts a second row.
     */
    protected static final int MAXCELLNUM = 8;


    // Types of printing
    private String m_printType; 
    /**
     * Both flags stay false unless the matching property is exactly "yes", compared
     * case-sensitively.
     */
    private boolean m_isPreview=false;
    private boolean m_isGeneric=false;
    private String m_scanType;
    private String m_scanName;
    private String m_source;
    /**
     * Set by checkProperties. In non-generic mode it is then always "pdf" or "jpg"; in generic
     * mode it keeps whatever the property or the AttachmentManager default supplied.
     */
    private String m_targettype = null;
    private String m_scanMode = null;
    private String m_settings = null;

    /**
    * Constructor 
    */
    public UploadButtonMacro(LayoutPart lp) {
        // Nothing is read here; all properties are read later, in checkProperties.
        super(lp);
    }

    /**
    * Init stuff - first pass, nothing done here 
    * @exception IMException
    */
    @Override
    public void init() throws IMException {
    };



    /**
    * Check required properties - printtype, scantype and, unless generic, scanname and source have to exist
    * @exception IMException
    */
    @Override
    public void checkProperties() throws IMException {
        String id = this.getID();
        // With no id the suffix is empty, so the error messages still read correctly without it.
        String idField = (id==null?"":" "+id);
        m_printType = this.getProperty(PRINTTYPE);
        if (m_printType == null) {
            throw new IMException("Required property \"" + PRINTTYPE + "\" missing in RecordButtonMacro" + idField + "!");
        }                      

        // Only these three exact strings are accepted. putPrintButtons tests for exactly these
        // values, so anything else is rejected here rather than silently producing no print
        // buttons.
        if (!"client".equals(m_printType) && !"server".equals(m_printType) && !"client&server".equals(m_printType)) {
            throw new IMException("Illegal value of property \"" + PRINTTYPE + "\": \"" + m_printType + "\" in RecordButtonMacro " + idField + "!");
        } 
        String preview = this.getProperty(PREVIEW);
        if ("yes".equals(preview)) {
            m_isPreview = true;
        } 
        
        String genType = this.getProperty(GENERIC);
        if ("yes".equals(genType)) {
            m_isGeneric = true;
        } 

        m_scanMode = this.getProperty(SCANMODE);
        m_targettype = this.getProperty(TARGETTYPE);
        // The configured default is applied before the jpg coercion below, so a default target
        // type is coerced in the same way as an explicit one.
        if (m_targettype == null) {
            m_targettype = AttachmentManager.getScanTargetType();
        }

        // Example: a non-generic macro whose target type is "tiff", or a default other than "pdf",
        // ends up with "jpg". A generic macro keeps any value, and getHtml then shows both scan
        // buttons for values other than "pdf" and "jpg".
        if (!m_isGeneric && !"pdf".equals(m_targettype)) {
            // can only save 1 attachment, must be JPG unless generic
            m_targettype = "jpg";
        }

        m_scanType = this.getProperty(SCANTYPE);
        // An empty scantype counts as missing, just like an absent one.
        if (m_scanType == null || m_scanType.length() == 0) {
            throw new IMException("Required property \"" + SCANTYPE + "\" missing in RecordButtonMacro" + idField + "!");
        }
        m_settings = this.getProperty(SETTINGS);
        // Only null falls back to the configured settings; an empty string is kept as given.
        if (m_settings == null) {
            m_settings = AttachmentManager.getScanSettings();
        }
        // Generic macros skip scanname and source, so m_scanName and m_source stay null in that
        // mode; the generic branch of getHtml never reads them.
        if (!m_isGeneric) {
            m_scanName = this.getProperty(SCANNAME); // required unless generic
            if (m_scanName == null || m_scanName.length() == 0) {
                throw new IMException("Required property \"" + SCANNAME + "\" missing in RecordButtonMacro" + idField + "!");
            }
            // The name is passed through getNameWithoutExtension, and ".pdf" is appended only for
            // a pdf target. For example, a result of "consent" becomes "consent.pdf". For a jpg
            // target the bare name is kept, and getHtml also probes the name with ".jpg" appended.
            m_scanName = AttachmentManager.getNameWithoutExtension(m_scanName);
            if ("pdf".equals(m_targettype)) {
                m_scanName = m_scanName + ".pdf";
            }
            // Source is only checked for presence: getHtml treats exactly "scan" as the scanner
            // and any other value as the browse uploader.
            m_source = this.getProperty(SOURCE);
            if (m_source == null || m_source.length() == 0) {
                throw new IMException("Required property \"" + SOURCE + "\" missing in RecordButtonMacro" + idField + "!");
            }
        }
    }
        
    /**
     * Returns "&lpparams=" followed by the URL-encoded property, or an empty string when the
     * property is absent or empty, so callers can append the result unconditionally; only the
     * server print URLs use it.
     */
    private String getLpParamsURLPart() {
    	String lpParams=this.getProperty(LPPARAMS);
    	String lpParamsPart="";
    	if ((lpParams!=null) && (lpParams.length()>0)) {
    		lpParamsPart="&"+LPPARAMS+"="+Helper.URLEncode(lpParams);
    	}
    	return lpParamsPart;
    }

    /**
     * Escapes the five HTML-significant characters so attachment names can be placed in table-cell
     * text; for example "a<b" becomes "a&lt;b", and null yields an empty string. The extra 16
     * characters of capacity leave room for a few entities before the buffer grows.
     */
    private static String htmlEscape(String s) {
        if (s == null) {
            return "";
        }
        StringBuilder out = new StringBuilder(s.length() + 16);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '&': out.append("&amp;"); break;
                case '<': out.append("&lt;"); break;
                case '>': out.append("&gt;"); break;
                case '"': out.append("&quot;"); break;
                case '\'': out.append("&#39;"); break;
                default: out.append(c);
            }
        }
        return out.toString();
    }

    /**
     * Builds the workstation and server print buttons for the given attachment file.
     */
    public String putPrintButtons(String cFileName, LayoutDataSource ds) {
        StringBuffer sb = new StringBuffer(1024);
        //cFileName - can contains local diretories, cPDF.

        Helper.DEBUG("Uploading", "filename (scanmacro): " +cFileName);
        // Workstation printing applies to both "client" and "client&server". Only images and
        // multiple-file attachments get a live link; any other file gets the printWorkstation.d
        // button, whose text points the user to printing from the shown attachment.
        if (m_printType.equals("client") || m_printType.equals("client&server")) {
            if (AttachmentManager.isImage(cFileName) || AttachmentManager.isMultiple(cFileName)) {
                String searchString = "/scheduler/printStatic.jsp?cFileName=" +Helper.URLEncode(cFileName)+"&cPrintType=client";

                // The preview flag adds cPreview=yes to the client print page only when the
                // preview property was "yes".
                if (m_isPreview) {
                    searchString = searchString + "&cPreview=yes";
                }
                // Every print link opens a window named 'printStatic', so repeated clicks reuse
                // the same browser popup instead of opening new ones.
                sb.append("<A HREF='#' onClick=\"window.open('" + searchString + "', 'printStatic', 'toolbar=no,location=no,status=no,menubar=no,scrollbars=yes,resizable=yes, width=1024, height=768'); return false;\"> ");
                sb.append(JSHelper.getJsButton(ds.getSession(),"printWorkstation", LocalizedMessage.getSimpleMessage("ALT_TEXT_PRINT_WORKSTATION")));
                sb.append("</A>&nbsp;");
            } else {
                sb.append(JSHelper.getJsButton(ds.getSession(),"printWorkstation.d", LocalizedMessage.getSimpleMessage("ALT_TEXT_PRINT_POSSIBLE_BY_SHOW_ATTACHMENT")));
                sb.append("&nbsp;");
            }
        }
        // Server printing also accepts PDFs. The PDF test comes first, so a PDF always goes to
        // printPdf.jsp even with preview on; after that comes preview, then multiple files via
        // printServerGS.jsp, and finally single images.
        if (m_printType.equals("server") || m_printType.equals("client&server")) { 
            if (AttachmentManager.isImage(cFileName) || AttachmentManager.isPdf(cFileName) || AttachmentManager.isMultiple(cFileName)) {
                String searchString = null;
                if (AttachmentManager.isPdf(cFileName)) {
                    // Only the PDF branch prefixes the file with getDirRoot() and "/" before
                    // encoding; the other branches pass the relative name.
                    String encodedFileName=Helper.URLEncode(AttachmentManager.getDirRoot()+"/"+cFileName);
                    searchString = "/scheduler/printPdf.jsp?cFileName=" + encodedFileName+getLpParamsURLPart();
                    sb.append("<A HREF='#' onClick=\"window.open('" + searchString + "', 'printStatic', 'toolbar=no,location=no,status=no,menubar=no,scrollbars=yes,resizable=yes, width=200, height=50'); return false;\"> ");
                } else if (m_isPreview) {
    	            searchString = "/scheduler/printStatic.jsp?cFileName=" + Helper.URLEncode(cFileName) +"&cPrintType=server";
                    searchString = searchString + "&cPreview=yes"+getLpParamsURLPart();
                    sb.append("<A HREF='#' onClick=\"window.open('" + searchString + "', 'printStatic', 'toolbar=no,location=no,status=no,menubar=no,scrollbars=yes,resizable=yes, width=1024, height=768'); return false;\"> ");
                } else {
                    if (AttachmentManager.isMultiple(cFileName)) {
                        // Here searchString holds the whole anchor tag rather than a URL, and it
                        // is appended directly.
                        searchString = "<A HREF='#' onClick=\"window.open('/scheduler/printServerGS.jsp?cFileName=" + Helper.URLEncode(cFileName)+getLpParamsURLPart()+ "', 'printStatic', 'toolbar=no,location=no,status=no,menubar=no,scrollbars=yes,resizable=yes, width=200, height=50'); return false;\"> ";
                        sb.append(searchString);
                    } else {
    		            // For a single image without preview, the printStatic URL is built and
    		            // then URL-encoded as a whole into cPrintURL. The file name is therefore
    		            // encoded twice: for example
    		            // "/scheduler/printStatic.jsp?cFileName=x.jpg&cPrintType=server" becomes
    		            // one encoded parameter of printServer.jsp.
    		            searchString = "/scheduler/printStatic.jsp?cFileName=" + Helper.URLEncode(cFileName) + "&cPrintType=server";
                        searchString = "/scheduler/printServer.jsp?cPrintURL=" + Helper.URLEncode(searchString)+getLpParamsURLPart();
                        sb.append("<A HREF='#' onClick=\"window.open('" + searchString + "', 'printStatic', 'toolbar=no,location=no,status=no,menubar=no,scrollbars=yes,resizable=yes, width=200, height=50'); return false;\"> ");
                    }
                }
                // The button title is a compound message whose single argument is the printer info
                // for the session.
                sb.append(JSHelper.getJsButton(ds.getSession(),"printServer", LocalizedMessage.getCompoundMessage("ALT_TEXT_PRINT_ON_X",new Format[]{null},new Object[]{AttachmentManager.getPrinterInfoOnButton(ds.getSession())}, false)));
                sb.append("</A>&nbsp;");
            } else {
                // Files that are neither image, PDF nor multiple get the printServer.d button with
                // a "not possible" text instead of a link.
                sb.append(JSHelper.getJsButton(ds.getSession(),"printServer.d", LocalizedMessage.getSimpleMessage("ALT_TEXT_PRINT_NOT_POSSIBLE")));
                sb.append("&nbsp;");
            }
        } 

        return sb.toString();
    }
    
    /**
     * Builds the macro HTML: generic mode returns only the controls and attachment table, while
     * non-generic mode prepends the caller's html and wraps everything in a one-row table.
     */
    @Override
    public String getHtml(String html, OperatingMode om, LayoutDataSource ds, String lang) {
        StringBuffer sb = new StringBuffer(1024);
        // "noScanningGUI" maps to fast; any other mode, including null, maps to normal.
        String modeStr = "&cScanmode=" + ("noScanningGUI".equals(m_scanMode) ? "fast" : "normal");
        String settings = "&settings=" + m_settings;
        AttachmentManager.LOCATION loc = null;
        String id = "";
        // getHtml needs a DBLayoutDataSource, because any other implementation fails at this cast.
        DBLDSEntry entry = ((DBLayoutDataSource)ds).getEntry();
        // Only "order" and "patient" set a location and a default doctype. For any other scan
        // type, loc stays null: access checks are skipped and the generic list is not filtered per
        // user.
        if ("order".equals(m_scanType)) {
            loc = AttachmentManager.LOCATION.SCHEDULERORDER;
            settings += "&cDoctypeDefault=" + Helper.URLEncode(AttachmentManager.getDefaultDoctypeName("DTOD"));
        } else if ("patient".equals(m_scanType)) {
            loc = AttachmentManager.LOCATION.SCHEDULERPATIENT;
            settings += "&cDoctypeDefault=" + Helper.URLEncode(AttachmentManager.getDefaultDoctypeName("DTPD"));
        }
         if (entry!=null) {
         	DBLDSRecord recEntry= entry.getRootRecord();
         	if (recEntry!=null)
         	{
         		// The id is set only when the root record has exactly one row id; with zero or
         		// several, id stays "" and the URLs carry "&id=".
         		if (recEntry.m_rowID.size() ==1)
         			id=recEntry.m_rowID.get(0);
         		Helper.DEBUG("UploadButtonMacro", "idValue:"+id);
         	}
        }
        // Scan buttons are offered only when the session is not Linux; upload, view, print and
        // delete controls do not depend on this.
        boolean isWindows = ! ds.getSession().isLinux();
         String PDF = "&cPDF=true";

        if (m_isGeneric) {
            // In generic mode the scan and upload buttons appear only while editing, but the
            // attachment list is shown in every mode.
            if (om.equals(EDITING)) {
                String buttons = "?type=" +m_scanType+"&id="+id;
                if (isWindows) {
                    if (! "pdf".equals(m_targettype)) {
                        // Without the scanning GUI, the popup goes to getscanname.jsp without
                        // settings; otherwise scan.jsp receives the settings. The PDF variant
                        // differs only by cPDF=true.
                        if ("noScanningGUI".equals(m_scanMode)) {
                            sb.append("<A HREF=\"#\" onclick=\"IMpopupSame( '/scheduler/getscanname.jsp" + buttons + modeStr + "&cGeneric=yes', 'PopUpScan', 'scrollbars=auto, resizable=yes,');"+" return false;\"> ");
                        } else {
                            sb.append("<A HREF=\"#\" onclick=\"IMpopupSame( '/scheduler/scan.jsp" + buttons + modeStr + settings + "&cGeneric=yes', 'PopUpScan', 'scrollbars=auto, resizable=yes,');"+" return false;\"> ");
                        }
                        sb.append(JSHelper.getJsButton(ds.getSession(),"scanAsJPG", LocalizedMessage.getSimpleMessage("ALT_TEXT_SCAN_ATTACHMENT_JPG")));
                        sb.append("</A>&nbsp;");
                    }
                    if (! "jpg".equals(m_targettype)) {
                        if ("noScanningGUI".equals(m_scanMode)) {
                            sb.append("<A HREF=\"#\" onclick=\"IMpopupSame( '/scheduler/getscanname.jsp" + buttons + modeStr + PDF + "&cGeneric=yes', 'PopUpScan', 'scrollbars=auto, resizable=yes,');"+" return false;\"> ");
                        } else {
                            sb.append("<A HREF=\"#\" onclick=\"IMpopupSame( '/scheduler/scan.jsp" + buttons + modeStr + settings + PDF + "&cGeneric=yes', 'PopUpScan', 'scrollbars=auto, resizable=yes,');"+" return false;\"> ");
                        }
                        sb.append(JSHelper.getJsButton(ds.getSession(),"scanAsPDF", LocalizedMessage.getSimpleMessage("ALT_TEXT_SCAN_ATTACHMENT_PDF")));
                        sb.append("</A>&nbsp;");
                    }
                }
                sb.append("<A HREF=\"#\" onclick=\"window.open( '/scheduler/browseupload.jsp" + buttons + "&cGeneric=yes', 'PopUpBrowse', 'resizable=yes,width=800,height=240'); return false;\"> ");
                sb.append(JSHelper.getJsLocalizedButton("BUTTON_UPLOAD","BUTTON_UPLOAD_TITLE", false)); 
                sb.append("</A>&nbsp;");
            }
            String [] names = null;
            // With a location, the names come filtered by the user's regID and location; without
            // one, all generic names for the type and id are listed.
            if (loc != null) {
                names = AttachmentManager.getNamesGenericVisible(m_scanType, id, ds.getSession().regID, loc);
            } else {
                names = AttachmentManager.getNamesGeneric(m_scanType, id);
            }
           
            if (names != null && names.length > 0) {
                sb.append("<table width=\"100%\" border=1 class=BgShadow><tr>");
                for (int i =0; i < names.length; i++) {
                    // A row closes before every MAXCELLNUM-th cell; the i != 0 test keeps an empty
                    // row from being emitted before the first cell.
                    if (i != 0 && (i % MAXCELLNUM) == 0) {
                        sb.append("</tr><tr>");
                    }
                    sb.append("<td>" + htmlEscape(names[i]) + "<BR>");
                    // This relative name drives the view, print and delete links of the cell.
                    String file = AttachmentManager.getRelativeFileNameGeneric(m_scanType, id, names[i]);
                    if (AttachmentManager.isMultipleGeneric(m_scanType, id, names[i]))  {
                        sb.append("<A HREF=\"#\" onclick=\"window.open( '/cases/showmultipleattachment.jsp?cFileName=" + Helper.URLEncode(file) + "', 'PopUpScan', 'resizable=yes,scrollbars=yes,width=1024,height=768'); return false;\"> ");
                    } else {
                        sb.append("<A HREF=\"#\" onclick=\"window.open( '/cases/showattachment.jsp?cFileName=" + Helper.URLEncode(file) + "', 'PopUpScan', 'resizable=yes,scrollbars=yes,width=1024,height=768'); return false;\"> "); 
                    }
                    sb.append(JSHelper.getJsButton(ds.getSession(),"openButton", LocalizedMessage.getSimpleMessage("ALT_TEXT_SHOW_ATTACHMENT")));
                    sb.append("</A>&nbsp;");
                    sb.append(putPrintButtons(file, ds));
                    if (om.equals(EDITING)) {
                        // The generic delete link identifies the file by cFileName, while the
                        // non-generic one further down passes type, id and name.
                        sb.append("<A HREF=\"#\" onclick=\"window.open( '/scheduler/delattachment.jsp?type=" +m_scanType+"&id="+id+"&cFileName="+Helper.URLEncode(file)+ "&cPreview=yes', 'DelAttachment', 'resizable=yes,scrollbars=yes,width=1024,height=768'); return false;\"> ");
                        sb.append(JSHelper.getJsButton(ds.getSession(),"deleteButton", LocalizedMessage.getSimpleMessage("ALT_TEXT_DELETE_ATTACHMENT")));
                        sb.append("</A>&nbsp;");
                    }
                    sb.append("</td>");
                }
                sb.append("</tr></table>");
            }
        } else {
            String buttons = "?type=" +m_scanType+"&id="+id;
            // Everything below goes into a single table cell, after the caller's html.
            sb.append(html + "<table cellpadding=0 cellspacing=0><tr>\n");
            // first check if file exists
            boolean access = true;
            // The made file name is used only for the doctype lookup; it is replaced by the
            // relative name before any link is built.
            String file = AttachmentManager.makeFileName(m_scanType, id, m_scanName);
            boolean exists = (AttachmentManager.getFile(m_scanType, id, m_scanName) != null);
            boolean useJpg = false;
            String jpgName = m_scanName + ".jpg";
            // Fallback for jpg targets: if "consent" is not found but "consent.jpg" is, then
            // exists and useJpg both become true, and the links use "consent.jpg". The assignment
            // inside the if both stores and tests the result.
            if (!exists) {
                if ("jpg".equals(m_targettype)) {
                    if (exists = ((AttachmentManager.getFile(m_scanType, id, jpgName) != null))) {
                        useJpg = true;
                    }
                }
            }
            // Access is checked only when the file exists and a location is set, so a missing
            // attachment keeps access true and can still be scanned or uploaded below.
            if (!exists) {
                sb.append("<td>" + LocalizedMessage.getSimpleMessage("NOT_UPLOADED") + "&nbsp;&nbsp;</td>");
            } else if (loc != null) {
                String docType = AttachmentManager.getDocType(file);
                AttachmentManager.ACCESS acc = AttachmentManager.getAccess(docType, ds.getSession().regID, loc);
                Helper.DEBUG("getting access for doctype:"+docType+" user:"+ds.getSession().regID+" location:"+loc);
                // Only ACCESS.NO hides the attachment; any other access value allows it.
                if (AttachmentManager.ACCESS.NO.equals(acc)) {
                    access = false;
                    Helper.DEBUG("getting access: not accessible");
                }
            }

            // Without access the cell holds only the message: no upload, view, print or delete
            // controls are shown.
            if (!access) {
                sb.append("<td>" + LocalizedMessage.getSimpleMessage("NOT_ACCESSIBLE_FOR_THIS_USER") + "&nbsp;&nbsp;</td>");
            } else {
                sb.append("<td>");
                //scanner
                if (om.equals(EDITING)) {
                    // A "scan" source gives scan buttons, and only on non-Linux sessions; any
                    // other source gives the browse-upload button.
                    if ("scan".equals(m_source)) {
                        //scanAsJPG
                        if (isWindows) {
                            if (! "pdf".equals(m_targettype)) {
                                sb.append("<A HREF=\"#\" onclick=\"IMpopupSame( '/scheduler/scan.jsp" + buttons + modeStr + "&name="+m_scanName + settings + "', 'PopUpScan', 'scrollbars=auto, resizable=yes,');"+" return false;\"> ");
                                sb.append(JSHelper.getJsButton(ds.getSession(),"scanAsJPG", LocalizedMessage.getSimpleMessage("ALT_TEXT_SCAN_ATTACHMENT_JPG")));
                                sb.append("</A>&nbsp;");
                            }
                            if (! "jpg".equals(m_targettype)) {
                                // The PDF scan passes the same name as the JPG scan; the ".pdf"
                                // suffix was already added in checkProperties for pdf targets.
                                sb.append("<A HREF=\"#\" onclick=\"IMpopupSame( '/scheduler/scan.jsp" + buttons + modeStr + "&name="+m_scanName + PDF + settings + "', 'PopUpScan', 'scrollbars=auto, resizable=yes,');"+" return false;\"> ");
                                sb.append(JSHelper.getJsButton(ds.getSession(),"scanAsPDF", LocalizedMessage.getSimpleMessage("ALT_TEXT_SCAN_ATTACHMENT_PDF")));
                                sb.append("</A>&nbsp;");
                            }
                        }
                    }
                    else { // uploader
                        sb.append("<A HREF=\"#\" onclick=\"window.open( '/scheduler/browseupload.jsp" + buttons + "&name="+m_scanName +"', 'PopUpBrowse', 'resizable=yes,width=800,height=240'); return false;\"> ");
                        sb.append(JSHelper.getJsButton(ds.getSession(),"uploadButton",LocalizedMessage.getSimpleMessage("BUTTON_UPLOAD_TITLE"))); 
                        sb.append("</A>&nbsp;");
                    }
                }
                if (exists) {
                    // show attachment
                    String realName = m_scanName;
                    // The jpg fallback name found above replaces the configured name for viewing,
                    // printing and deleting.
                    if (useJpg) {
                        realName = jpgName;
                    }
                    file = AttachmentManager.getRelativeFileName(m_scanType, id, realName);
                    // Multiple-file attachments open the multiple viewer by relative file name;
                    // single files open showattachment.jsp with type, id and name.
                    if (AttachmentManager.isMultiple(m_scanType, id, m_scanName))  {
                        sb.append("<A HREF=\"#\" onclick=\"window.open( '/cases/showmultipleattachment.jsp?cFileName=" + Helper.URLEncode(file) + "', 'PopUpScan', 'resizable=yes,scrollbars=yes,width=1024,height=768'); return false;\"> ");
                    } else {
                        sb.append("<A HREF=\"#\" onclick=\"window.open( '/cases/showattachment.jsp" + buttons + "&name="+realName+ "', 'PopUpScan', 'resizable=yes,scrollbars=yes,width=1024,height=768'); return false;\"> ");
                    }
                    sb.append(JSHelper.getJsButton(ds.getSession(),"openButton", LocalizedMessage.getSimpleMessage("ALT_TEXT_SHOW_ATTACHMENT")));
                    sb.append("</A>&nbsp;");
                    //print
                    sb.append(putPrintButtons(AttachmentManager.getRelativeFileName(m_scanType, id, realName), ds)); 
                    if (om.equals(EDITING)) {
                        // Delete is offered only while editing and targets the same real name as
                        // the view link.
                        sb.append("<A HREF=\"#\" onclick=\"window.open( '/scheduler/delattachment.jsp" + buttons + "&name=" + realName + "&cPreview=yes" + "', 'DelAttachment', 'resizable=yes,scrollbars=yes,width=1024,height=768'); return false;\"> ");
                        sb.append(JSHelper.getJsButton(ds.getSession(),"deleteButton", LocalizedMessage.getSimpleMessage("ALT_TEXT_DELETE_ATTACHMENT")));
                        sb.append("</A>&nbsp;");
                    }


                }
                sb.append("</td>\n");
            }
            sb.append("</tr></table>\n");
        }
        return sb.toString();
    }


}
