/*
 * Maps one promotion rule and holds the pieces of its lookup query. The text is only valid SQL
 * when query, one level filter and queryTail are joined in that order. query ends with WHERE, each
 * filter begins with a space and the tail begins with AND, so the store level reads WHERE
 * n0_company_id = :<company> AND n0_logo_id = :<logo> AND n0_store_id = :<store> AND CAST(n0_id AS
 * TEXT) ILIKE :<search>, and so on.
 */
package peldeTra;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Promo implements Serializable {

  @SerializedName("n0_id")
  public int n0_id;
  @SerializedName("n0_company_id")
  public int n0_company_id;
  @SerializedName("n0_logo_id")
  public int n0_logo_id;
  @SerializedName("n0_store_group_id")
  public int n0_store_group_id;
  @SerializedName("n0_store_id")
  public int n0_store_id;
  @SerializedName("n0_status_id")
  public int n0_status_id;
  @SerializedName("sz_promo_descr")
  public String sz_promo_descr;
  /**
   * Only rows with a value above 0 are returned, ordered by this value ascending.
   */
  @SerializedName("n0_priority")
  public int n0_priority;
  @SerializedName("n0_islast")
  public int n0_islast;
  @SerializedName("sz_host_id")
  public String sz_host_id;
  @SerializedName("sz_channel")
  public String sz_channel;
  @SerializedName("sz_promotional_code")
  public String sz_promotional_code;
  @SerializedName("n0_voucher_id")
  public int n0_voucher_id;
  @SerializedName("n0_day_of_week")
  public int n0_day_of_week;
  @SerializedName("dt_date_start")
  public String dt_date_start;
  @SerializedName("dt_date_end")
  public String dt_date_end;
  @SerializedName("n0_reward_id")
  public int n0_reward_id;
  @SerializedName("n0_reward_value")
  public int n0_reward_value;
  @SerializedName("sz_trigger_code_type")
  public String sz_trigger_code_type;
  @SerializedName("sz_trigger_code")
  public String sz_trigger_code;
  @SerializedName("sz_apply_on")
  public String sz_apply_on;
  @SerializedName("sz_apply_on_code")
  public String sz_apply_on_code;
  @SerializedName("sz_trigger_type")
  public String sz_trigger_type;
  @SerializedName("sz_trigger_operator")
  public String sz_trigger_operator;
  @SerializedName("n0_trigger_value")
  public int n0_trigger_value;
  @SerializedName("n0_trigger_value_to")
  public int n0_trigger_value_to;
  @SerializedName("n0_apply_criterium")
  public int n0_apply_criterium;
  @SerializedName("sz_customer_condition_type")
  public String sz_customer_condition_type;
  @SerializedName("sz_customer_condition_code")
  public String sz_customer_condition_code;
  @SerializedName("sz_exclude_condition_type")
  public String sz_exclude_condition_type;
  @SerializedName("sz_exclude_condition_code")
  public String sz_exclude_condition_code;
  @SerializedName("sz_promo_function")
  public String sz_promo_function;
  @SerializedName("dt_created_when")
  public String dt_created_when;
  @SerializedName("sz_created_by")
  public String sz_created_by;
  @SerializedName("dt_updated_when")
  public String dt_updated_when;
  @SerializedName("sz_updated_by")
  public String sz_updated_by;
  /**
   * Always null after the query below, which neither selects this column nor returns deleted rows.
   */
  @SerializedName("dt_deleted_when")
  public String dt_deleted_when;



  /**
   * Selects every mapped column except the five audit columns, which therefore stay null after
   * mapping.
   */
  @Expose(serialize = false, deserialize = false)
  public static String query =
    "SELECT  " +
      "n0_id, " +
      "n0_company_id, " +
      "n0_logo_id, " +
      "n0_store_group_id, " +
      "n0_store_id, " +
      "n0_status_id, " +
      "sz_promo_descr, " +
      "n0_priority, " +
      "n0_islast, " +
      "sz_host_id, " +
      "sz_channel, " +
      "sz_promotional_code, " +
      "n0_voucher_id, " +
      "n0_day_of_week, " +
      "dt_date_start, " +
      "dt_date_end, " +
      "n0_reward_id, " +
      "n0_reward_value, " +
      "sz_trigger_code_type, " +
      "sz_trigger_code, " +
      "sz_apply_on, " +
      "sz_apply_on_code, " +
      "sz_trigger_type, " +
      "sz_trigger_operator, " +
      "n0_trigger_value, " +
      "n0_trigger_value_to, " +
      "n0_apply_criterium, " +
      "sz_customer_condition_type, " +
      "sz_customer_condition_code, " +
      "sz_exclude_condition_type, " +
      "sz_exclude_condition_code, " +
      "sz_promo_function " +
      "FROM promodef.elvis_promo WHERE";

  /**
   * Company level matches every logo and store of the company, since neither column is tested.
   */
  @Expose (serialize = false, deserialize = false)
  public static String queryCompanyLevel =
    " n0_company_id = :<company>";

  /**
   * Needs an exact logo match; rows with a null logo are left out, unlike the null-tolerant
   * filters in the other queries here.
   */
  @Expose (serialize = false, deserialize = false)
  public static String queryLogoLevel =
      " n0_company_id = :<company> AND n0_logo_id = :<logo>";

  /**
   * Company, logo and store must all match exactly.
   */
  @Expose (serialize = false, deserialize = false)
  public static String queryStoreLevel =
      " n0_company_id = :<company> AND n0_logo_id = :<logo> AND n0_store_id = :<store>";

  /**
   * Matches the id as text against :<search>, so a value of 12% finds ids 12, 120 and 1234.
   * Deleted rows and rows with priority 0 or less are dropped, and at most 30 rows come back.
   */
  @Expose (serialize = false, deserialize = false)
  public static String queryTail =
    " AND CAST(n0_id AS TEXT) ILIKE :<search> AND dt_deleted_when IS null AND n0_priority > 0 ORDER BY n0_priority LIMIT 30";

}
