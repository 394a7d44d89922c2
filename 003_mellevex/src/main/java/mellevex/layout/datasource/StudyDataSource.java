package mellevex.layout.datasource;

import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;

/** the data of a local study in its edit form (pacsStudyEdit), opened to create or edit its order, or to edit the study
*/
public class StudyDataSource extends DBLayoutDataSource
{
  public boolean m_bIsOrderCreation;
  public boolean m_bIsOrderEdit;

  public StudyDataSource(IMSession ses, String studyUID, boolean isOrderCreation, boolean isOrderEdit)
  {
    super(ses, "pacsStudyEdit", IMEnvBase.getEnv("STUDYTBL"), "SYUI", studyUID);
    m_bIsOrderCreation = isOrderCreation;
    m_bIsOrderEdit = isOrderEdit;
  }
}
