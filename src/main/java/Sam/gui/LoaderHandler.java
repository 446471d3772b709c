/*
 * Shows or hides the GUI loading indicator by sending loader.open or loader.close with no
 * parameters. No state is kept.
 */
package Sam.gui;

import Sam.Sam_2;

public class LoaderHandler {
    Sam_2 sam;

    public LoaderHandler(Sam_2 ws){
        sam = ws;
    }

    public void show(){
        sam.jsonFactory.sendJson("GUI", "loader.open",null,null,null,0, sam);
    }

    public void hide(){
        sam.jsonFactory.sendJson("GUI", "loader.close",null,null,null,0, sam);
    }
}
