/*
 * Drives a SAM endpoint automatically over two websocket clients: one to the given host and port
 * and one to a local Jhim service on port 2004. Callers poll processSam and processJhimMsg; each
 * pulls at most one queued message and passes it to parse. parse routes it by its Destination
 * field to the other socket, or drops it. The login, logoff, sell, payCash and zread methods each
 * send one JsonMessage with a fixed type over the SAM socket.
 */
package Sam;

import zenvifen.BaseElvis;
import zenvifen.LoginData;
import zenvifen.network.Localhost;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.util.concurrent.TimeoutException;

import json.JsonMessage;

import jwebsocket.WsClient;

import peldeTra.BuongustoItem;

public class AutoLogin {

	WsClient wsc;
	WsClient wscJhim;
	boolean autoLoginSuccess=false;
	
	public AutoLogin(String host,int port) throws URISyntaxException{

		// The Jhim socket is opened first, so wscJhim exists before the SAM connection is tried
		// and before any routing can happen.
		ConnectToJhim();

		wsc = new WsClient(new URI("ws://" + host + ":" + port));

		try {
			wsc.connect();
		} catch (IOException | TimeoutException e) {
			SamMain.logger.info("Connection failed");
			wsc.close();
		}
		// Waits for the socket to open by checking every 50 ms, up to 40 times, about two seconds.
		// A connect exception closes the socket but does not skip this wait.
		int cnt = 0;
		while (!wsc.isOpen() && cnt < 40) {
			cnt++;
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
			}
		}
		if (cnt >= 40) {
			SamMain.logger.info("Connection failed waiting onOpen");
			wsc.close();
			return;
		}

	}

	public void closeConnections(){
		if(wsc!=null)wsc.close();
		if(wscJhim!=null)wscJhim.close();
	}


	public void ConnectToJhim() throws URISyntaxException {
		SamMain.logger.info("Connecting to Jhim");

		// Jhim is reached on this machine's local address; if that cannot be resolved, the
		// loopback address is used.
		String hostAddr;
		try {
			hostAddr = Localhost.getLocalIp().getHostAddress();
		} catch (UnknownHostException e) {
			hostAddr = "127.0.0.1";
		}
		wscJhim = new WsClient(new URI("ws://" + hostAddr + ":" + 2004));
		try {
			wscJhim.connect();
		} catch (IOException | TimeoutException e) {
			SamMain.logger.info("Connection failed");
			wscJhim.close();
		}
		int cnt = 0;
		while (!wscJhim.isOpen() && cnt < 40) {
			cnt++;
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
			}
		}
		if (cnt >= 40) {
			SamMain.logger.info("Connection failed waiting onOpen");
			wscJhim.close();
			return;
		}
	}
	/**
	 * Does not block: it returns false when the queue is empty, so a caller can loop until both
	 * queues are empty.
	 */
	public boolean processJhimMsg(){
		String msg = wscJhim.receiveQ.poll();
		if(msg==null)return false;
		parse(msg);
		return true;
	}

	public boolean processSam(){
		String msg = wsc.receiveQ.poll();
		if(msg==null)return false;
		parse(msg);
		return true;
	}

	/**
	 * Messages for JHIM or SAM are resent as-is on the matching socket, GUI messages are dropped,
	 * and send failures are only logged. An unknown destination is only logged.
	 */
	void parse(String msg){
		SamMain.logger.info("### PARSING MSG:"+msg);
		jmsg jm = BaseElvis.gson.fromJson(msg, jmsg.class);

		switch(jm.Destination){
		case "JHIM":
			SamMain.logger.info("Routing message to Jhim");
			try {
				wscJhim.send(msg);
			} catch (IOException e) {
				BaseElvis.logger.logException(e);
			}
			break;
		case "SAM":
			SamMain.logger.info("Routing message to SAM");
			try {
				wsc.send(msg);
			} catch (IOException e) {
				BaseElvis.logger.logException(e);
			}
			break;
		case "GUI":
			SamMain.logger.info("Dropping message to GUI");
			break;
		default:
			SamMain.logger.info("Destination unknown");
			break;
		}
	}

	/**
	 * This and the following senders use wsc and pass any IOException on to the caller.
	 */
	public void login(String operator,String password,String device,String store) throws IOException{
		LoginData loginData = new LoginData();
		loginData.operator = operator;
		loginData.operator_pw = password;
		loginData.deviceId = device;
		loginData.storeId = store;
		JsonMessage jm = new JsonMessage("GUI", "SAM", "LOGIN", null, null, "", "", 0, loginData);
		wsc.send(jm.toString());
	}
	public void logoff() throws IOException{
		JsonMessage jm = new JsonMessage("GUI", "SAM", "LOGOFF", null, null, "", "", 0, null);
		wsc.send(jm.toString());
	}
	
	public void sell(BuongustoItem b) throws IOException{
		JsonMessage jm = new JsonMessage("GUI", "SAM", "SELLCOMANDA", null, null, "", "", 0, b);
		wsc.send(jm.toString());
		
	}
	public void payCash() throws IOException{
		JsonMessage jm = new JsonMessage("GUI", "SAM", "PAYCASH", null, null, "", "", 0, null);
		wsc.send(jm.toString());
	}
	public void zread() throws IOException{
		JsonMessage jm = new JsonMessage("GUI", "SAM", "Z-READ-AUTO", null, null, "", "", 0, null);
		wsc.send(jm.toString());
	}
}
