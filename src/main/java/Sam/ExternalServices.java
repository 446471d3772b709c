/*
 * Opens an external web service in an iframe dialog, one session at a time. The static
 * SamMain._quareTiaSession is a single-slot guard that execute sets and close clears. When proxy
 * use is enabled and local port 8092 is not reachable, execute runs a shell command to start a
 * proxy toward the configured URL, shows a wait dialog and sleeps 3 s. The iframe URL points at
 * the proxy or the service URL and carries provider-specific query parameters. The {{SAM_ADDRESS}}
 * placeholder is left in the string as is.
 */
package Sam;

import argo.jdom.JsonObjectNodeBuilder;

import zenvifen.BaseElvis;
import zenvifen.ShellCommand;
import zenvifen.helpers.NetUtility;

import jwebsocket.ParmVal;

public class ExternalServices {

  /**
   * Session used for every GUI message and stored as the active session.
   */
  Sam_2 sam;
  public ExternalServices(Sam_2 _sam) {
    sam = _sam;
  }

  /**
   * While another session is stored, this returns without any dialog, so close must run before the
   * next execute can open one.
   */
  public void execute() {

    //only one session allowed!
    if (SamMain._quareTiaSession != null) {
      BaseElvis.logger.warning("External Services session already active!");

      //abort
      return;
    }

    //save
    SamMain._quareTiaSession = sam;

    //if enabled, automatically restart a proxy
    if (Parms.extServiceUseProxy) {

      // ecli proxy -b -t SOME_URL -p 8092

      int someTimeToWait = 3000; //msec

      //start the proxy only if it is not already listening
      if (!NetUtility.isPortReachable("127.0.0.1", 8092)) {

        // Any failure while starting the proxy is only logged, and the iframe is still opened
        // below.
        try {
          JsonObjectNodeBuilder _parms = sam.jsonFactory.BuildParms(
            new ParmVal("Title", "Please Wait"),
            new ParmVal("Info1", "Loading External Services Proxy...")
          );
          sam.jsonFactory.sendJson("GUI", "INFO_DIALOG_OPEN", _parms, null, null, 0, sam);

          String _cmd = "ecli proxy -b -t " + Parms.extServiceURL + " -p 8092";
          String _output = new ShellCommand().exec(_cmd);
          BaseElvis.logger.info("Restarted proxy service with ECLI: " + _output);

          // A fixed 3 s wait with no recheck of the port before the dialog closes.
          Thread.sleep(someTimeToWait);

          //close loading page
          sam.jsonFactory.sendJson("GUI", "INFO_DIALOG_CLOSE", _parms, null, null, 0, sam);

        } catch (Exception e) {
          BaseElvis.logger.warning("Failed to restart proxy service with ECLI");
        }
      }
    }

    //display service
    JsonObjectNodeBuilder _parms = sam.jsonFactory.BuildParms(
      new ParmVal("title", this.getServiceTitle()),
      new ParmVal("url", this.getServiceURL()),
      new ParmVal("callback", "CMD_QUARETIA_CLOSE")
    );
    sam.jsonFactory.sendJson("GUI", "IFRAME_DIALOG_OPEN", _parms, null, null, 0, sam);
  }


  public void close() {

    //exit session
    SamMain._quareTiaSession = null;

    sam.jsonFactory.sendJson("GUI", "IFRAME_DIALOG_CLOSE", null, null, null, 0, sam);
  }


  /**
   * Only the named provider gets its own title; every other value, including GENERIC, gets the
   * generic one.
   */
  private String getServiceTitle() {
    switch (Parms.extServiceProvider) {
      case "DESERTVIEW":
        return "DesertView";

      default:
        return "External Services";
    }
  }


  /**
   * Builds the base from the proxy port or Parms.extServiceURL, then appends provider parameters.
   * For example, with the proxy on and GENERIC, the result is the 8092 proxy base followed by a
   * quareTiaURL parameter pointing at port 8091.
   */
  private String getServiceURL() {

    String _url = "";

    //enabled proxy?
    if (Parms.extServiceUseProxy) {

      _url = "http://{{SAM_ADDRESS}}:8092";

    } else {

      _url = Parms.extServiceURL;
    }

    //custom parms for providers
    if ("DESERTVIEW".equals(Parms.extServiceProvider)) {

      // SERV_PROVIDER_DESERTVIEW

      _url += "/DesertView/Main.html?";
      // Client id, type, user name, password and operator come from Parms; the remaining
      // parameters are fixed values.
      _url += "TILLNAME=" + Parms.extServiceClientID;
      _url += "&CLIENTTYPE=" + Parms.extServiceClientType;
      _url += "&USERNAME=" + Parms.extServiceUsername;
      _url += "&PASSWORD=" + Parms.extServicePassword;
      _url += "&OPERATORNAME=" + Parms.extServiceOperator;
      _url += "&ISOPERATORADMIN=1";
      _url += "&PRINTERWIDTH=80";
      _url += "&INVOICENUMBER=SOMEUNIQUEID0001";
      _url += "&VOUCHERURL=http://{{SAM_ADDRESS}}:8091/";

    } else if ("GENERIC".equals(Parms.extServiceProvider)) {

      //signal the client we have a proxy available at the given address!

      _url += "?quareTiaURL=http://{{SAM_ADDRESS}}:8091/";

    } else {

      //default
      _url += "?quareTiaURL=http://{{SAM_ADDRESS}}:8091/";
    }

    return _url;
  }
}
