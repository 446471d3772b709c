package it.lorralia.argentea.nativeInterface;

/**
 * Native mobile top-up calls (PIN request, confirmation, status). Like LibArgentea, every char[]
 * parameter is a buffer passed to native code; output buffers are caller-allocated.
 */
public class LibArgenteaRicariche {
  /**
   * The native method names and signatures must stay exactly as they are, because the JNI library
   * binds to them by class, name and parameter types.
   */
  public static native int RichiestaPIN(char[] _codCassa, int _operatore, char[] _serialNo, int _amount, char[] _szTicket);

  public static native int GetStatoRicarica(char[] _codCassa, char[] _stato);

  public static native int GetIdOperazione(char[] _codCassa, char[] _szTicket, char[] _idOperazione);

  public static native int ConfermaRicarica(char[] _codCassa, int _operatore, char[] _idOperazione, char[] _code, int _amount);

  public static native int GetNumErr(char[] _codCassa, char[] _errore);
}
