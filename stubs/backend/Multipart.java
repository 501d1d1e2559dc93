/*
 * Part of the backend stand-in (see BackendServer): reads a multipart/form-data request body, as
 * sent by the app's uploads (SellFragment, EditActivity, Settings). Works on bytes, so file
 * contents pass through unchanged.
 */
package backend;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Multipart {

    /** One part: the file name and content type sent with it (null if none) and its bytes. */
    record Part(String filename, String contentType, byte[] data) {}

    private final Map<String, Part> parts = new HashMap<>();

    /** The part of that name, or null. */
    Part part(String name) {
        return parts.get(name);
    }

    /** The part of that name as UTF-8 text, or null. */
    String text(String name) {
        Part part = parts.get(name);
        return part == null ? null : new String(part.data(), StandardCharsets.UTF_8);
    }

    private static final byte[] CRLF = {'\r', '\n'};
    private static final byte[] HEADER_END = {'\r', '\n', '\r', '\n'};

    /** Returns null when the content type is not multipart/form-data with a boundary. */
    static Multipart parse(String contentType, byte[] body) {
        String boundary = headerParam(contentType, "boundary");
        if (contentType == null || !contentType.toLowerCase().startsWith("multipart/form-data") || boundary == null) {
            return null;
        }
        Multipart result = new Multipart();
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] nextDelimiter = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delimiter, 0);
        while (pos >= 0) {
            pos += delimiter.length;
            // "--" right after a delimiter closes the body.
            if (pos + 1 < body.length && body[pos] == '-' && body[pos + 1] == '-') {
                break;
            }
            if (startsWith(body, CRLF, pos)) {
                pos += CRLF.length;
            }
            int headersEnd = indexOf(body, HEADER_END, pos);
            if (headersEnd < 0) {
                break;
            }
            int dataEnd = indexOf(body, nextDelimiter, headersEnd + HEADER_END.length);
            if (dataEnd < 0) {
                break;
            }
            String headers = new String(body, pos, headersEnd - pos, StandardCharsets.UTF_8);
            byte[] data = Arrays.copyOfRange(body, headersEnd + HEADER_END.length, dataEnd);
            result.addPart(headers, data);
            pos = dataEnd + CRLF.length;
        }
        return result;
    }

    private void addPart(String headers, byte[] data) {
        String disposition = null;
        String type = null;
        for (String line : headers.split("\r\n")) {
            int colon = line.indexOf(':');
            if (colon < 0) {
                continue;
            }
            String name = line.substring(0, colon).trim().toLowerCase();
            String value = line.substring(colon + 1).trim();
            if (name.equals("content-disposition")) {
                disposition = value;
            } else if (name.equals("content-type")) {
                type = value;
            }
        }
        String name = headerParam(disposition, "name");
        if (name == null) {
            return;
        }
        parts.put(name, new Part(headerParam(disposition, "filename"), type, data));
    }

    /** The value of a "key=value" or key="value" parameter in a header value, or null. */
    private static String headerParam(String header, String key) {
        if (header == null) {
            return null;
        }
        Matcher m = Pattern.compile("(?:^|[;\\s])" + key + "=(?:\"([^\"]*)\"|([^;\\s]*))", Pattern.CASE_INSENSITIVE)
                .matcher(header);
        if (!m.find()) {
            return null;
        }
        return m.group(1) != null ? m.group(1) : m.group(2);
    }

    private static boolean startsWith(byte[] data, byte[] prefix, int from) {
        if (from + prefix.length > data.length) {
            return false;
        }
        for (int i = 0; i < prefix.length; i++) {
            if (data[from + i] != prefix[i]) {
                return false;
            }
        }
        return true;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        for (int i = Math.max(from, 0); i + pattern.length <= data.length; i++) {
            if (startsWith(data, pattern, i)) {
                return i;
            }
        }
        return -1;
    }
}
