import java.io.IOException;

final class VideoUrlThread extends Thread {
    private YTDownloader downloader;
    private final String baseUrl;
    private final String videoId;

    VideoUrlThread(YTDownloader downloader, String baseUrl, String videoId) {
        this.downloader = downloader;
        this.baseUrl = baseUrl;
        this.videoId = videoId;
    }

    public final void run() {
        try {
            YTDownloader.showWaitAlert(downloader, "Download can take few minutes.", false);
            int i;
            String s;
            String param;
            byte[] data;
            // Video format 0 (3GP) requests quality 6; MPEG-4 requests quality 4.
            if (QualitySettings.videoFormat() == 0)
                param = "&quality=6";
            else
                param = "&quality=4";
            data = YTDownloader.fetchEncodedPage(baseUrl, "&video_id=" + videoId + param + "&platform=j2me");
            if (data == null)
                throw new IOException("Conversion endpoint did not answer 200");
            String url;
            // A valid response holds the download URL on its first line, followed by extra data
            if ((url = new String(data)).startsWith("http://")) {
                // A newline at index 0 or missing means no usable first line, so the response is
                // rejected.
                if ((i = url.indexOf("\n")) <= 0) {
                    YTDownloader.showErrorMessage(downloader, "Video identification error. Please reload or restart the application.");
                    return;
                }
                s = url.substring(0, i);
                // The trimmed remainder, which may be empty, is the title.
                url = url.substring(i + 1);
                url = url.trim();
                downloader.download(s, url);
                return;
            }
            if (url.startsWith("*#yterror#")) {
                // Skips the 10-character "*#yterror#" marker and the final character, showing the
                // rest as the message.
                YTDownloader.showErrorMessage(downloader, url.substring(10, url.length() - 1));
                return;
            }
            YTDownloader.showErrorMessage(downloader, "Video not available. Please try again later.");
        } catch (IOException e) {
            YTDownloader.showErrorMessage(downloader, "Unable to get video. Please try again.");
        }
    }
}
