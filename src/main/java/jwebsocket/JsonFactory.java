/*
 * Parses an incoming JSON message into a stored root node, reads fields from it, and formats
 * outgoing messages as compact JSON. isJsonString must succeed before any getter is called,
 * because every getter reads gJson, the root kept from the last successful parse. A failed parse
 * leaves the previous root in place. BuildParms turns ParmVal entries into a parms object, and
 * BuildParmsArray turns objects' public fields into an array by calling their getters. Build,
 * buildJson and buildStmtJson wrap those builders in a message envelope. sendJson formats through
 * buildJson, reads the result back with Gson to update the caller's scanner callback state, and
 * then sends it.
 */
package jwebsocket;

import argo.format.CompactJsonFormatter;
import argo.format.JsonFormatter;
import argo.jdom.JdomParser;
import argo.jdom.JsonArrayNodeBuilder;
import argo.jdom.JsonNode;
import argo.jdom.JsonNodeBuilder;
import argo.jdom.JsonNodeBuilders;
import argo.jdom.JsonNodeDoesNotMatchJsonNodeSelectorException;
import argo.jdom.JsonObjectNodeBuilder;
import argo.jdom.JsonRootNode;
import argo.saj.InvalidSyntaxException;

import com.google.gson.Gson;

import zenvifen.BaseElvis;
import zenvifen.ElvisLogger;
import zenvifen.InputDataList;
import zenvifen.MainElvis;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

/**
 * This class parses incoming JSON messages and extracts fields.
 * Fields can be accessed via getter methods. It also formats messages
 * in JSON in order to send back information to the GUI.
 * 
 */
public class JsonFactory {
	/**
	 * Root of the last successfully parsed message; it stays null until isJsonString first
	 * succeeds, so a getter called before then throws a NullPointerException.
	 */
	private JsonRootNode gJson;
	private JdomParser JDOM_PARSER;
	/**
	 * Most "Options" arrays one BuildParmsArray call may produce across all its objects; needing
	 * one more makes the call return null.
	 */
	private final int ARRAY_LIMIT = 20;
	private Gson gson = new Gson();

	/**
	 * Static, so one monitor set through setMonitor is shared by every JsonFactory instance.
	 */
	static Monitor monitor;

	public static void setMonitor(Monitor mon) {
		monitor = mon;
	}

	public JsonFactory() {
		JDOM_PARSER = new JdomParser();
	}

	public JsonRootNode getgJson() {
		return gJson;
	}

	/*
	 * Build a valid JSON message given the input parameters
	 */
	public String Build(String src, String dst, String cmd, String obj,
			String method, int sync, JsonObjectNodeBuilder parms) {

		JsonFormatter JSON_FORMATTER = new CompactJsonFormatter();

		// A null parms becomes the object {"Empty":" "}, so the message always carries a parms
		// field.
		if (parms == null)
			parms = BuildParms(new ParmVal("Empty", " "));

		JsonObjectNodeBuilder builder = JsonNodeBuilders
				.anObjectBuilder()
				.withField("Source", JsonNodeBuilders.aStringBuilder(src))
				.withField("Destination", JsonNodeBuilders.aStringBuilder(dst))
				.withField("Command", JsonNodeBuilders.aStringBuilder(cmd))
				.withField("Object", JsonNodeBuilders.aStringBuilder(obj))
				.withField("Method", JsonNodeBuilders.aStringBuilder(method))
				.withField("sync",
						JsonNodeBuilders.aNumberBuilder(Integer.toString(sync)))
				.withField("parms", parms);

		JsonRootNode json = builder.build();
		String jsonString = JSON_FORMATTER.format(json);
		return jsonString;
	}

	/*
	 * Build a valid JSON message given the input parameters
	 */
	public String Build(String src, String dst, String cmd, String obj,
			String method, int sync, JsonArrayNodeBuilder parms) {

		JsonFormatter JSON_FORMATTER = new CompactJsonFormatter();

		// The array overload substitutes nothing for a null parms, and its key is lowercase
		// "sync", whereas buildJson writes "Sync".
		JsonObjectNodeBuilder builder = JsonNodeBuilders
				.anObjectBuilder()
				.withField("Source", JsonNodeBuilders.aStringBuilder(src))
				.withField("Destination", JsonNodeBuilders.aStringBuilder(dst))
				.withField("Command", JsonNodeBuilders.aStringBuilder(cmd))
				.withField("Object", JsonNodeBuilders.aStringBuilder(obj))
				.withField("Method", JsonNodeBuilders.aStringBuilder(method))
				.withField("sync",
						JsonNodeBuilders.aNumberBuilder(Integer.toString(sync)))
				.withField("parms", parms);

		JsonRootNode json = builder.build();
		String jsonString = JSON_FORMATTER.format(json);
		return jsonString;
	}

	/*
	 * builds a parms object out of the given ParmVal entries, stopping at the first null entry
	 */
	public JsonObjectNodeBuilder BuildParms(ParmVal... parms) {
        // For each entry, isNum is checked first, then isBoolean, then isArray, and otherwise a
        // string is written, with a null sVal becoming JSON null. For example, entries ("Qty",3),
        // ("Ok",true), null, ("X","y") give {"Qty":3,"Ok":true}, because the loop stops at the
        // null entry.
        JsonObjectNodeBuilder builder = JsonNodeBuilders.anObjectBuilder();
		for(ParmVal p:parms) {
			if (p == null)
				break;
			else
			builder.withField(p.Parm, p.isNum ? JsonNodeBuilders
					.aNumberBuilder(Integer.toString(p.nVal)) :
						p.isBoolean?p.bVal?JsonNodeBuilders
								.aTrueBuilder():JsonNodeBuilders.aFalseBuilder():p.isArray?p.aVal:
			          p.sVal == null?JsonNodeBuilders.aNullBuilder():JsonNodeBuilders.aStringBuilder(p.sVal));				
		}
		builder.build();
		// The caller gets the builder itself, not the built node, so it can be nested as the parms
		// field of a message.
		return builder;
	}

	/**
	 * Builds an object with number tndId and strings tndDescr and tndImg, returned as a builder
	 * for nesting.
	 */
	JsonNodeBuilder<?> TndBuild(int id, String descr, String img) {
		JsonNodeBuilder<?> builder =
				JsonNodeBuilders.anObjectBuilder()
				.withField("tndId",
						JsonNodeBuilders.aNumberBuilder(Integer.toString(id)))
						.withField("tndDescr", JsonNodeBuilders.aStringBuilder(descr))
						.withField("tndImg", JsonNodeBuilders.aStringBuilder(img))	;
		builder.build();
		return builder;
	}
	/**
	 * Falls back to the "Val" string, so the result is null when neither Callback nor Val is a
	 * string.
	 */
	public String getCallBack() {
		if (gJson.isStringValue("Callback"))
			return gJson.getStringValue("Callback");
		else
			return getVal();
	}

	/*
	 * builds a list of parms strings out of a Objects array
	 * using Java Reflection to iterate over the actual objects
	 */

	public JsonArrayNodeBuilder BuildParmsArray(Object[] ObArray, ElvisLogger log) {

		String s = "";
		int n = 0;
		boolean bl = false;
		JsonArrayNodeBuilder ArrayBuilder = JsonNodeBuilders.anArrayBuilder();
		JsonArrayNodeBuilder[] innerArrayBuilder = new JsonArrayNodeBuilder[ARRAY_LIMIT];
		JsonObjectNodeBuilder innerBuilder = JsonNodeBuilders.anObjectBuilder();
		// use Java reflection
		int i;
		int j;
		int arrayIndex = 0;
		// Fields and getters come from the first element's class only, so ObArray must be
		// non-empty with a non-null first element. Invoking on an element of another class throws
		// IllegalArgumentException, and the whole call then returns null.
		Class<?> c = ObArray[0].getClass();
		Field[] fields = c.getFields();
		log.finest("Object Array size: " + ObArray.length + " fields counted "+ fields.length);
		for (i = 0; i < ObArray.length; i++) {
			JsonObjectNodeBuilder builder = JsonNodeBuilders.anObjectBuilder();
			for (j = 0; j < fields.length; j++) {
				String FieldName = fields[j].getName();
				log.finest("Field Name: " + FieldName);
				// Apart from MntName and DataListQuery, each public field needs a public
				// no-argument getter named "get" plus the exact field name. A missing getter only
				// skips that field, while a SecurityException aborts the call with null.
				if (!FieldName.equalsIgnoreCase("MntName") && !FieldName.equalsIgnoreCase("DataListQuery")) {
					String mName = "get" + FieldName;
					Method m ;
					try {
						 m= c.getMethod(mName, null);
					} catch (NoSuchMethodException e1) {
						log.logException(e1);
						continue;
					} catch (SecurityException e1) {
						log.logException(e1);
						return null;
					}
					log.finest("Field Name: "+FieldName+ " Field type: "+fields[j].getType().getCanonicalName() + " Generic type : "+fields[j].getGenericType());
					// anew parm was found 
					if (fields[j].getType()==String.class) {
						try {
							// A null string becomes "" so the JSON field is always a string.
							s = (String) m.invoke(ObArray[i], null);
							if (s == null)
								s = "";
						} catch (IllegalAccessException e) {
							log.logException(e);
							return null;
						} catch (IllegalArgumentException e) {
							log.logException(e);
							return null;
						} catch (InvocationTargetException e) {
							log.logException(e);
							return null;
						}
						log.finest("field name: "+FieldName+" String value: "+s);
						builder.withField(FieldName,JsonNodeBuilders.aStringBuilder(s));
					}
					else if (fields[j].getType()==int.class) { // integer field
						try {
							// invoke returns the int boxed as an Integer, which is unboxed here.
							n = (Integer) m.invoke(ObArray[i], null);
						} catch (IllegalAccessException e) {
							log.logException(e);
							return null;
						} catch (IllegalArgumentException e) {
							log.logException(e);
							return null;
						} catch (InvocationTargetException e) {
							log.logException(e);
							return null;
						}
						builder.withField(FieldName,JsonNodeBuilders.aNumberBuilder(Integer.toString(n)));
					}
					else if (fields[j].getType()==boolean.class) { // boolean field
						try {
							bl = (Boolean) m.invoke(ObArray[i], null);
						} catch (IllegalAccessException e) {
							log.logException(e);
							return null;
						} catch (IllegalArgumentException e) {
							log.logException(e);
							return null;
						} catch (InvocationTargetException e) {
							log.logException(e);
							return null;
						}
						builder.withField(FieldName,bl?JsonNodeBuilders.aTrueBuilder():JsonNodeBuilders.aFalseBuilder());
					}
					// an InputDataList array field is added as the "Options" sub array
					else {
					     
						Object ftype = fields[j].getType();
						// The branch is chosen by the type's name containing "InputDataList", and
						// the value is then cast to InputDataList[]; fields of other types fall
						// through and are left out of the output.
						if (ftype.toString().contains("InputDataList")) {
							InputDataList[] r = null;
							try {
								r = (InputDataList[]) m.invoke(ObArray[i], null);
							} catch (IllegalAccessException e) {
								log.logException(e);
								return null;
							} catch (IllegalArgumentException e) {
								log.logException(e);
								return null;
							} catch (InvocationTargetException e) {
								log.logException(e);
								return null;
							}						
							Class<?> mc = null;
							// A null array adds no "Options" field; an empty one adds an empty "Options" array.
							if (r != null) {
								// An empty array takes its fields from InputDataList itself, so it
								// still yields an empty "Options" array.
								mc = r.length > 0 ? r[0].getClass() : InputDataList.class;
								Field[] fld = mc.getFields();

								// arrayIndex counts every non-null InputDataList array over all
								// objects. For example, 21 objects with one such array each make
								// the 21st return null.
								if (arrayIndex < ARRAY_LIMIT) {
									innerArrayBuilder[arrayIndex] = JsonNodeBuilders.anArrayBuilder();
								} else {
									log.severe("SORRY array limit of "+ARRAY_LIMIT+ " reached. Build interrupted");
									return null;
								}
								for (int x=0;x<r.length;x++) {
									innerBuilder = JsonNodeBuilders.anObjectBuilder();
									// Inner entries write only String and int fields, and here a
									// missing getter aborts the whole call with null instead of
									// skipping. Inner null strings are not replaced with "".
									for (int w = 0; w < fld.length; w++) {
										FieldName = fld[w].getName();
										String getter = "get" + FieldName;
										Method mm;
										try {
											mm = mc.getMethod(getter, null);
										} catch (NoSuchMethodException e1) {
											log.logException(e1);
											return null;
										} catch (SecurityException e1) {
											log.logException(e1);
											return null;
										}
										if (fld[w].getType() == String.class) {
											try {
												s = (String) mm.invoke(r[x], null);
											} catch (IllegalAccessException e) {
												log.logException(e);
												return null;
											} catch (IllegalArgumentException e) {
												log.logException(e);
												return null;
											} catch (InvocationTargetException e) {
												log.logException(e);
												return null;
											}
											innerBuilder.withField(FieldName,JsonNodeBuilders.aStringBuilder(s));
										}
										else if (fld[w].getType()==int.class) {
											try {
												n= (Integer) mm.invoke(r[x], null);
											} catch (IllegalAccessException e) {
												log.logException(e);
												return null;
											} catch (IllegalArgumentException e) {
												log.logException(e);
												return null;
											} catch (InvocationTargetException e) {
												log.logException(e);
												return null;
											}
											innerBuilder.withField(FieldName,JsonNodeBuilders.aNumberBuilder(Integer.toString(n)));
										}
									}
									// Each entry becomes one object in the Options array, in entry
									// order.
									innerArrayBuilder[arrayIndex].withElement(innerBuilder);
								}
								builder.withField("Options",innerArrayBuilder[arrayIndex]);
								arrayIndex++;
							}
						}

					}
				}
			}
			// One object per input element is appended, in input order.
			ArrayBuilder.withElement(builder);
		}
		return ArrayBuilder;
	}

	/*
	 * Checks if the incoming JSON string is a valid one
	 * If valid the field gJson is initiated with the root node
	 */
	public boolean isJsonString(String str) {
		// On success gJson is replaced; on InvalidSyntaxException the method returns false and
		// keeps the old root. Other exceptions are not caught.
		try {
			gJson = JDOM_PARSER.parse(str);
			return true;
		} catch (InvalidSyntaxException e) {
			return false;
		}
	}

	/*
	 * This method returns the textual value n a parm field.
	 * If the field is not present then a null is returned
	 */
	public String getParmsString(String field) {
		// Returns null when parms is absent. A field that is not a string is read as number text,
		// so parms {"qty":5} gives "5" for "qty". If getNumberValue throws
		// JsonNodeDoesNotMatchJsonNodeSelectorException, null is returned.
		if (!gJson.isNode("parms"))
			return null;
		JsonNode jsonParms = gJson.getNode("parms");
		try {
			if (!jsonParms.isStringValue(field))
				return jsonParms.getNumberValue(field);
			else
				return jsonParms.getStringValue(field);
		} catch (JsonNodeDoesNotMatchJsonNodeSelectorException e) {
			return null;
		}
	}
	
	/**
	 * Returns false when parms is absent, the field is missing or it is not a boolean, so these
	 * cases look the same as a real false.
	 */
	public boolean getParmsBoolean(String field) {
		if (!gJson.isNode("parms"))
			return false;

			try {
				JsonNode jsonParms = gJson.getNode("parms");
				if (!jsonParms.isBooleanValue(field))
					return false;
				else
					return jsonParms.getBooleanValue(field);
			} catch (JsonNodeDoesNotMatchJsonNodeSelectorException e) {
				return false;
			}
	}

	/**
	 * Reads the array field from the given node instead of the stored root.
	 */
	public List<JsonNode> getParmArrayList(String field,JsonNode jnode) {
		List<JsonNode> jsonParms = jnode.getArrayNode(field);
		return jsonParms;
	}

	/*
	 * This method returns the elements of an array field of the root node.
	 */
	public List<JsonNode> getParmArrayList(String field) {
		List<JsonNode> jsonParms = gJson.getArrayNode(field);
		return jsonParms;
	}
	/*
	 * This method returns the numeric value of a parm field.
	 */
	public int getParms(String field) {
		// Nothing is guarded: a missing parms or field throws, and number text such as "2.5" makes
		// parseInt throw NumberFormatException.
		JsonNode jsonParms = gJson.getNode("parms");
		return Integer.parseInt(jsonParms.getNumberValue(field));
	}

	public String getCommand() {
		// A numeric Command is logged as severe and then returned as its number text; any other
		// type makes getNumberValue throw.
		if (gJson.isStringValue("Command"))
			return gJson.getStringValue("Command");
		else {
			MainElvis.logger.severe("ERROR: Command: "+ gJson.getNumberValue("Command")+" It is not a JSON string");
			return gJson.getNumberValue("Command");
		}
	}

	public int getTenderId() {
		// An absent or non-numeric TenderId returns 0, the same as an actual 0.
		if (!gJson.isNumberValue("TenderId"))
			return 0;
		else
			return Integer.parseInt(gJson.getNumberValue("TenderId"));
	}

	/**
	 * An absent or non-numeric PaidAmount returns 0, the same as an actual 0.
	 */
	public int getPaidAmount() {
		if (!gJson.isNumberValue("PaidAmount"))
			return 0;
		else
			return Integer.parseInt(gJson.getNumberValue("PaidAmount"));
	}

	public String getVal() {
		// Returns null when Val is absent or not a string.
		if (!gJson.isStringValue("Val"))
			return null;
		return gJson.getStringValue("Val");
	}

	/**
	 * Like the getters below without a guard, this throws when the field is absent or not a
	 * string.
	 */
	public String getSource() {
		return gJson.getStringValue("Source");
	}

	public String getDestination() {
		return gJson.getStringValue("Destination");
	}

	public String getMethod() {
		return gJson.getStringValue("Method");
	}
	public String getObj() {
		return gJson.getStringValue("Object");
	}

	public String getItemType() {
		// A missing or non-string ItemType is caught as IllegalArgumentException, logged as a
		// warning, and returned as null.
		try {
			return gJson.getStringValue("ItemType");
		}
		catch (IllegalArgumentException e) {
			BaseElvis.logger.warning("Missing ItemType field inside E_LOOKUP message!");
			return null;
		}
	}

	public String getStmtNick() {
		return gJson.getStringValue("StmtNick");
	}

	public  JsonNode getItems(int id,MainElvis ws) {
		JsonNode ss;
		// The node name is "item" plus the id, so id 3 reads "item3". Any exception is logged and
		// returns null.
		try {
			ss =  gJson.getNode("item"+id);
		}
		catch (Exception e) {
			MainElvis.logger.severe("item"+id+" not found!");
			return null;
		}

		return ss;

	}

	public String getItemCode() {
		return gJson.getStringValue("code");
	}

	public JsonRootNode getJnode() {
		return gJson;
	}



	public void sendJson(String Destination,String Command,JsonObjectNodeBuilder parms,String Object,String Method,int Sync,MainElvis ws) {
		// The built string is parsed back into a GuiMaster so its fields can be inspected before
		// sending. For a destination matched case-insensitively to "GUI", a non-null
		// Callbackconfirm sets the pending callback and the command GENERIC_INPUT. A Command
		// containing _CLOSE or _CANCEL is applied afterwards and sets LOOKUP, so "ITEM_CLOSE" with
		// a Callbackconfirm ends as LOOKUP.
		String jsonString = buildJson(Destination,Command,parms,Object,Method,Sync,ws.myName);
		GuiMaster guiMaster = gson.fromJson(jsonString, GuiMaster.class);  
		if (guiMaster.Destination.equalsIgnoreCase("GUI")) { // the destination is GUI
			if ((guiMaster.parms != null)&&(guiMaster.parms.Callbackconfirm != null)) // expecting a required parameter -> set back call pending
			{ 
				ws.scannerCallBack.scannerCallBackSet(guiMaster.parms.Callbackconfirm);
				ws.scannerCallBack.scannerCommandSet("GENERIC_INPUT"); // update last Gui command to the pending one
			}
			if (guiMaster.Command.contains("_CLOSE") || guiMaster.Command.contains("_CANCEL")) { // resume the LOOKUP command
				ws.scannerCallBack.scannerCommandSet("LOOKUP");
			}
		}
		try {
			// The message is sent for every destination; an IOException is logged and not
			// rethrown.
			ws.sendMessageJs(jsonString);
		} catch (IOException e) {
			MainElvis.logger.logException(e);
		}
	}

	/*
	 * format the message in JSON in order to send back
	 * information to the GUI
	 */
	public String buildJson(String Destination,String Command,JsonObjectNodeBuilder parms,String Object,String Method,int Sync,String myName) {

		JsonFormatter JSON_FORMATTER = new CompactJsonFormatter();

		// A null Object or Method becomes a single space, and Source is always myName.
		if (Object == null) Object = " ";
		if (Method == null) Method = " ";
		if (parms == null) // no parameter set yet!
			parms = BuildParms(new ParmVal("Empty", " "));

		JsonObjectNodeBuilder builder = JsonNodeBuilders
				.anObjectBuilder()
				.withField("Source", JsonNodeBuilders.aStringBuilder(myName))
				.withField("Destination", JsonNodeBuilders.aStringBuilder(Destination))
				.withField("Command", JsonNodeBuilders.aStringBuilder(Command))
				.withField("Object", JsonNodeBuilders.aStringBuilder(Object))
				.withField("Method", JsonNodeBuilders.aStringBuilder(Method))
				.withField("Sync", JsonNodeBuilders.aNumberBuilder(Integer.toString(Sync)))
				.withField("parms", parms);
		JsonRootNode json = builder.build();
		String jsonString = JSON_FORMATTER.format(json);
		return jsonString;

	}

	/*
	 * Builds a specialized JSON string to run the database statement
	 */
	public String buildStmtJson(String nick,JsonArrayNodeBuilder parms) {
		// Only StmtNick and parms are written, and the result is logged at info level before it is
		// returned.
		JsonFormatter JSON_FORMATTER = new CompactJsonFormatter();

		JsonObjectNodeBuilder builder = JsonNodeBuilders
				.anObjectBuilder()
				.withField("StmtNick", JsonNodeBuilders.aStringBuilder(nick))
				.withField("parms", parms);
		JsonRootNode json = builder.build();
		String jsonString = JSON_FORMATTER.format(json);
		MainElvis.logger.info("Sending JSON to YB:" + jsonString);
		return jsonString;
	}


}
