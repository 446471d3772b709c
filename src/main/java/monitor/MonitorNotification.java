/*
 * Builds the JSON sent to the monitors by serializing this object's three fields with Gson, so
 * guiMessage travels as a JSON string inside the outer object.
 */
package monitor;

import argo.format.CompactJsonFormatter;
import argo.format.JsonFormatter;
import argo.jdom.JsonNodeBuilders;
import argo.jdom.JsonObjectNodeBuilder;
import argo.jdom.JsonRootNode;

import zenvifen.BaseElvis;
import zenvifen.states.SAMState;

public class MonitorNotification
{
	String					className	= "SAM";
	String					methodName	= "notify";
	String					guiMessage	= null;

	/**
	 * When both parms and samState are given, the serialized samState replaces the command
	 * message; with neither, guiMessage stays null. Any exception is swallowed, leaving guiMessage
	 * as it was set so far.
	 */
	public MonitorNotification ( String command, JsonObjectNodeBuilder parms, SAMState samState )
	{
		try
		{
			if ( parms != null )
			{
				JsonFormatter JSON_FORMATTER = new CompactJsonFormatter();

				JsonObjectNodeBuilder builder = JsonNodeBuilders
						.anObjectBuilder()
						.withField( "command", JsonNodeBuilders.aStringBuilder( command ) )
						.withField( "parms", parms );

				JsonRootNode json = builder.build();

				guiMessage = JSON_FORMATTER.format( json );
			}
			
			if(samState != null)
				guiMessage = BaseElvis.gson.toJson( samState ); 

		}
		catch ( Exception e )
		{
		}
	}

	public String getJSON()
	{
		return BaseElvis.gson.toJson( this );
	}
}
