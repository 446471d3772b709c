/*
 * Builds an Rdb_log_alert record for one alert and sends it, serialized to JSON, through
 * SendYB.execute along with ws. Each value is stored as SQL literal text: strings in single quotes
 * with inner quotes doubled, numbers as plain digits, and the period as the word null.
 */
package zenvifen;

import Obtevan.Rdb_log_alert;

import java.text.SimpleDateFormat;
import java.util.Date;

import json.JsonUtil;

public class LogAlert {
	public LogAlert() {
	}

	public void exec(int xactNumber, int severity, String code, String message, int opid, String source, BaseElvis ws) {
		Rdb_log_alert obteVanAlert = new Rdb_log_alert();

		// Severity is capped at 99 but has no lower bound.
		if (severity > 99) {
			severity = 99;
		}

		Date date=new Date();//获得系统时间.
		SimpleDateFormat simpleDateformat=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
		String tmp = simpleDateformat.format(date);

		obteVanAlert.DT_TIME_STAMP = "'" + tmp + "'";
		obteVanAlert.N0_OPERATOR_NO = "" + opid;
		obteVanAlert.N0_TERMINAL_NO = "0";
		obteVanAlert.N0_UNIQUE_STR_NO = "0";
		// Terminal and store stay "0" unless ws carries a device_id whose value is positive.
		if (ws != null && ws.device_id != null) {
			if(ws.device_id.deviceid > 0) {
				obteVanAlert.N0_TERMINAL_NO = "" + ws.device_id.deviceid;
			}
			if(ws.device_id.storeid > 0) {
				obteVanAlert.N0_UNIQUE_STR_NO = "" + ws.device_id.storeid;
			}
		} else {
			obteVanAlert.N0_TERMINAL_NO = "0";
			obteVanAlert.N0_UNIQUE_STR_NO = "0";
		}

		obteVanAlert.N0_XACT_NO = "" + xactNumber;
		obteVanAlert.N0_SEQUENCE_NO = "1";
		obteVanAlert.DT_PERIOD_NO = "null";

		int logo = 0;
		// The logo is 0 when there is no ws or no logged-in operator.
		if(ws != null && ws.operatorLogIn != null) logo = ws.operatorLogIn.getLogo();
		obteVanAlert.N0_LKUP_DATA_SET = ""+logo;
		obteVanAlert.N0_SEVERITY = "" + severity;
		obteVanAlert.SZ_CODE = "'" + escapeSql(code) + "'";
		obteVanAlert.SZ_LOG = "'" + escapeSql(message) + "'";
		obteVanAlert.SZ_SOURCE = "'"+ escapeSql(source) + "'";
		SendYB.execute(20000, JsonUtil.obj2json(obteVanAlert), ws);
	}

	// Doubles single quotes so a value can sit inside a SQL string literal.
	private static String escapeSql(String value) {
		return value == null ? null : value.replace("'", "''");
	}
}
