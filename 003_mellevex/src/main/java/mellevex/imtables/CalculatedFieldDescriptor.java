package mellevex.imtables;

import mellevex.layout.LayoutPart;
import mellevex.layout.datasource.LayoutDescriptor;
import mellevex.util.IMProperties;

import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A colid computed by an SQL expression over other colids. Its file
 * &lt;calculated fields dir&gt;/&lt;layout type&gt;/&lt;colid&gt;.exp (.rec format) holds
 * UINAME, VR (the type it is shown as) and EXPRESSION, where $$COLID$$ stands for a colid's column.
 * The field lies in the main table of the layout type; its VR is "x" + VR.
 */
public class CalculatedFieldDescriptor extends FieldDescriptor {
	private static final Pattern COLID = Pattern.compile("\\$\\$(\\w+)\\$\\$");

	public final Set<String> m_dependingColids = new HashSet<String>();
	/** the expression as written */
	public final String m_sexpr;
	public final Expression m_expression = new Expression();

	public CalculatedFieldDescriptor(String colID) {
		IMProperties exp = new IMProperties();
		for (String type : LayoutDescriptor.getKnownLayoutTypes()) {
			if (!type.equals(LayoutPart.getShortLayoutType(type)))
				continue;
			if (exp.recRead(ConfigFileResult.getEPCalculatedFieldsDir() + "/" + type + "/" + colID + ".exp")
					|| exp.recRead(ConfigFileResult.getCalculatedFieldsDir() + "/" + type + "/" + colID + ".exp")) {
				m_tableNames = new HashSet<String>();
				m_tableNames.add(LayoutDescriptor.getLD4LayoutType(type).m_stable);
				break;
			}
		}
		m_sexpr = exp.getProperty("EXPRESSION");
		if (m_sexpr == null)
			throw new RuntimeException("no EXPRESSION for the calculated field " + colID);
		for (Matcher m = COLID.matcher(m_sexpr); m.find(); )
			m_dependingColids.add(m.group(1));
		m_dbname = colID;
		m_uiname = exp.getProperty("UINAME", colID);
		m_vr = IMBaseFieldManager.CALCULATED_FIELDS_PREFIX + exp.getProperty("VR", "LO");
		m_defsort = "";
	}

	/** The expression in SQL. */
	public class Expression {
		public String getSQL() {
			StringBuffer sql = new StringBuffer();
			Matcher m = COLID.matcher(m_sexpr);
			while (m.find())
				m.appendReplacement(sql, Matcher.quoteReplacement(IMBaseFieldManager.staticGetDbName(m.group(1))));
			m.appendTail(sql);
			return sql.toString();
		}
	}
}
