/*
 * Declares a callback that receives a JSON string together with a MainElvis.
 */
package jwebsocket;

import zenvifen.MainElvis;

public interface Monitor {
 
	void mirrorGui(String json,MainElvis ws);
}
