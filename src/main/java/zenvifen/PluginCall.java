/*
 * Packs a plugin name, method name and parameter string into an ElvisPluginCall, turns it into
 * JSON with the shared Gson instance, sends it through SendYB with code 1007 and returns the
 * reply. local and remote differ only in the remote flag.
 */
package zenvifen;

/**
 * Calls plugin methods 
 */

public class PluginCall {

    private static String call (BaseElvis ws, String plugin, String method, String parms, boolean remote) {

        ElvisPluginCall c = new ElvisPluginCall();
        c.remote = remote;
        c.plugin = plugin;
        c.method = method;
        c.parms = parms;

        String text = BaseElvis.gson.toJson(c);

        return SendYB.execute(1007, text, ws);

        
    }

    public static String local (BaseElvis ws, String plugin, String method, String parms) {
        return call (ws, plugin, method, parms, false);
    }

    public static String remote (BaseElvis ws, String plugin, String method, String parms) {
        return call (ws, plugin, method, parms, true);
    }

}
