// Starts every outside-service stand-in on 127.0.0.1: the RT fiscal module (TCP, counters kept in a state
// file), DiTech, Amacrai, Tradelink and EureCart (HTTP) with the cards, promotions and orders of a JSON data file.
// Usage: java servicestubs.ServiceStubs [data.json] [rt-state.properties]
// ports: -Drt.port=9101 -Dditech.port=8094 -Damacrai.port=4665 -Dtradelink.port=8093 -Deurecart.port=8095
package servicestubs;

import java.nio.file.Files;
import java.nio.file.Path;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

public class ServiceStubs {

	public static void main(String[] args) throws Exception {
		JsonObject data = JsonParser.parseString(Files.readString(Path.of(args.length > 0 ? args[0] : "stubs/servicestubs/data.json"))).getAsJsonObject();
		Path rtState = Path.of(args.length > 1 ? args[1] : "/tmp/rt-stub.properties");
		System.out.println("RT module  127.0.0.1:" + new RtServerStub(Integer.getInteger("rt.port", 9101), rtState).getPort());
		System.out.println("DiTech     http://127.0.0.1:" + new DiTechStub(data.getAsJsonObject("ditech")).start(Integer.getInteger("ditech.port", 8094)));
		System.out.println("Amacrai    http://127.0.0.1:" + new AmacraiStub(data.getAsJsonObject("amacrai")).start(Integer.getInteger("amacrai.port", 4665)));
		System.out.println("Tradelink  http://127.0.0.1:" + new TradelinkStub(data.getAsJsonObject("tradelink")).start(Integer.getInteger("tradelink.port", 8093)));
		System.out.println("EureCart   http://127.0.0.1:" + new EureCartStub(data.getAsJsonObject("eurecart")).start(Integer.getInteger("eurecart.port", 8095)));
		Thread.currentThread().join();
	}
}
