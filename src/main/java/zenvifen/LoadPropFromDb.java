/*
 * Loads configuration rows for one application file from a PostgreSQL database and writes them
 * into the fields of a given class by reflection. LoadProperties stores the file, app and logger
 * on the instance, opens a connection and statement, and calls getDataFromDb. That method runs one
 * query that folds all matching rows into a single JSON array, which Gson parses into the public
 * properties array before the connection is closed. applyProperties must come after a load that
 * filled properties; it sets each field named by a row and then calls logProperties to log every
 * declared field of the class.
 */
package zenvifen;

import java.lang.reflect.Field;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class LoadPropFromDb {
	private Connection connection = null;
	/**
	 * Created by LoadProperties and read by getDataFromDb, so getDataFromDb only works once
	 * LoadProperties has set it.
	 */
	private Statement statement = null;
	private ElvisLogger logger = null;
	private String appName;
	private String fileName;
	private int storeId = 0;
	/**
	 * Zero means the device id comes from the ELVIS_DEVICE_ID environment variable. A value set by
	 * the five-argument LoadProperties stays on the instance and is reused by later four-argument
	 * calls.
	 */
	private int deviceIdForSam = 0;
	/**
	 * Null when loading failed or no rows matched.
	 */
	public PropertiesFromDB properties[];

	/**
	 * A null key loads every property of the file, because a null key array adds no key filter to
	 * the query.
	 */
	public boolean LoadProproperties(String fileName, String appName, String propertyKey, ElvisLogger logger) {
		String[] propertyKeys = null;
		if(propertyKey != null) {
			propertyKeys = new String[] { propertyKey };
		}
		return LoadProperties(fileName, appName, propertyKeys, logger);
	}

	public boolean LoadProperties(String fileName, String appName, String[] propertyKeys, int twinRdbDeviceId, ElvisLogger logger) {
		this.deviceIdForSam = twinRdbDeviceId;
		return LoadProperties(fileName, appName, propertyKeys, logger);
	}

	/**
	 * Returns true only when the connection and statement were created, the query produced a
	 * non-null array, and the connection then closed without error.
	 */
	public boolean LoadProperties(String fileName, String appName, String[] propertyKeys, ElvisLogger logger) {
		this.logger = logger;
		this.appName = appName;
		this.fileName = fileName;

		safeLog(">> Loading Properties From DB...", ElvisLogger.LOG_LEVEL_FINE);

		try {
			// Loading the driver class lets DriverManager find it; if it is absent, the
			// ClassNotFoundException makes the method return false.
			Class.forName("org.postgresql.Driver");
			safeLog(">> DB Connection Start...", ElvisLogger.LOG_LEVEL_FINE);
			connection = DriverManager.getConnection("jdbc:postgresql://database/Elvis" + "?user=elvispos&password=<DB_PASSWORD>");
		} catch (SQLException | ClassNotFoundException e) {
			safeLog(">> DB Connection Error: " + e.getMessage(), ElvisLogger.LOG_LEVEL_SEVERE);
			return false;
		}

		try {
			safeLog(">> Creating DB Statement...", ElvisLogger.LOG_LEVEL_FINE);
			statement = connection.createStatement();
		} catch (SQLException e) {
			safeLog(">> Creating DB Statement Error: " + e.getMessage(), ElvisLogger.LOG_LEVEL_SEVERE);
			return false;
		}

		// properties is replaced on every call, so a failed query leaves it null rather than
		// holding the previous result.
		properties = getDataFromDb(propertyKeys, this.deviceIdForSam);

		boolean result_load = properties != null;

		try {
			connection.close();
			safeLog(">> DB Connection Closed!", ElvisLogger.LOG_LEVEL_FINE);
			return result_load;
		} catch (SQLException e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Returns null both when no rows match and when the query fails, so callers cannot tell the
	 * two apart from the result.
	 */
	public PropertiesFromDB[] getDataFromDb(String[] propertyKeys, int twinRdbDeviceId) {
		ResultSet res = null;
		PropertiesFromDB[] prop = null;
		String query;
		String deviceId = System.getenv("ELVIS_DEVICE_ID");

		String tmpValue = null;

		String propertyKeysCondition = null;
		// Builds a filter such as " AND sz_property_key IN ('a','b') " for keys {"a","b"}, with
		// quotes in each key doubled by escapeSql.
		if (propertyKeys != null) {
			propertyKeysCondition = " AND sz_property_key IN (";

			for (String key : propertyKeys) {
				propertyKeysCondition += "'" + escapeSql(key) + "'";
				if (key != propertyKeys[propertyKeys.length - 1]) {
					propertyKeysCondition += ",";
				}
			}

			propertyKeysCondition += ") ";
		}

		// A non-zero twin id replaces the environment device id, so the config of another device
		// is read.
		if(twinRdbDeviceId!=0) {
			deviceId = ""+twinRdbDeviceId+"";
		}
		// The inner select orders rows with higher company, logo, store and device ids first, and
		// the outer select aggregates them into one JSON array, so the result is a single row with
		// a single column.
		query = " SELECT array_to_json(array_agg(row_to_json(t))) FROM (" +
				"  SELECT *" +
				"  FROM swdist.get_application_config(" + deviceId + ") WHERE " +
				"	n0_file_path_id = (SELECT n0_id FROM swdist.application_file WHERE sz_file_name = '" + escapeSql(fileName) + "' AND sz_application_id = '" + escapeSql(appName) + "')" +
				" AND dt_deleted IS NULL" +
				(propertyKeysCondition != null ? propertyKeysCondition : " ") +
				"	ORDER BY n0_company_id DESC, n0_logo_id DESC, n0_store_id DESC, n0_device_id DESC" +
				"	) t";

		try {
			safeLog(">> Loading " + fileName + " from swdist.application_config for device [" + deviceId + "] with query:", ElvisLogger.LOG_LEVEL_INFO);
			safeLog(">> " + query, ElvisLogger.LOG_LEVEL_INFO);
			res = statement.executeQuery(query);

			// Extracting the json from the Resultset.
			if (res.next()) {
				tmpValue = res.getString(1);
			}

			// When no rows match, array_agg yields SQL NULL, which getString returns as null.
			if (tmpValue == null) {
				safeLog(">> No Properties Defined! Returning NULL...", ElvisLogger.LOG_LEVEL_WARNING);
				prop = null;
			} else {
				safeLog(">> Query Result:", ElvisLogger.LOG_LEVEL_FINEST);
				safeLog(">> " + tmpValue, ElvisLogger.LOG_LEVEL_FINEST);
				// Gson maps each JSON object's keys onto the fields of PropertiesFromDB.
				prop = BaseElvis.gson.fromJson(tmpValue, PropertiesFromDB[].class);
			}

		} catch (SQLException e) {
			safeLog(">> Query Error: " + e.getMessage(), ElvisLogger.LOG_LEVEL_SEVERE);
			prop = null;
		}

		return prop;
	}

	// Doubles single quotes so a value can sit inside a SQL string literal.
	private static String escapeSql(String value) {
		return value == null ? null : value.replace("'", "''");
	}

	/**
	 * Throws a NullPointerException if called while properties is null. Rows whose key names no
	 * field of the class are skipped with a warning.
	 */
	public void applyProperties(Class<?> object) {
		safeLog(">> Processing Properties for " + appName + ", file: " + fileName, ElvisLogger.LOG_LEVEL_CONFIG);
		for (int index = 0; index < properties.length; index++) {
			Field propField;
			try {
				propField = object.getDeclaredField(properties[index].sz_property_key);
				propField.setAccessible(true);
			} catch (Exception e) {
				safeLog(">> SKIP: getDeclaredField Error: " + e.getMessage() + " - field not present on class!", ElvisLogger.LOG_LEVEL_WARNING);
				continue;
			}

			if (properties[index].sz_type == null || properties[index].sz_property_key == null) {
				safeLog(">>SKIP: sz_type OR sz_key IS NULL! INDEX:" + index, ElvisLogger.LOG_LEVEL_WARNING);
				continue;
			}

			try {
				if (properties[index].sz_property_key != null) {
					// The Field itself is passed as the target object, which reflection ignores
					// for a static field. A parse error or a failed set lands in the catch below,
					// which skips that row after logging the exception.
					switch (properties[index].sz_type) {
						case "long":{
							propField.setLong(propField, Long.parseLong(properties[index].sz_value));
						}break;
						case "int":
						case "integer":{
							propField.setInt(propField, Integer.parseInt(properties[index].sz_value));
						}break;
						case "string":
						// A json value is stored unparsed, as the raw string.
						case "json":{
							String tmp = properties[index].sz_value;
							propField.set(propField, tmp);
						}break;
						case "boolean":{
							// Any text other than "true", in any letter case, sets false.
							propField.setBoolean(propField, Boolean.parseBoolean(properties[index].sz_value));
						}break;
						// The value is read as hex and then narrowed, so "7f" gives 127 and "ff"
						// gives 255, which becomes -1 as a byte.
						case "byte":{
							// hex parsing
							int byteInt = Integer.parseInt(properties[index].sz_value, 16);
							byte realValue = (byte)byteInt;
							propField.setByte(propField, realValue);
						}break;
						default:{
							safeLog(">> sz_type " + properties[index].sz_type + " NOT supported! INDEX:" + index, ElvisLogger.LOG_LEVEL_SEVERE);
						}
					}
				}
			} catch (Exception e) {
				if (BaseElvis.logger != null) {
					BaseElvis.logger.logException(e);
				}
			}
		}

		logProperties(object);
	}

    /**
     * Logs every declared field of the class, including fields no row set.
     */
    public void logProperties(Class<?> object) {
        Field[] fields = object.getDeclaredFields();
        Field propField;
        
        for (Field field : fields) {
            propField = field;

            try {
                propField.setAccessible(true);
            } catch (Exception e) {
                continue;
            }

            try {
            	// getType()+"" gives the bare name such as "long" for primitives and "class
            	// java.lang.String" for classes, which is why the case labels take these forms.
            	switch((propField.getType()+"")) {
            		case "long": {
            			safeLog(">> " + fileName + ": " + propField.getName() + " = " + propField.getLong(propField), ElvisLogger.LOG_LEVEL_CONFIG);
            		}break;
    				case "int": {
            			safeLog(">> " + fileName + ": " + propField.getName() + " = " + propField.getInt(propField), ElvisLogger.LOG_LEVEL_CONFIG);
            		}break;
    				case "class java.lang.String": {
            			String tmp = (String) propField.get(propField);
                        // String fields whose names contain passw, Passw or pwd are left out of
                        // the log.
                        if (!(propField.getName().contains("passw") || propField.getName().contains("Passw") || propField.getName().contains("pwd")))
                            safeLog(">> " + fileName + ": " + propField.getName() + " = " + tmp, ElvisLogger.LOG_LEVEL_CONFIG);
            		}break;
    				case "boolean": {
            			safeLog(">> " + fileName + ": " + propField.getName() + " = " + propField.getBoolean(propField), ElvisLogger.LOG_LEVEL_CONFIG);
            		}break;
    				case "byte": {
            			safeLog(">> " + fileName + ": " + propField.getName() + " = " + propField.getByte(propField), ElvisLogger.LOG_LEVEL_CONFIG);
            		}break;
    				case "class java.lang.Long":{
            			safeLog(">> " + fileName + ": " + propField.getName() + " = " + propField.getLong(propField), ElvisLogger.LOG_LEVEL_CONFIG);
            		}break;
    				default:{
    					safeLog(">> unsupported type " + propField.getType() + " found inside " + fileName, ElvisLogger.LOG_LEVEL_SEVERE);
    				}
            	}
            } catch (Exception e) {
                // fields whose value cannot be read are not logged
            }

        }
    }
	
	/**
	 * With a logger, a level matching none of the six constants is dropped; without one, every
	 * message goes to standard output.
	 */
	private void safeLog(String msg, int level) {
		if (logger != null) {
			if (level == ElvisLogger.LOG_LEVEL_INFO)
				logger.info(msg);
			else if (level == ElvisLogger.LOG_LEVEL_CONFIG)
				logger.config(msg);
			else if (level == ElvisLogger.LOG_LEVEL_FINEST)
				logger.finest(msg);
			else if (level == ElvisLogger.LOG_LEVEL_FINE)
				logger.fine(msg);
			else if (level == ElvisLogger.LOG_LEVEL_WARNING)
				logger.warning(msg);
			else if (level == ElvisLogger.LOG_LEVEL_SEVERE)
				logger.severe(msg);
		} else {
			System.out.println(msg);
		}
	}
}
