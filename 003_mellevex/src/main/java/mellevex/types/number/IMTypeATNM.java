package mellevex.types.number;

import mellevex.types.IMType;

/**
 * The number of attachments of a study, and the SQL conditions telling attachments among
 * its objects (OBJECTTBL): scanned documents as secondary capture images of modality DOC,
 * and encapsulated PDF documents.
 */
public class IMTypeATNM extends IMType {
	static final String SC_SOPCLASS = "1.2.840.10008.5.1.4.1.1.7";
	static final String PDF_SOPCLASS = "1.2.840.10008.5.1.4.1.1.104.1";

	public static String isSCAttachmentClause(){
		return "(SOPCLUID='" + SC_SOPCLASS + "' AND OMODALITY='DOC')";
	}

	public static String isPDFAttachmentClause(){
		return "(SOPCLUID='" + PDF_SOPCLASS + "')";
	}

	public static String isAttachmentClause(){
		return "(" + isSCAttachmentClause() + " OR " + isPDFAttachmentClause() + ")";
	}
}
