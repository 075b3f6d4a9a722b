package syneza.cardtocloud;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Runs a Windows command and hands back its output one trimmed line at a time.
 */
public class WindowsExecutor {

    private Process process;
    private BufferedReader output;

    public void executeCommand(String command) throws IOException {
        process = Runtime.getRuntime().exec(command);
        process.getOutputStream().close();
        output = new BufferedReader(new InputStreamReader(process.getInputStream()));
    }

    /**
     * @return the next output line, trimmed, or null at the end of the output
     */
    public String readOutputLine() throws IOException {
        String line = output == null ? null : output.readLine();
        return line == null ? null : line.trim();
    }

    public void close() throws IOException {
        if (output != null) {
            output.close();
        }
        if (process != null) {
            process.destroy();
        }
    }
}
