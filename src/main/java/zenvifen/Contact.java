package zenvifen;

/**
 * One contact of a customer, linked by n0_customer_id.
 */
public class Contact {
  public int n0_id;
  public int n0_contact_type; // contact type as its integer code
  public String sz_contact;
  public boolean bl_preferred;
  public int n0_customer_id;
}
