/*
 * Static runtime switches for sound, speech and scale, all on by default.
 */
package Sam;

public class SAMRuntimeParms {
    public static boolean enableSound = true;
    public static boolean enableSpeech = true;
    public static boolean enableScale = true;

    public static boolean save() {
		return false;
    }
}
