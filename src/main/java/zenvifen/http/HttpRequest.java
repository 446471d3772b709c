/*
 * Holds an HTTP request as a serializable bean. Callers set method, endpoint, headers, URL
 * parameters and body fields, then call execute or getResponseHeaders to send it with
 * HttpURLConnection, or call ybExecute to hand its Gson JSON to SendYB. fromJSON rebuilds an
 * instance from such JSON. Non-POST methods carry urlParams in the query string, while POST sends
 * either rawBody or the body entries as a JSON object. Failures are logged and returned as null.
 */
package zenvifen.http;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import zenvifen.BaseElvis;
import zenvifen.SendYB;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HttpRequest implements Serializable {
	/**
	 * Nulls are serialized and HTML characters stay unescaped. The same instance writes request
	 * bodies and serializes whole HttpRequest objects.
	 */
	public static Gson gson = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
	
	/**
	 * In milliseconds. execute uses it for both the connect and the read timeout.
	 * getResponseHeaders ignores it and uses a fixed 3000 ms connect timeout.
	 */
	private int timeout = 3000; // 3 Second
	private String method = "GET";
	private String endpoint = null;
	/**
	 * Lists keep insertion order and duplicate keys. setRequestProperty replaces any earlier
	 * value, so a repeated header key ends with its last value.
	 */
	private List<AbstractMap.SimpleEntry<String, String>> headers = new ArrayList<>();
	private List<AbstractMap.SimpleEntry<String, String>> urlParams = new ArrayList<>();
	/**
	 * Values are Objects so Gson writes numbers and booleans with their JSON types. On sending,
	 * the entries are copied into a HashMap, so a duplicate key keeps its last value and key order
	 * is lost.
	 */
	private List<AbstractMap.SimpleEntry<String, Object>> body = new ArrayList<>();
	/**
	 * When set, this replaces the JSON-built body for POST and is written as UTF-8 without a
	 * Content-Length set here.
	 */
	private String rawBody = null;

	public void setTimeout(int _timeout) {
		this.timeout = _timeout;
	}

	public void setMethod(String _method) {
		this.method = _method;
	}

	public void setEndPoint(String _endpoint) {
		this.endpoint = _endpoint;
	}

	/**
	 * A null key or null value is ignored silently; addToBody(String, Object) and addHeader follow
	 * the same rule.
	 */
	public void addURLParm(String key, String value) {
		if(key != null && value != null){
			this.urlParams.add(new AbstractMap.SimpleEntry<String, String>(key, value));
		}
	}

	public void addToBody(String key, Object value) {
		if(key != null && value != null){
			this.body.add(new AbstractMap.SimpleEntry<String, Object>(key, value));
		}
	}
	
	/**
	 * The value is boxed so it serializes as a JSON number, e.g. addToBody("n", 5) yields "n":5. A
	 * null key is ignored.
	 */
	public void addToBody(String key, int value){
		try{
			Integer parsed = value;
			if(key != null){
				this.body.add(new AbstractMap.SimpleEntry<String, Object>(key, parsed));
			}
		}catch(Exception e){
		}
	}
	
	public void addToBody(String key, boolean value){
		try{
			Boolean parsed = value;
			if(key != null){
				this.body.add(new AbstractMap.SimpleEntry<String, Object>(key, parsed));
			}
		}catch(Exception e){
		}
	}
	
	/**
	 * A null argument leaves any earlier raw body in place.
	 */
	public void setRAWBody(String body){
		if(body  != null){
			this.rawBody = body;
		}
	}
	
	
	public void addHeader(String key, String value) {
		if(key != null && value != null){
			this.headers.add(new AbstractMap.SimpleEntry<String, String>(key, value));
		}
	}

	/**
	 * Sends this object's JSON through SendYB and contacts no endpoint directly. The first log
	 * call is guarded because getURLParams declares UnsupportedEncodingException.
	 */
	public String ybExecute() {
		try{
			BaseElvis.logger.info(new StringBuilder().append("Exec HTTP Request via YB: ").append(this.endpoint).append(getURLParams()).toString());
		}catch(Exception e){}
		String response = SendYB.execute(1500, this.toJSON(), null);
		BaseElvis.logger.info(new StringBuilder().append("Exec HTTP Request via YB response: ").append(response).toString());
		return response;
	}
	
	public String execute() {
		String response = null;
		SSLFix.execute();
		URL endpointURL;
		HttpURLConnection con = null;
		try {
			BaseElvis.logger.info(new StringBuilder().append("Exec HTTP Request: ").append(this.endpoint).append(getURLParams()).toString());
			// The query string is appended to the endpoint, e.g. endpoint E with params a=1 and
			// b="x y" becomes E?a=1&b=x+y.
			endpointURL = new URL(new StringBuilder().append(this.endpoint).append(getURLParams()).toString());
			con = (HttpURLConnection) endpointURL.openConnection();
			con.setConnectTimeout(timeout);
			con.setReadTimeout(timeout);
			con.setDoOutput(true);
			// Request Method  DELETE GET HEAD OPTIONS POST PUT TRACE    
			con.setRequestMethod(this.method);
			for(AbstractMap.SimpleEntry<String, String> header : this.headers){
				con.setRequestProperty(header.getKey(), header.getValue());
			}
			 
			HashMap<String, Object> bodyForRequest = new HashMap<>();
			for(AbstractMap.SimpleEntry<String, Object> bodyField : this.body){
				bodyForRequest.put(bodyField.getKey(), bodyField.getValue());
			}
			// Only POST writes a body; other methods ignore body and rawBody. Content-Length is
			// set only on the JSON path.
			if("POST".equalsIgnoreCase(this.method)){
				if(this.rawBody == null){
					String data = gson.toJson(bodyForRequest);
					byte[] postData  = data.getBytes(StandardCharsets.UTF_8);
					con.setRequestProperty("Content-Length", String.valueOf(postData.length));
					BaseElvis.logger.info(new StringBuilder().append("Sending HTTP POST Request: ").append(data).toString());
					try(DataOutputStream wr = new DataOutputStream(con.getOutputStream())){
						wr.write(postData);
					}
				}else{
					byte[]  postData  = this.rawBody.getBytes(StandardCharsets.UTF_8);
					try(DataOutputStream wr = new DataOutputStream(con.getOutputStream())){
						wr.write(postData);
					}
				}
			}
			// getInputStream throws for error status codes, which leaves response null. Each line
			// read gets the platform separator appended, including the last.
			try(BufferedReader br = new BufferedReader(new InputStreamReader(con.getInputStream()))) {
				StringBuilder content = new StringBuilder();
				String line;
				while ((line = br.readLine()) != null) {
					content.append(line);
					content.append(System.lineSeparator());
				}
				response = content.toString();
			}
		} catch (Exception e) {
			BaseElvis.logger.logException(e);
			e.printStackTrace();
		}
		finally{
			// Disconnect runs on every path, including after an exception.
			if(con != null){
				con.disconnect();
			}
		}
		BaseElvis.logger.info(new StringBuilder().append("Exec HTTP Request response: ").append(response).toString());
		return response;
	}
	
	
	/**
	 * Sends the same request as execute but returns only the response header map, with the status
	 * line under a null key. The body is never read. There is no read timeout. On failure it
	 * returns null.
	 */
	public Map<String, List<String>> getResponseHeaders() {
		Map<String, List<String>> response = null;
		SSLFix.execute();
		URL endpointURL;
		HttpURLConnection con = null;
		try {
			BaseElvis.logger.info(new StringBuilder().append("Exec HTTP Request: ").append(this.endpoint).append(getURLParams()).toString());
			endpointURL = new URL(new StringBuilder().append(this.endpoint).append(getURLParams()).toString());
			con = (HttpURLConnection) endpointURL.openConnection();
			con.setConnectTimeout(3000);
			con.setDoOutput(true);
			// Request Method  DELETE GET HEAD OPTIONS POST PUT TRACE    
			con.setRequestMethod(this.method);
			for(AbstractMap.SimpleEntry<String, String> header : this.headers){
				con.setRequestProperty(header.getKey(), header.getValue());
			}
			if("POST".equalsIgnoreCase(this.method)){
				if(this.rawBody == null){
					HashMap<String, Object> bodyForRequest = new HashMap<>();
					for(AbstractMap.SimpleEntry<String, Object> bodyField : this.body){
						bodyForRequest.put(bodyField.getKey(), bodyField.getValue());
					}
					String data = gson.toJson(bodyForRequest);
					byte[] postData  = data.getBytes(StandardCharsets.UTF_8);
					con.setRequestProperty("Content-Length", String.valueOf(postData.length));
					BaseElvis.logger.info(new StringBuilder().append("Sending HTTP POST Request: ").append(data).toString());
					try(DataOutputStream wr = new DataOutputStream(con.getOutputStream())){
						wr.write(postData);
					}
				}else{
					byte[]  postData  = this.rawBody.getBytes(StandardCharsets.UTF_8);
					try(DataOutputStream wr = new DataOutputStream(con.getOutputStream())){
						wr.write(postData);
					}
				}
			}
			response = con.getHeaderFields();
			// Returning inside try skips the trailing log line, which therefore runs only after an
			// exception, when response is null.
			return response;
		} catch (Exception e) {
			BaseElvis.logger.logException(e);
			e.printStackTrace();
		}
		finally{
			if(con != null){
				con.disconnect();
			}
		}
		BaseElvis.logger.info(new StringBuilder().append("Exec HTTP Request response: ").append(response).toString());
		return response;
	}
	
	

	/**
	 * Returns an empty string for POST, so POST never carries URL parameters. It is also empty
	 * when there are no parameters. Keys and values are form-encoded as UTF-8.
	 */
	private String getURLParams() throws UnsupportedEncodingException {
		StringBuilder result = new StringBuilder();
		boolean first = true;
		if("POST".equalsIgnoreCase(this.method)) return "";
		for (AbstractMap.SimpleEntry<String, String> parm : this.urlParams) {
			if (first) {
				first = false;
				result.append("?");
			} else {
				result.append("&");
			}
			
			result.append(URLEncoder.encode(parm.getKey(), "UTF-8"));
			result.append("=");
			result.append(URLEncoder.encode(parm.getValue(), "UTF-8"));
		}
		return result.toString();
	}
	
	/**
	 * Gson fills the private fields reflectively after the default constructor runs, so fields
	 * absent from the JSON keep their declared defaults.
	 */
	public static HttpRequest fromJSON(String jsonRequest){
		BaseElvis.logger.info(">>> HttpRequest.fromJson():");
		BaseElvis.logger.info(jsonRequest);
		return gson.fromJson(jsonRequest, HttpRequest.class);
	}
	
	/**
	 * Serializes every instance field, including headers and rawBody, and logs the full JSON.
	 */
	private String toJSON(){
		String jsonRequest = gson.toJson(this);
		BaseElvis.logger.info(">>> HttpRequest.toJson():");
		BaseElvis.logger.info(jsonRequest);
		return jsonRequest;
	}
	
}
