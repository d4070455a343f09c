/*
 * Exercises the range-serving handler end to end: each test writes random bytes to a temp file,
 * starts a real server through Main on a free port, and fetches the file with HttpURLConnection.
 * The field c keeps the last connection, so status and header checks must follow the get they
 * check.
 */
package webpage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;
import org.junit.Test;

public class VideoResponseTest {
    File file;
    byte[] content;
    HttpURLConnection c;

    // Writes a file of random bytes and serves it through Main on a free port.
    URL start(int size) throws Exception {
        content = new byte[size];
        // Seeding with the size makes the bytes repeatable for a given file length.
        new Random(size).nextBytes(content);
        file = File.createTempFile("clip", ".mp4");
        file.deleteOnExit();
        Files.write(file.toPath(), content);
        int port;
        // Port 0 asks the OS for a free port, and closing the socket releases that port for Main
        // to bind.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        Main.main(new String[] {file.getPath(), "video/mp4", String.valueOf(port)});
        return new URL("http://127.0.0.1:" + port + "/");
    }

    byte[] get(URL url, String range) throws Exception {
        c = (HttpURLConnection) url.openConnection();
        c.setReadTimeout(5000);
        if (range != null) c.setRequestProperty("Range", range);
        // A status of 400 or above makes getInputStream throw, so every test here expects a 2xx.
        // Reading to the end and closing lets the keep-alive connection be reused.
        try (InputStream in = c.getInputStream()) {
            return in.readAllBytes();
        }
    }

    @Test
    public void servesWholeFileWithoutBytesRange() throws Exception {
        URL url = start(3000);
        // A unit other than bytes must be ignored, giving a plain 200.
        for (String range : new String[] {null, "items=0-9"}) {
            assertArrayEquals(content, get(url, range));
            assertEquals(200, c.getResponseCode());
            assertEquals("video/mp4", c.getContentType());
        }
    }

    @Test
    public void servesRangeWithBothEnds() throws Exception {
        URL url = start(3000);
        assertArrayEquals(Arrays.copyOfRange(content, 10, 20), get(url, "bytes=10-19"));
        assertEquals(206, c.getResponseCode());
        // Range ends are inclusive: 10-19 is ten bytes, matching copyOfRange(10, 20).
        assertEquals("bytes 10-19/3000", c.getHeaderField("Content-Range"));
        assertEquals("bytes", c.getHeaderField("Accept-Ranges"));
    }

    @Test
    public void servesOpenRangeToLastByte() throws Exception {
        URL url = start(3000);
        // An open end runs to byte 2999, so the body is 2900 bytes.
        assertArrayEquals(Arrays.copyOfRange(content, 100, 3000), get(url, "bytes=100-"));
        assertEquals(206, c.getResponseCode());
    }

    @Test
    public void readsFileAgainOnEveryRequest() throws Exception {
        URL url = start(3000);
        get(url, null);
        // Three bytes replace the file, and the next body must show them.
        Files.write(file.toPath(), new byte[] {1, 2, 3});
        assertArrayEquals(new byte[] {1, 2, 3}, get(url, null));
    }

    @Test
    public void servesSecondRangeOnKeptAliveConnection() throws Exception {
        URL url = start(3000);
        assertArrayEquals(Arrays.copyOfRange(content, 0, 100), get(url, "bytes=0-99"));
        assertArrayEquals(Arrays.copyOfRange(content, 100, 200), get(url, "bytes=100-199"));
    }

    @Test
    public void unservableRangeFallsBackToWholeFile() throws Exception {
        URL url = start(5000);
        // Each case counts as unservable: an end past the 5000-byte file, a start after the end,
        // and a start equal to the length.
        for (String range : new String[] {"bytes=4000-9999", "bytes=5-3", "bytes=5000-"}) {
            assertArrayEquals(content, get(url, range));
            assertEquals(200, c.getResponseCode());
        }
    }
}
