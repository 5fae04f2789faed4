package javax.microedition.media;

import java.io.IOException;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Spacer;
import javax.microedition.media.control.VideoControl;

/**
 * Stand-in for the phone's media player, put ahead of MicroEmulator's Manager (whose
 * createPlayer(String) returns null and which has no VideoControl). createPlayer opens the file
 * through Connector and fails when it does not exist. Its player decodes nothing: it goes through
 * realize, prefetch, start, stop and close, and tells its listeners STARTED and STOPPED (with the
 * media time) and CLOSED on a thread of its own, as MMAPI does. A 3GP or MPEG-4 file has a
 * VideoControl whose item is a blank placeholder.
 */
public final class Manager {
    public static Player createPlayer(String locator) throws IOException, MediaException {
        FileConnection file = (FileConnection) Connector.open(locator, Connector.READ);
        try {
            if (!file.exists()) {
                throw new MediaException("No such file: " + locator);
            }
        } finally {
            file.close();
        }
        return new FilePlayer(locator);
    }

    private static final class FilePlayer implements Player {
        private final String contentType;
        private final Vector<PlayerListener> listeners = new Vector<>();
        private final ExecutorService events = Executors.newSingleThreadExecutor();
        private int state = UNREALIZED;
        private long mediaTime = 0; // microseconds played before the last start
        private long startedAt;

        FilePlayer(String locator) {
            contentType = locator.endsWith(".3gp") ? "video/3gpp"
                    : locator.endsWith(".mp4") ? "video/mp4" : "audio/mpeg";
        }

        /**
         * A CLOSED player is left as it is here, while MMAPI throws IllegalStateException.
         */
        public synchronized void realize() {
            if (state == UNREALIZED) {
                state = REALIZED;
            }
        }

        public synchronized void prefetch() {
            realize();
            if (state == REALIZED) {
                state = PREFETCHED;
            }
        }

        public synchronized void start() {
            prefetch();
            if (state == PREFETCHED) {
                state = STARTED;
                startedAt = System.currentTimeMillis();
                tell(PlayerListener.STARTED, mediaTime);
            }
        }

        public synchronized void stop() {
            if (state == STARTED) {
                mediaTime = getMediaTime();
                state = PREFETCHED;
                tell(PlayerListener.STOPPED, mediaTime);
            }
        }

        /**
         * The player stays PREFETCHED here, while MMAPI's deallocate returns it to REALIZED.
         */
        public synchronized void deallocate() {
            stop();
        }

        public synchronized void close() {
            if (state != CLOSED) {
                state = CLOSED;
                tell(PlayerListener.CLOSED, null);
                events.shutdown();
            }
        }

        public synchronized long getMediaTime() {
            return state == STARTED ? mediaTime + (System.currentTimeMillis() - startedAt) * 1000 : mediaTime;
        }

        public synchronized long setMediaTime(long now) {
            mediaTime = now;
            startedAt = System.currentTimeMillis();
            return now;
        }

        public synchronized int getState() {
            return state;
        }

        public long getDuration() {
            return TIME_UNKNOWN;
        }

        public String getContentType() {
            return contentType;
        }

        /**
         * The count is ignored, so nothing loops, while MMAPI rejects 0.
         */
        public void setLoopCount(int count) {
        }

        public void addPlayerListener(PlayerListener listener) {
            listeners.addElement(listener);
        }

        public void removePlayerListener(PlayerListener listener) {
            listeners.removeElement(listener);
        }

        public Control getControl(String type) {
            if (!type.endsWith("VideoControl") || !contentType.startsWith("video/")) {
                return null;
            }
            return new VideoControl() {
                // The mode and arg are ignored, while MMAPI gives null for USE_DIRECT_VIDEO.
                public Object initDisplayMode(int mode, Object arg) {
                    return new Spacer(176, 144);
                }

                public void setDisplayFullScreen(boolean fullScreenMode) {
                }
            };
        }

        public Control[] getControls() {
            Control video = getControl("VideoControl");
            return video == null ? new Control[0] : new Control[] {video};
        }

        private void tell(String event, Object data) {
            events.execute(() -> {
                for (PlayerListener listener : listeners) {
                    listener.playerUpdate(this, event, data);
                }
            });
        }
    }
}
