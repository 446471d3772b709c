package eft;

/**
 * Settings of the Argentea driver: static fields filled from eft.properties (application JHIM)
 * by EFTArgentea.loadConfig; the values below stay when nothing is loaded.
 */
public class EFTArgenteaConfig {
	// codice cassa sent as CASSA= in the meal voucher requests
	public static String RUPP = "0001";
}
