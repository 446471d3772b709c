/*
 * Static entry points reached by `JhimRunner`'s reflective dispatch when Object is "Lock"; each
 * forwards to the shared jLock.
 */
package jhim;

import argo.jdom.JsonRootNode;

public class Lock {
	public static JhimRunner getActiveClient() {
		return jLock.getActiveClient();
	}

	public static void get(JsonRootNode jsonNode, JhimRunner client) {
		jLock.get(jsonNode, client);
	}

	public static void release(JsonRootNode jsonNode, JhimRunner client) {
		jLock.release(jsonNode, client);
	}

	public static void releaseIfOwned(JhimRunner client) {
		jLock.releaseIfOwned(client);
	}
}
