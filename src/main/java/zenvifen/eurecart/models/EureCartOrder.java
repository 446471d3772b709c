/*
 * Holds an order's header fields and items. It maps the raw order-type, status and payment-module
 * codes to readable labels, falling back to false or "UNKNOWN" for any code not listed.
 */
package zenvifen.eurecart.models;

import java.util.ArrayList;

public class EureCartOrder{
    public int id;
    public int contabilizzato;
    public String deliveryDate;
    public String tipOrdCli;
    public String storeAcquisto;
    public String status;
    public String userCodTessera;
    public int totalIncTax;
    public int totalPreAllocated;

    public boolean isStoreDelivery(){
        try {
            // The match ignores case, so "hd" and "or" count too, and a null tipOrdCli simply
            // gives false.
            return "OR".equalsIgnoreCase(tipOrdCli);
        }catch(Exception e){
            return false;
        }
    }

    public boolean isHomeDelivery(){
        try {
            return "HD".equalsIgnoreCase(tipOrdCli);
        }catch(Exception e){
            return false;
        }
    }

    public String getStatus(){
        try{
            // Switching on a null status throws NullPointerException, which the catch turns into
            // "UNKNOWN". For example, "15" gives "IN_DELIVERY" and "12" gives "UNKNOWN".
            switch(this.status){
                case "15":
                    return "IN_DELIVERY";
                case "11":
                    return "PAYMENT_PENDING";
                default:
                    return "UNKNOWN";
            }
        }catch(Exception e){
            return "UNKNOWN";
        }
    }

    public String paymentModuleCode;

    public String getPaymentMode(){

        try{
            // Unlike the order type, these codes match case-sensitively, so "CCO" falls through to
            // "UNKNOWN". A null code throws, and the catch also yields "UNKNOWN".
            switch(this.paymentModuleCode){
                case "cco":
                    return "CONAD_CARD";
                case "xpy":
                    return "CREDIT_CARD_XPY";
                case "mps":
                    return "CREDIT_CARD_MPS";
                case "cod":
                    return "CASH_ON_DELIVERY";
                default:
                    return "UNKNOWN";
            }
        }catch(Exception e){
            return "UNKNOWN";
        }

    }

    public ArrayList<EureCartItem> items;
}
