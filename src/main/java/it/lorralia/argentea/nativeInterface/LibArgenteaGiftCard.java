/*
 * Declares native entry points for gift card, ticket and other operations. As in LibArgentea,
 * every method is implemented in native code and only the signatures are visible, with char arrays
 * and longs crossing the JNI boundary.
 */
package it.lorralia.argentea.nativeInterface;

public class LibArgenteaGiftCard {
  public static native int GetStato(char[] paramArrayOfchar1, char[] paramArrayOfchar2);
  
  public static native int GetStatoRicarica(char[] paramArrayOfchar1, char[] paramArrayOfchar2);
  
  public static native int Attivazione(long paramLong1, long paramLong2, char[] paramArrayOfchar1, char[] paramArrayOfchar2);
  
  /**
   * Takes nineteen arguments, all char arrays except the second, which is a long; GetDatiOperBP
   * below has the same signature.
   */
  public static native int GetDatiOper(char[] _szDatiF1, long _szDatiF2, char[] _szDatiF3, char[] _szDatiF4, char[] _szDatiF5, char[] _szDatiF6, char[] _szDatiF7, char[] _szDatiF8, char[] _szDatiF9, char[] _szDatiF10, char[] _szDatiF11, char[] _szDatiF12, char[] _szDatiF13, char[] _szDatiF14, char[] _szDatiF15, char[] _szDatiF16, char[] _szDatiF17, char[] _szDatiF18, char[] _szDatiF19);
  
  public static native int GetDatiOperBP(char[] _szDatiF1, long _szDatiF2, char[] _szDatiF3, char[] _szDatiF4, char[] _szDatiF5, char[] _szDatiF6, char[] _szDatiF7, char[] _szDatiF8, char[] _szDatiF9, char[] _szDatiF10, char[] _szDatiF11, char[] _szDatiF12, char[] _szDatiF13, char[] _szDatiF14, char[] _szDatiF15, char[] _szDatiF16, char[] _szDatiF17, char[] _szDatiF18, char[] _szDatiF19);
  
  public static native int GetNumErr(char[] paramArrayOfchar1, char[] paramArrayOfchar2);
  
  public static native int GetMsgErr(char[] paramArrayOfchar1, char[] paramArrayOfchar2);
  
  /**
   * Amounts are passed as long, and buffers such as output, billing or cardBalance are char arrays
   * supplied by the caller.
   */
  public static native int GiftCardActivation(long handle, long amount, char[] input, char[] output, char[] additionalData);
  
  public static native int GiftCardBalance(char[] terminalIP, char[] shortCardNumber, char[] cardBalance);
  
  public static native int GiftCardPayment(long handle, long amount, char[] shortCardNumber, char[] shortCardPin, char[] paymentData, char[] billing);
  
  public static native int OpenTicketBC(long handle, char[] additionalData, char[] input, char[] output);
  
  public static native int CloseTicketBC(long handle, char[] openTicketBC, char[] document, char[] closeTicketBC);
  
  /**
   * The DBP-suffixed methods and DematerializzazioneBP take a log info buffer; RiallineamentoDBP
   * takes only that and no result buffer.
   */
  public static native int DematerializzazioneBP(char[] _logInfo, char[] _resultString);
  
  public static native int ReverseTransactionDBP(char[] _logInfo, char[] _resultString);
  
  public static native int CommitTransactionDBP(char[] _logInfo, char[] _resultString);
  
  public static native int RiallineamentoDBP(char[] _logInfo);
}
