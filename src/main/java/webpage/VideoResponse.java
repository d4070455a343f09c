/*
 * Serves one file from disk over HTTP, reading the whole file into memory on each request. handle
 * sets Content-Type, then sends requests with a "bytes=" Range header to handleRangeRequest and
 * all others to sendFullResponse. A valid range gets a 206 with only the requested slice. If the
 * range check or the slice write throws, the whole file is sent with a 200 by sendPacketResponse
 * in maxPacketSize-byte writes.
 */
package webpage;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;

class VideoResponse implements HttpHandler {
    String location;
    String videoType;
    /**
     * Chunk size in bytes for sendPacketResponse; the constructor sets it to 2000.
     */
    int maxPacketSize;
    public VideoResponse(String location, String videoType) {
        this.location = location;
        this.videoType = videoType;
        this.maxPacketSize = 2000;
    }
	@Override
	public void handle(HttpExchange t) throws IOException 
	{ 
        Path filePath = Paths.get(this.location);
        // The file is read again on every request, so a change on disk shows up on the next
        // request.
        byte[] content = Files.readAllBytes(filePath);

        Headers headers = t.getResponseHeaders();
        headers.add("Content-Type", this.videoType);

        String range = t.getRequestHeaders().getFirst("Range");
        if (range != null && range.startsWith("bytes=")) {
            handleRangeRequest(range, content, headers, t);
        } else {
            sendFullResponse(content, t);
        }
	} 

    private void handleRangeRequest(String range, byte[] content, Headers headers, HttpExchange t) throws IOException {
        // For "bytes=100-", split drops the trailing empty string and leaves one element, which is
        // why the end calculation checks rangeValues.length.
        String[] rangeValues = range.substring("bytes=".length()).split("-");
        // An empty start asks for the last N bytes: for 1000 bytes, "bytes=-100" gives 900-999/1000.
        boolean suffix = rangeValues[0].isEmpty();
        int start = suffix
                ? Math.max(0, content.length - Integer.parseInt(rangeValues[1]))
                : Integer.parseInt(rangeValues[0]);
        // An open end runs to the last byte: for 1000 bytes, "bytes=100-" gives 100-999. A suffix
        // range also always ends at the last byte.
        int end = !suffix && rangeValues.length > 1 && !rangeValues[1].isEmpty()
                ? Integer.parseInt(rangeValues[1])
                : content.length - 1;

        headers.add("Content-Range", "bytes " + start + "-" + end + "/" + content.length);
        headers.add("Accept-Ranges", "bytes");

        try {
            // A start past end or an end past the file throws here, before the 206 headers go out,
            // and lands in the catch.
            if (start > end || end >= content.length) throw new IndexOutOfBoundsException(range);
            // Both bounds are inclusive, so 0-499 is 500 bytes.
            int contentLength = end - start + 1;
            headers.add("Content-Length", String.valueOf(contentLength));
            t.sendResponseHeaders(206, contentLength); // 206 = Partial Content
            OutputStream os = t.getResponseBody();
            os.write(content, start, contentLength);
            os.close();
        } catch (Exception err) {
            // fall back to sending the whole file in chunks
            sendPacketResponse(content, t);
        }
    }

    private void sendPacketResponse(byte[] content, HttpExchange t) throws IOException {
        t.sendResponseHeaders(200, content.length);
        try (OutputStream os = t.getResponseBody()) {
            // For 4500 bytes the writes cover 0-1999, 2000-3999 and 4000-4499; Math.min clips the
            // last chunk.
            for (int i = 0; i < content.length; i += this.maxPacketSize) {
                int end = Math.min(i + this.maxPacketSize, content.length);
                os.write(Arrays.copyOfRange(content, i, end));
                os.flush();
            }
        }
    }

    private void sendFullResponse(byte[] content, HttpExchange t) throws IOException {
        // sendResponseHeaders must come before getResponseBody and sets the body length the
        // exchange expects.
        t.sendResponseHeaders(200, content.length);
        try (OutputStream os = t.getResponseBody()) {
            os.write(content);
            os.flush();
        }
    }
}
