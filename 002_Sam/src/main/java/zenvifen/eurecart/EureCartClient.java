package zenvifen.eurecart;

import zenvifen.BaseElvis;
import zenvifen.eurecart.models.EureCartOrder;
import zenvifen.eurecart.models.EureCartSetPaidResponse;
import zenvifen.http.HttpRequest;

/**
 * Holds the e-commerce order being paid at the till and marks it paid on the shop service.
 */
public class EureCartClient {

	private static String baseApiURL = "https://shop.example/soap";

	public EureCartOrder currentOrder = null;

	public void cleanCurrentOrder() {
		currentOrder = null;
	}

	/**
	 * Returns null when there is no current order or the answer cannot be read.
	 */
	public EureCartSetPaidResponse onFinalizeCurrentOrder(String deviceId, String operator, String amount, String info1, String info2, String info3, String info4) {
		if (currentOrder == null) {
			return null;
		}
		HttpRequest apiRequest = new HttpRequest();
		apiRequest.addHeader("User-Agent", "ElvisPOS EureCart Client");
		apiRequest.addHeader("Content-Type", "application/json");
		apiRequest.addHeader("Accept", "*/*");
		apiRequest.setMethod("POST");
		apiRequest.setTimeout(15000);
		apiRequest.setEndPoint(baseApiURL + "/order/setPaid");
		apiRequest.addToBody("orderId", currentOrder.id);
		apiRequest.addToBody("deviceId", deviceId);
		apiRequest.addToBody("operator", operator);
		apiRequest.addToBody("amount", amount);
		apiRequest.addToBody("info1", info1);
		apiRequest.addToBody("info2", info2);
		apiRequest.addToBody("info3", info3);
		apiRequest.addToBody("info4", info4);
		try {
			return BaseElvis.gson.fromJson(apiRequest.execute(), EureCartSetPaidResponse.class);
		} catch (Exception e) {
			BaseElvis.logger.info("ERROR PARSING JSON!!!");
			return null;
		}
	}
}
