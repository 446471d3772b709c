/*
 * Runs a command string through /bin/sh -c and returns its standard output. A non-zero exit code
 * raises an IOException that includes the output.
 */
package zenvifen;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class ShellCommand {

	public String exec(String command) throws IOException, InterruptedException {
        // Passing the whole string to sh -c lets pipes, redirections and quoting in the command
        // work.
        String[] commandWithArgs = new String[]{"/bin/sh", "-c", command};
        BaseElvis.logger.info("Executing command: " + String.join(" ",commandWithArgs));
		ProcessBuilder builder = new ProcessBuilder(commandWithArgs);
		// Stderr goes to this process's stderr, so it never appears in the returned text or the
		// exception message.
		builder.redirectError(ProcessBuilder.Redirect.INHERIT);
		Process process = builder.start();
        StringBuilder output = new StringBuilder() ;
        // Stdout is read to the end before waitFor, so the child cannot block on a full pipe.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // Every line, including the last, ends with a newline.
                output.append(line).append("\n");
            }
        }
        int exitCode = process.waitFor();
        if (exitCode != 0) {
            BaseElvis.logger.warning("Command execution failed with exit code " + exitCode + ": " + output.toString());
            throw new IOException("Command execution failed with exit code " + exitCode + ": " + output.toString());
        }
		return output.toString();
	}
}
