/*
 * Plain holder of printer request parameters with no methods; only RcptType starts with a value,
 * "normal".
 */
package Sam;

public class PrinterParms {
    String Object;
    String Method;
    String Text;
    int Price;
    int Bold;
    int Doubleheight;
    int Doublewidth;
    int Compressed;
    String Descr;
    int Qty;
    int Type;
    int Payment;
    int Total;
    String Val;
    int Vat;
    String Unit;
    String CodiceFiscale;
    String LotteryCode;
    String RcptType="normal";
    int Line;
}
