/*
 * Drives a three-colour lamp by running an external light program through sudo in a shell, one
 * process per command. setState maps a request's color to blue, red or green. Each of those first
 * sets all three outputs to H through lampsOff, then sets only its own output to L (3 blue, 7 red,
 * 9 green). The helpers are static synchronized, so calls from different threads issue their
 * commands one request after another. Nothing happens unless the configuration enables the lamp.
 */
package jhim;

import argo.jdom.JsonNode;
import argo.jdom.JsonRootNode;

import zenvifen.BaseElvis;

import java.io.IOException;

public class CclScoLamp {

    /**
     * Only logs whether the lamp is enabled in the configuration. Nothing is opened here, and
     * setState checks the same setting on every request.
     */
    CclScoLamp() {
        if (!Jhim.jhimCfg.getCclScoLamp()) {
            BaseElvis.logger.info("Ccl Lamp device not define ");
        }
        else {
            BaseElvis.logger.info("Opening Ccl Lamp device ");
        }
    }

    private synchronized static void blue() {
        //Only one color at a time
        lampsOff();
        try {
            // start() is not waited for, so the method logs Blue light ON as soon as the process
            // launches, without knowing whether the command succeeded. Only a failure to launch is
            // caught.
            new ProcessBuilder("/bin/sh",
                    "-c", 
                    "echo \"SUDO_PASSWORD\" | sudo -S /usr/share/elvispos/jhim/light 3 L",
                    ""
            ).start();
        } catch (IOException e) {
            BaseElvis.logger.warning("Failed setting Blue light ");
            BaseElvis.logger.logException(e);
            return;
        }
        BaseElvis.logger.info("Blue light ON");
    } 
    
    private synchronized static void green() {
        //Only one color at a time
        lampsOff();
        try {
            // As in blue(), only a failure to launch the process is caught, and the command's own
            // result is not checked.
            new ProcessBuilder("/bin/sh",
                    "-c", 
                    "echo \"SUDO_PASSWORD\" | sudo -S /usr/share/elvispos/jhim/light 9 L",
                    ""
            ).start();
        } catch (IOException e) {
            BaseElvis.logger.warning("Failed setting Green light ");
            BaseElvis.logger.logException(e);
            return;
        }
        BaseElvis.logger.info("Green light ON");
        
    } 

    private synchronized static void red() {
        //Only one color at a time
        lampsOff();
        try {
            // Same pattern as blue() and green(), using output 7.
            new ProcessBuilder("/bin/sh",
                    "-c", 
                    "echo \"SUDO_PASSWORD\" | sudo -S /usr/share/elvispos/jhim/light 7 L",
                    ""
             ).start();
        } catch (IOException e) {
            BaseElvis.logger.warning("Failed setting Red light ");
            BaseElvis.logger.logException(e);
            return;
        }
        BaseElvis.logger.info("Red light ON");
    } 


    //Always call lampsOff() before setting a new color
     
    private synchronized static void lampsOff() {
        try {
            // Each command is waited for before the next one starts, so all three outputs are done
            // before the caller launches its colour. A launch failure or an interrupt skips the
            // remaining commands, but the calling colour method still goes on to set its own
            // light.
            new ProcessBuilder("/bin/sh",
             "-c", 
                       "echo \"SUDO_PASSWORD\" | sudo -S /usr/share/elvispos/jhim/light 3 H",
                        ""
            ).start().waitFor();
            new ProcessBuilder("/bin/sh",
             "-c", 
                       "echo \"SUDO_PASSWORD\" | sudo -S /usr/share/elvispos/jhim/light 7 H",
                        ""
            ).start().waitFor();
            new ProcessBuilder("/bin/sh",
             "-c", 
                        "echo \"SUDO_PASSWORD\" | sudo -S /usr/share/elvispos/jhim/light 9 H",
                        ""
            ).start().waitFor();
            
        } catch (IOException | InterruptedException e) {
            BaseElvis.logger.warning("Not possible execute light ");
            BaseElvis.logger.logException(e);
            return;
        }
        BaseElvis.logger.info("Executed sco Lamp OFF");
    } 

    public static void setState(JsonRootNode request, JhimRunner runner) {
         if (!Jhim.jhimCfg.getCclScoLamp()) {
            BaseElvis.logger.info("Ccl Lamp device not define ");
            return;
         }
        final JsonNode parms = request.getNode("parms");
        // Matching is exact and case-sensitive, so Blue or RED falls to the default branch and
        // leaves the lamp unchanged.
        String lampColor = parms.getStringValue("color");
        BaseElvis.logger.info("Setting lamp to "+lampColor);
        switch (lampColor){
            case "blue" : 
                blue();
                break;
            case "red" : 
                red();
                break;
            case "green" : 
                green();
                break;
            default : BaseElvis.logger.info("Color not supprted");
        }
        
    }
    
    
    
}
