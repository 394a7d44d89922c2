package mellevex.layout.datasource;

/** the data of one part of a report: the main report, an addendum or an external report
*/
public interface ReportPartDataSource extends LayoutDataSource.InterpretationDataSource
{
  boolean isMain();

  boolean isAddendum();

  boolean isExternal();
}
