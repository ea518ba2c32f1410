/*
 * Checks the serial loopback self-test end to end: socat provides a pseudo-terminal named COM1,
 * and the program's own main runs in a child JVM whose output is scanned for its result line.
 */
package core2;

import static org.junit.Assert.assertEquals;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

import org.junit.Test;

/** The serial loopback test, run standalone as its users do, on COM1 made by socat. */
public class ProxySerialInterfaceTest {

    /**
     * One run has the far end echo every byte back, so the test sees its own data; the other
     * leaves a bare pty that never answers.
     */
    @Test
    public void loopbackTestPassesWithEchoAndFailsWithout() throws Exception {
        assertEquals("sendDataTestToSerialPort:|true|", loopbackTest("exec:cat"));
        assertEquals("sendDataTestToSerialPort:|false|", loopbackTest("pty,raw,echo=0"));
    }

    /**
     * Runs in its own "loopback" folder so the relative link name COM1 and the child's working
     * folder match; the stale link is deleted first, so the wait below only ends once this socat
     * has made a new one.
     */
    static String loopbackTest(String otherEnd) throws Exception {
        File dir = new File("loopback");
        dir.mkdirs();
        File com1 = new File(dir, "COM1");
        com1.delete();
        Process socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=COM1", otherEnd).directory(dir).start();
        Process test = null;
        try {
            while (!com1.exists()) Thread.sleep(50);
            // Same JVM and classpath as the test, with output and errors merged so the result line
            // is found on one stream.
            test = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
                    System.getProperty("java.class.path"), "core2.ProxySerialInterface")
                    .directory(dir).redirectErrorStream(true).start();
            BufferedReader out = new BufferedReader(new InputStreamReader(test.getInputStream()));
            for (String line; (line = out.readLine()) != null; ) {
                if (line.startsWith("sendDataTestToSerialPort:")) return line;
            }
            // Reached only when the child exits without printing the result line.
            return null;
        } finally {
            // Both processes are killed whatever happens, so a hung child or socat does not
            // outlive the test.
            if (test != null) test.destroy();
            socat.destroy();
        }
    }
}
