package javax.microedition.content;

/**
 * Stand-in for the phone's JSR-211 Invocation (no served package has JSR-211): the request to
 * open a URL with a content handler, with the members the MIDlet calls. The stand-in Registry
 * takes no request, so the action and the response flag are not kept.
 */
public class Invocation {
    private final String url;

    public Invocation(String url) {
        this.url = url;
    }

    public void setAction(String action) {
    }

    public void setResponseRequired(boolean responseRequired) {
    }

    public String getURL() {
        return url;
    }
}
