import java.util.Vector;

/**
 * One video of a search result.
 */
final class VideoItem {
    private final String title;
    private final int duration;
    private final String uploader;
    private final String views;
    private final String description;
    private final String url;
    private final String thumbnailUrl;

    /**
     * fields: title, duration in seconds, uploader, views, description, watch URL and thumbnail
     * URL, as SearchService reads them.
     */
    VideoItem(Vector fields) {
        // fields must hold at least seven Strings; any beyond the seventh are ignored.
        title = (String)fields.elementAt(0);
        // Throws NumberFormatException when the duration is not a whole number.
        duration = Integer.parseInt((String)fields.elementAt(1));
        uploader = (String)fields.elementAt(2);
        views = (String)fields.elementAt(3);
        description = (String)fields.elementAt(4);
        url = (String)fields.elementAt(5);
        thumbnailUrl = (String)fields.elementAt(6);
    }

    String title() {
        return title;
    }

    int duration() {
        return duration;
    }

    String uploader() {
        return uploader;
    }

    /**
     * Views stay text, as the answer gives them.
     */
    String views() {
        return views;
    }

    String description() {
        return description;
    }

    String url() {
        return url;
    }

    String getThumbnailUrl() {
        return thumbnailUrl;
    }
}
