/*
 * Callback taking a BaseElvis instance and a wait flag, returning nothing.
 */
package zenvifen;

public interface YBWaitCallBack {
	public void execute(BaseElvis ws, boolean wait);
}
