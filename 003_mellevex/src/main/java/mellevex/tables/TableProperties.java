package mellevex.tables;

import java.util.Properties;

/**
 * The pages that edit a table view: "Fields", "Sorts" and "Filter".
 */
public class TableProperties extends Properties
{
	public TableProperties()
	{
		setProperty("Fields", "/cases/fields.jsp");
		setProperty("Sorts", "/cases/sorts.jsp");
		setProperty("Filter", "/cases/filter.jsp");
	}

	/** The URL of the page editing the part name of the view. */
	public String getPage(String name)
	{
		return getProperty(name);
	}
}
