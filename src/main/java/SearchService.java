import java.io.IOException;
import java.util.Vector;

/**
 * Searches the video site. Its answer holds one video a line: title, duration in seconds,
 * uploader, views, description, watch URL and thumbnail URL, tab-separated.
 */
final class SearchService {
    /** The percent-encoded query is appended; the JAD's Search-Url sets it. */
    static String searchUrl = "";

    private static Vector results = null;

    /** The videos of the last search, null before one. */
    static Vector results() {
        return results;
    }

    static void search(String query) throws IOException {
        // A failing fetch throws before results is touched, so the last search's videos stay.
        Vector lines = split(new String(ImageLoader.fetch(searchUrl + ImageLoader.escape(query)), "UTF-8"), '\n');
        Vector found = new Vector();
        for (int i = 0; i < lines.size(); i++) {
            Vector fields = split((String)lines.elementAt(i), '\t');
            // Lines without exactly seven fields are skipped, among them the empty one after a
            // final '\n'.
            if (fields.size() == 7) {
                // A duration that is not a number throws NumberFormatException out of search.
                found.addElement(new VideoItem(fields));
            }
        }
        results = found;
    }

    private static Vector split(String text, char separator) {
        Vector parts = new Vector();
        int start = 0;
        int end;
        while ((end = text.indexOf(separator, start)) >= 0) {
            parts.addElement(text.substring(start, end));
            start = end + 1;
        }
        // The text after the last separator is always added: "a\t" gives "a" and "", and "" gives
        // one "".
        parts.addElement(text.substring(start));
        return parts;
    }
}
