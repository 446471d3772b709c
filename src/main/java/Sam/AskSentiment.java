/*
 * Builds a three-choice rating prompt (GOOD, NORMAL and BAD, each with an image and caption)
 * tagged with the current transaction number. The constructor sends it to the GUI as GET_SENTIMENT
 * with CMD_SENTIMENT as callback and does not wait for the answer.
 */
package Sam;

import zenvifen.MsgConstants;

import json.JsonMessage;

import peldeTra.Emoticons;
import peldeTra.SentimentData;

public class AskSentiment implements MsgConstants {

	public AskSentiment(Sam_2 ws){
		
		SentimentData sentimentData = new SentimentData();
		
		sentimentData.Title = ws.lh.getMsg(51282,0);
		sentimentData.Callback = "CMD_SENTIMENT";
		sentimentData.Xact = ws.T_Manager.getTransactionNumber();
		
		sentimentData.emoticons = new Emoticons [3];
		sentimentData.emoticons[0] = new Emoticons ();
		sentimentData.emoticons[0].Img = "happy.png";
		sentimentData.emoticons[0].Descr = "Felice!";
		sentimentData.emoticons[0].Sentiment="GOOD";
		
		sentimentData.emoticons[1] = new Emoticons ();
		sentimentData.emoticons[1].Img = "normal.png";
		sentimentData.emoticons[1].Descr = "Normale";
		sentimentData.emoticons[1].Sentiment="NORMAL";
		
		sentimentData.emoticons[2] = new Emoticons ();
		sentimentData.emoticons[2].Img = "bad.png";
		sentimentData.emoticons[2].Descr = "Non soddisfatto";
		sentimentData.emoticons[2].Sentiment="BAD";
		
		new JsonMessage("GUI","GET_SENTIMENT",null,null,null,null,0,sentimentData,ws);
		
	}
	
	
}
