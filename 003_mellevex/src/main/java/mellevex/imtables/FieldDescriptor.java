package mellevex.imtables;

import java.util.Set;

/**
 * What a field manager knows of one colid.
 */
public abstract class FieldDescriptor {
	String m_dbname;
	String m_dbtype;
	String m_uiname;
	String m_vr;
	String m_defsort;
	Set<String> m_tableNames;

	/** The column(s), comma separated. */
	public String getDbName() {
		return m_dbname;
	}

	public String getDbType() {
		return m_dbtype;
	}

	public String getUiName() {
		return m_uiname;
	}

	public String getVR() {
		return m_vr;
	}

	public String getDefSort() {
		return m_defsort;
	}

	public Set<String> getTableNames() {
		return m_tableNames;
	}
}
