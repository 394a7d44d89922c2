package mellevex.layout.datasource;

import mellevex.imsession.IMSession;
import mellevex.layout.datasource.pointer.FieldPointer;

/** the data a layout is shown with: the page call and the values of the fields
*/
public abstract class LayoutDataSource
{
  /** the data of an interpretation (report), which is final once approved
  */
  public interface InterpretationDataSource
  {
    boolean isFinal();
  }

  protected IMSession m_session;

  public IMSession getSession()
  {
    return m_session;
  }

  /** the value of the field, null if there is none
  */
  public abstract String getValue(FieldPointer fp);
}
