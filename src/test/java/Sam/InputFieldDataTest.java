package Sam;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import argo.jdom.JsonNode;
import jwebsocket.JsonFactory;
import zenvifen.ElvisLogger;

class InputFieldDataTest {

	@Test
	void fieldsReachTheDialogJsonUnderTheirNames() {
		Object[] fields = { new InputFieldData(5, "sz_email", "e-mail", "", "EMAIL", "0", 30, 5, 1) };
		JsonNode f = new JsonFactory().BuildParmsArray(fields, new ElvisLogger("test")).build().getElements().get(0);
		assertEquals("sz_email", f.getStringValue("Dbfieldname"));
		assertEquals("EMAIL", f.getStringValue("Type"));
		assertEquals("30", f.getNumberValue("Maxlen"));
		assertEquals("1", f.getNumberValue("Required"));
	}
}
