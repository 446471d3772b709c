package zenvifen.ditech;

import java.io.StringReader;

import org.apache.commons.lang3.StringEscapeUtils;
import org.dom4j.Document;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;

import zenvifen.BaseElvis;
import zenvifen.ditech.models.DiTechCard;
import zenvifen.ditech.models.DiTechPrenotazioni;
import zenvifen.ditech.models.DitechDigitalCouponBurnAnswer;
import zenvifen.ditech.models.DitechDigitalCouponCheckAnswer;
import zenvifen.ditech.models.DitechMessageNotify;
import zenvifen.http.HttpRequest;

/**
 * Card data and messages come from the fidelity JSON API (baseApiURL); coupons are emitted by the
 * JSON API at baseDCEmitApiURL and checked, unchecked and burned through XML-RPC calls at
 * baseDCRedeemApiURL. Settings are static, shared by every instance.
 */
public class DiTechFidelityClient {

	/**
	 * These must be set before the first request. Otherwise string concatenation puts "null" in
	 * front of the path.
	 */
	private static String baseApiURL = null;
	private static String baseDCEmitApiURL = null;
	private static String baseDCRedeemApiURL = null;
	/**
	 * Read by send() at call time, so changing it affects requests already being built.
	 */
	private static Boolean viaYB = false;
	private static int connTimeout = 0;

	public static void setBaseAPIUrl(String url) {
		BaseElvis.logger.info("Setting DiTech API URL to: " + url);
		baseApiURL = url;
	}

	public static void setbaseDCEmitApiUrl(String url) {
		baseDCEmitApiURL = url;
	}

	public static void setbaseDCRedeemApiUrl(String url) {
		baseDCRedeemApiURL = url;
	}

	public void useYB(boolean use) {
		viaYB = use;
	}

	public void setHttpConnTimeout(int _connTimeout) {
		connTimeout = _connTimeout;
	}

	/**
	 * Returns null for a null code or an answer that cannot be read; an unknown card comes back
	 * with CODE "404".
	 */
	public DiTechCard onGetCard(String fidelityCode, String storeId, String extSessionId) {
		if (fidelityCode == null) {
			return null;
		}
		HttpRequest apiRequest = newRequest("GET", baseApiURL + DiTechAPIURLs.GET_CARD, "application/json");
		apiRequest.addURLParm("card", fidelityCode);
		apiRequest.addURLParm("store", storeId);
		apiRequest.addURLParm("session", extSessionId);
		return fromJson(send(apiRequest), DiTechCard.class);
	}

	public DiTechPrenotazioni onGetPrenotazioni(String fidelityCode, String storeId, boolean history) {
		HttpRequest apiRequest = newRequest("GET", baseApiURL + DiTechAPIURLs.GET_PRENOTAZIONI, "application/json");
		apiRequest.addURLParm("card", fidelityCode);
		apiRequest.addURLParm("store", storeId);
		// Sent as "true" or "false".
		apiRequest.addURLParm("history", String.valueOf(history));
		return fromJson(send(apiRequest), DiTechPrenotazioni.class);
	}

	/**
	 * Tells the service that the card message with this GUID has been printed.
	 */
	public DitechMessageNotify onMessagePrinted(String guid) {
		HttpRequest apiRequest = newRequest("POST", baseApiURL + DiTechAPIURLs.POST_MESSAGE_NOTIFY, "application/json");
		apiRequest.addToBody("GUID", guid);
		return fromJson(send(apiRequest), DitechMessageNotify.class);
	}

	/**
	 * Returns the raw JSON answer (parsed by the caller), or null when the service did not answer.
	 */
	public String onEmitFixValueDigitalCoupons(String promoCode, int numOfCoupons, String fidelityCode, int storeId, int posId, int operatorId, int xactNo) {
		HttpRequest apiRequest = newRequest("POST", baseDCEmitApiURL + DiTechAPIURLs.EMIT_DIGITAL_COUPON_FIX_VALUE, "application/json");
		apiRequest.addToBody("PromoCode", promoCode);
		apiRequest.addToBody("NumCoupons", numOfCoupons);
		apiRequest.addToBody("CardCode", fidelityCode);
		apiRequest.addToBody("StoreId", storeId);
		apiRequest.addToBody("PosId", posId);
		apiRequest.addToBody("OperatorId", operatorId);
		apiRequest.addToBody("TransactionNumber", xactNo);
		// The answer is not parsed here. It is null only when the service gives no body.
		return send(apiRequest);
	}

	/**
	 * Check locks the coupon for this transaction; uncheck releases it; burn consumes it. Each
	 * returns the raw XML-RPC answer, read with processResponse / parseXmlRespBurn.
	 */
	public String onCheckFixValueDigitalCoupons(String couponCode, String fidelityCode, int storeId, int xactNo, int operatorId, int deviceId) {
		// The parameter order is positional in XML-RPC and must match what the remote method
		// expects.
		return xmlRpcCall(DiTechAPIURLs.CHECK_DIGITAL_COUPON_FIX_VALUE, couponCode, fidelityCode, storeId, xactNo, operatorId, deviceId);
	}

	public String onUncheckFixValueDigitalCoupons(String couponCode, String fidelityCode, int storeId, int xactNo, int operatorId, int deviceId, String promoCode) {
		// Same parameters as check, plus promoCode appended last.
		return xmlRpcCall(DiTechAPIURLs.UNCHECK_DIGITAL_COUPON_FIX_VALUE, couponCode, fidelityCode, storeId, xactNo, operatorId, deviceId, promoCode);
	}

	public String onBurnFixValueDigitalCoupon(String couponCode, String fidelityCode, int storeId, int xactNo, int operatorId, int posId) {
		return xmlRpcCall(DiTechAPIURLs.BURN_DIGITAL_COUPON_FIX_VALUE, couponCode, fidelityCode, storeId, xactNo, operatorId, posId);
	}

	public DitechDigitalCouponCheckAnswer processResponse(String response) {
		return fromXmlRpc(response, DitechDigitalCouponCheckAnswer.class);
	}

	public DitechDigitalCouponBurnAnswer parseXmlRespBurn(String response) {
		return fromXmlRpc(response, DitechDigitalCouponBurnAnswer.class);
	}

	/**
	 * The method name is the last segment of the path; ints go as <int>, everything else as <string>.
	 */
	private String xmlRpcCall(String path, Object... parms) {
		// For a path "a/b/Check" the methodName is "Check". A path without '/' gives index 0, so
		// the whole path is used.
		StringBuilder call = new StringBuilder("<?xml version=\"1.0\"?><methodCall><methodName>")
				.append(path.substring(path.lastIndexOf('/') + 1))
				.append("</methodName><params>");
		for (Object parm : parms) {
			call.append("<param><value>");
			// int arguments arrive autoboxed as Integer. Strings are XML-escaped, and a null
			// argument becomes the text "null".
			if (parm instanceof Integer)
				call.append("<int>").append(parm).append("</int>");
			else
				call.append("<string>").append(StringEscapeUtils.escapeXml(String.valueOf(parm))).append("</string>");
			call.append("</value></param>");
		}
		call.append("</params></methodCall>");
		HttpRequest apiRequest = newRequest("POST", baseDCRedeemApiURL + path, "text/xml");
		apiRequest.setRAWBody(call.toString());
		return send(apiRequest);
	}

	/**
	 * Copies each member of the answer struct into the public field of the same name; null when
	 * there is no answer or it is not XML.
	 */
	private <T> T fromXmlRpc(String response, Class<T> type) {
		if (response == null) {
			return null;
		}
		try {
			// Trimmed because text before the XML declaration makes the parser fail.
			Document doc = new SAXReader().read(new StringReader(response.trim()));
			// The target class needs a public no-argument constructor.
			T answer = type.getDeclaredConstructor().newInstance();
			// Members are selected at any depth, including nested structs. A later member with the
			// same name overwrites an earlier one.
			for (Node member : doc.selectNodes("//struct/member")) {
				try {
					// The value text includes any type wrapper, so
					// <value><string>0</string></value> gives "0". Target fields must be public
					// Strings. Any other field type throws, and the whole answer becomes null.
					type.getField(member.valueOf("name")).set(answer, member.valueOf("value").trim());
				} catch (NoSuchFieldException e) {
					// member not used by the POS
				}
			}
			return answer;
		} catch (Exception e) {
			BaseElvis.logger.warning("DiTech: unreadable XML answer: " + e.getMessage());
			return null;
		}
	}

	private <T> T fromJson(String response, Class<T> type) {
		try {
			// Gson returns null for a null or empty response, so callers get null either way.
			return BaseElvis.gson.fromJson(response, type);
		} catch (Exception e) {
			BaseElvis.logger.info("ERROR PARSING JSON!!!");
			return null;
		}
	}

	private HttpRequest newRequest(String method, String endpoint, String contentType) {
		HttpRequest apiRequest = new HttpRequest();
		apiRequest.addHeader("User-Agent", "ElvisPOS DiTech Fidelity Client");
		apiRequest.addHeader("Content-Type", contentType);
		apiRequest.addHeader("Accept", "*/*");
		apiRequest.setMethod(method);
		// The shared timeout is copied into each request when it is created.
		apiRequest.setTimeout(connTimeout);
		apiRequest.setEndPoint(endpoint);
		return apiRequest;
	}

	private String send(HttpRequest apiRequest) {
		if (viaYB)
			return apiRequest.ybExecute();
		return apiRequest.execute();
	}
}
