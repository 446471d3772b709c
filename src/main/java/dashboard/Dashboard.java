/*
 * Builds the dashboard tree for an operator's access level, writes it as JSON to a per-operator
 * file in the web folder, and later polls device status. The constructor picks the top node from
 * opLev 1–4. Only level 4 adds a store to storeList, which is joined into szStoreList for
 * UpdateDevices. update sends GUI messages when a device's online flag changes. For the device
 * selected through currentType and currentId, it also sends them when its journal or sync figures
 * change, with deviceMap holding the last state sent.
 */
package dashboard;

import Sam.Sam_2;

import com.google.gson.stream.JsonWriter;

import zenvifen.BaseElvis;
import zenvifen.SendYB;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;

import json.JsonMessage;

public class Dashboard {
	DashboardNode topLevel;
	int level;
	String json;
	private JsonWriter jsonWriter;
	ArrayList<Integer> storeList = new ArrayList<Integer>();
	String szStoreList = "";
	boolean firstTime = true;
	HashMap<Integer, DBDeviceInfo> deviceMap = new HashMap<Integer, DBDeviceInfo>();
	HashMap<Integer, DBUserInfo> userMap = new HashMap<Integer, DBUserInfo>();
	DBDeviceInfo[] deviceInfos;
	DBUserInfo[] userInfos;
	BaseElvis ws;
	public String currentType;
	public int currentId;

	/**
	 * Levels outside 1–4 return before any file is written, leaving topLevel null.
	 */
	public Dashboard (int opLev, Sam_2 ws) {
		this.ws = ws;
		level = opLev;
		try {
			switch (opLev) {
			case 1:
				topLevel = new DBSystem(ws).getNode();
				break;
			case 2:
				topLevel = new DBCompany(ws).getNode();
				break;
			case 3:
				topLevel = new DBLogo(ws).getNode();
				break;
			case 4:
				topLevel = new DBStore(ws).getNode();
				storeList.add(ws.operatorLogIn.getStore());
				break;
			default:
				return;
			}
			// firstTime puts commas only between ids; for example, stores 12 then 15 give "12,15".
			for (Integer i : storeList) {
				if (firstTime)
					firstTime = false;
				else 
					szStoreList += ",";
				szStoreList += i;
		}
		BaseElvis.logger.info("StoreList:"+szStoreList);
		}
		catch (Exception e) {
			// Any failure while building the tree still leads to a file, holding a single OFFLINE
			// node named "Server offline".
			BaseElvis.logger.logException(e);
			topLevel = new DashboardNode(0, "Server offline", "OFFLINE");
		}
			 
		try {
			Path baseDir = Paths.get("/var/www/html/sam/d3/").toAbsolutePath().normalize();
			Path target = baseDir.resolve(ws.operatorName + ".json").normalize();
			// The normalised path must stay inside baseDir; an operator name such as "../x" that
			// climbs out, or a path equal to the folder itself, stops the write.
			if (!target.startsWith(baseDir) || target.equals(baseDir))
				throw new IOException("Dashboard file is outside its folder: " + target);
			jsonWriter = new JsonWriter(new BufferedWriter(new FileWriter(target.toFile())));
		} catch (IOException | InvalidPathException e) {
			BaseElvis.logger.severe("Cannot open dashboard.json for writing");
		}
		
	    // If the file could not be opened, the tree is not serialised and the constructor ends
	    // here.
	    if (jsonWriter == null)
	    	return;
	    BaseElvis.gsonNoNull.toJson(topLevel, DashboardNode.class, jsonWriter);
		try {
			jsonWriter.close();
		} catch (IOException e) {
			BaseElvis.logger.logException(e);
		}
  	}
	

	public void update() {
		UpdateUsers();
		UpdateDevices();


	}

	private void UpdateDevices() {
		BaseElvis.logger.info("START");
		// Levels 1–3 never fill storeList, so for them no device query runs.
		if (storeList.isEmpty()){
			BaseElvis.logger.info("storelist empty");
			return;
		}
		String query = "SELECT n0_device_id as dnid, n0_journal_index as offset, n0_tlog_size as size, online_status as online FROM system.devices WHERE n0_store_id IN (" + szStoreList + ")";

		String q_result = SendYB.execute(1008, query, ws);
		BaseElvis.logger.info("Query result:"+q_result);
		if (!BaseElvis.isQueryResultOk(q_result))
			return;
		
		deviceInfos =  BaseElvis.gson.fromJson(q_result, DBDeviceInfo[].class);
		for (DBDeviceInfo d : deviceInfos) {
			DBDeviceInfo prevInfo = deviceMap.get(d.dnid);
			// deviceMap is updated only here, so later comparisons run against the snapshot stored
			// at the last online change, not against the previous poll.
			if (prevInfo == null || prevInfo.online != d.online) {
				deviceMap.put(d.dnid, d);
				new JsonMessage("GUI", "CMD_DBDEVICESTATUS", null, null, null, null, 0, d, ws);
			}
			if (currentType != null && currentType.startsWith(DashboardInfo.T_DEVICE_PREFIX) && currentId == d.dnid) {
				// getSyncStatus runs on d before the comparison, so any fields it sets take part
				// in it.
				DBDevice.getSyncStatus(d.dnid, ws, d);
				if (prevInfo == null
					||	prevInfo.offset != d.offset || prevInfo.size != d.size
					||	prevInfo.curdb != d.curdb || prevInfo.totdb != d.totdb
					||	prevInfo.cursys != d.cursys || prevInfo.totsys != d.totsys)
					new JsonMessage("GUI", "CMD_DBTLOGTATUS", null, null, null, null, 0, d, ws);
					
			}
		}
	}

	private void UpdateUsers() {
	}
}
