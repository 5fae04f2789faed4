/**
 * Fetches audio for a video off the UI thread; any exception ends in a generic error, with no
 * return screen given.
 */
final class AudioDownloadThread extends Thread {
    private YTDownloader downloader;
    private final String videoId;

    AudioDownloadThread(YTDownloader downloader, String videoId) {
        this.downloader = downloader;
        this.videoId = videoId;
    }

    public final void run() {
        try {
            YTDownloader.showWaitAlert(downloader, "Download can take few minutes.", true);
            // An empty second argument, unlike VideoUrlThread, which passes the URL taken from the
            // response.
            downloader.download(videoId, "");
        } catch (Exception e) {
            YTDownloader.showErrorMessage(downloader, "Unable to get audio. Please try again later.");
        }
    }
}
