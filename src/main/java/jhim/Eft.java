/*
 * Bridges JSON commands to a payment-terminal driver chosen at run time. Init loads the driver
 * class named in the configuration by reflection and opens it with the shared callback, retrying
 * once after an abort and close. Each static handler reads its fields from the "parms" node of the
 * root JSON and calls the matching driver method on the shared static instance. Driver failures
 * are either only logged or sent back as an error response through the same callback. The callback
 * must exist (built by the constructor) and Init must have run before any handler, or calls reach
 * null references.
 */
package jhim;

import argo.jdom.JsonNode;
import argo.jdom.JsonRootNode;

import eft.EftTermIF;
import eft.PanResult;

import zenvifen.BaseElvis;

import java.io.IOException;

public class Eft extends PosDevice {

    /**
     * Driver instance created by Init and used by every handler except ReprintUPBBilling; it stays
     * null if the class lookup or instantiation in Init fails.
     */
    public static EftTermIF eftterm;
    /**
     * Set to true at the end of Init whether or not either open attempt succeeded, so it records
     * that Init ran, not that the terminal link is up.
     */
    static boolean init = false;
    /**
     * Last transaction number seen by Payment; a different incoming number clears the billing
     * memorized in the callback. Starting at -1 means a request with no transaction number does
     * not reset on the first call.
     */
    static int lastXactNumber = -1;
    /**
     * Shared callback passed to the driver on open and used by handlers to report errors; it is
     * assigned only in the constructor.
     */
    static MyCallback cb;
    /**
     * Read here only, as the last argument of both paper meal voucher calls; it starts at -1.
     */
    static long _mealVoucherProgressive = -1;

    /**
     * Each construction replaces the shared static callback, so later error responses go through
     * the newest instance.
     */
    public Eft() {
        BaseElvis.logger.info("##EFT Invoke Constructor");
        cb = new MyCallback();

        BaseElvis.logger.info("##EFT initilize call back");
    }

    /**
     * The root and runner arguments are not read; every setting comes from the global
     * configuration.
     */
    public static void Init(JsonRootNode root, JhimRunner runner) {

        String address = Jhim.jhimCfg.getEftAddress();
        int port = Jhim.jhimCfg.getEftPort();
        int termid = Jhim.jhimCfg.getEftTermid();
        int regid = Jhim.jhimCfg.getEftRegid();
        String eftType = Jhim.jhimCfg.getEftType();

        BaseElvis.logger.info("##EFT Initialize " + "Ip address or Serial port: [" + address + "]  " + "ip Port or Baud rate: [" + port + "] "
                + "termid: [" + termid + "] regid: ["
                + regid + "] " + "eftDriverClass: [" + eftType + "]");

        try {
            // The configured type must be a fully qualified class name with an accessible
            // no-argument constructor; on lookup or instantiation failure the method logs and
            // returns before open, leaving init false.
            @SuppressWarnings("rawtypes")
            Class clazz = Class.forName(eftType);
            eftterm = (EftTermIF) clazz.newInstance();
        } catch (InstantiationException | IllegalAccessException | ClassNotFoundException e) {
            BaseElvis.logger.logException(e);
            return;
        }

        try {
            BaseElvis.logger.info("Eft.Init OPEN communication with client...");
            // Opening hands the driver the shared callback, so the constructor must already have
            // run or the driver receives null.
            eftterm.open(cb, address, port, termid, regid);
        } catch (IOException e1) {
            Jhim.logException(e1);

            // ReOpen Session
            BaseElvis.logger.severe("Eft.Init failed OPEN communication with client. Try Abort");
            // Abort and Close catch their own IOExceptions, so the second open attempt is always
            // reached after a first failure; a second failure is only logged.
            Abort(null, null);
            BaseElvis.logger.warning("Eft.Init Try Close ...");
            Close(null, null);
            try {
                BaseElvis.logger.warning("Eft.Init Try again OPEN communication with client ...");
                eftterm.open(cb, address, port, termid, regid);
            } catch (IOException e) {
                Jhim.logException(e);
                BaseElvis.logger.severe("Eft.Init OPEN communication failed again. Leave it!");
            }
        }

        init = true;
    }

    /**
     * A missing or non-integer "amount", or a missing "parms", throws before the driver is called
     * and is not caught here.
     */
    public static void GiftCardActivation(JsonRootNode root,
            JhimRunner runner) {
        int amount = 0;
        String code = null;
        String serialNo = null;

        JsonNode jsonParms = root.getNode("parms");
        amount = Integer.parseInt(jsonParms
                .getNumberValue("amount"));
        code = jsonParms.getStringValue("code");
        serialNo = jsonParms
                .getStringValue("serialNo");

        try {
            eftterm.GiftCardActivation(amount, code,
                    serialNo);
        } catch (IOException e) {
            Jhim.logger.severe("###### Error occurred: " + e.getMessage());
            // Driver IO errors are turned into a response with -1 as first argument and the
            // exception message as second, so the caller gets a reply through the normal result
            // path rather than none.
            cb.response(-1, e.getMessage(), null, "1", null, null, -1, null,
                    null, 0, 0);
        }
    }

    /**
     * Same parameter handling and error reporting as gift card activation, on the prepaid driver
     * call.
     */
    public static void PrepaidCardActivation(JsonRootNode root,
            JhimRunner runner) {
        int amount = 0;
        String code = null;
        String serialNo = null;

        JsonNode jsonParms = root.getNode("parms");
        amount = Integer.parseInt(jsonParms
                .getNumberValue("amount"));
        code = jsonParms.getStringValue("code");
        serialNo = jsonParms
                .getStringValue("serialNo");

        try {
            eftterm.PrepaidCardActivation(amount, code,
                    serialNo);
        } catch (IOException e) {
            Jhim.logger.severe("###### Error occurred: " + e.getMessage());
            cb.response(-1, e.getMessage(), null, "1", null, null, -1, null,
                    null, 0, 0);
        }
    }

    /**
     * Only "serialNo" is required; an IO failure is reported through the callback like the
     * activations.
     */
    public static void PrepaidCardBalance(JsonRootNode root,
            JhimRunner runner) {

        String serialNo = null;

        JsonNode jsonParms = root.getNode("parms");
        serialNo = jsonParms
                .getStringValue("serialNo");

        try {
            eftterm.PrepaidCardBalance(serialNo);
        } catch (IOException e) {
            Jhim.logger.severe("###### Error occurred: " + e.getMessage());
            cb.response(-1, e.getMessage(), null, "1", null, null, -1, null,
                    null, 0, 0);
        }
    }

    /**
     * Same required fields as the card activations; no field here is optional.
     */
    public static void MobileCreditActivation(JsonRootNode root,
            JhimRunner runner) {
        int amount = 0;
        String code = null;
        String serialNo = null;

        JsonNode jsonParms = root.getNode("parms");
        amount = Integer.parseInt(jsonParms
                .getNumberValue("amount"));
        code = jsonParms.getStringValue("code");
        serialNo = jsonParms
                .getStringValue("serialNo");

        try {
            eftterm.MobileCreditActivation(amount, code, serialNo);
        } catch (IOException e) {
            Jhim.logger.severe("###### Error occurred: " + e.getMessage());
            cb.response(-1, e.getMessage(), null, "1", null, null, -1, null,
                    null, 0, 0);
        }
    }

    /**
     * "Amount" is the only field required for every driver type; the configured driver class then
     * picks one of four branches, each reading its own extra fields.
     */
    public static void Payment(JsonRootNode root, JhimRunner runner) {
        int amt = 0;
        // -1 stands for no cash back; only a value above zero selects the cash-back call, so 0
        // gives a plain payment.
        int cashBackAmount = -1;
        String paymentType = null;
        String serialNo = null;
        int cardType = -1;
        int discountableAmt = -1;
        int discountLimit = -1;
        int xactNumber = -1;
        Boolean isCeliachia = false;
        
        JsonNode jsonParms = root.getNode("parms");
        amt = Integer.parseInt(jsonParms
                .getNumberValue("Amount"));
        
        // Optional fields: any failure, missing or malformed, leaves the default in place
        // silently.
        try{
        	cashBackAmount = Integer.parseInt(jsonParms
            .getNumberValue("CashBackAmount"));    
        }catch(Exception e) {}
        
        try {
        	paymentType = jsonParms
                    .getStringValue("PaymentType");	
        }catch(Exception e) {}
        
        try{
        	serialNo = jsonParms
                    .getStringValue("SerialNo");	
        }catch(Exception e) {}
        
        
        // All three extra fields are read in one try, so the first missing one skips the rest.
        // NumberFormatException is an IllegalArgumentException and is caught too; the catch resets
        // card type and discountable amount even if they parsed, but keeps whatever transaction
        // number was parsed.
        if ("eft.EftTerm88".equalsIgnoreCase(Jhim.jhimCfg.getEftType())) {

            try {
                String tmp = jsonParms
                        .getNumberValue("CardType");
                cardType = Integer.parseInt(tmp);
                tmp = jsonParms
                        .getNumberValue("DiscountableAmt");
                discountableAmt = Integer.parseInt(tmp);
                tmp = jsonParms
                        .getNumberValue("TransactionNumber");
                xactNumber = Integer.parseInt(tmp);
            } catch (IllegalArgumentException ie) {
                cardType = -1;
                discountableAmt = -1;
            }

            // This branch clears memorized billing before sending the payment. Example: last
            // number 41, request 42 sets it to 42 and resets; a repeated 42 keeps the billing.
            if (xactNumber != lastXactNumber) {
                lastXactNumber = xactNumber;
                cb.resetLastBilling();
            }

            try {
                eftterm.Payment88(amt, cardType,
                        discountableAmt);

            } catch (IOException e) {
                Jhim.logger.severe("###### Error occurred: " + e.getMessage());
                // Unlike the EPTS and default branches, an IO failure here becomes a callback
                // error response carrying the card type.
                cb.response(-1, e.getMessage(), null, "1", null, null,
                        cardType, null, null, 0, 0);
            }
        } else if ("eft.EftArgentea".equalsIgnoreCase(Jhim.jhimCfg.getEftType())) {

            // "Amount" is parsed a second time here; fields are read in one try, so if "Xact" is
            // missing, "PosId" and "IsBpe" also keep their defaults of -1 and false.
            int amount = -1;
            int xact = -1;
            int posId = -1;
            boolean isBpe = false;
            
            try{
	            String tmp = jsonParms.getNumberValue("Amount");
	            amount = Integer.parseInt(tmp);
	            tmp = jsonParms.getNumberValue("Xact");
	            xact = Integer.parseInt(tmp);
	            tmp = jsonParms.getNumberValue("PosId");
	            posId = Integer.parseInt(tmp);
	            isBpe = jsonParms.getBooleanValue("IsBpe");
            }catch (IllegalArgumentException ie) {}
            
            try {
            	// A PaymentType matching none of the three cases makes no driver call and sends no
            	// response.
            	if(paymentType != null) {
            		switch(paymentType) {
            			case "SATISPAY": {
            				// Failures inside SATISPAY and COVERFLEX, including a missing
            				// MaxAmountBPE, are passed on to the outer catch, which sends an
            				// error response through the callback.
            				try {
            					int maxAmountEMV = Integer.parseInt(jsonParms.getNumberValue("MaxAmountBPE"));
            					eftterm.PaymentSatispay(amount, maxAmountEMV, xact, posId, isBpe);
            				}catch(Exception e) { throw e; }
            				break;
            			}
            			case "COVERFLEX": {
            				try {
            					int maxAmountEMV = Integer.parseInt(jsonParms.getNumberValue("MaxAmountBPE"));
            					eftterm.PaymentCoverflex(amount, maxAmountEMV, xact, posId, isBpe);
            				}catch(Exception e) { throw e; }
            				break;
            			}
            			case "GIFTCARD": {
            				// Serial number may be null here when "SerialNo" was absent, since its
            				// read failure was swallowed above.
            				eftterm.PrepaidCardPayment(amount, serialNo);
            				break;
            			}
            		}
            	}else {
            		// With no PaymentType the plain payment is sent with the transaction and POS
            		// id as parsed or defaulted.
            		eftterm.PaymentArgentea(amount, xact, posId, isBpe);
            	}
          }catch(Exception e) {
        	  // Catching Exception rather than IOException makes parse errors from the nested
        	  // cases end in an error response too; card type is always -1 in this branch.
        	  BaseElvis.logger.logException(e);
        	  Jhim.logger.severe("###### Error occurred: " + e.getMessage());
              cb.response(-1, e.getMessage(), null, "1", null, null,
                      cardType, null, null, 0, 0); 
          }
            
        } else if ("eft.EftTermEPTS".equalsIgnoreCase(Jhim.jhimCfg.getEftType())) {

            String tmp;
            
            // check parameter isCeliachia
            try {
            	// Each EPTS field is parsed in its own try, so one missing field only falls back
            	// to its own default and leaves the others read.
            	isCeliachia = jsonParms
                        .getBooleanValue("IsCeliachia");
                
            	Jhim.logger.info("IsCeliachia paramenter found with value " + isCeliachia);
                        
            } catch (IllegalArgumentException ie) {
                Jhim.logger.severe("###### Error occurred parsing isCeliachia keyword: " + ie.getMessage());
                isCeliachia = false;
            }
            
            // check parameter transaction number
            try {
            	tmp = jsonParms
                        .getNumberValue("Xact");
                
                xactNumber = Integer.parseInt(tmp);
                        
            } catch (IllegalArgumentException ie) {
                Jhim.logger.severe("###### Error occurred parsing Xact keyword: " + ie.getMessage());
                xactNumber = -1;
            }
            
            
            // check parameter DiscountableAmt
            try {
            	tmp = jsonParms
                        .getNumberValue("DiscountableAmt");
                
                discountableAmt = Integer.parseInt(tmp);
                        
            } catch (IllegalArgumentException ie) {
                Jhim.logger.severe("###### Error occurred parsing DiscountableAmt keyword: " + ie.getMessage());
                discountableAmt = -1;
            }
            
            // check parameter DiscountLimit
            try {
            	tmp = jsonParms
                        .getNumberValue("DiscountLimit");
                
                discountLimit = Integer.parseInt(tmp);
                        
            } catch (IllegalArgumentException ie) {
                Jhim.logger.severe("###### Error occurred parsing discountLimit keyword: " + ie.getMessage());
                discountLimit = -1;
            }
            
            // Either discount field being present selects the discount-card call, which takes
            // precedence over celiachia and cash back. Example: DiscountLimit 500 with no
            // DiscountableAmt calls PaymentConadCard(amt, -1, 500).
            if(discountLimit != -1 || discountableAmt != -1) {
            	// perform conad card payment
            	try {
            		
                    eftterm.PaymentConadCard(amt, discountableAmt, discountLimit);
                    
                } catch (IOException e) {
                    // In the EPTS branch IO errors are only logged; no response is sent through
                    // the callback.
                    Jhim.logException(e);
                }
            }else {
            
	            // POS and payment request
	            if (isCeliachia == true) {
	                // call celiachia payment
	                try {
	                    // The transaction number may be -1 if "Xact" was missing.
	                    eftterm.PaymentCeliachia(amt, xactNumber);
	                } catch (IOException e) {
	                    Jhim.logException(e);
	                }
	            } else {
	                // call payment, with cash back if requested
	                try {
	                	if(cashBackAmount > 0)	eftterm.CashBackPayment(amt, cashBackAmount);
	                    else eftterm.Payment(amt);
	                    
	                } catch (IOException e) {
	                    Jhim.logException(e);
	                }
	            }
            }

            // a new transaction is about to start
            if (xactNumber != lastXactNumber) {
                lastXactNumber = xactNumber;
                cb.resetLastBilling();
            }

        } else {

            // call payment, with cash back if requested
            try {
            	// Any other driver type uses only Amount and CashBackAmount; IO errors are only
            	// logged.
            	if(cashBackAmount > 0)	eftterm.CashBackPayment(amt, cashBackAmount);
                else eftterm.Payment(amt);

            } catch (IOException e) {
                Jhim.logException(e);
            }
        }
    }

    /**
     * Both fields are optional at parse time, but a missing or malformed amount still stops the
     * refund below.
     */
    public static void Refund(JsonRootNode root, JhimRunner runner) {
        int amount = -1;
        String type = null;

        JsonNode jsonParms = root.getNode("parms");
        
        try{
        	amount = Integer.parseInt(jsonParms
                .getNumberValue("Amount"));
        }catch(Exception e) {}
        
        try{
        	type = jsonParms
                    .getStringValue("Type");
        }catch(Exception e) {}

        // Call refund
        try {
        	
        	// The -1 sentinel cannot be told apart from a literal -1 amount, so both are rejected;
        	// the exception is logged and no driver call is made.
        	if(amount == -1)
        		throw new Exception("Invalid amount");
        	
        	// A switch on a null string throws, so null is mapped to an empty string and falls
        	// through to the standard refund.
        	switch(type == null ? "" : type) {
        		case "EMV":
        			eftterm.RefundEMV(amount);	
        			// The return skips the standard refund below; any type other than "EMV" ends
        			// up there.
        			return;
        	}
        	
            eftterm.Refund(amount);

        } catch (Exception e) {
            Jhim.logException(e);
        }
    }

    /**
     * Takes no parameters; like PPinit, Totals and PosStatus below, IO failures are only logged
     * and no error response reaches the caller.
     */
    public static void Void(JsonRootNode root, JhimRunner runner) {

        // Call Void
        try {
            eftterm.Void();

        } catch (IOException e) {
            Jhim.logException(e);
        }
    }

    public static void PPinit(JsonRootNode root, JhimRunner runner) {

        // Call PPinit
        try {
            eftterm.PPinit();

        } catch (IOException e) {
            Jhim.logException(e);
        }
    }

    public static void Totals(JsonRootNode root, JhimRunner runner) {

        // reprint totals
        try {
            eftterm.Totals();

        } catch (IOException e) {
            Jhim.logException(e);
        }
    }

    public static void PosStatus(JsonRootNode root, JhimRunner runner) {
        // query POS status
        try {
            eftterm.PosStatus();

        } catch (IOException e) {
            Jhim.logException(e);
        }
    }

    /**
     * Enabling and disabling share one driver method, differing only in the boolean passed.
     */
    public static void EnableBilling(JsonRootNode root, JhimRunner runner) {

        try {
            eftterm.EnableBilling(true);

        } catch (IOException e) {
            Jhim.logException(e);
        }
    }

    public static void DisableBilling(JsonRootNode root, JhimRunner runner) {

        try {
            eftterm.EnableBilling(false);

        } catch (IOException e) {
            Jhim.logException(e);
        }
    }

    public static void ReprintBilling(JsonRootNode root, JhimRunner runner) {
        boolean askToEFTPos = false;

        // Reading "parms" sits inside the try as well, so a missing parms node or missing
        // AskBilling both fall back to reprinting the memorized billing.
        try {
            JsonNode jsonParms = root.getNode("parms");
            askToEFTPos = jsonParms
                    .getBooleanValue("AskBilling");
            BaseElvis.logger.info("AskBilling value " + askToEFTPos);
        } catch (IllegalArgumentException ie) {
            askToEFTPos = false;
            BaseElvis.logger.info("Method called without parameters assume reprint of memorized billing");
        }

        // For this driver type the terminal is never asked, whatever AskBilling says.
        if ("eft.EftTerm88".equalsIgnoreCase(Jhim.jhimCfg.getEftType())) {
            askToEFTPos = false;
            BaseElvis.logger.info("EFTProtocol88 supports reprint of memorized billing ONLY! Do not ask to EFTPos");
        }

        if (askToEFTPos == true) {
            try {
                BaseElvis.logger.info("Asking last available billing to EFT POS");
                eftterm.askLastBilling();
                // The return is reached only on success; if the request throws, control falls
                // through to the memorized reprint as a fallback.
                return;
            } catch (IOException e) {
                Jhim.logException(e);
            }
        }

        // Reprints whatever the callback has memorized, which Payment clears whenever the
        // transaction number changes.
        cb.reprintBilling();
    }

    public static void ReprintUPBBilling(JsonRootNode root, JhimRunner runner) {

        // Works from the callback's memory alone and makes no driver call.
        cb.reprintUPBBilling();
    }

    public static void ResendResult(JsonRootNode root, JhimRunner runner) {
        // ResendResult
        try {
            eftterm.ResendResult();
        } catch (IOException e) {
            Jhim.logException(e);
        }
    }

    public static void PanChecked(JsonRootNode root, JhimRunner runner) {
        JsonNode jsonParms = root.getNode("parms");
        
        PanResult pr = new PanResult();
        
        // Result and currency must fit a signed byte, -128 to 127; a value such as 200 throws
        // NumberFormatException before the driver is called. The amount is passed on as text.
        pr.result =  Byte.parseByte(jsonParms.getNumberValue("result"));
        pr.currency =  Byte.parseByte(jsonParms.getNumberValue("currency"));
        pr.amount = jsonParms.getStringValue("amount");
         
        try {
			eftterm.PanChecked(pr);
		} catch (IOException e) {
			Jhim.logException(e);
		}
    }

    public static void OptionSelect(JsonRootNode root, JhimRunner runner) {
        JsonNode jsonParms = root.getNode("parms");
        // The selected option value is required; a missing or non-integer value throws before the
        // driver call.
        int val =  Integer.parseInt(jsonParms.getNumberValue("val"));
        
        try {
        	eftterm.Select(val);
        } catch (IOException e) {
            Jhim.logException(e);
        }
    }

    public static void UPBPaperMealService(JsonRootNode root, JhimRunner runner) {
        int xact;
        int amt;
        String EAN;

        JsonNode jsonParms = root.getNode("parms");

        // Paper voucher requests use the keys "xact", "amount" and "szEAN", all required.
        xact = Integer.parseInt(jsonParms.getNumberValue("xact"));
        amt = Integer.parseInt(jsonParms.getNumberValue("amount"));
        EAN = jsonParms.getStringValue("szEAN");


        try {
            eftterm.UPBPaperMealService(xact, amt, EAN, _mealVoucherProgressive);
        } catch (IOException e) {
            Jhim.logException(e);
        }
    }

    public static void UPBPaperMealServiceReverse(JsonRootNode root, JhimRunner runner) {
        int xact;
        int amt;
        String EAN;

        JsonNode jsonParms = root.getNode("parms");

        // Reads the same keys as the forward paper voucher call and passes the same progressive
        // value.
        xact = Integer.parseInt(jsonParms.getNumberValue("xact"));
        amt = Integer.parseInt(jsonParms.getNumberValue("amount"));
        EAN = jsonParms.getStringValue("szEAN");


        try {
            eftterm.UPBPaperMealServiceReverse(xact, amt, EAN, _mealVoucherProgressive);
        } catch (IOException e) {
            Jhim.logException(e);
        }
    }

    public static void UPBElectronicMealService(JsonRootNode root, JhimRunner runner) {
        int xact;
        int amt;

        JsonNode jsonParms = root.getNode("parms");

        // Electronic meal service needs only transaction number and amount, both required.
        xact = Integer.parseInt(jsonParms.getNumberValue("xact"));
        amt = Integer.parseInt(jsonParms.getNumberValue("amount"));


        try {
            eftterm.UPBElectronicMealService(xact, amt);
        } catch (IOException e) {
            Jhim.logException(e);
        }
    }

    public static void UPBOnlineRecharge(JsonRootNode root, JhimRunner runner) {
        int xact;
        int amt;
        String EAN;
        String PhoneNum;

        JsonNode jsonParms = root.getNode("parms");

        // Recharge requests use "amt", "EAN" and "phonenum", not the "amount" and "szEAN" keys of
        // the meal service calls.
        xact = Integer.parseInt(jsonParms.getNumberValue("xact"));
        amt = Integer.parseInt(jsonParms.getNumberValue("amt"));
        EAN = jsonParms.getStringValue("EAN");
        PhoneNum = jsonParms.getStringValue("phonenum");

        try {
            eftterm.UPBOnlineRecharge(xact, amt, EAN, PhoneNum);
        } catch (IOException e) {
            Jhim.logException(e);
        }
    }
    
    public static void UPBOfflineRecharge(JsonRootNode root, JhimRunner runner) {
        int xact;
        int amt;
        String EAN;
        String PhoneNum;

        JsonNode jsonParms = root.getNode("parms");

        // Fields are read in a different order from the online recharge, but any missing one still
        // throws before the driver call.
        xact = Integer.parseInt(jsonParms.getNumberValue("xact"));
        EAN = jsonParms.getStringValue("EAN");
        PhoneNum = jsonParms.getStringValue("phonenum");
        amt = Integer.parseInt(jsonParms.getNumberValue("amt")); 

        try {
            eftterm.UPBOfflineRecharge(xact, amt, EAN, PhoneNum);
        } catch (IOException e) {
            Jhim.logException(e);
        }
    }

    public static void UPBConfirm(JsonRootNode root, JhimRunner runner) {
        String opid = "UNKNOWN";
        int xact;
        boolean confirm;

        JsonNode jsonParms = root.getNode("parms");

        xact = Integer.parseInt(jsonParms.getNumberValue("xact"));
        // Operator id is optional and defaults to "UNKNOWN"; transaction number and confirm flag
        // are required.
        try {
        	opid = jsonParms.getStringValue("opid");
        }catch(Exception e) {}
        
        confirm = jsonParms.getBooleanValue("confirm");

        try {
            eftterm.UPBConfirm(xact, opid, confirm);
        } catch (IOException e) {
            Jhim.logException(e);
        }
    }

    public static void OnlineItemConfirm(JsonRootNode root, JhimRunner runner) {
        String networkId = null;
        String productId = null;
        int amount = 0;

        JsonNode jsonParms = root.getNode("parms");

        // All three fields are required; the amount must be an integer string.
        networkId = jsonParms
                .getStringValue("networkId");
        productId = jsonParms
                .getStringValue("productId");
        amount = Integer.parseInt(jsonParms
                .getNumberValue("amount"));

        try {
            eftterm.OnlineItemConfirm(networkId, productId, amount);
        } catch (IOException e) {
            Jhim.logException(e);
        }
    }

    /**
     * Also called by Init with null arguments during its reopen attempt, which works because the
     * arguments are not read.
     */
    public static void Close(JsonRootNode root, JhimRunner runner) {
        // Close connection
        try {
            eftterm.close();
        } catch (IOException e) {
            Jhim.logException(e);
        }
    }

    /**
     * Used by Init before Close when the first open fails; the arguments are not read here either.
     */
    public static void Abort(JsonRootNode root, JhimRunner runner) {
        BaseElvis.logger.info("Aborting EFT transaction");
        // Abort Transaction
        try {
            eftterm.Abort();
        } catch (IOException e) {
            Jhim.logException(e);
        }
    }
}
