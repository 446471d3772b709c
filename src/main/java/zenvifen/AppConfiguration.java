/*
 * Fetches a configuration file from a remote service only when it is missing locally.
 * getFromRemote checks for the file, then posts the name, path and device id as JSON. It reads the
 * whole reply, parses it into AppConfigurationResponse and writes its config string to the path.
 * Every exception is logged or swallowed, so the method always returns normally and the file's
 * presence is the only sign of success.
 */
package zenvifen;

import zenvifen.models.AppConfigurationResponse;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class AppConfiguration
{
    private String name = null;
    private String file = null;

    public AppConfiguration(String _name, String _file)
    {
        name = _name;
        file = _file;
    }

    public void getFromRemote()
    {
        try
        {
            // An existing file, even an empty one, stops the fetch; a failure while checking for
            // the file also aborts instead of fetching.
            File f = new File(file);
            if(f.exists())
            {
                BaseElvis.logger.info("> CONFIG FILE PRESENT: " + file);

                return;
            }
            else
            {
	            BaseElvis.logger.info("> CONFIG FILE NOT FOUND: " + file);
            }
        }
        catch (Exception e)
        {
            BaseElvis.logger.info("> CONFIG FILE ERROR: " + file);

            return;
        }


        String url = "http://monitorserver:7391/api/application-configs/generate";
        // The values are spliced in by concatenation: name "till", file "/etc/a.conf" and device
        // id 7 give { "request": {"name": "till", "file": "/etc/a.conf", "deviceId": 7} }, and the
        // id is -1 when the environment value is unusable.
        String urlParameters  = "{ \"request\": {\"name\": \""+ name +"\", \"file\": \""+file+"\", \"deviceId\": " + getDeviceId() +"} }";
        byte[] postData       = urlParameters.getBytes( StandardCharsets.UTF_8 );

        HttpURLConnection con = null;
        try
        {
            URL myurl = new URL(url);
            con = (HttpURLConnection) myurl.openConnection();

            con.setDoOutput(true);
            con.setRequestMethod("POST");

            con.setRequestProperty("User-Agent", "Java client");
            con.setRequestProperty("Content-Type", "application/json");

            try( DataOutputStream wr = new DataOutputStream( con.getOutputStream()) )
            {
                wr.write(postData);
            }

            // Each line gets the platform separator appended, so Gson receives the body with line
            // breaks but otherwise unchanged.
            StringBuilder content = new StringBuilder();
            try(BufferedReader br = new BufferedReader(new InputStreamReader(con.getInputStream())))
            {
                String inputLine;
                while ((inputLine = br.readLine()) != null)
                {
                    content.append(inputLine);
                    content.append(System.lineSeparator());
                }
            }

            // TODO: validate the response
            try
            {
                AppConfigurationResponse r = BaseElvis.gson.fromJson(content.toString(), AppConfigurationResponse.class );
                // Gson returns null for an empty body; that case and a missing config field are
                // turned into an exception, so the catch below logs it and no file is written.
                if (r == null || r.config == null)
                {
                    throw new IllegalStateException("missing config");
                }
                // FileWriter truncates the target and encodes with the platform default charset.
                BufferedWriter writer = new BufferedWriter(new FileWriter(file));
                writer.write(r.config);
                writer.close();

                BaseElvis.logger.info("> WROTE CONFIG FILE: " +file);
            }
            catch (Exception _e)
            {
            	BaseElvis.logger.info("GENERATION ERROR");
            }
        }
        catch (Exception e)
        {
            // Failures to connect, send or read end here without a log line, including HTTP error
            // statuses, which make getInputStream throw.
            return;
        }
	    finally
        {
            // Disconnects on every path once a connection object exists.
            if ( con != null)
            {
                con.disconnect();
            }
        }
    }

    /**
     * Integer.parseInt throws on a missing (null) or non-numeric variable, and both cases are
     * logged and then fall through to -1.
     */
    private int getDeviceId()
    {
        try
        {
            String _deviceId = System.getenv("ELVIS_DEVICE_ID");

            BaseElvis.logger.info("DID: " + _deviceId);

            return Integer.parseInt(_deviceId);

		}
        catch (Exception e)
        {
            BaseElvis.logger.logException(e);
        }

        return -1;
    }
}
