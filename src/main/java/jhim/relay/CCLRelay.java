/*
 * Drives a light by writing one color word into a text file: setState maps a state name to a
 * color, reopens the file through init, writes the word and closes the stream, and terminate
 * deletes the file.
 */
package jhim.relay;

import zenvifen.BaseElvis;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class CCLRelay {
  /**
   * DANGER and WARNING share the same color word.
   */
  public static class CCLRelayStates {
    public static String OFF     = "off";
    public static String DANGER  = "red";
    public static String WARNING = "red";
    public static String BUSY    =  "blue";
    public static String SUCCESS =  "green";
  }

  private static String filePath = "/usr/share/elvispos/sco_light.txt";

  /**
   * Open from init until the next write; setState closes it after each write, so every write needs
   * a fresh init first.
   */
  private static FileOutputStream outFile = null;

  public static void init() {
    File file = new File(filePath);
    if (file.exists()) {
      BaseElvis.logger.finest("[Relay] CCL Relay File already exists.");
    } else {
      try {
        file.createNewFile();
        BaseElvis.logger.info("[Relay] CCL Relay File has been created!");
      } catch (IOException e) {
        BaseElvis.logger.logException(e);
      }
    }
    try {
      outFile = new FileOutputStream(filePath);
    } catch (FileNotFoundException e) {
      BaseElvis.logger.logException(e);
    }
  }


  public static void setState(String state) {
    String setColor = null;

    switch (state) {
      case "DANGER":
        setColor = CCLRelayStates.DANGER;
        break;
      case "WARNING":
        setColor = CCLRelayStates.DANGER;
        break;
      case "BUSY":
        setColor = CCLRelayStates.BUSY;
        break;
      case "SUCCESS":
        setColor = CCLRelayStates.SUCCESS;
        break;
      case "OFF":
        setColor = CCLRelayStates.OFF;
        break;
    }

    // Names other than the five handled, lowercase ones included, are ignored and the file is left
    // untouched.
    if(setColor == null) return;

    try {
      // Reopen (and truncate) the file so it holds only the current color
      init();
      outFile.write(setColor.getBytes());
      outFile.close();
    } catch (IOException e) {
      BaseElvis.logger.logException(e);
    }
  }

  /**
   * Removes the file entirely rather than writing the off color.
   */
  public static void terminate() {
    File file = new File(filePath);
    if (file.exists()) {
      BaseElvis.logger.info("[Relay] CCL Relay File exists! Deleting...");
      file.delete();
    }
  }
}
