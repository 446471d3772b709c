/*
 * Looks up a loyalty card over HTTP. onGetCard appends the card path and code to the base URL,
 * sends the request directly or through ybExecute, and parses the JSON reply into TradelinkCard.
 * All settings are static fields, so setBaseAPIUrl, useYB and setHttpConnTimeout affect every
 * instance and take effect on the next lookup.
 */
package zenvifen.tradelinkFidelity;

import zenvifen.BaseElvis;
import zenvifen.http.HttpRequest;
import zenvifen.tradelinkFidelity.models.TradelinkCard;

public class TradelinkFidelityClient {

	private static String baseApiURL = "http://loyalty-service.example/brmservices/webenquiry";
	private static Boolean viaYB = false;
	private static int connTimeout = 0;

	public static void setBaseAPIUrl(String url) {
		baseApiURL = url;
	}

	/**
	 * An instance method that writes a static field, so it switches every client, not just this
	 * one.
	 */
	public void useYB(Boolean use) {
		viaYB = use;
	}

	public void setHttpConnTimeout(int _connTimeout) {
		connTimeout = _connTimeout;
	}

	public TradelinkCard onGetCard(String fidelityCode) {
		if (fidelityCode == null) {
			return null;
		}

		String response = null;
		HttpRequest apiRequest = new HttpRequest();
		setDefaultHeaders(apiRequest);
		apiRequest.setTimeout(connTimeout);
		apiRequest.setEndPoint(new StringBuilder()
				.append(baseApiURL)
				.append(TradelinkAPIURLs.GET_CARD)
				.append("/")
				.append(fidelityCode)
				.toString());

		if (viaYB)
			response = apiRequest.ybExecute();
		else
			response = apiRequest.execute();

		// Any parse failure yields null, just as a null code does at the start.
		try {
			return BaseElvis.gson.fromJson(response, TradelinkCard.class);
		} catch (Exception e) {
			return null;
		}
	}

	private void setDefaultHeaders(HttpRequest req) {
		req.addHeader("User-Agent", "ElvisPOS Tradelink Fidelity Client");
		req.addHeader("Content-Type", "application/json");
		req.addHeader("Accept", "*/*");
	}
}
