/*
 * Shows a wait alert naming the video, loads its thumbnail on this thread, then passes the item
 * and the loaded image to the details screen.
 */
import javax.microedition.lcdui.Image;

final class ImageLoadThread extends Thread {
    private YTDownloader downloader;
    private final VideoItem item;

    ImageLoadThread(YTDownloader downloader, VideoItem item) {
        this.downloader = downloader;
        this.item = item;
    }

    public final void run() {
        YTDownloader.showWaitAlert(downloader, "Loading \"" + item.title() + "\"...", false);
        // No exception is caught here, so whatever loadImage returns goes straight to
        // showVideoDetails.
        Image image = ImageLoader.loadImage(item.getThumbnailUrl());
        YTDownloader.showVideoDetails(downloader, item, image);
    }
}
