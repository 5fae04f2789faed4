/**
 * Fetches audio for a video off the UI thread; any exception ends in a generic error, with no
 * return screen given.
 */
final class AudioDownloadThread extends Thread {
    private YTDownloader downloader;
    private final String audioUrl;

    AudioDownloadThread(YTDownloader downloader, String audioUrl) {
        this.downloader = downloader;
        this.audioUrl = audioUrl;
    }

    public final void run() {
        try {
            YTDownloader.showWaitAlert(downloader, "Download can take few minutes.", true);
            // An empty title, unlike VideoUrlThread, which passes the title taken from the
            // response.
            downloader.download(audioUrl, "");
        } catch (Exception e) {
            YTDownloader.showErrorMessage(downloader, "Unable to get audio. Please try again later.");
        }
    }
}
