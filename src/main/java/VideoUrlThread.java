/*
 * Asks a conversion endpoint for a direct download URL for one video and starts the download with
 * it. run() picks a quality parameter from the format setting, posts the video id to sourceUrl,
 * then branches on the response text. A URL line followed by a title starts downloader.download,
 * an error marker shows the server's message, and anything else shows a generic message. An
 * IOException, including the one thrown for a null page, ends in its own error message.
 */
import java.io.IOException;

final class VideoUrlThread extends Thread {
    private YTDownloader downloader;
    private final String sourceUrl;
    private final String videoId;

    VideoUrlThread(YTDownloader downloader, String sourceUrl, String videoId) {
        this.downloader = downloader;
        this.sourceUrl = sourceUrl;
        this.videoId = videoId;
    }

    public final void run() {
        try {
            YTDownloader.showWaitAlert(downloader, "Download can take few minutes.", false);
            int i;
            String url;
            String param;
            byte[] data;
            // Video format 0 (3GP) requests quality 6; MPEG-4 requests quality 4.
            if (QualitySettings.videoFormat() == 0)
                param = "&quality=6";
            else
                param = "&quality=4";
            data = YTDownloader.fetchEncodedPage(sourceUrl, "&video_id=" + videoId + param + "&platform=j2me");
            // A null page is handled like a failed request, so it takes the IOException path
            // below.
            if (data == null)
                throw new IOException("Conversion endpoint did not answer 200");
            String response;
            // A valid response holds the download URL on its first line, followed by extra data
            if ((response = new String(data)).startsWith("http://")) {
                if ((i = response.indexOf("\n")) <= 0) {
                    YTDownloader.showErrorMessage(downloader, "Video identification error. Please reload or restart the application.");
                    return;
                }
                url = response.substring(0, i);
                // The trimmed remainder, which may be empty, is the title.
                response = response.substring(i + 1);
                response = response.trim();
                downloader.download(url, response);
                return;
            }
            if (response.startsWith("*#yterror#")) {
                // Skips the 10-character marker and drops the final character, so
                // "*#yterror#Blocked!" shows "Blocked".
                YTDownloader.showErrorMessage(downloader, response.substring(10, response.length() - 1));
                return;
            }
            YTDownloader.showErrorMessage(downloader, "Video not available. Please try again later.");
        } catch (IOException e) {
            YTDownloader.showErrorMessage(downloader, "Unable to get video. Please try again.");
        }
    }
}
