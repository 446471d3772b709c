/*
 * Shows the active, non-deleted functions assigned to a numeric menu in a GUI dialog and returns
 * the command of the one chosen. It returns null for a missing or non-numeric menu id, a failed
 * query, or the exit button. The flow parses the id, queries with descriptions in the given
 * language, shows the popup, waits for ID_SELECTED, closes the dialog, then indexes the result
 * array.
 */
package zenvifen;

import argo.jdom.JsonArrayNodeBuilder;
import argo.jdom.JsonObjectNodeBuilder;

import java.io.IOException;
import java.rmi.RemoteException;
import java.util.ArrayList;

import jwebsocket.ParmVal;

public class InitMenuList implements MsgConstants
{
	/**
	 * Set to the ws argument on each call, before the null check.
	 */
	MainElvis	ws_local;

	public String execute( String menuid, int language, BaseElvis ws) throws RemoteException
	{
		String q_result;
		ws_local = ws;
		if ( ws == null )
		{
			return null;
		}
		long menuNumber;
		try
		{
			// Null or blank menuid parses "" and fails, so error message 129 is shown; surrounding
			// spaces are trimmed, so " 12 " reads as 12.
			menuNumber = Long.parseLong( menuid == null ? "" : menuid.trim() );
		}
		catch ( NumberFormatException e )
		{
			ws.jsonFactory.sendJson( "GUI", "ERROR", ws.jsonFactory.BuildParms(new ParmVal("Val", ws.lh.getMsg(129, 0)) ), null, null, 0, ws );
			return null;
		}
		// Menu and position are constant 0 and rows are sorted by command, which fixes the popup
		// order.
		String query = new String(
                "SELECT 0 AS menu," +
                "n.sz_command AS func," +
                "n.n0_func_number AS fnum," +
                "(select sz_message from system.msg where n0_language="+language+" and " + 
                "system.msg.n0_id = n0_descr_id) AS descr," +
                "n.sz_image AS image," +
                "0 AS position " +
                "FROM system.no_sale_func n " +
                "JOIN system.assign_func_to_menu m " +
                "ON (n.n0_func_number = m.n0_func_number) " +
                "WHERE m.n0_menu_id = " + menuNumber + " AND n.bl_active = true AND n.dt_deleted IS NULL ORDER BY func"
		);


		MainElvis.logger.info(" EXECUTING : " + query);
		q_result = SendYB.execute(1003, query, ws);
		MainElvis.logger.info("RESULT:"+q_result+"<end>");

		Object[] functionArrayList = null;
		if( BaseElvis.isQueryResultOk(q_result) )
		{
			NoSaleFuncRecords[] funcArray = BaseElvis.gson.fromJson( q_result, NoSaleFuncRecords[].class);

			functionArrayList = LoadPopUpList( funcArray );
			JsonArrayNodeBuilder fArray = ws.jsonFactory.BuildParmsArray(functionArrayList, MainElvis.logger);

			JsonObjectNodeBuilder parm = ws.jsonFactory.BuildParms(
					new ParmVal( "Title", " " ), new ParmVal( "Info1", ws.lh.getMsg(156, 0) ), new ParmVal( "Info2", " " ), new ParmVal( "Button", ws.lh.getMsg(28, 0) ),
					new ParmVal( "Callback", "CALL_ABORT_FUNCTION" ), new ParmVal( "Items", fArray ), new ParmVal( "Tenders", fArray ) );


			String s = ws.jsonFactory.Build( "SAM", "GUI", "FUNCTION_DIALOG_OPEN", " ", " ", 0, parm );
			try
			{
				ws.sendMessageJs(s);
			}
			catch(IOException e)
			{
				MainElvis.logger.logException(e);
			}

			// Popup ids are array positions, so the returned id indexes funcArray; -1 is exit.
			int id = Integer.parseInt( ws.waitSyncCallBack.execute("ID_SELECTED", true) );
			ws.jsonFactory.sendJson( "GUI", "FUNCTION_DIALOG_CLOSE", null, null, null, 0, ws );

			MainElvis.logger.info( " Selected ID : "+ id );

			if(id == -1) return null; // ho cliccato Esci
			MainElvis.logger.info( " COMMAND IS : "+ funcArray[id].func );
			return funcArray[id].func;
		}
		else
		{
			ws.jsonFactory.sendJson( "GUI", "ERROR", ws.jsonFactory.BuildParms(new ParmVal("Val", ws.lh.getMsg(129, 0)) ), null, null, 0, ws );
			return null;
		}

	}

	/**
	 * Entries are numbered by position and the list stops at the first null record.
	 */
	private Object[] LoadPopUpList(NoSaleFuncRecords[] funcId)
	{

		ArrayList<PopUpList> devices = new ArrayList<>();
		MainElvis.logger.info("Loading list. Len is "+funcId.length);
		for (int i = 0; i < funcId.length; i++)
		{
			if (funcId[i] == null)
				break;

			MainElvis.logger.info("Loading at " + i + " descr is" + funcId[i].descr);
			MainElvis.logger.info("Loading at " + i + " img is" + funcId[i].image);
			devices.add(new PopUpList(i, funcId[i].descr, funcId[i].image));
		}
		return devices.toArray();

	}
}
