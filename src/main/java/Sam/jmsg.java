/*
 * Holds one package-visible Destination string and declares no methods.
 */
package Sam;

class jmsg {
        String Destination;
    }
