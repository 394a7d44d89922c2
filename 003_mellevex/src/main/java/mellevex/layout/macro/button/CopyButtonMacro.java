package mellevex.layout.macro.button;

import mellevex.exception.IMException;
import mellevex.layout.LayoutPart;
import mellevex.layout.OperatingMode;
import mellevex.layout.datasource.DBLDSRecord;
import mellevex.layout.datasource.DBLayoutDataSource;
import mellevex.layout.datasource.LayoutDataSource;
import mellevex.layout.datasource.pointer.MacroInstancePointer;
import mellevex.util.Helper;

/**
 * Button that sends the form for a refresh (refreshType=button) naming itself and a record of its
 * table (refreshingField=macroID:rowid...), so that the validator copies values of that record.
 * Properties: id, table, label.
 */
public class CopyButtonMacro extends ButtonMacro {

    public CopyButtonMacro(LayoutPart lp) {
        super(lp);
    }

    @Override
    public void init() throws IMException {
    }

    @Override
    public void checkProperties() throws IMException {
        if (getID() == null || getProperty("table") == null) {
            throw new IMException("Required properties \"id\" and \"table\" missing in CopyButtonMacro!");
        }
    }

    /** one button for each record of the table, when editing */
    @Override
    public String getHtml(String pre, OperatingMode om, LayoutDataSource ds, String lang) {
        if (!om.equals(EDITING)) {
            return "";
        }
        StringBuffer sb = new StringBuffer();
        for (DBLDSRecord rec : ((DBLayoutDataSource)ds).getEntry().getRecords(getProperty("table"))) {
            String instance = new MacroInstancePointer(getID(), rec.m_rowID).toString();
            sb.append(pre + "<BUTTON type=submit name=\"refreshingField\" value=\"" + Helper.htmlEncode(instance)
                + "\" onclick=\"this.form.refreshType.value='button'\">" + Helper.htmlEncode(getProperty("label", "Copy")) + "</BUTTON>\n");
        }
        return sb.toString();
    }
}
