package json;

/**
 * Error reply; the code format is shown beside the field.
 */
public class JsonError {
	public String code;  //E0101, E0102, etc...
	public String message;
	public JsonData data;
}
