/*
 * Plain record for one balance report row, filled by Gson from JSON. Some fields take their JSON
 * names from the annotations, and the tender description accepts either sz_description or
 * sz_tender_type.
 */
package Sam;

import com.google.gson.annotations.SerializedName;

public class BalanceReportData {
int n0companyid;
int n0logoid;

@SerializedName("n0_unique_str_no") 
int n0storeid;

int n0terminalno;

@SerializedName("n0_operator_no") 
int n0operatorno;

String szoperatorname;

@SerializedName("n0_trans_type") 
int transactionType;

@SerializedName("n0_tender_no") 
int n0tenderno;

@SerializedName(value = "sz_description", alternate = "sz_tender_type")
String sztenderdescr;

String n2amount;

String timestamp;

@SerializedName("dt_period_no") 
String period;
}
