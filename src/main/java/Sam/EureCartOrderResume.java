/*
 * Lets the operator resume a pending order when no transaction is in progress, all within the
 * constructor. A wait dialog covers the blocking fetch from SamMain.eureCartSMClient. The orders
 * are shown in a list dialog, and the code waits for the operator's selection. The chosen order's
 * code is passed to performSellItem as a padded lookup barcode. An empty or null list gives an
 * info dialog, and any exception inside the try gives an error dialog.
 */
package Sam;

import argo.jdom.JsonArrayNodeBuilder;
import argo.jdom.JsonObjectNodeBuilder;

import zenvifen.BaseElvis;
import zenvifen.FunctionDialogItem;
import zenvifen.MainElvis;
import zenvifen.MsgConstants;
import zenvifen.eurecartStoreManager.models.EureCartSMOrder;

import java.io.IOException;
import java.util.ArrayList;

import jwebsocket.ParmVal;

import org.apache.commons.lang3.StringUtils;

public class EureCartOrderResume implements MsgConstants
{

  /**
   * Lets the operator pick a pending EureCart order and resumes it via lookup.
   *
   * @param ws current session
   */
  public EureCartOrderResume(Sam_2 ws)
  {
    //only if transaction has NOT started
    if (!ws.T_Manager.isTransInProgress())
    {

      ArrayList<FunctionDialogItem> items = new ArrayList<>();

      ws.dialogMsg(ws.lh.getMsg(51491, 0), ws.lh.getMsg(51492, 0), null);

      // The wait dialog opened above is closed right after this call, whatever the result.
      ArrayList<EureCartSMOrder> orders = SamMain.eureCartSMClient.onGetOrders(Parms.eureCartGetOrderTimeout);

      ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_CLOSE", null, null, null, 0, ws);

      try
      {
        if(orders != null && orders.size()>0)
        {
          for(int i=0;i<orders.size();i++)
          {
            EureCartSMOrder order = orders.get(i);
            String orderLabel = "[#" + order._ecmCode + "] " + order.userShoppingList.name;
            // Each item id is its list index, so the selected id can index orders directly.
            items.add(new FunctionDialogItem(i, orderLabel, order._amount));
          }

          if (items.size() > 0) {

            //display list
            MainElvis.logger.info("Display Suspended LIST");

            // The same array is sent as both Tenders and Items.
            JsonArrayNodeBuilder itemsToReturn = ws.jsonFactory.BuildParmsArray(items.toArray(), MainElvis.logger);

            JsonObjectNodeBuilder jsonMessageParms = ws.jsonFactory.BuildParms(
              new ParmVal("Title", ws.lh.getMsg(51489, 0)),
              new ParmVal("Info1", ws.lh.getMsg(51490, 0)),
              new ParmVal("Info2", " "),
              new ParmVal("Button", ws.lh.getMsg(28, 0)),
              new ParmVal("Type", "list"),
              new ParmVal("Callback", "ID_SELECTED"),
              new ParmVal("Tenders", itemsToReturn),
              new ParmVal("Items", itemsToReturn)
            );

            String jsonMessage = ws.jsonFactory.Build("SAM", "GUI", "FUNCTION_DIALOG_OPEN", " ", " ", 0, jsonMessageParms);

            try
            {
              ws.sendMessageJs(jsonMessage);
            } catch (IOException e) {
              MainElvis.logger.logException(e);
            }

            // A non-numeric callback value makes parseInt throw, which the catch below turns into
            // the error dialog. A value of -1 means no order was chosen.
            int id = Integer.parseInt(ws.waitSyncCallBack.execute("ID_SELECTED", true));

            //AUTO CLOSE
            ws.jsonFactory.sendJson("GUI", "FUNCTION_DIALOG_CLOSE", null, null, null, 0, ws);

            //wait on SELECTED id...
            if (id != -1) {

              //get ORDER
              EureCartSMOrder orderToResume = orders.get(id);

              if (orderToResume._ecmCode != null)
              {

                // Example: code "123" becomes "ECM0000000123". Codes of 10 or more characters are
                // not padded.
                String lookupBarcode = "ECM" + StringUtils.leftPad(orderToResume._ecmCode, 10, "0");

                //ENTER LOOKUP Mode...
                ws.performSellItem(lookupBarcode, "$LOOKUP$");
              }
            }
          }
        }
        else
        {
          JsonObjectNodeBuilder parms = ws.jsonFactory.BuildParms(
            new ParmVal("Title", ws.lh.getMsg(51489, 0)),
            new ParmVal("Info1", ws.lh.getMsg(51493, 0)),
            new ParmVal("Callback", "INFO_DIALOG_CLOSE")
          );
          ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_OPEN", parms, "Dialog", "InfoDialogOpen", 0, ws);
        }

      }
      catch(Exception e)
      {
        BaseElvis.logger.info("EureCart Order Resume ERROR!!!");
        BaseElvis.logger.logException(e);

        //ERROR PAGE!
        JsonObjectNodeBuilder parms = ws.jsonFactory.BuildParms(
          new ParmVal("Title", ws.lh.getMsg(51311, 0)),
          new ParmVal("Info1", ws.lh.getMsg(51494, 0)),
          new ParmVal("Callback", "INFO_DIALOG_CLOSE")
        );
        ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_OPEN", parms, "Dialog", "InfoDialogOpen", 0, ws);
      }
    }
  }
}
