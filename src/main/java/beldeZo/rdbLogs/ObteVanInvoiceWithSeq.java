package beldeZo.rdbLogs;

import Obtevan.Rdb_log_invoice;

/**
 * Invoice log row extended with the electronic invoice sequence number.
 */
public class ObteVanInvoiceWithSeq extends Rdb_log_invoice{
	/**
	 * Codice sequenziale della fattura elettronica.
	 */
	public int master_sequence;
}
