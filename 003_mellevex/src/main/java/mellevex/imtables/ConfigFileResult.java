package mellevex.imtables;

import mellevex.imsession.IMEnvBase;

/**
 * Configuration files of the tables: the folders of the calculated fields, one subfolder
 * per layout type holding a &lt;colid&gt;.exp file per field.
 */
public class ConfigFileResult {
	/** the product's calculated fields (colids starting with "p") */
	public static String getEPCalculatedFieldsDir() {
		return IMEnvBase.getEnv("CASES_HOME") + "/cfg/calculated_fields";
	}

	/** the calculated fields of this installation (colids starting with "x") */
	public static String getCalculatedFieldsDir() {
		return IMEnvBase.getEnv("CONF") + "/calculated_fields";
	}
}
