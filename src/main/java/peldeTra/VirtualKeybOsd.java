package peldeTra;

/**
 * Carries back only the entered value; null until one is set.
 */
public class VirtualKeybOsd {
    public String value;  //valore ottenuto
}
