package zenvifen;

/**
 * Container class for Elvis internal plugins response
 *
 */
public class ElvisPluginResp {

	/**
	 * 0 means success; the negative values from -1 to -7 are failures produced by
	 * ElvisPlugin.call.
	 */
	public int rc;
	public String msg;
	public String data;
}
