/*
 * JSON shape of a beacon packet, wrapping only the glory state.
 */
package welraRo;

public class BeaconStatus {
    
    public GloryStatus glory;
    
}
