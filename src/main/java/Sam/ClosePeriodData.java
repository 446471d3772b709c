/*
 * Gson target for one row of ClosePeriodMonitor's close-period step query.
 */
package Sam;

public class ClosePeriodData
{
  int n0_step;
  String sz_descr;
  String sz_status;
  int n0_depend_on_step;
}
