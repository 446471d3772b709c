/*
 * Holds the kiosk and cell Sam_2 sessions registered under one token in SamMain.kioskMap; the
 * static lookups return one side, or null when the token has no pair.
 */
package Sam;

public class SamPair {
	private Sam_2 kiosk;
	private Sam_2 cell;

	public SamPair(Sam_2 k, Sam_2 c) {

		this.kiosk = k;
		this.cell = c;
	}

	public Sam_2 getKiosk() {
		return kiosk;
	}

	public void setKiosk(Sam_2 kiosk) {
		this.kiosk = kiosk;
	}

	public Sam_2 getCell() {
		return cell;
	}

	public void setCell(Sam_2 cell) {
		this.cell = cell;
	}

	static Sam_2 getKiosk(String token) {
		SamPair sp = SamMain.kioskMap.get(token);
		if (sp == null)
			return null;
		return sp.getKiosk();
	}

	static Sam_2 getCell(String token) {
		SamPair sp = SamMain.kioskMap.get(token);
		if (sp == null)
			return null;
		return sp.getCell();
	}
}
