package mellevex.layout.datasource;

/** the data of a notification, which may show the report or not
*/
public interface NotifyDataSource
{
  boolean showReport();
}
