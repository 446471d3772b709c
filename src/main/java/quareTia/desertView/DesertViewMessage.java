/*
 * Converts a message received in the Desert View shape into a QuareTiaMessage.
 * mapToQuareTiaMessage picks the type from MessageType, converts the cost to whole cents, decodes
 * the Base64 print text and looks up the department id. The lookup runs a database query built
 * from the current session's company and logo ids. It returns null when the type is unknown or
 * when the department cannot be resolved.
 */
package quareTia.desertView;

import Sam.SamMain;

import zenvifen.BaseElvis;
import zenvifen.HexDump;
import zenvifen.SendYB;

import quareTia.QuareTiaMessage;

import java.math.BigDecimal;
import java.util.Base64;

public class DesertViewMessage {
    public String MessageType;
    public String InvoiceNumber;
    
    public String PrintString;
    
    public String VoucherCode;
    public String VoucherName;
    public Float Cost;
    public Float Value;
    public boolean Voidable;
    public boolean HasVat;
    public boolean VariableRate;
    
    private String _decoded;
    
    public QuareTiaMessage mapToQuareTiaMessage() {
        QuareTiaMessage _message = new QuareTiaMessage();
        
        if("Voucher".equals(MessageType)) _message.type = "SELL_ITEM";
        if("Message".equals(MessageType)) _message.type = "PRINT_MESSAGE";
        
        // A null or unknown MessageType stops here, before the department query runs.
        if(_message.type == null) {
            return null;
        }
        
        _message.barcode = VoucherCode;
        _message.description  = VoucherName;
        // A cost that cannot be converted yields -1; only the department check below makes the
        // mapping return null.
        _message.price = parsePriceToCents(Cost);
        _message.departmentId = getDesertViewDeptId();
        _message.isVoidable = Voidable;
        _message.hasVAT = HasVat;
        _message.billing = decodeBase64(PrintString);
        
        if(_message.departmentId == -1) {
            return null;
        }
        
        return _message;
    }
    
    private int parsePriceToCents(Float price) {
        try {
                // Going through Float.toString keeps the short decimal form, so 12.5f becomes
                // 1250. By contrast, 1.005f gives 100.5, which intValueExact rejects, so -1 is
                // returned; a null Cost also ends in -1.
                BigDecimal priceDecimal = new BigDecimal(price.toString());
		BigDecimal priceInCents = priceDecimal.multiply(new BigDecimal(100));
		return priceInCents.intValueExact();
        } catch(Exception e) {
            return -1;
        }
    }
    
    private String decodeBase64(String dataString) {
        if(dataString != null && !dataString.isEmpty()) {
            // The cache ignores the argument: once a value has been decoded, later calls return it
            // unchanged.
            if(_decoded != null) {
                // Already decoded, no need to decode again!
                return _decoded;
            }
            
            // Invalid Base64 throws IllegalArgumentException, which is not caught here.
            byte[] bytes = Base64.getDecoder().decode(dataString);
            BaseElvis.logger.info("CIAO: " + HexDump.toString(bytes, bytes.length));
            StringBuilder decoded = new StringBuilder();
            
            for(byte b : bytes) {
                // Each byte becomes the char with the same value from 0 to 255; the mask stops a
                // negative byte such as -61 from becoming 0xFFC3 instead of 0xC3.
                decoded.append((char) (b & 0xFF));
            }
            
           _decoded = decoded.toString();
        } else {   
           _decoded = "";
        }
        
        return _decoded;
    }
    
    // Get the departmentId correspondent to Desert View
    // The association between Elvis and Desert View departments happens at the company level
    private int getDesertViewDeptId() {
        String _query = " SELECT n0_dept_id FROM elvispos.departments WHERE n0_company_id = :<companyId> AND n0_logo_id = :<logoId> AND sz_host_dept_no = 'DESERT_VIEW' ";
        _query = _query.replace(":<companyId>", SamMain._quareTiaSession.Company_id+"");
        _query = _query.replace(":<logoId>", SamMain._quareTiaSession.Logo_id+"");
        
        BaseElvis.logger.info("[QuareTiaHTTPServer] Executing Query: " + _query);
        String _result = SendYB.execute(1002, _query, SamMain._quareTiaSession);
        BaseElvis.logger.info("[QuareTiaHTTPServer] Query Result: " + _result);
        
        // A result that passes this check but is not an integer also yields -1.
        if(BaseElvis.isQueryResultOk(_result)) {
            try {
                return Integer.parseInt(_result);
            }catch(Exception e) {
                return -1;
            }
        } else {
            return -1;
        }
    }
}
