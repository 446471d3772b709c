/*
 * Builds the relative API paths that the store-manager client appends to its base URL: a fixed
 * login path, an order list per store and staff member, and one order's details.
 */
package zenvifen.eurecartStoreManager;

class EureCartSMAPIURLs {
    static String LOGIN = "/v1/auth/login/staff";
    /**
     * Arguments are appended unescaped, and a null argument becomes the text "null" in the path.
     */
    static String getOrdersPath(String storeUuid,String opUuid){
        return (new StringBuilder("/v1/store/orderlist/store/").append(storeUuid).append("/staff/")
                .append(opUuid).append("/macrostatus/DaConsegnare")).toString();
    }

    static String getOrderDetailsPath(String orderUuid){
        return (new StringBuilder("/v1/store/orderlist/").append(orderUuid).append("/details")).toString();
    }

}
