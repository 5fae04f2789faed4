import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

/**
 * Owns a wait alert that can't be cancelled: its only command is a blank placeholder, which does
 * nothing; the worker thread that showed the alert replaces it when it is done.
 */
final class WaitAlertListener implements CommandListener {
    /**
     * The downloader is not kept.
     */
    WaitAlertListener(YTDownloader downloader) {
    }

    public final void commandAction(Command c, Displayable d) {
    }
}
