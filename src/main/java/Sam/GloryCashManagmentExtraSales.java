/*
 * Builds and opens a single-column menu of cash management commands as an on-screen virtual
 * keyboard, and closes it again. selectCommand fills an 18-row grid in which every row holds a
 * blank cell, one labelled key spanning three columns and another blank cell, then sends it to the
 * GUI with OPEN_KEYBOARD. The bVkIsOpened flag set there makes further calls do nothing until
 * closeVirtualKeyboard sends CLOSE_KEYBOARD and clears it. Only some keys carry a command
 * callback; the rest have an empty callback string.
 */
package Sam;

import zenvifen.MsgConstants;

import json.JsonMessage;

import peldeTra.KeybDef;
import peldeTra.KeybPosition;
import peldeTra.VirtualKeyboard;

public class GloryCashManagmentExtraSales implements MsgConstants
{
    /**
     * Session object used for the label lookup and passed to each JsonMessage.
     */
    Sam_2 ws;
    /**
     * Public, so other code can read or reset it. It is true from the moment selectCommand passes
     * its guard until closeVirtualKeyboard runs.
     */
    public boolean bVkIsOpened = false;

    public GloryCashManagmentExtraSales(Sam_2 sam)
    {
        ws = sam;
    }

    /**
     * Returns at once if the menu is already open; otherwise it builds the whole grid again on
     * every call.
     */
    public void selectCommand()
    {
        VirtualKeyboard vk = new VirtualKeyboard();
        // Seventeen command rows plus the closing row, so valid row indexes run from 0 to 17.
        int numRows = 17 + 1;
        if (bVkIsOpened)
        {
            SamMain.logger.warning("Virtual Keyboard is already opened. Command ignored!");
            return;
        }

        // Set before the keyboard is built and sent, so any later call is refused until the close
        // method clears it.
        bVkIsOpened = true;

        vk = new VirtualKeyboard();
        vk.format = "number";
        vk.background_lock = true;
        vk.disabled = false;
        vk.draggable = true;
        vk.layout = "grid";
        vk.showOsd = false;

        vk.position = new KeybPosition();
        vk.position.x = 50;
        vk.position.y = 50;

        // Only the outer array is allocated here. Without the loop below every vk.keys[i] would be
        // null, and the cell assignments would throw NullPointerException.
        vk.keys = new KeybDef[numRows][];

        // Each row gets three cells, matching the blank, key, blank pattern used for every row.
        for(int i=0; i<numRows; i++)
        vk.keys[i] = new KeybDef[3];
        
        // Cell 0 of each row is blank padding, the centre key sets size 3, and cell 2 is blank
        // again.
        KeybDef key = new KeybDef();
        key.blank = true;
        vk.keys[0][0] = key;

        key = new KeybDef();
        key.blank = false;
        key.label = "Trasferimento Pagamento";
        // Empty value and callback: this key carries no command string.
        key.value = "";
        key.callback = "";
        key.size = 3;
        vk.keys[0][1] = key;

        key = new KeybDef();
        key.blank = true;
        vk.keys[0][2] = key;

        key = new KeybDef();

        key = new KeybDef();
        key.blank = true;
        vk.keys[1][0] = key;

        key = new KeybDef();
        key.blank = false;
        key.label = "Versamenti";
        key.value = "";
        key.callback = "";
        key.disabled = false;
        key.size = 3;
        vk.keys[1][1] = key;

        key = new KeybDef();
        key.blank = true;
        vk.keys[1][2] = key;

        key = new KeybDef();

        key = new KeybDef();
        key.blank = true;
        vk.keys[2][0] = key;

        key = new KeybDef();
        key.blank = false;
        key.label = "Prelievo";
        key.value = "";
        // Rows with a non-empty callback pass a command name such as CMD_CASH_OUT. Rows 0, 1, 3,
        // 4, 6, 8, 10, 11, 12 and 16 leave it empty.
        key.callback = "CMD_CASH_OUT";
        key.disabled = false;
        key.size = 3;
        vk.keys[2][1] = key;

        key = new KeybDef();
        key.blank = true;
        vk.keys[2][2] = key;

        key = new KeybDef();

        key = new KeybDef();
        key.blank = true;
        vk.keys[3][0] = key;

        key = new KeybDef();
        key.blank = false;
        key.label = "Pagamenti";
        key.value = "";
        key.callback = "";
        key.disabled = false;
        key.size = 3;
        vk.keys[3][1] = key;

        key = new KeybDef();
        key.blank = true;
        vk.keys[3][2] = key;

        key = new KeybDef();

        key = new KeybDef();
        key.blank = true;
        vk.keys[4][0] = key;

        key = new KeybDef();
        key.blank = false;
        key.label = "Cambio Moneta";
        key.value = "";
        key.callback = "";
        key.disabled = false;
        key.size = 3;
        vk.keys[4][1] = key;

        key = new KeybDef();
        key.blank = true;
        vk.keys[4][2] = key;

        key = new KeybDef();

        key = new KeybDef();
        key.blank = true;
        vk.keys[5][0] = key;

        key = new KeybDef();
        key.blank = false;
        key.label = "Trasferisci tutto";
        key.value = "";
        key.callback = "CMD_RELEASE_ALL";
        key.disabled = false;
        key.size = 3;
        vk.keys[5][1] = key;

        key = new KeybDef();
        key.blank = true;
        vk.keys[5][2] = key;

        key = new KeybDef();

        key = new KeybDef();
        key.blank = true;
        vk.keys[6][0] = key;

        key = new KeybDef();
        key.blank = false;
        key.label = "Trasferisci eccedenza";
        key.value = "";
        key.callback = "";
        key.disabled = false;
        key.size = 3;
        vk.keys[6][1] = key;

        key = new KeybDef();
        key.blank = true;
        vk.keys[6][2] = key;

        key = new KeybDef();

        key = new KeybDef();
        key.blank = true;
        vk.keys[7][0] = key;

        key = new KeybDef();
        key.blank = false;
        key.label = "Sblocca cassetto banconote";
        key.value = "";
        key.callback = "CMD_UNLOCK_UNIT";
        key.disabled = false;
        key.size = 3;
        vk.keys[7][1] = key;

        key = new KeybDef();
        key.blank = true;
        vk.keys[7][2] = key;

        key = new KeybDef();

        key = new KeybDef();
        key.blank = true;
        vk.keys[8][0] = key;

        key = new KeybDef();
        key.blank = false;
        key.label = "Sblocca cassetto Monete";
        key.value = "";
        key.callback = "";
        key.disabled = false;
        key.size = 3;
        vk.keys[8][1] = key;

        key = new KeybDef();
        key.blank = true;
        vk.keys[8][2] = key;

        key = new KeybDef();

        key = new KeybDef();
        key.blank = true;
        vk.keys[9][0] = key;

        key = new KeybDef();
        key.blank = false;
        key.label = "Contabilità/Inventario";
        key.value = "";
        key.callback = "CMD_GLORY_INVENTORY";
        key.disabled = false;
        key.size = 3;
        vk.keys[9][1] = key;

        key = new KeybDef();
        key.blank = true;
        vk.keys[9][2] = key;

        key = new KeybDef();

        key = new KeybDef();
        key.blank = true;
        vk.keys[10][0] = key;

        key = new KeybDef();
        key.blank = false;
        key.label = "Abilita cassetto manuale";
        key.value = "";
        key.callback = "";
        key.disabled = false;
        key.size = 3;
        vk.keys[10][1] = key;

        key = new KeybDef();
        key.blank = true;
        vk.keys[10][2] = key;

        key = new KeybDef();

        key = new KeybDef();
        key.blank = true;
        vk.keys[11][0] = key;

        key = new KeybDef();
        key.blank = false;
        key.label = "Abilita cash manager";
        key.value = "";
        key.callback = "";
        key.disabled = false;
        key.size = 3;
        vk.keys[11][1] = key;

        key = new KeybDef();
        key.blank = true;
        vk.keys[11][2] = key;

        key = new KeybDef();

        key = new KeybDef();
        key.blank = true;
        vk.keys[12][0] = key;

        key = new KeybDef();
        key.blank = false;
        key.label = "Caricamento Automatico";
        key.value = "";
        key.callback = "";
        key.disabled = false;
        key.size = 3;
        vk.keys[12][1] = key;

        key = new KeybDef();
        key.blank = true;
        vk.keys[12][2] = key;

        key = new KeybDef();

        key = new KeybDef();
        key.blank = true;
        vk.keys[13][0] = key;

        key = new KeybDef();
        key.blank = false;
        key.label = "Caricamento Manuale";
        key.value = "";
        key.callback = "CMD_MANUAL_RECHARGE";
        key.disabled = false;
        key.size = 3;
        vk.keys[13][1] = key;

        key = new KeybDef();
        key.blank = true;
        vk.keys[13][2] = key;

        key = new KeybDef();

        key = new KeybDef();
        key.blank = true;
        vk.keys[14][0] = key;

        key = new KeybDef();
        key.blank = false;
        key.label = "Reset";
        key.value = "";
        // Reset and reboot sit in consecutive rows 14 and 15, directly above the shutdown row,
        // which has no callback.
        key.callback = "CMD_GLORY_RESET";
        key.disabled = false;
        key.size = 3;
        vk.keys[14][1] = key;

        key = new KeybDef();
        key.blank = true;
        vk.keys[14][2] = key;

        key = new KeybDef();

        key = new KeybDef();
        key.blank = true;
        vk.keys[15][0] = key;

        key = new KeybDef();
        key.blank = false;
        key.label = "Riavvio";
        key.value = "";
        key.callback = "CMD_GLORY_FCC_REBOOT";
        key.disabled = false;
        key.size = 3;
        vk.keys[15][1] = key;

        key = new KeybDef();
        key.blank = true;
        vk.keys[15][2] = key;

        key = new KeybDef();

        key = new KeybDef();
        key.blank = true;
        vk.keys[16][0] = key;

        key = new KeybDef();
        key.blank = false;
        key.label = "Spegnimento";
        key.value = "";
        key.callback = "";
        key.disabled = false;
        key.size = 3;
        vk.keys[16][1] = key;

        key = new KeybDef();
        key.blank = true;
        vk.keys[16][2] = key;

        key = new KeybDef();

        key = new KeybDef();
        key.blank = true;
        vk.keys[17][0] = key;

        key = new KeybDef();
        key.blank = false;
        // Unlike the other labels, this one is looked up through ws.lh at run time instead of
        // being a fixed string.
        key.label = ws.lh.getMsg(50236, 0);
        key.value = "";
        // REQUEST_END_KEYPAD is the callback of the last row, which is coloured red. The flag is
        // cleared only in closeVirtualKeyboard, so the menu cannot be opened again until that
        // method has run.
        key.callback = "REQUEST_END_KEYPAD";
        key.color = "red";
        key.size = 3;
        vk.keys[17][1] = key;

        key = new KeybDef();
        key.blank = true;
        vk.keys[17][2] = key;

        key = new KeybDef();

        // The key grid goes to the GUI in a JsonMessage with OPEN_KEYBOARD; no reference to vk is
        // kept afterwards.
        new JsonMessage("GUI", "OPEN_KEYBOARD", null, null, null, null, 0, vk, ws);

    }

    /**
     * Sends CLOSE_KEYBOARD with no keyboard data and then lets selectCommand build the menu again.
     */
    public void closeVirtualKeyboard()
    {
        new JsonMessage("GUI", "CLOSE_KEYBOARD", null, null, null, null, 0, null, ws);
        // Cleared only after the close message is created, so the flag does not report the menu as
        // closed before that message exists.
        bVkIsOpened = false;
    }


}
