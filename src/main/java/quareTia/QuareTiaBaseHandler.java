/*
 * Receives JSON messages posted by a browser page and turns them into actions on the shared
 * point-of-sale session in SamMain._quareTiaSession. service answers OPTIONS preflight requests
 * itself after setting CORS headers, and hands other methods to the normal servlet dispatch.
 * doPost rejects any request whose Origin differs from allowedOrigin, parses the body first as a
 * DesertViewMessage and otherwise as a QuareTiaMessage, then dispatches by type to sellItem or
 * printMessage. Exceptions reaching doPost's catch become a 400 response whose JSON carries the
 * exception message.
 */
package quareTia;

import Sam.EftBilling;
import Sam.Parms;
import Sam.Plu;
import Sam.Receipt;
import Sam.SamMain;

import argo.jdom.JsonObjectNodeBuilder;

import zenvifen.BaseElvis;

import quareTia.desertView.DesertViewMessage;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jwebsocket.ParmVal;

public class QuareTiaBaseHandler extends HttpServlet {

	@Override
	protected void service(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		handleCORS(req, resp);

		if ("OPTIONS".equalsIgnoreCase(req.getMethod())) {
			resp.setStatus(HttpServletResponse.SC_OK);
			return;
		}

		super.service(req, resp);
	}

	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		QuareTiaMessage _message = null;
		try {
			handleCORS(req, resp);
			// A missing Origin header fails this check. So does a null from allowedOrigin
			// (malformed extServiceURL), because String.equals(null) is false.
			if (req.getHeader("Origin") == null || !req.getHeader("Origin").equals(allowedOrigin(req))) {
				throw new Exception("[QuareTiaBaseHandler] Origin not allowed!");
			}
			// read body
			String body = req.getReader().lines().reduce("", (accumulator, actual) -> accumulator + actual);
			// The reduce joins lines with no separator, so the logged body is a single line.
			BaseElvis.logger.info("[QuareTiaBaseHandler] Got Message: " + body);

			// map to Object
			try {
				// A body without MessageType leaves that field null, and the exception thrown
				// below lands in this catch like any Gson error. An empty body makes Gson return
				// null, and the resulting NullPointerException also lands there. Each case retries
				// the body as a plain QuareTiaMessage.
				DesertViewMessage _desertViewMsg = BaseElvis.gson.fromJson(body, DesertViewMessage.class);
				if (_desertViewMsg.MessageType == null) {
					throw new Exception("[QuareTiaBaseHandler] Not a DesertView Message!");
				} else {

					BaseElvis.logger.info("[QuareTiaBaseHandler] Found DesertView Message: " + _desertViewMsg.MessageType);
					_message = _desertViewMsg.mapToQuareTiaMessage(); // map DesertView Message to QuareTiaMessage
				}
			} catch (Exception e) {
				// If this parse also fails, the exception escapes to the outer catch with _message
				// still null. An empty body instead yields null here and is rejected just below.
				_message = BaseElvis.gson.fromJson(body, QuareTiaMessage.class);
			}


			if (_message == null) {
				throw new Exception("[QuareTiaBaseHandler] Not a valid Message!");
			}

			if (_message.type == null) {
				throw new Exception("[QuareTiaBaseHandler] Not a valid Message Type!");
			}

			// Handle Message Type
			switch (_message.type) {
				case QuareTiaMessageType.sellItem:
					sellItem(_message);
					break;
				case QuareTiaMessageType.printMessage:
					printMessage(_message);
					break;
				// Unknown types are accepted silently and still get the 200 "Message Received!"
				// reply.
				default:
					break;
			}

			// Send Response
			resp.setStatus(HttpServletResponse.SC_OK);
			resp.getWriter().print(new QuareTiaResponse(HttpServletResponse.SC_OK, "Message Received!").toJson());
		} catch (Exception e) {
			// A non-null message means parsing worked and the failure came later, so the parsed
			// content is logged for diagnosis.
			if(_message != null){
				BaseElvis.logger.warning("[QuareTiaBaseHandler] Error parsing message: " + BaseElvis.gson.toJson(_message));
			} else {
				BaseElvis.logger.warning("[QuareTiaBaseHandler] Error parsing message!");
			}
			BaseElvis.logger.logException(e);
			resp.setStatus(HttpServletResponse.SC_BAD_REQUEST);
			resp.getWriter().print(new QuareTiaResponse(HttpServletResponse.SC_BAD_REQUEST, e.getMessage()).toJson());
		}
	}


	/**
	 * Treats -1 and the empty string as sentinels for missing fields. The item goes to the GUI
	 * only when a session exists and its operator_id is positive. Non-blank billing text is then
	 * appended line by line, framed by one blank entry before and after. For example, "A\nB" adds
	 * "", "A", "B", "". The item is already sent before billing is read, and billing must be
	 * non-null for trim().
	 */
	private void sellItem(QuareTiaMessage _message) {
		BaseElvis.logger.info("[QuareTiaBaseHandler] Selling Item: " + BaseElvis.gson.toJson(_message));
		if(_message.price == -1){
			BaseElvis.logger.warning("[QuareTiaBaseHandler] Invalid Price! (" + _message.price + ")");
			return;
		}
		if(_message.departmentId == -1){
			BaseElvis.logger.warning("[QuareTiaBaseHandler] Invalid Department ID! (" + _message.departmentId + ")");
			return;
		}
		if("".equals(_message.barcode)){
			BaseElvis.logger.warning("[QuareTiaBaseHandler] Invalid Barcode! (" + _message.barcode + ")");
			return;
		}
		// With no session, the method returns without logging anything. The else branch's warning
		// covers a session whose operator_id is 0 or below.
		if(SamMain._quareTiaSession != null){
			if(SamMain._quareTiaSession.operator_id > 0){
				SamMain._quareTiaSession.T_Manager.set_xact_type(0);
				Plu plu =  new Plu();
				plu.code = _message.barcode;
				plu.descr = _message.description;
				plu.price = _message.price;
				// Numbers become text here by concatenation with "", because these Plu fields are
				// strings.
				plu.origprice = _message.price + "";
				plu.qty = 1;
				plu.discount = 0;
				plu.dept = _message.departmentId + "";
				plu.vat = "1500";
				plu.discountable = false;
				plu.bl_deny_rewards = true;
				plu.vatcode = 74;
				plu.notFound = 1;
				plu.ticket_payable = false;
				plu.bl_celiac = false;
				plu.exclude_bolloni = true;
				plu.itemType = 0;
				SamMain._quareTiaSession.sellItem.sendItemToGui(plu, plu.qty, false, true, false,
						SamMain._quareTiaSession);

				if("".equals(_message.billing.trim())){
					BaseElvis.logger.info("[QuareTiaBaseHandler] No billing for Article!");
					return;
				}

				BaseElvis.logger.info("[QuareTiaBaseHandler] Billing for Article:\n" + _message.billing);
				// The billing object is created on first need. Later calls append to the existing
				// one.
				if(SamMain._quareTiaSession.T_Manager.billing == null){
					SamMain._quareTiaSession.T_Manager.billing = new EftBilling();
				}
				SamMain._quareTiaSession.T_Manager.billing.add("", 0, 0, 0, 0);
				for (String _line : _message.billing.split("\n")) {
					// Failures are caught per line, so one bad line does not stop the remaining
					// ones.
					try {
						BaseElvis.logger.info("[QuareTiaBaseHandler] Adding Billing Line: " + _line);
						SamMain._quareTiaSession.T_Manager.billing.add( _line, 0, 0, 0, 0);
					} catch (Exception ignore) {
					}
				}
				SamMain._quareTiaSession.T_Manager.billing.add("", 0, 0, 0, 0);
				return;
			} else {
				BaseElvis.logger.warning("[QuareTiaBaseHandler] No SAM Session Found to dispatch message!");
			}
		}
	}

	/**
	 * Prints each billing line between two blank lines in one receipt. The order is
	 * cleanReceiptDetails, startNF, lines, endNF, then printReceipt. After printing, it asks the
	 * GUI to open an info dialog. Any exception is swallowed, so doPost still answers 200. Blank
	 * billing stops early with a warning.
	 */
	private void printMessage(QuareTiaMessage _message) {
		BaseElvis.logger.info("[QuareTiaBaseHandler] Printing Message: " + BaseElvis.gson.toJson(_message));
		if("".equals(_message.billing.trim())){
			BaseElvis.logger.warning("[QuareTiaBaseHandler] Invalid Billing! (" + _message.billing + ")");
			return;
		}
		try{
			Receipt receipt = new Receipt();
			receipt.cleanReceiptDetails(SamMain._quareTiaSession);
			receipt.startNF(SamMain._quareTiaSession);
			receipt.printBlankLineNF(SamMain._quareTiaSession);
			for (String _line : _message.billing.split("\n")) {
				receipt.printNF(_line, SamMain._quareTiaSession);
			}
			receipt.printBlankLineNF(SamMain._quareTiaSession);
			receipt.endNF(SamMain._quareTiaSession);
			receipt.printReceipt(false, true, true, SamMain._quareTiaSession);

			// Open the Print Complete Dialog
			JsonObjectNodeBuilder _parms = SamMain._quareTiaSession.jsonFactory.BuildParms(
					new ParmVal("Title", "Print Complete!"),
					new ParmVal("Info1", "All messages have been printed!"),
					new ParmVal("Callback", "INFO_DIALOG_CLOSE"));
			SamMain._quareTiaSession.jsonFactory.sendJson("GUI", "INFO_DIALOG_OPEN", _parms, null, null, 0,
					SamMain._quareTiaSession);
		}catch (Exception ignore) {
		}
	}

	/**
	 * Called from service and again in doPost, so even the 400 error replies carry these headers
	 * and the browser can read them.
	 */
	private void handleCORS(HttpServletRequest req, HttpServletResponse resp) {
		// Only the provider page opened by ExternalServices may post here
		resp.setHeader("Access-Control-Allow-Origin", allowedOrigin(req));
		resp.setHeader("Access-Control-Allow-Methods", "POST, GET, OPTIONS, DELETE, PUT");
		resp.setHeader("Access-Control-Allow-Headers", "x-requested-with, Content-Type");
		resp.setHeader("Access-Control-Allow-Credentials", "true");
		resp.setHeader("Access-Control-Request-Private-Network", "true");
		resp.setHeader("Access-Control-Allow-Private-Network", "true");
	}

	// The origin of the provider page: the local proxy on 8092 when it is used, else extServiceURL
	static String allowedOrigin(HttpServletRequest req) {
		if (Parms.extServiceUseProxy) {
			return "http://" + req.getServerName() + ":8092";
		}
		try {
			URL url = new URL(Parms.extServiceURL);
			return url.getProtocol() + "://" + url.getAuthority();
		} catch (MalformedURLException e) {
			return null;
		}
	}
}
