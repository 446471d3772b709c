/*
 * Runs a background thread that reports this application's identity to a monitoring service every
 * five seconds until _stop is called. The constructor computes everything once: an MD5 hex digest
 * of the given file, the device id from the environment, and the release and database versions
 * from two version files. It then starts itself, so creating an instance is enough to begin
 * pinging. run loops over sendStatus, which posts these fixed values as JSON and reads and
 * discards the reply. sendStatus swallows its own failures, so one failed ping does not end the
 * loop.
 */
package zenvifen;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

public class AppStatusMonitor extends Thread
{
    private String name = null;
    /**
     * Computed once at construction, so later changes to the file do not show in the pings; it is
     * null when the file cannot be read.
     */
    private String hash = null;
    private String file = null;
    private int deviceId;
    private String releaseVersion;
    private String databaseVersion;

    /**
     * Set by _stop and checked only between pings, so stopping can take up to one request plus one
     * five-second sleep.
     */
    private boolean stopped = false;

    public AppStatusMonitor(String _name, String _file)
    {
        name = _name;
        file = _file;
        hash = getMD5Checksum(file);
        deviceId = getDeviceId();
        releaseVersion = getReleaseVersion();
        databaseVersion = getDatabaseVersion();

	    // start comes after every field is assigned, so run always sees the computed values.
	    start();
    }

    public void _stop()
    {
        stopped = true;
    }

    @Override
    public void run()
    {
        try
        {
	        while (!stopped) {
		        sendStatus();

		        try {
		            // An interrupt only cuts the sleep short and is ignored, so interrupting the
		            // thread does not stop it; only _stop does.
		            sleep(5_000);
		        } catch (InterruptedException ignored)
                {}
	        }
        }
        catch (Exception e)
        {
            // Reached only if an exception escapes sendStatus; after logging it, the thread ends.
            BaseElvis.logger.logException(e);
        }
    }

    private void sendStatus() throws IOException {
        HttpURLConnection con = null;

        String url = "http://memphisserver:7391/api/device-monitors/ping";
        // For example, name "pos", a null hash, device id 3, release "1.2" and database "7" give {
        // "request": {"name": "pos", "hash":"null", "deviceId": 3, "releaseVersion": "1.2",
        // "databaseVersion": "7" } }, since a null is concatenated as the text null.
        String urlParameters = "{ \"request\": {\"name\": \""+ name +"\", \"hash\":\""+ hash +"\", \"deviceId\": "+ deviceId +", ";
        urlParameters += "\"releaseVersion\": \"" + releaseVersion + "\", \"databaseVersion\": \"" + databaseVersion +"\" } }";
        byte[] postData = urlParameters.getBytes( StandardCharsets.UTF_8 );

        try
        {
            URL pingURL = new URL(url);

            con = (HttpURLConnection) pingURL.openConnection();

            con.setDoOutput(true);
            con.setRequestMethod("POST");

            con.setRequestProperty("User-Agent", "Java client");
            con.setRequestProperty("Content-Type", "application/json");

            try( DataOutputStream wr = new DataOutputStream( con.getOutputStream()) )
            {
                wr.write(postData);
            }

	        // The reply is read in full and discarded; an HTTP error status makes getInputStream
	        // throw, and the catch below then ends this ping silently.
	        try(BufferedReader br = new BufferedReader(new InputStreamReader(con.getInputStream())))
            {
                StringBuilder content = new StringBuilder();

                String inputLine;
                while ((inputLine = br.readLine()) != null) {
                    content.append(inputLine);
                    content.append(System.lineSeparator());
                }

            }
        }
        catch (Exception e)
        {
            return;
        }
        finally
        {
            if ( con != null)
            {
                con.disconnect();
            }
        }
    }

    /**
     * Unlike the same-named method in AppConfiguration, a missing variable is checked for first
     * and logged only as a warning. A non-numeric value is logged as an exception and then also
     * reaches the warning and -1.
     */
    private int getDeviceId()
    {
        try
        {
            String _deviceId = System.getenv("ELVIS_DEVICE_ID");

            BaseElvis.logger.info("DID: " + _deviceId);

            if (_deviceId != null) {
                return Integer.parseInt(_deviceId);
            }
        }
        catch (Exception e)
        {
            BaseElvis.logger.logException(e);
        }

        BaseElvis.logger.warning("DID not defined returning -1");
        return -1;
    }

    /**
     * Returns only the first line of the file, which is null for an empty file, and returns
     * UNKNOWN when the file is absent or reading fails.
     */
    private String getReleaseVersion()
    {
        String releaseVersionFilePath = "/usr/share/elvispos/release.version";
        try
        {
            File releaseVersionFile = new File(releaseVersionFilePath);
            if(releaseVersionFile.exists())
            {
                BaseElvis.logger.info("> RELEASE VERSION FILE PRESENT");
			    BufferedReader br = new BufferedReader(new FileReader(releaseVersionFile));
			    String fileContent = br.readLine();
			    br.close();
			    return fileContent;
            }
            else
            {
	            BaseElvis.logger.info("> RELEASE VERSION FILE NOT FOUND");
	            return "UNKNOWN";
            }
        }
        catch (Exception e)
        {
            BaseElvis.logger.info("> RELEASE VERSION FILE ERROR");
            return "UNKNOWN";
        }
    }

    /**
     * Applies the same rule as getReleaseVersion, to the database version file.
     */
    private String getDatabaseVersion()
    {
        String databaseVersionFilePath = "/usr/share/elvispos/db.version";
        try
        {
            File releaseVersionFile = new File(databaseVersionFilePath);
            if(releaseVersionFile.exists())
            {
				BaseElvis.logger.info("> DATABASE VERSION FILE PRESENT");
			    BufferedReader br = new BufferedReader(new FileReader(releaseVersionFile));
			    String fileContent = br.readLine();
			    br.close();
			    return fileContent;
            }
            else
            {
				BaseElvis.logger.info("> DATABASE VERSION FILE NOT FOUND");
				return "UNKNOWN";
            }
        }
        catch (Exception e)
        {
            BaseElvis.logger.info("> DATABASE VERSION FILE ERROR");
            return "UNKNOWN";
        }
    }

    /**
     * Streams the file through the digest in 1024-byte chunks, so the file is never held in memory
     * whole; a missing file throws from the FileInputStream constructor.
     */
    public static byte[] createChecksum(String filename) throws Exception
    {
        FileInputStream fis =  new FileInputStream(filename);

        byte[] buffer = new byte[1024];
        MessageDigest complete = MessageDigest.getInstance("MD5");
        int numRead;

        do {
            numRead = fis.read(buffer);
            if (numRead > 0) {
                complete.update(buffer, 0, numRead);
            }
        } while (numRead != -1);

        fis.close();
        return complete.digest();
    }

    public static String getMD5Checksum(String filename) {
        try
        {
            byte[] b = createChecksum(filename);
            String result = "";

            for (int i=0; i < b.length; i++) {
                // Adding 0x100 forces three hex digits and substring(1) drops the leading one,
                // keeping zero padding: byte 0x0a becomes 0x10a, then "10a", then "0a". A 16-byte
                // MD5 digest therefore yields 32 hex characters.
                result += Integer.toString( ( b[i] & 0xff ) + 0x100, 16).substring( 1 );
            }
            return result;
        }
        catch (Exception e)
        {
            // Any failure, a missing file included, yields null instead of an exception.
            return null;
        }

    }
}
