/*
 * Bundles the order-recall, velocity-code, lunch-room and menu arrays with the table prompt.
 */
package peldeTra;

public class GParms
{
    public OrderToRecall[] orderToRecall;
    public VelocityCode[] velocityCode;
    public LunchRoom[] lunchRoom;
    public RestaurantMenu[] restaurantMenu;
    public AskLunchRoom askLunchRoom;
}
