/*
 * Sends loyalty-card lookups and transaction records to an HTTP service and returns either a
 * parsed card or the raw response text. Each request gets the same default headers and a POST
 * method, then runs through `execute` or `ybExecute` depending on a flag. The base URL, that flag
 * and the lookup timeout are static fields, so they are shared by every instance, and a setter
 * called on one client changes all clients. A card lookup first queries the store's owner id
 * through `SendYB` and adds it to the query string when one is found.
 */
package zenvifen.amacraiFidelity;

import zenvifen.BaseElvis;
import zenvifen.SendYB;
import zenvifen.amacraiFidelity.models.AmacraiCard;
import zenvifen.http.HttpRequest;

public class AmacraiFidelityClient
{
    /**
     * Static and shared by all clients; setBaseAPIUrl ignores null, so a null never replaces the
     * current URL.
     */
    private static String baseApiURL ="http://10.9.12.77:4665";
    /**
     * Static, so useYB and setHttpConnTimeout on any instance change how every instance sends
     * requests.
     */
    private static Boolean viaYB = false;
    private static int connTimeout = 0;

    public static void setBaseAPIUrl(String url) {
        if(url != null){
            BaseElvis.logger.info("Setting Amacrai API URL to: " + url);
            AmacraiFidelityClient.baseApiURL = url;
        }
    }

    public void useYB(Boolean use)
    {
        viaYB = use;
    }

    public void setHttpConnTimeout(int _connTimeout)
    {
        connTimeout = _connTimeout;
    }

    public AmacraiCard onGetCard(String fidelityCode, int store) {

        if (fidelityCode == null) {
            return null;
        }

        String response = null;
        String requestURLParms = "";

        // getOwnerId runs its query on each call, so this branch queries twice when an owner
        // exists; an empty result means no owner, and the store parameter is dropped. Example:
        // code "123" with owner "A1" gives "?tessera=123&store=A1".
        if(!"".equalsIgnoreCase(getOwnerId(store))){
            requestURLParms = "?tessera=" + fidelityCode + "&store=" + getOwnerId(store);
        }else{
            requestURLParms = "?tessera=" + fidelityCode;
        }

        HttpRequest apiRequest = new HttpRequest();
        setDefaultHeaders(apiRequest);
        apiRequest.setMethod("POST");
        apiRequest.setTimeout(connTimeout);

        // The result is base + "/loyalty" + "/" + the query, so a slash always comes before the
        // "?".
        apiRequest.setEndPoint(baseApiURL + AmacraiAPIURLs.GET_CARD + "/" + requestURLParms);

        if (viaYB) {
            response = apiRequest.ybExecute();
        }else {
            response = apiRequest.execute();
        }

        try
        {
            // A null response throws inside this try and so returns null, the same as a body Gson
            // cannot parse.
            response = response.replace("\n", "").replace("\r", "");
            AmacraiCard card = BaseElvis.gson.fromJson(response, AmacraiCard.class);
            return card;
        }
        catch (Exception e)
        {
            BaseElvis.logger.info("ERROR PARSING JSON!!!");
            return null;
        }
    }



    public String onPostTransaction(String _storeId, String _deviceId, String _operatorId, int _xactType,
                                 String _xactNo, String _xactDate, int _xactTotal, String _cardNumber, int _creditAmount)
    {

        if (_cardNumber == null) {
            return null;
        }

        String response = null;

        HttpRequest apiRequest = new HttpRequest();
        setDefaultHeaders(apiRequest);
        apiRequest.setMethod("POST");
        // This call uses a fixed timeout of 500 rather than the configured connTimeout.
        apiRequest.setTimeout(500);

        apiRequest.setEndPoint(baseApiURL + AmacraiAPIURLs.POST_TRANSACTION);
        apiRequest.addToBody("storeId",_storeId);
        apiRequest.addToBody("deviceId",_deviceId);
        apiRequest.addToBody("operatorId",_operatorId);
        apiRequest.addToBody("xactType",_xactType);
        apiRequest.addToBody("xactNo",_xactNo);
        apiRequest.addToBody("xactDate",_xactDate);
        apiRequest.addToBody("xactTotal",_xactTotal);
        apiRequest.addToBody("cardNumber",_cardNumber);
        // Type 32 sends the amount as creditDeposit; every other type sends it as creditSpent.
        if(32==_xactType)
        {
            apiRequest.addToBody("creditDeposit",_creditAmount);
        }
        else
        {
            apiRequest.addToBody("creditSpent",_creditAmount);
        }

        if (viaYB) {
            response = apiRequest.ybExecute();
        }else {
            response = apiRequest.execute();
        }
        try
        {
            // The response is returned unparsed with line breaks removed; a null response is
            // caught and returns null.
            response = response.replace("\n", "").replace("\r", "");
            return response;
        }
        catch (Exception e)
        {
            BaseElvis.logger.info("ERROR PARSING JSON!!!");
            return null;
        }
    }

    private String getOwnerId(int store){

        String query = "SELECT sz_owner_id from system.store WHERE n0_store_id = " + store;
        BaseElvis.logger.info("EXECUTING: " + query);

        // Any result that isAueryResultOk rejects becomes the empty string, which onGetCard reads
        // as "no owner".
        String result = SendYB.execute(1009, query, null);
        if(BaseElvis.isQueryResultOk(result)){
            return result;
        }

        return "";
    }


    private void setDefaultHeaders(HttpRequest req) {
		req.addHeader("User-Agent", "ElvisPOS Amacrai Fidelity Client");
		req.addHeader("Content-Type", "application/json");
        req.addHeader("Accept", "*/*");
	}
}
