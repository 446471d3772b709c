/*
 * Formats java.util.logging records as one pipe-separated line: timestamp, level, logger name,
 * thread name, calling frame and message. The message gets an optional bracketed prefix set
 * through SetLeadingString.
 */
package zenvifen;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

class MyTxtFormatter extends Formatter 
{
	private static final DateFormat dformat = new SimpleDateFormat("yyyy/MM/dd-HH:mm:ss.SSS");
	private static final String lineSep = System.getProperty("line.separator"); 
	private String LeadingString = "";

	void SetLeadingString (String LeadingString)
	{
		this.LeadingString = LeadingString;
	}

	
	public String format(LogRecord rec) {
		String loggerName = rec.getLoggerName();
		// Records from an unnamed logger are labelled root.
		if (loggerName == null)
		{
			loggerName = "root";
		}
		String msg; 
		
		// With the default empty prefix, no brackets are added.
		if (LeadingString.length() > 0)
		{
			msg = "[" + LeadingString + "]" + rec.getMessage();
		}
		else
		{
			msg = rec.getMessage();
		}
		StringBuilder output = new StringBuilder()
				.append(dformat.format(new Date(rec.getMillis())))
				.append("|").append(rec.getLevel())
				.append('|').append(loggerName)
				.append('|')
				.append(Thread.currentThread().getName())
				.append('|')
				.append(getLogInvoker())
				.append('|')
				.append(msg)
				.append(lineSep);
		return output.toString();
	}

	private String getLogInvoker() {
		String pp = "";
		StackTraceElement[] stackTraceArray = Thread.currentThread().getStackTrace();
		// Takes the frame at depth 10 of the current stack, rendered like pkg.Class.method:42.
		// With 10 or fewer frames the field stays empty instead of throwing
		// ArrayIndexOutOfBoundsException.
		if (stackTraceArray.length > 10) {
			StackTraceElement ste = stackTraceArray[10];
			pp += ste.getClassName() + "." + ste.getMethodName() + ":" + ste.getLineNumber();
		}
		return pp;
	}


}
