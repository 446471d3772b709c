/*
 * Turns XML response strings into response objects using dom4j. Every message goes through
 * parseMessage, then the private parseBaseResponse copies success, code and status from the first
 * response element. Only when success is true do the typed parsers read their extra fields under
 * addInfo. Typed parsers turn every failure into a ResponseParsing CyviRelException, and a failed
 * response comes back with just the base fields.
 */
package veldevo;

import java.io.StringReader;

import org.apache.commons.lang3.StringUtils;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

import bratevex.CyviRelException;
import bratevex.CyviRelException.CyviRelExceptionType;

import zalsara.CyviRelResponse;
import zalsara.CyviRelResponseServerInfo;
import zalsara.CyviRelResponseSignature;
import zalsara.CyviRelResponseStatus;
import zalsara.CyviRelResponseToken;

public class VeldeVoResponseParser {

	/**
	 * "//" selects the first matching element anywhere in the document; selectSingleNode gives
	 * null when there is none.
	 */
	private final String NODE_ROOT = "//response";
	private final String NODE_ADDINFO = "//response/addInfo";
	private final String RTRESPONSE_TRUE = "true";
	
	/**
	 * Any XML syntax error becomes a ResponseParsing CyviRelException.
	 */
	private Document parseMessage (String message) throws CyviRelException {
		Document rtDocument;
		try {
			// external entities and DTDs are not resolved
			SAXReader reader = new SAXReader();
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			rtDocument = reader.read(new StringReader(message));
		} 
		catch (DocumentException | SAXException e) {
			throw new CyviRelException(CyviRelExceptionType.ResponseParsing, e.getMessage());
		}
		return rtDocument;
	}
	
	/**
	 * SRTOnline and tokenPresent become true only for the text "true" in any case; anything else,
	 * including empty text, is false.
	 */
	public CyviRelResponseStatus parseLocalStatusResponse (String message) throws CyviRelException {
		try {
			Document rtDocument = parseMessage(message);
	
			CyviRelResponseStatus rtResponse = new CyviRelResponseStatus();
			if (parseBaseResponse(rtDocument, rtResponse)) {
				Node addInfoNode = rtDocument.selectSingleNode(NODE_ADDINFO);
				if (addInfoNode == null){
					throw new CyviRelException(CyviRelExceptionType.ResponseParsing, "AddInfo node not found in response");
				}
				else {
					// These paths start with //, so they are evaluated from the document root and
					// find the first match anywhere, not only within addInfo; a missing element
					// makes getText fail and ends in the catch below.
					rtResponse.setServerOnline(RTRESPONSE_TRUE.equalsIgnoreCase(addInfoNode.selectSingleNode("//SRTOnline").getText()));
					rtResponse.setTokenPresent(RTRESPONSE_TRUE.equalsIgnoreCase(addInfoNode.selectSingleNode("//tokenPresent").getText()));
					// A non-numeric or out-of-int-range count throws NumberFormatException, which
					// is also rewrapped below.
					rtResponse.setBufferedReceipts(Integer.parseInt(addInfoNode.selectSingleNode("//bufferedReceipts").getText()));
				}
			}
			return rtResponse;
		}
		catch(Exception e) {
			throw new CyviRelException(CyviRelExceptionType.ResponseParsing, e.getMessage());
		}
	}
	
	public CyviRelResponseToken parseTokenResponse (String message) throws CyviRelException {
		try {
			Document rtDocument = parseMessage(message);
	
			CyviRelResponseToken rtResponse = new CyviRelResponseToken();
			if (parseBaseResponse(rtDocument, rtResponse)) {
				Node addInfoNode = rtDocument.selectSingleNode(NODE_ADDINFO);
				if (addInfoNode == null){
					throw new CyviRelException(CyviRelExceptionType.ResponseParsing, "AddInfo node not found in response");
				}
				else {
					rtResponse.setToken(addInfoNode.selectSingleNode("//token").getText());
				}
			}
			return rtResponse;
		}
		catch(Exception e) {
			throw new CyviRelException(CyviRelExceptionType.ResponseParsing, e.getMessage());
		}
	}
	
	public CyviRelResponseServerInfo parseFiscalInfoResponse (String message) throws CyviRelException {
		try {
			Document rtDocument = parseMessage(message);
			
			CyviRelResponseServerInfo rtResponse = new CyviRelResponseServerInfo();
			if (parseBaseResponse(rtDocument, rtResponse)) {
				Node addInfoNode = rtDocument.selectSingleNode(NODE_ADDINFO);
				if (addInfoNode == null){
					throw new CyviRelException(CyviRelExceptionType.ResponseParsing, "AddInfo node not found in response");
				}
				else {
					String strDailyAmount = addInfoNode.selectSingleNode("//dailyAmount").getText();
					// Both separators are stripped before parsing, so "1.234,56" becomes 123456
					// and "12,50" becomes 1250; every digit is kept as written.
					strDailyAmount = StringUtils.remove(strDailyAmount, '.');
					strDailyAmount = StringUtils.remove(strDailyAmount, ',');
					rtResponse.setzNumber(Integer.parseInt(addInfoNode.selectSingleNode("//zRepNumber").getText()));
					rtResponse.setDocNumber(Integer.parseInt(addInfoNode.selectSingleNode("//recNumber").getText()));
					rtResponse.setDailyAmount(Integer.parseInt(strDailyAmount));
				}
			}
			return rtResponse;
		}
		catch(Exception e) {
			throw new CyviRelException(CyviRelExceptionType.ResponseParsing, e.getMessage());
		}
	}
	
	public CyviRelResponseSignature parseFiscalDocumentResponse (String message) throws CyviRelException {
		try {
			Document rtDocument = parseMessage(message);
	
			CyviRelResponseSignature rtResponse = new CyviRelResponseSignature();
			if (parseBaseResponse(rtDocument, rtResponse)) {
				Node addInfoNode = rtDocument.selectSingleNode(NODE_ADDINFO);
				if (addInfoNode == null){
					throw new CyviRelException(CyviRelExceptionType.ResponseParsing, "AddInfo node not found in response");
				}
				else {
					rtResponse.setTokenSignature(addInfoNode.selectSingleNode("//hash").getText());
				}
			}
			return rtResponse;
		}
		catch(Exception e) {
			throw new CyviRelException(CyviRelExceptionType.ResponseParsing, e.getMessage());
		}
	}

	/**
	 * Used by VeldeVoAnswerParser: returns the base fields even when success is false and reads no
	 * addInfo; a parseMessage failure propagates as its CyviRelException.
	 */
	public CyviRelResponse parseBaseResponse (String message) throws CyviRelException {
		CyviRelResponse response = new CyviRelResponse();
		Document rtDocument = parseMessage(message);
		parseBaseResponse(rtDocument, response);
		return response;
	}
	
	/**
	 * valueOf yields an empty string for a missing attribute, so a missing success reads as false;
	 * the comparison ignores case, so "TRUE" also counts. The returned flag gates every addInfo
	 * read.
	 */
	private boolean parseBaseResponse (Document rtDocument, CyviRelResponse rtResponse) {
		Node rootNode = rtDocument.selectSingleNode(NODE_ROOT);
		rtResponse.setSuccess(RTRESPONSE_TRUE.equalsIgnoreCase(rootNode.valueOf("@success")));
		rtResponse.setResultCode(rootNode.valueOf("@code"));
		rtResponse.setResultText(rootNode.valueOf("@status"));
		
		return rtResponse.isSuccess();
	}
}
