package mellevex.layout.datasource.pointer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** points to a macro shown for one record: the macro's id and the values of the record's id fields.
* Its id in a page is "macroID:rowid1:rowid2..." (toString, decomposeID).
*/
public class MacroInstancePointer
{
  public final String m_smacroID;
  public final List<String> m_rowIDs;

  public MacroInstancePointer(String macroID, List<String> rowID)
  {
    m_smacroID = macroID;
    m_rowIDs = rowID;
  }

  public static MacroInstancePointer decomposeID(String id)
  {
    List<String> parts = new ArrayList<String>(Arrays.asList(id.split(":", -1)));
    return new MacroInstancePointer(parts.remove(0), parts);
  }

  public String toString()
  {
    return m_smacroID + (m_rowIDs.isEmpty() ? "" : ":" + String.join(":", m_rowIDs));
  }
}
