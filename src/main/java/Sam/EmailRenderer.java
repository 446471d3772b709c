/*
 * Interface for an HTML receipt renderer. Implementations receive the header, item, discount,
 * subtotal, non-fiscal, total and end-of-transaction parts with integer amounts, then send the
 * mail to an address; the interface itself enforces no call order.
 */
package Sam;

/*
** Interface to HTML renderer object
**/
public interface EmailRenderer
{
  public void Header (String cGreeting, String cTimeStamp, String shopName, Sam_2 ws);
  public void Item (String pCode, int qty, int prz, String description);
  public void Discount (String desc, int prz);
  public void DiscTotal (String desc, int prz);
  public void Subtotal (String desc, int total, Sam_2 ws);
  public void addNonFiscal (String text);
  public void Total (int amount, int change, String szFgCol, Sam_2 ws);
  public void Eot (HtmlReceipt html, Sam_2 ws);
  public void sendmail (HtmlReceipt html, String to, Sam_2 ws);
}
