/*
 * Builds the parameter sets for the self-checkout GUI pages of a weighing flow, one static method
 * per page, each returning a builder from sam.jsonFactory.BuildParms filled with name/value pairs
 * such as Title, Message, Speech, Image, Mode and Callback. The methods keep no state of their
 * own: they read the Sam_2 instance passed in (text lookup through sam.lh, device options, the
 * LOCKED flag, supervisor mode) and the static fields of Scale (current and expected weight, the
 * current PLU and the PLU being voided). Several methods dereference Scale.currentPLU or
 * Scale.currentPLUToVoid, so that field must be set before they are called, or Java throws a
 * NullPointerException. The string constants at the top give state and action names as literal
 * values.
 */
package Sam.scale;

import Sam.Sam_2;
import Sam.Scale;

import argo.jdom.JsonObjectNodeBuilder;

import zenvifen.MainElvis;
import zenvifen.MsgConstants;

import jwebsocket.ParmVal;

//-------------------- GUI MESSAGES ---------------------------------------------------------//
public class ScaleState implements MsgConstants {

    /**
     * State names are plain string literals, so any code matching on them depends on the exact
     * text, including the colon-separated form used by the later constants.
     */
    public final static String IDLE = "idle";
    public final static String INIT = "init";
    public final static String OFFLINE = "offline";

    //Actions
    public final static String PLU_GET_WEIGHT = "plu:get:weight";
    public final static String PLU_SET_WEIGHT = "plu:set:weight";

    // WEIGHT RELATED STATES
    public final static String PLU_WEIGHT_SUCCESS = "plu:weight:success";//Peso rilevato corretto
    public final static String PLU_WEIGHT_ERROR = "plu:weight:error";   //Errore di peso durante l'inserimento
    public final static String PLU_WEIGHT_INSPECT = "plu:weight:inspect";//Step di inspect del prodotto

    // TARING RELATED STATES
    public final static String TARE = "tare";
    public final static String TARE_DISCREPANCY = "tare:discrepancy"; //Discrepanza nella tara

    //GENERIC WEIGHT ERROR states
    public final static String EMPTY_SCALE = "empty:scale";
    public final static String WEIGHT_DISCREPANCY = "weight:discrepancy";

    //VOID RELATED STATES
    public final static String PLU_ASK_QTY = "plu:ask:quantity";
    public final static String PLU_VOID_WAIT = "plu:void:wait";
    public final static String PLU_VOID_SUCCESS = "plu:void:success";  //Storno corretto, rimossa dal paniere virtuale





    public final static String SUPERVISOR_LEAVING = "supervisor:leaving";

    /**
     * The constant's name ends in AGAIN but its value is "plu:ask:weight", so code matching on the
     * value sees only that shorter text.
     */
    public final static String PLU_ASK_WEIGHT_AGAIN = "plu:ask:weight";


    /****** USER PAGES ********************************************************************************************/

    public static JsonObjectNodeBuilder initScaleMessage(Sam_2 sam) {
        // Carries only a title and a spinner icon and no Callback entry, so the page offers no
        // button parameters.
        return sam.jsonFactory.BuildParms(
                new ParmVal("Title", sam.lh.getMsg(51401, 0)),
                new ParmVal("Icon", "spinner")
                );
    }

    /**
     * When sam.LOCKED is set, the method returns early with a two-entry page (lookup title plus
     * the supervisor-check image) and the welcome page is never built.
     */
    public static JsonObjectNodeBuilder welcomeMessage(Sam_2 sam) {

        if (sam.LOCKED) {
            MainElvis.logger.info("Sam is in LOCKED state -> send - Cassa non disponibile - message");
            return sam.jsonFactory.BuildParms(
                    new ParmVal("Title", sam.lh.getMsg(51402, 0)),
                    new ParmVal("Image", "supervisor-check")
                    );
        }

        // Title and Speech come from sam.deviceOptions rather than sam.lh, so they follow
        // per-device configuration. TopMessage is a fixed literal that does not go through the
        // lookup. Initial is true and the callback is START_SCO_ACTIVITIES.
        return sam.jsonFactory.BuildParms(

                new ParmVal("Title", sam.deviceOptions.sz_sco_welcome_msg),
                new ParmVal("Mode", "success"),
                new ParmVal("Image", "purchase-success"),
                new ParmVal("Speech", sam.deviceOptions.sz_sco_speech_welcome_msg),
                new ParmVal("Initial", true),
                new ParmVal("Message", sam.lh.getMsg(51403, 0)),
                new ParmVal("TopMessage", "SOLO PAGAMENTI ELETTRONICI"),
                new ParmVal("TopMessageColor", "danger"),
                new ParmVal("Callback", "START_SCO_ACTIVITIES"),
                new ParmVal("CallbackText", sam.lh.getMsg(51404, 0)),
                new ParmVal("CallbackIcon", "cart")
        );


    }

    /**
     * Chooses between two pages by sam.supervisor.supervisorMode at call time: a fixed "SUPERVISOR
     * MODE" title in danger mode, or a looked-up title with Initial true in primary mode.
     */
    public static JsonObjectNodeBuilder idleMessage(Sam_2 sam) {

        // Both branches of the if below assign mex, so the null start value is never returned.
        JsonObjectNodeBuilder mex = null;

        if (sam.supervisor.supervisorMode)
            mex = sam.jsonFactory.BuildParms(
                    new ParmVal("Title", "SUPERVISOR MODE"),
                    new ParmVal("Mode", "danger")
            );
        else
            mex = sam.jsonFactory.BuildParms(
                    new ParmVal("Title", sam.lh.getMsg(51405, 0)),
                    new ParmVal("Initial", true),
                    new ParmVal("Mode", "primary")
            );

        return mex;


    }

    public static JsonObjectNodeBuilder emptyScaleMessage(Sam_2 sam) {
        String MSGTitle = "";
        String MSGMessage = "";
        String MSGSpeech = "";
        String MSGImage = "";

        // Reaching the expected weight counts as too much. With an expected weight of 500, a
        // reading of 500 picks the remove-item texts and image, while 480 picks add-item.
        if (Scale.currentWeight >= Scale.getExpectedWeight(false,sam)) {
            MSGTitle = sam.lh.getMsg(51406, 0);
            MSGMessage = sam.lh.getMsg(51407, 0);
            MSGSpeech = sam.lh.getMsg(51406, 0);
            MSGImage = "remove-item";
        } else {
            // In the under-weight branch the title stays empty, so only Message and Speech carry
            // text.
            MSGTitle = "";
            MSGMessage = sam.lh.getMsg(51408, 0);
            MSGSpeech = sam.lh.getMsg(51408, 0);
            MSGImage = "add-item";
        }

        JsonObjectNodeBuilder mex = null;
        // The LOCKED check comes after the texts above are looked up, so when locked those values
        // are computed but the shorter supervisor-check page is returned instead.
        if (sam.LOCKED) {
            MainElvis.logger.info("Sam is in LOCKED state -> send - Cassa non disponibile - message");
            mex = sam.jsonFactory.BuildParms(
                    new ParmVal("Title", sam.lh.getMsg(51402, 0)),
                    new ParmVal("Image", "supervisor-check")
            );
        } else {
            // Every unlocked variant carries the same CMD_ASK_SUPERVISOR_MODE callback with danger
            // color and alert icon. Only the title, message, speech and image differ by branch.
            mex = sam.jsonFactory.BuildParms(
                    new ParmVal("Mode", "warning"),
                    new ParmVal("Icon", "alert"),
                    new ParmVal("Title", MSGTitle),
                    new ParmVal("Message", MSGMessage),
                    new ParmVal("Image", MSGImage),
                    new ParmVal("Speech", MSGSpeech),
                    new ParmVal("Callback", "CMD_ASK_SUPERVISOR_MODE"),
                    new ParmVal("CallbackColor", "danger"),
                    new ParmVal("CallbackText", sam.lh.getMsg(51409, 0)),
                    new ParmVal("CallbackIcon", "alert")
            );
        }
        return mex;
    }



    /**
     * Has no Title entry. It sends the raw Scale.currentWeight and Scale.expectedWeight fields,
     * and picks no branch from them, unlike emptyScaleMessage and weightDiscrepancyMessage, which
     * test against getExpectedWeight(false, sam).
     */
    public static JsonObjectNodeBuilder weightChangedAfterPaymentMessage(Sam_2 ws) {
        JsonObjectNodeBuilder mex = ws.jsonFactory.BuildParms(
                new ParmVal("Message", ws.lh.getMsg(51410, 0)),
                new ParmVal("Speech", ws.lh.getMsg(51411, 0)),
                new ParmVal("Icon", "alert"),
                new ParmVal("Image", "remove-item"),
                new ParmVal("Mode", "warning"),
                new ParmVal("Weight", Scale.currentWeight),
                new ParmVal("ExpectedWeight", Scale.expectedWeight),
                new ParmVal("Callback", "CMD_ASK_SUPERVISOR_MODE"),
                new ParmVal("CallbackText", ws.lh.getMsg(51409, 0)),
                new ParmVal("CallbackColor", "danger"),
                new ParmVal("CallbackIcon", "alert")
        );
        return mex;
    }

    /**
     * Picks the text along two axes: whether an item is being voided (Scale.currentPLUToVoid
     * non-null) and whether the current weight is at or above getExpectedWeight(false, sam). That
     * gives four message variants and two images.
     */
    public static JsonObjectNodeBuilder weightDiscrepancyMessage(Sam_2 sam) {
        String MSGMessage = "";
        String MSGSpeech = "";
        String MSGImage = "";
        // Holds HTML markup, so it is meant only for the displayed Message and is never added to
        // the spoken text.
        String checkScannedItem = "<br> Controlla che l'articolo sia stato passato a scanner";

        // In the voiding branch the item's descr is placed between two looked-up fragments, and
        // the chained assignment sets Message and Speech to the same string.
        if (Scale.currentPLUToVoid != null) {

            // CURRENTLY VOIDING AN ITEM
            if (Scale.currentWeight >= Scale.getExpectedWeight(false,sam))
                MSGSpeech = MSGMessage = sam.lh.getMsg(51412, 0) + Scale.currentPLUToVoid.descr +  sam.lh.getMsg(51413, 0);
            else
                MSGSpeech = MSGMessage = sam.lh.getMsg(51414, 0) + Scale.currentPLUToVoid.descr + sam.lh.getMsg(51415, 0);


            // Repeats the same comparison, so the image always follows the text branch: at or
            // above expected gives remove-item, below gives add-item.
            MSGImage = (Scale.currentWeight >= Scale.getExpectedWeight(false,sam)) ? "remove-item" : "add-item";

        } else {
            if (Scale.currentWeight >= Scale.getExpectedWeight(false,sam))
                MSGSpeech = MSGMessage = sam.lh.getMsg(51416, 0);
            else
                MSGSpeech = MSGMessage = sam.lh.getMsg(51417, 0);

            // This runs after the chained assignment has already set MSGSpeech, so only the
            // displayed message gets the scanner hint and the speech keeps the plain text.
            MSGMessage += checkScannedItem;

            // Same weight test as in the voiding branch. For example, a reading of 300 against an
            // expected 350 shows add-item.
            MSGImage = (Scale.currentWeight >= Scale.getExpectedWeight(false,sam)) ? "remove-item" : "add-item";
        }


        // Weight and ExpectedWeight are the raw Scale fields, not the getExpectedWeight(false,
        // sam) value used for the branch choice above.
        JsonObjectNodeBuilder mex = sam.jsonFactory.BuildParms(
                new ParmVal("Message", MSGMessage),
                new ParmVal("Speech", MSGSpeech),
                new ParmVal("Icon", "alert"),
                new ParmVal("Image", MSGImage),
                new ParmVal("Mode", "warning"),
                new ParmVal("Weight", Scale.currentWeight),
                new ParmVal("ExpectedWeight", Scale.expectedWeight),
                new ParmVal("Callback", "CMD_ASK_SUPERVISOR_MODE"),
                new ParmVal("CallbackColor", "danger"),
                new ParmVal("CallbackText", sam.lh.getMsg(51409, 0)),
                new ParmVal("CallbackIcon", "alert")
        );
        return mex;
    }

    /**
     * Title joins a lookup, the "[qty x] " prefix, the PLU description with price, a <br/> and a
     * second lookup. Weight is sent as the difference from the expected weight: a reading of 1250
     * against 1000 sends 250, and a reading below expected sends a negative value.
     */
    public static JsonObjectNodeBuilder awaitPLUMessage(Sam_2 sam) {
        JsonObjectNodeBuilder mex = sam.jsonFactory.BuildParms(
                new ParmVal("Title", sam.lh.getMsg(51418, 0) + "[" + Scale.currentPLU.qty + "x] " + Scale.currentPLU.descriptionWithPrice() +
                        "<br/>" + sam.lh.getMsg(51419, 0)),
                new ParmVal("Weight", Scale.currentWeight - Scale.expectedWeight),
                new ParmVal("Mode", "warning")
        );
        return mex;
    }

    /**
     * The speech text is supplied by the caller, while the message is built from Scale.currentPLU.
     * Unlike awaitPLUMessage, it sends the absolute current and expected weights rather than their
     * difference.
     */
    public static JsonObjectNodeBuilder remindPLUonPlate(String speechTxt, Sam_2 sam) {
        JsonObjectNodeBuilder mex = sam.jsonFactory.BuildParms(
                new ParmVal("Message", sam.lh.getMsg(51420, 0) + "["+ Scale.currentPLU.qty +"x] " + Scale.currentPLU.descriptionWithPrice()),
                new ParmVal("Speech", speechTxt),
                new ParmVal("Icon", "alert"),
                new ParmVal("Image", "add-item"),
                new ParmVal("Mode", "warning"),
                new ParmVal("Weight", Scale.currentWeight),
                new ParmVal("ExpectedWeight", Scale.expectedWeight),
                new ParmVal("Callback", "CMD_ASK_SUPERVISOR_MODE"),
                new ParmVal("CallbackColor", "danger"),
                new ParmVal("CallbackText", sam.lh.getMsg(51409, 0)),
                new ParmVal("CallbackIcon", "alert")
        );
        return mex;
    }

    /**
     * A title-only warning page with no weights, image or callback.
     */
    public static JsonObjectNodeBuilder awaitPLUInspectMessage(Sam_2 sam) {
        JsonObjectNodeBuilder mex = sam.jsonFactory.BuildParms(
                new ParmVal("Title", sam.lh.getMsg(51421, 0)),
                new ParmVal("Mode", "warning")
        );
        return mex;
    }

    /**
     * Its callback is CANCEL_INPUT with a close icon, not the supervisor request that the weight
     * error pages use.
     */
    public static JsonObjectNodeBuilder awaitPLUVoidMessage(Sam_2 sam) {
        JsonObjectNodeBuilder mex = sam.jsonFactory.BuildParms(
                new ParmVal("Title", sam.lh.getMsg(51422, 0)),
                new ParmVal("Image", "await-item"),
                new ParmVal("Callback", "CANCEL_INPUT"),
                new ParmVal("CallbackText", sam.lh.getMsg(51423, 0)),
                new ParmVal("CallbackIcon", "close")
        );
        return mex;
    }

    /**
     * The title starts with the same "[qty x] " prefix as the other PLU pages, followed by a <br/>
     * and a confirmation lookup.
     */
    public static JsonObjectNodeBuilder successPLUMessage(Sam_2 sam) {
        JsonObjectNodeBuilder mex = sam.jsonFactory.BuildParms(
                new ParmVal("Title", "[" + Scale.currentPLU.qty + "x] " +
                        Scale.currentPLU.descriptionWithPrice() + "<br/>" + sam.lh.getMsg(51424, 0)),
                new ParmVal("Mode", "success"),
                new ParmVal("Icon", "checkmark-circle")
        );
        return mex;
    }

    /**
     * Message reuses the lookup, quantity and description pieces of awaitPLUMessage's title, but
     * without the <br/>. The remove-item image and supervisor callback match the other over-weight
     * pages.
     */
    public static JsonObjectNodeBuilder wrongPLUMessage(Sam_2 sam) {
        JsonObjectNodeBuilder mex = sam.jsonFactory.BuildParms(
                new ParmVal("Title", sam.lh.getMsg(51425, 0)),
                new ParmVal("Speech", sam.lh.getMsg(51426, 0)),
                new ParmVal("Message",
                        sam.lh.getMsg(51418, 0) +
                                "[" + Scale.currentPLU.qty + "x] " +
                                Scale.currentPLU.descriptionWithPrice() +
                                sam.lh.getMsg(51419, 0)
                ),
                new ParmVal("Weight", Scale.currentWeight),
                new ParmVal("ExpectedWeight", Scale.expectedWeight),
                new ParmVal("Image", "remove-item"),
                new ParmVal("Callback", "CMD_ASK_SUPERVISOR_MODE"),
                new ParmVal("CallbackColor", "danger"),
                new ParmVal("CallbackText", sam.lh.getMsg(51409, 0)),
                new ParmVal("CallbackIcon", "alert")
        );

        return mex;
    }

    /**
     * Speech uses the bare quantity between two lookups, without brackets or description, while
     * Message uses the bracketed "[qty x] " form with description and price. The image is
     * add-item.
     */
    public static JsonObjectNodeBuilder putAllItemsOnPlate(Sam_2 sam) {
        JsonObjectNodeBuilder mex = sam.jsonFactory.BuildParms(
                new ParmVal("Title", sam.lh.getMsg(51427, 0)),
                new ParmVal("Speech",
                        sam.lh.getMsg(51418, 0) +
                                Scale.currentPLU.qty + sam.lh.getMsg(51428, 0)
                ),
                new ParmVal("Message",
                        sam.lh.getMsg(51418, 0) +
                                "[" + Scale.currentPLU.qty + "x] " +
                                Scale.currentPLU.descriptionWithPrice() +
                                sam.lh.getMsg(51419, 0)
                ),
                new ParmVal("Weight", Scale.currentWeight),
                new ParmVal("ExpectedWeight", Scale.expectedWeight),
                new ParmVal("Image", "add-item"),
                new ParmVal("Callback", "CMD_ASK_SUPERVISOR_MODE"),
                new ParmVal("CallbackColor", "danger"),
                new ParmVal("CallbackText", sam.lh.getMsg(51409, 0)),
                new ParmVal("CallbackIcon", "alert")
        );

        return mex;
    }

    /**
     * Reads Scale.currentPLUToVoid, not currentPLU, and shows no quantity prefix. It still sends
     * both raw weights next to the success title.
     */
    public static JsonObjectNodeBuilder successPLUVoidMessage(Sam_2 sam) {

        JsonObjectNodeBuilder mex = sam.jsonFactory.BuildParms(
                new ParmVal("Title", Scale.currentPLUToVoid.descriptionWithPrice() + "<br/>" + sam.lh.getMsg(51429, 0)),
                new ParmVal("Mode", "success"),
                new ParmVal("Icon", "checkmark-circle"),
                new ParmVal("Weight", Scale.currentWeight),
                new ParmVal("ExpectedWeight", Scale.expectedWeight)
        );
        return mex;
    }

    /**
     * Delegates to idleMessage, so the supervisor page appears only while
     * sam.supervisor.supervisorMode is true at call time; otherwise the normal idle page is
     * returned.
     */
    public static JsonObjectNodeBuilder supervisorModeMessage(Sam_2 sam) {
        return idleMessage(sam);
    }

    /*** SUPERVISOR PAGES *****************************************************************/

    public static JsonObjectNodeBuilder awaitSupervisorMessage(String reason, Sam_2 sam) {

        // This default page is built first and returned unchanged for any reason that matches no
        // case below, since the switch has no default branch.
        JsonObjectNodeBuilder mex = sam.jsonFactory.BuildParms(
                new ParmVal("Title", sam.lh.getMsg(50086, 0)),
                new ParmVal("Message", sam.lh.getMsg(51430, 0)),
                new ParmVal("Image", "in-progress"),
                new ParmVal("Icon", "hand"),
                new ParmVal("Speech", sam.lh.getMsg(51431, 0)),
                new ParmVal("Callback", "CMD_CANCEL_SUPERVISOR_REQUEST"),
                new ParmVal("CallbackText", sam.lh.getMsg(51432, 0)),
                new ParmVal("CallbackIcon", "close")
        );

        // Switching on a String throws a NullPointerException when reason is null. Each case
        // replaces mex completely rather than adding entries to the default.
        switch (reason) {
            // The offline page has no callback, so no cancel button parameters are sent.
            case "scale:offline":
                mex = sam.jsonFactory.BuildParms(
                        new ParmVal("Title", sam.lh.getMsg(51438, 0)),
                        new ParmVal("Message", sam.lh.getMsg(51439, 0)),
                        new ParmVal("Speech", sam.lh.getMsg(51431, 0)),
                        new ParmVal("Image", "supervisor-check")
                );
                break;

            // Same shape as the default page but with its own message lookup, the superhero image
            // and no Icon entry.
            case "plu:not:found":
                mex = sam.jsonFactory.BuildParms(
                        new ParmVal("Title", sam.lh.getMsg(50086, 0)),
                        new ParmVal("Message", sam.lh.getMsg(51435, 0)),
                        new ParmVal("Image", "superhero"),
                        new ParmVal("Speech", sam.lh.getMsg(51431, 0)),
                        new ParmVal("Callback", "CMD_CANCEL_SUPERVISOR_REQUEST"),
                        new ParmVal("CallbackText", sam.lh.getMsg(51432, 0)),
                        new ParmVal("CallbackIcon", "close")
                );
                break;

            // Shares its message lookup with user:check:tendertime. The two differ in image, and
            // only this case carries the cancel callback.
            case "user:check:cart":
                mex = sam.jsonFactory.BuildParms(
                        new ParmVal("Title", sam.lh.getMsg(50086, 0)),
                        new ParmVal("Message", sam.lh.getMsg(51434, 0)),
                        new ParmVal("Image", "in-progress"),
                        new ParmVal("Speech", sam.lh.getMsg(51431, 0)),
                        new ParmVal("Callback", "CMD_CANCEL_SUPERVISOR_REQUEST"),
                        new ParmVal("CallbackText", sam.lh.getMsg(51432, 0)),
                        new ParmVal("CallbackIcon", "close")
                );
                break;
            // Uses the "empty" image and has no callback entries.
            case "user:check:tendertime":
                mex = sam.jsonFactory.BuildParms(
                        new ParmVal("Title", sam.lh.getMsg(50086, 0)),
                        new ParmVal("Message", sam.lh.getMsg(51434, 0)),
                        new ParmVal("Image", "empty"),
                        new ParmVal("Speech", sam.lh.getMsg(51431, 0))
                );
                break;

            // Reuses the superhero image of plu:not:found but with its own title and message
            // lookups.
            case "user:timeout":
                // Does not come with callback
                mex = sam.jsonFactory.BuildParms(
                        new ParmVal("Title", sam.lh.getMsg(51436, 0)),
                        new ParmVal("Message", sam.lh.getMsg(51437, 0)),
                        new ParmVal("Speech", sam.lh.getMsg(51431, 0)),
                        new ParmVal("Image", "superhero"));
                break;

            // Matches the default page except for the message lookup, and it leaves out the hand
            // icon.
            case "custom:bags":
                mex = sam.jsonFactory.BuildParms(
                        new ParmVal("Title", sam.lh.getMsg(50086, 0)),
                        new ParmVal("Message", sam.lh.getMsg(51433, 0)),
                        new ParmVal("Image", "in-progress"),
                        new ParmVal("Speech", sam.lh.getMsg(51431, 0)),
                        new ParmVal("Callback", "CMD_CANCEL_SUPERVISOR_REQUEST"),
                        new ParmVal("CallbackText", sam.lh.getMsg(51432, 0)),
                        new ParmVal("CallbackIcon", "close")
                );
                break;
        }

        return mex;
    }
}
