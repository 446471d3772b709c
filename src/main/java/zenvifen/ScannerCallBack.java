/*
 * Holds the current scanner callback, initially empty, and the scanner command, initially LOOKUP.
 * Each setter replaces its value and each getter returns it unchanged, and every set and get is
 * logged through MainElvis.logger.
 */
package zenvifen;

/*
 * Holds the current scanner callback and scanner command.
 */


public class ScannerCallBack {

    private String scannerCallBack = "";
    private String scannerCommand = "LOOKUP";
           
    public void scannerCallBackSet (String action) {
       this.scannerCallBack = action;
       MainElvis.logger.info("Scanner Callback SET :" + scannerCallBack);
    }

    public void scannerCommandSet (String action) {
       this.scannerCommand = action;
       MainElvis.logger.info("Scanner Command SET :" + scannerCommand);
    }
    
    public String  scannerCallBackGet () {
        MainElvis.logger.info("Scanner GET :" + this.scannerCallBack);
        return scannerCallBack;
    }
    
    public String  scannerCommandGet () {
        MainElvis.logger.info("Scanner Command GET :" + this.scannerCommand);
        return scannerCommand;
    }    
}
