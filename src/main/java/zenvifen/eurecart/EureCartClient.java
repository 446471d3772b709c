package zenvifen.eurecart;

import zenvifen.BaseElvis;
import zenvifen.eurecart.models.EureCartOrder;
import zenvifen.eurecart.models.EureCartSetPaidResponse;
import zenvifen.http.HttpRequest;

/**
 * Loads the e-commerce order being paid at the till and marks it paid on the shop service. The
 * service's URL, the YB route and the timeout are SAM's settings, shared by every instance.
 */
public class EureCartClient {

	/**
	 * Static, so setting it changes the endpoint for every instance. currentOrder, by contrast,
	 * belongs to each instance.
	 */
	private static String baseApiURL = null;
	private static boolean viaYB = false;
	/**
	 * Used only by setPaid. onGetOrder takes its own timeout on each call.
	 */
	private static int connTimeout = 15000;

	/**
	 * Set only by a successful onGetOrder. Finalizing does not clear it.
	 */
	public EureCartOrder currentOrder = null;

	public static void setBaseAPIUrl(String url) {
		baseApiURL = url;
	}

	public void useYB(boolean use) {
		viaYB = use;
	}

	public void setHttpConnTimeout(int _connTimeout) {
		connTimeout = _connTimeout;
	}

	public void cleanCurrentOrder() {
		currentOrder = null;
	}

	/**
	 * Makes the order with this number the current order; returns null, leaving the current order
	 * as it was, when the service does not answer with an order.
	 */
	public EureCartOrder onGetOrder(String orderNumber, int timeout) {
		// Uses the caller's timeout, not the shared one.
		HttpRequest apiRequest = newRequest("GET", "/order", timeout);
		apiRequest.addURLParm("code", orderNumber);
		EureCartOrder order = fromJson(apiRequest, EureCartOrder.class);
		// An answer without an items list is not treated as an order.
		if (order == null || order.items == null)
			return null;
		return currentOrder = order;
	}

	/**
	 * Returns null when there is no current order or the answer cannot be read.
	 */
	public EureCartSetPaidResponse onFinalizeCurrentOrder(String deviceId, String operator, String amount, String info1, String info2, String info3, String info4) {
		// onGetOrder must have succeeded first. Calling this twice sends the same orderId again.
		if (currentOrder == null) {
			return null;
		}
		HttpRequest apiRequest = newRequest("POST", "/order/setPaid", connTimeout);
		apiRequest.addToBody("orderId", currentOrder.id);
		apiRequest.addToBody("deviceId", deviceId);
		apiRequest.addToBody("operator", operator);
		apiRequest.addToBody("amount", amount);
		apiRequest.addToBody("info1", info1);
		apiRequest.addToBody("info2", info2);
		apiRequest.addToBody("info3", info3);
		apiRequest.addToBody("info4", info4);
		return fromJson(apiRequest, EureCartSetPaidResponse.class);
	}

	private HttpRequest newRequest(String method, String path, int timeout) {
		HttpRequest apiRequest = new HttpRequest();
		apiRequest.addHeader("User-Agent", "ElvisPOS EureCart Client");
		apiRequest.addHeader("Content-Type", "application/json");
		apiRequest.addHeader("Accept", "*/*");
		apiRequest.setMethod(method);
		apiRequest.setTimeout(timeout);
		apiRequest.setEndPoint(baseApiURL + path);
		return apiRequest;
	}

	private <T> T fromJson(HttpRequest apiRequest, Class<T> type) {
		try {
			// The route is chosen when the request is sent. Transport exceptions also end in the
			// catch and yield null.
			return BaseElvis.gson.fromJson(viaYB ? apiRequest.ybExecute() : apiRequest.execute(), type);
		} catch (Exception e) {
			BaseElvis.logger.info("ERROR PARSING JSON!!!");
			return null;
		}
	}
}
