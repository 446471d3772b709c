package zenvifen;

public class HexDump {

/**
 * log bytes into a readable Hex Dump
 * 
 * Example:
 * 
 * ...
 * byte[] ss = new byte[10];
 * ss[0] = 65;
 * ss[1] = 10;
 * ss[2] = 66;
 * ...
 * ...
 * HexDump.log("prefix", ss, ss.length);
 * 
 * @param prefix Text logged before the dump
 * @param b Bytes to log
 * @param len Length to log
 */


    public static void log(String prefix, byte[] b, int len) {
       BaseElvis.logger.info(prefix + "\n" + HexDump.toString(b, len));
    }
    
   
    /**
     * Prints 16 bytes per row, hex and then ASCII; len must not exceed b.length.
     */
    public static String toString(byte[] b, int len) {
       // log() adds another newline before this one, so a blank line precedes the dump.
       String s = "\n";
       int i, j, rowlen;
       for (i=0; i<len; i+=16) {
          rowlen = len-i;
          if (rowlen > 16) rowlen = 16;
          for (j=0; j<rowlen; j++) {
             s += String.format("%02X ", b[i+j]);
          }
          // Pads short rows so the ASCII column lines up; 10 bytes get 6×3 spaces.
          if (rowlen < 16) {
             for (j=rowlen; j<16; j++) {
                s += "   ";
             }
          }
          for (j=0; j<rowlen; j++) {
             // Only bytes 32–126 print as-is; negative bytes and control codes show '.'.
             s += String.format("%c", (b[i+j]>31 && b[i+j]<127) ? b[i+j] : '.');
          }
          s += "\n";
       }
       return s;
    }


}
