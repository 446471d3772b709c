/*
 * Gson record for one loyalty counter row: SerializedName maps each snake_case column, such as
 * n0_points_booked, to a camelCase field; it has no behavior.
 */
package zenvifen;

import com.google.gson.annotations.SerializedName;

public class Counters {

	@SerializedName("n0_campaign_id")
	public int campaignId;
	@SerializedName("sz_code")
	public String loyaltyCode;
	@SerializedName("n0_points")
	public int points;
	@SerializedName("n0_points_spent")
	public int pointsSpent;
	@SerializedName("n0_points_booked")
	public int pointsBooked;;
	@SerializedName("n0_credit_balance")
	public int creditBalance;
	@SerializedName("n0_credit_limit")
	public int creditLimit;
	@SerializedName("n0_balance")
	public int balance;
	@SerializedName("n0_discount")
	public int discount;
	@SerializedName("n0_visits")
	public int visits;
}
