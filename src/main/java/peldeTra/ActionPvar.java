/*
 * Plain record tying a promotion description to its action, campaign and initiative ids.
 */
package peldeTra;

public class ActionPvar {
    public int action_id;
    public String promovar_descr;
    public int campaign_id;
    public int initiative_id;
}
