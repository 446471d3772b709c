package zenvifen;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Base class for plugins; the static helpers find a plugin class by name and call it through
 * reflection.
 */
public class ElvisPlugin {

	public boolean start() {
		return true;
	}
	
	public void stop() {}
	
	/**
	 * Returns a structured message
	 * @param rc return code
	 * @param msg return message
	 * @param data return data
	 * @return the message as JSON
	 */
	protected static String error(int rc, String msg, String data) {
		ElvisPluginResp r = new ElvisPluginResp();
		r.rc = rc;
		r.msg = msg;
		r.data = data;
		return BaseElvis.gson.toJson(r);
	}
	
	/**
	 * Returns a structured message with return code 0 and "OK"
	 * @param parms not used
	 * @return the message as JSON
	 */
	public static String exists(String parms) {
		// Any plugin that inherits this method answers the isAvailable check with rc 0.
		return error(0, "OK", "");
	}
	
	/**
	 * Checks if a plugin is installed and answers its exists method
	 * @param pluginName plugin name
	 * @return result
	 */
	public static boolean isAvailable(String pluginName) {
		//try to call the plugin exists method
		String s = call(pluginName, "exists", null);
		// call always returns JSON produced by error, or the plugin's own string, which must parse
		// as ElvisPluginResp.
		ElvisPluginResp r = BaseElvis.gson.fromJson(s, ElvisPluginResp.class);
		if (r.rc == 0) return true;
		else return false;
	}
	
	/**
	 * Invokes a method provided by a plugin.
	 * Plugins must have a class name in the format <PluginName>.Plugin
	 * @param pluginName plugin name
	 * @param method static method to invoke
	 * @param parms method parameter
	 * @return the method's result, or a structured error message
	 */
	public static String call(String pluginName, String method, String parms) {
		
		Class<?> cl, stringClass;
		try {
			// The plugin package name is joined with ".Plugin" to form the class name to load.
			cl = Class.forName(pluginName + ".Plugin");
		} catch (ClassNotFoundException e2) {
			BaseElvis.logger.logException(e2);
			return ElvisPlugin.error(-1, "Plugin not found", "");
		}
		try {
			stringClass = Class.forName("java.lang.String");
		} catch (ClassNotFoundException e2) {
			BaseElvis.logger.logException(e2);
			return ElvisPlugin.error(-2, "String class not found", "");
		}
		Class[] parmsArr = {stringClass};
		Method m;
		try {
			// Only public methods that take a single String are found.
			m = cl.getMethod(method, parmsArr);
		} catch (NoSuchMethodException | SecurityException e1) {
			BaseElvis.logger.logException(e1);
			return ElvisPlugin.error(-3, "Method not found", "");
		}
		try {
			// A null target means the method must be static, otherwise NullPointerException is
			// thrown and returned as rc -6.
			return (String) m.invoke(null, parms);
		} catch (IllegalAccessException e) {
			BaseElvis.logger.logException(e);
			return ElvisPlugin.error(-4, "Illegal access", "");
		} catch (IllegalArgumentException e) {
			BaseElvis.logger.logException(e);
			return ElvisPlugin.error(-5, "Illegal argument", "");
		} catch (NullPointerException e) {
			BaseElvis.logger.logException(e);
			return ElvisPlugin.error(-6, "Null pointer error", "");
		} catch (InvocationTargetException e) {
			BaseElvis.logger.logException(e);
			BaseElvis.logger.logThrowable(e.getTargetException());
			// The plugin's own exception is unwrapped, so its message is the one reported to the
			// caller.
			return ElvisPlugin.error(-7, "Invocation Target Exception: " + e.getTargetException().getMessage(), "");
		}

	}
}
