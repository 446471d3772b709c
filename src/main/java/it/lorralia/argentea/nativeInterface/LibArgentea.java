/*
 * Declares JNI entry points into the Argentea native library. None has a Java body, so each call
 * runs native code and fails with UnsatisfiedLinkError if no matching native library is linked.
 * Callers in this codebase pass preallocated char arrays that the native side fills, then read
 * them back as strings.
 */
package it.lorralia.argentea.nativeInterface;

public class LibArgentea {
  public static native int GetNumErrore(int paramInt, char[] paramArrayOfchar1, char[] paramArrayOfchar2);
  
  public static native int GetScontrino(int paramInt, char[] paramArrayOfchar1, char[] paramArrayOfchar2);
  
  public static native int GetScontrinoDatiAgg(int paramInt, char[] paramArrayOfchar1, char[] paramArrayOfchar2, char[] paramArrayOfchar3);
  
  /**
   * Overloaded with the long-handle version below; Java picks by argument type, so an int argument
   * such as 0 binds here.
   */
  public static native int GetScontrinoChiBPE(int paramInt, char[] paramArrayOfchar1, char[] paramArrayOfchar2);
  
  public static native int GetStato(int paramInt, char[] paramArrayOfchar1, char[] paramArrayOfchar2);
  
  public static native int RichiestaTotali(int paramInt, char[] paramArrayOfchar, boolean paramBoolean);
  
  /**
   * Takes a register code and an output buffer; ArgenteaPayment reads a '$'-separated result from
   * the second.
   */
  public static native int GetMsgEsito(char[] paramArrayOfchar1, char[] paramArrayOfchar2);
  
  public static native int Pagamento(int paramInt1, int paramInt2, long paramLong, int paramInt3, char[] paramArrayOfchar);
  
  public static native int PagamentoPlus(int paramInt1, long paramLong, int paramInt2, char[] paramArrayOfchar1, char[] paramArrayOfchar2);
  
  public static native int PagamentoADV(int paramInt, long paramLong, char[] paramArrayOfchar1, char[] paramArrayOfchar2, char[] paramArrayOfchar3, char[] paramArrayOfchar4);
  
  public static native int PaymentHybridBPE(char[] _handle, long _paymentAmount, long _cashbackAmount, int _typeOfPayment, char[] _installmentsInfo, char[] _szTicket, char[] _payOffTicket, char[] _resultString);
  
  public static native int GetStatoChiBPE(char[] _logInfo, char[] _transaction, char[] _resultString);
  
  public static native int GetScontrinoChiBPE(long handle, char[] szTicket, char[] szBillingC);
  
  public static native int PaymentBPE(long handle, char[] paymentInfo, char[] response);
  
  public static native int VoidBPE(long handle, char[] paymentInfo, char[] response);
  
  /**
   * These four take only an output buffer and no handle.
   */
  public static native int BalanceBPE(char[] response);
  public static native int ChiusuraBPE(char[] response);
  public static native int TotaliBPE(char[] response);
  public static native int RiStampaScontrinoBPE(char[] response);
}
