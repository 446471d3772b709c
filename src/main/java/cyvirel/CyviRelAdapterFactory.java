/*
 * Maps a server type name, case-insensitively, to an adapter built with that device's date and
 * date-time patterns, and throws CyviRelTypeUnknownException for any other name.
 */
package cyvirel;

import bratevex.CyviRelException;
import bratevex.CyviRelTypeUnknownException;

import veldevo.CyviRelAdapterEPSON;

import jallavo.CyviRelAdapterNCR;

public class CyviRelAdapterFactory {
	
	public IRTServerAdapter getAdapterInstance(String cyviRelType) throws CyviRelException {
		switch (cyviRelType.toUpperCase()) {
			case "EPSON":
				return new CyviRelAdapterEPSON("yyyyMMdd","yyyyMMdd'T'HHmmss");
			case "NCR":
				return new CyviRelAdapterNCR("dd/MM/yyyy","dd/MM/yyyy HH:mm");
			default:
				throw new CyviRelTypeUnknownException("Server type %s unknown. Check your configuration.",cyviRelType);
		}
	}
}
