/*
 * Drives an on-screen keyboard. open builds a new Keyboard, applies a named layout and sends
 * kbd.open with it. update applies GUI commands to the OSD text and pushes edits back with
 * kbd.osd.update. getResponse returns the collected text, and close hides the keyboard, turns the
 * scanner on and resets the quantity mode. The inherited complete flag is false after open and
 * becomes true on submit, selection or close, so callers can poll it and then read getResponse.
 */
package Sam.gui;

import Sam.Sam_2;
import Sam.Scanner;
import Sam.gui.base.BaseHandler;
import Sam.gui.keyboard.Keyboard;
import Sam.gui.keyboard.layouts.GiftItemOptionsLayout;
import Sam.gui.keyboard.layouts.NumericKeyboardLayout;
import Sam.gui.keyboard.layouts.PLUWeightMangerLayout;

import zenvifen.BaseElvis;

import json.JsonMessage;

public class KeyboardHandler extends BaseHandler {
    public Keyboard keyboard;
    Boolean isOpen = false;
    public KeyboardHandler(Sam_2 ws) {
        super(ws);
    }
    /**
     * Each open replaces the previous Keyboard, so any text typed earlier is lost.
     */
    public void open(String layout, String title, String message){
        keyboard = new Keyboard();
        if (title != null) keyboard.title = title;
        if (message != null) keyboard.message = message;
        // A layout name not matched in useLayout leaves the Keyboard's own defaults. A null layout
        // throws in the string switch.
        useLayout(layout);
        BaseElvis.logger.info(keyboard.OSD.value+" - KBD OSD");
        new JsonMessage("GUI","kbd.open",null,null,null,null,0, keyboard,sam);
        complete = false;
        isOpen = true;
    }
    public void open(String layout, String title){
        open(layout,title,null);
    }
    public void open(String layout){
        open(layout,null,null);
    }
    public String getResponse(){
        return keyboard.OSD.value;
    }
    /**
     * open must have been called first, because keyboard is null until then. Commands not listed
     * are ignored.
     */
    public void update(String command, String value){
        BaseElvis.logger.info(this.keyboard.OSD.value+" - KBD OSD");
        switch (command) {
            // Appends to the current text, for example "12" plus "3" gives "123", then sends the
            // new OSD.
            case "$kbd.append$":
              String currentValue = keyboard.OSD.value;
              keyboard.OSD.value = currentValue + value;
              updateOSD();
              break;
            // Submit keeps the typed text and only marks the input complete. No OSD message is
            // sent.
            case "$kbd.submit$":
              BaseElvis.logger.info(this.keyboard.OSD.value+" - KBD OSD");
              complete = true;
              break;
            // A selection replaces the whole text and completes at once, without an OSD update.
            case "$kbd.selection$":
              keyboard.OSD.value = value;
              complete = true;
              break;
            case "$kbd.backspace$":
              // The length check makes backspace on empty text a no-op, for example "123" becomes
              // "12" and "" stays "".
              if (keyboard.OSD.value.length() > 0) {
                  keyboard.OSD.value = keyboard.OSD.value.substring(0, keyboard.OSD.value.length() - 1);
              }
              updateOSD();  
              break;
            case "$kbd.clear$":
              keyboard.OSD.value = "";
              updateOSD();
              break;
          }
    }
    public void close(){
        new JsonMessage("GUI","kbd.close",null,null,null,null,0,null,sam);
        // Turns the scanner on whatever its state was before the keyboard opened.
        Scanner.enable(sam,true);
        sam.guiHandler.setQtyMode("DEFAULT");
        complete = true;
        isOpen = false;
    }

    private void updateOSD(){
        new JsonMessage("GUI","kbd.osd.update",null,null,null,null,0, keyboard.OSD,sam);
    }

    private void useLayout(String layout) {
        switch (layout) {
          case "gift-item-options":
            keyboard.showOsd = GiftItemOptionsLayout.showOSD;
            keyboard.format = GiftItemOptionsLayout.format;
            keyboard.keys = GiftItemOptionsLayout.layout;
            break;
          case "plu-weight-manager":
            keyboard.showOsd = PLUWeightMangerLayout.showOSD;
            keyboard.format = PLUWeightMangerLayout.format;  
            keyboard.keys = PLUWeightMangerLayout.layout;
            break;
          case "numeric":
            keyboard.showOsd = NumericKeyboardLayout.showOSD;
            keyboard.format = NumericKeyboardLayout.format;
            keyboard.keys = NumericKeyboardLayout.layout;
            break;
        }
    }

}
