package zenvifen.ditech.models;

/**
 * Emit answer: Coupons with responseCodeField "OK"/"KO", or no Coupons and a Warning (with the
 * card's residual quota in Contingentamento).
 */
public class DitechDigitalCouponEmitAnswer {

	public ResponseType Response;
	/**
	 * Null when the answer carries a Warning instead of coupons, so check it before iterating.
	 */
	public DitechDigitalCouponFields[] Coupons;
	public WarningType Warning;
	public ContingentamentoType Contingentamento;

	public static class ResponseType {
		/**
		 * Keys end in "Field" exactly as they arrive in the JSON.
		 */
		public String requestIDField;
		public String responderIDField;
		public String responseTimestampField;
		public String responseCodeField;
		public String responseMessageField;
		public ResponseDescriptionFieldType responseDescriptionField;

		public static class ResponseDescriptionFieldType {
			public String languageField;
			public String typeCodeField;
			public String valueField;
		}
	}

	public static class WarningType {
		public String Message;
	}

	public static class ContingentamentoType {
		/**
		 * Reads 0 when the key is absent.
		 */
		public int Residuo;
	}
}
