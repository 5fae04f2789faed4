import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Image;

/**
 * Loads pictures and pages over HTTP, and serves the screens: durations, the phone's memories and
 * the file URLs in them, and percent-encoding.
 */
final class ImageLoader {
    /** The percent-encoded page URL is appended; the JAD's Proxy-Url sets it. */
    static String proxyPrefix = "";

    /** "%XX" for each byte value. */
    static final String[] escapeTable = new String[256];

    static {
        String hex = "0123456789ABCDEF";
        for (int i = 0; i < 256; i++) {
            // The high four bits pick the first hex digit and the low four the second, so 32 gives
            // "%20" and 255 gives "%FF".
            escapeTable[i] = "%" + hex.charAt(i >> 4) + hex.charAt(i & 15);
        }
    }

    /** The picture at url, or null when it can't be had. */
    static Image loadImage(String url) {
        try {
            byte[] data = fetch(url);
            // createImage throws on bytes that are no image; the catch turns that, like any
            // failure of fetch, into null.
            return Image.createImage(data, 0, data.length);
        } catch (Exception e) {
            return null;
        }
    }

    /** The image scaled to fit a square of size pixels, or null when nothing of it would show. */
    static Image scaleImage(Image image, int size) {
        int width = image.getWidth();
        int height = image.getHeight();
        // The aspect ratio is kept and the longer side becomes size: 200x100 at size 40 gives
        // 40x20, but 400x1 gives a height of 0 and so null.
        int newWidth = width >= height ? size : width * size / height;
        int newHeight = width >= height ? height * size / width : size;
        if (newWidth <= 0 || newHeight <= 0) {
            return null;
        }
        // The whole source image is held at once, four bytes a pixel.
        int[] pixels = new int[width * height];
        image.getRGB(pixels, 0, width, 0, 0, width, height);
        int[] scaled = new int[newWidth * newHeight];
        for (int y = 0; y < newHeight; y++) {
            for (int x = 0; x < newWidth; x++) {
                // Nearest neighbour: since y < newHeight and x < newWidth, the source row and
                // column always stay below height and width.
                scaled[y * newWidth + x] = pixels[(y * height / newHeight) * width + x * width / newWidth];
            }
        }
        // true keeps the source's alpha.
        return Image.createRGBImage(scaled, newWidth, newHeight, true);
    }

    /** Seconds as "m:ss". */
    static String formatDuration(int seconds) {
        // 215 gives "3:35" and 372 gives "6:12".
        return seconds / 60 + (seconds % 60 < 10 ? ":0" : ":") + seconds % 60;
    }

    /** The phone's file roots, such as "c/". */
    static Vector memoryNames() {
        Vector names = new Vector();
        Enumeration roots = FileSystemRegistry.listRoots();
        while (roots.hasMoreElements()) {
            names.addElement(roots.nextElement());
        }
        return names;
    }

    /**
     * The file URL of fileName in the memory in use, "" when none is chosen; an IOException when
     * that memory is gone.
     */
    static String resolvePath(String fileName, boolean videoMode) throws IOException {
        String memory = QualitySettings.memory();
        if (memory.equals("")) {
            return "";
        }
        // Opened only to test that the root exists; the finally closes it even when exists throws.
        FileConnection root = (FileConnection)Connector.open("file:///" + memory, Connector.READ);
        try {
            if (!root.exists()) {
                throw new IOException("Memory " + memory + " is not available");
            }
        } finally {
            root.close();
        }
        // memory holds a root such as "c/" that ends in the slash, so fileName joins it directly.
        return "file:///" + memory + fileName;
    }

    static String proxyUrl(String url) {
        // The proxy gets the whole page URL, encoded as a single value.
        return proxyPrefix + escape(url);
    }

    /** text percent-encoded as UTF-8, but for letters and digits. */
    static String escape(String text) {
        byte[] bytes;
        try {
            bytes = text.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Falls back to the platform's default encoding when UTF-8 is not available.
            bytes = text.getBytes();
        }
        StringBuffer escaped = new StringBuffer();
        for (int i = 0; i < bytes.length; i++) {
            // The mask turns a negative byte into 0..255 so it can index the table: -61 gives 195,
            // "%C3".
            char ch = (char)(bytes[i] & 0xFF);
            // Everything else, space and '.' included, becomes %XX; a space gives "%20", never
            // "+".
            if (('A' <= ch && ch <= 'Z') || ('a' <= ch && ch <= 'z') || ('0' <= ch && ch <= '9')) {
                escaped.append(ch);
            } else {
                escaped.append(escapeTable[ch]);
            }
        }
        return escaped.toString();
    }

    /** The body of url's answer; an IOException unless that answer is 200 OK. */
    static byte[] fetch(String url) throws IOException {
        HttpConnection c = (HttpConnection)Connector.open(url);
        try {
            // Any code but 200, a redirect included, ends in an IOException.
            if (c.getResponseCode() != HttpConnection.HTTP_OK) {
                throw new IOException("Server response: " + c.getResponseCode());
            }
            InputStream in = c.openInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] b = new byte[1024];
            int length;
            // read gives -1 only at the end of the stream, so the body is read whole without
            // needing a length.
            while ((length = in.read(b)) >= 0) {
                out.write(b, 0, length);
            }
            in.close();
            return out.toByteArray();
        } finally {
            c.close();
        }
    }
}
