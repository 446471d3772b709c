/*
 * Holds one reason-code row, code and description, as Gson fills it.
 */
package Sam;

import java.io.Serializable;

public class ReasonCodeRecords implements Serializable {
      String code;
      String descr;
}
