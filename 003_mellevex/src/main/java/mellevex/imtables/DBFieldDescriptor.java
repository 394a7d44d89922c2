/*
 * Holds one database-backed colid: the constructor fills every field once, and the getters only
 * read them back. It adds the DICOM tag, custom field, modification flag and column lengths to
 * what FieldDescriptor declares.
 */
package mellevex.imtables;

import java.util.Set;

/**
 * A colid stored in database columns (Dcfields, Dctables, Dctypes).
 */
public class DBFieldDescriptor extends FieldDescriptor {
	String m_dicomTag;
	String m_customField;
	String m_modFlag;
	String m_length;
	int m_maxLen;

	public DBFieldDescriptor(String dbName, String dbType, String uiName, String vr, String dicomTag,
			String customField, String defsort, String modFlag, Set<String> tables, String length, int maxLen) {
		m_dbname = dbName;
		m_dbtype = dbType;
		m_uiname = uiName;
		m_vr = vr;
		m_dicomTag = dicomTag;
		m_customField = customField;
		m_defsort = defsort;
		m_modFlag = modFlag;
		// The tables set is stored as passed, so later changes to it by the caller show through
		// getTableNames.
		m_tableNames = tables;
		m_length = length;
		m_maxLen = maxLen;
	}

	public String getDicomTag() {
		return m_dicomTag;
	}

	public String getCustomField() {
		return m_customField;
	}

	public String getModFlag() {
		return m_modFlag;
	}

	/** The column lengths, comma separated. */
	public String getLength() {
		return m_length;
	}

	public int getMaxLen() {
		return m_maxLen;
	}
}
