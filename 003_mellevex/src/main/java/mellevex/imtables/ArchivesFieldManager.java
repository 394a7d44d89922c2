package mellevex.imtables;

import mellevex.imsession.IMEnvBase;

/**
 * The fields of the archive search (table "Archive": the study columns and RSRC, the source of a row),
 * or of the query of DICOM archives (table "QR", filtered in the query/retrieve mode).
 */
public class ArchivesFieldManager extends IMFieldManager {

	/** which sources a search asks */
	public enum MODE { QR_ARCHIVES, EP_ARCHIVES, AUTORETRIEVES, ENTERPRISE_ONLY, OLD_STYLE_ONLY }

	/** who asks */
	public enum ISSUER { LOCAL }

	MODE m_mode;

	public ArchivesFieldManager(MODE mode, ISSUER issuer) {
		super(IMEnvBase.getEnv("FIELDSTBL"), IMEnvBase.getEnv("TYPESTBL"),
				new String[] { mode == MODE.QR_ARCHIVES ? "QR" : "Archive" });
		m_mode = mode;
		setFilterMode(mode == MODE.QR_ARCHIVES ? Q_R : INDEPENDENT);
	}

	public MODE getMode() {
		return m_mode;
	}
}
