/*
 * Logs a staff user into the store-manager API and captures the PHP session cookie plus the
 * operator and store identifiers from the login reply. It then lists that store's orders still to
 * be delivered and fetches each one's details to fill in its code and preauthorized amount.
 * Credentials, cookie, identifiers, base URL and the transport switch all sit in static fields
 * shared by every instance. Credentials must be set with onSetLoginParms first, and onGetOrders
 * logs in again on each call before querying orders.
 */
package zenvifen.eurecartStoreManager;

import static zenvifen.BaseElvis.gson;
import static zenvifen.BaseElvis.logger;

import com.google.gson.JsonObject;
import zenvifen.eurecartStoreManager.models.EureCartSMLoginResponse;
import zenvifen.eurecartStoreManager.models.EureCartSMOrder;
import zenvifen.eurecartStoreManager.models.EureCartSMOrderDetailsResponse;
import zenvifen.eurecartStoreManager.models.EureCartSMOrdersResponse;
import zenvifen.http.HttpRequest;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EureCartSMClient {

    /**
     * These are set by a successful login parse and read by onGetOrders and setDefaultHeaders.
     * They persist across calls and instances until the next login overwrites them.
     */
    private static String OP_UUID = null;
    private static String OP_STORE_UUID = null;
    private static String PHPSESSID = null;
    /**
     * Picks ybExecute instead of execute for every request this class makes.
     */
    private static Boolean viaYB = false;
    private static String baseApiURL = "https://store-manager.example/api";
    private static String TOKEN = null;
    private static String USERNAME = null;
    private static String PASSWORD = null;


    public static void setBaseAPIUrl(String url){
        baseApiURL = url;
    }

    /**
     * Although this is an instance method, it changes the static switch and so affects all
     * instances.
     */
    public void useYB(Boolean use){
        viaYB = use;
    }

    public void onSetLoginParms(String username,String password){
        USERNAME = username;
        PASSWORD = password;
    }


    /**
     * Returns null when credentials are unset or the reply lacks records or objects. Otherwise it
     * returns the parsed reply and stores the operator and store identifiers. The status is only
     * logged here, so a non-success reply that still has objects returns non-null, and callers
     * must check the status themselves.
     */
    public EureCartSMLoginResponse onLogin(){

        System.setProperty("java.net.useSystemProxies", "true");

        if(USERNAME == null || PASSWORD == null){
            return null;
        }

        String response = null;
        HttpRequest apiRequest = new HttpRequest();
        // Headers are set first, so on a repeat login the cookie captured earlier is already sent,
        // because setDefaultHeaders reads the static fields.
        setDefaultHeaders(apiRequest);
        apiRequest.setTimeout(10000);
        apiRequest.setMethod("POST");
        apiRequest.setEndPoint((new StringBuilder()).append(baseApiURL).append(EureCartSMAPIURLs.LOGIN).toString());
        JsonObject loginBody = new JsonObject();
        loginBody.addProperty("Username", USERNAME);
        loginBody.addProperty("Password", PASSWORD);
        apiRequest.setRAWBody(loginBody.toString());

        EureCartSMLoginResponse parsed = null;

        if (viaYB) {
            response = apiRequest.ybExecute();
        } else {
            response = apiRequest.execute();
        }

        // keep the PHP session cookie for the following requests
        Map<String, List<String>> headers = null;
        headers = apiRequest.getResponseHeaders();
        if (headers != null) {
            for (Map.Entry<String, List<String>> entry : headers.entrySet()) {
                try {
                    if ("Set-Cookie".equalsIgnoreCase(entry.getKey())) {
                        // Only the first Set-Cookie value is scanned, split at semicolons. For
                        // "PHPSESSID=abc; path=/" the matches are "PHPSESSID=abc;" and " path=/",
                        // so the stored cookie keeps its trailing semicolon.
                        Pattern p = Pattern.compile("([^;]+);?");
                        Matcher m = p.matcher(entry.getValue().get(0));
                        while(m.find()) {
                            if(m.group().startsWith("PHPSESSID=")){
                                PHPSESSID = m.group();
                            }
                        }
                    }
                } catch (Exception e) {
                }
            }
        }

        try {
            parsed = gson.fromJson(response, EureCartSMLoginResponse.class);
            logger.info("Login: "+ parsed.records.status);
            logger.info("OP UUID: "+ parsed.records.objects.uuid);
            logger.info("OP STORE UUID: "+ parsed.records.objects.store);
            // Together with the cookie, these two identifiers enable the Cookie header in
            // setDefaultHeaders and form the orders path.
            OP_UUID = parsed.records.objects.uuid;
            OP_STORE_UUID = parsed.records.objects.store;
        } catch (Exception e) {
            logger.logException(e);
            return null;
        }

        return parsed;

    }

    /**
     * Returns null when login fails, when its status is not SUCCESS (ignoring case), or when the
     * orders reply cannot be walked. Otherwise it returns only the orders for which getDetails
     * returned true, and that list may be empty.
     */
    public ArrayList<EureCartSMOrder> onGetOrders(int timeout){

        ArrayList<EureCartSMOrder> foundOrders = new ArrayList<EureCartSMOrder>();

        String response = null;
        EureCartSMOrdersResponse parsed = null;
        EureCartSMLoginResponse loginResponse = null;
        // Logs in on every call, refreshing the cookie and the identifiers used to build the
        // orders path.
        loginResponse = onLogin();

        if(loginResponse == null){
            return null;
        }

        if(!"SUCCESS".equalsIgnoreCase(loginResponse.records.status)){
            return null;
        }

        logger.info(gson.toJson(loginResponse));

        HttpRequest apiRequest = new HttpRequest();
        setDefaultHeaders(apiRequest);
        apiRequest.setMethod("GET");
        apiRequest.setTimeout(timeout);
        apiRequest.setEndPoint((new StringBuilder()).append(baseApiURL).append(EureCartSMAPIURLs.getOrdersPath(OP_STORE_UUID,OP_UUID)).toString());

        if (viaYB) {
            response = apiRequest.ybExecute();
        } else {
            response = apiRequest.execute();
        }

        try {
            parsed = gson.fromJson(response, EureCartSMOrdersResponse.class);
            logger.info("Orders: "+ parsed.records.status);
            // Details are fetched one order at a time, each with its own request. A missing
            // orderLists makes the loop throw, and the whole call then returns null.
            for(EureCartSMOrder order:parsed.records.objects.orderLists){
                if(getDetails(order)){
                    foundOrders.add(order);
                }
            }
            logger.info(gson.toJson(parsed));
        } catch (Exception e) {
            return null;
        }

        return foundOrders;

    }

    public ArrayList<EureCartSMOrder> onGetOrders(){
        return onGetOrders(15000);
    }

    /**
     * Returns true only when the order ends with a non-null _ecmCode. As a side effect it fills
     * _ecmCode and, when present, _amount on the given order. Closed orders and orders without a
     * list uuid return false without sending any request.
     */
    public boolean getDetails(EureCartSMOrder order){
        try {

            // Only the text "1" marks the receipt closed; any other value, or null, lets the order
            // through.
            if (order.orderList.receiptClosed != null && "1".equalsIgnoreCase(order.orderList.receiptClosed)) {
                return false;
            }

            if (order.orderList.uuidOrderList == null) {
                return false;
            }

            String response = null;
            HttpRequest apiRequest = new HttpRequest();
            setDefaultHeaders(apiRequest);
            apiRequest.setMethod("GET");
            apiRequest.setTimeout(15000);
            apiRequest.setEndPoint((new StringBuilder()).append(baseApiURL).append(EureCartSMAPIURLs.getOrderDetailsPath(order.orderList.uuidOrderList)).toString());

            if (viaYB) {
                response = apiRequest.ybExecute();
            } else {
                response = apiRequest.execute();
            }

            // A null userShoppingList makes this throw, and the outer catch returns false.
            logger.info((new StringBuilder("ORDER ").append(order.userShoppingList.name).append(" DETAILS:")).toString());
            logger.info(response);

            EureCartSMOrderDetailsResponse parsed = gson.fromJson(response, EureCartSMOrderDetailsResponse.class);

            // Each optional field is read in its own try, so a missing nested object leaves that
            // field unchanged without aborting the other.
            try {
                if (parsed.records.objects.orderListQRCodeInfo.orderListOrderListQRCodeInfoFK != null) {
                    order._ecmCode = parsed.records.objects.orderListQRCodeInfo.orderListOrderListQRCodeInfoFK;
                }
            } catch (Exception e) {
            }

            try {
                // A missing or unparsable amount leaves _amount at its previous value, which is
                // zero for a freshly parsed order.
                if (parsed.records.objects.userBuyingHistory.preauthorizedAmount != null) {
                    // Converts a decimal amount to cents, rounded to the nearest cent; "12.34"
                    // gives 1234.
                    order._amount = Math.round(Float.parseFloat(parsed.records.objects.userBuyingHistory.preauthorizedAmount) * 100f);
                }
            } catch (Exception e) {
            }

            // _ecmCode may also hold a value set before this call, since it is only overwritten
            // here and never cleared.
            if (order._ecmCode != null) {
                return true;
            }

            return false;
        }catch (Exception e){
            return false;
        }
    }

    /**
     * Requests carry just the three fixed headers until a login has stored the cookie and both
     * identifiers; only then is the Cookie header added.
     */
    private void setDefaultHeaders(HttpRequest req){

        req.addHeader("User-Agent", "ElvisPOS EureCartSM Client");
        req.addHeader("Content-Type", "application/json;");
        req.addHeader("Accept", "*/*");

        if(PHPSESSID != null && OP_UUID != null  && OP_STORE_UUID != null){
            req.addHeader("Cookie", PHPSESSID);
        }
    }


}
