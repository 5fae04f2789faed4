/**
 * Runs a search away from the UI thread: it shows a wait alert, calls SearchService.search with
 * the query, then shows the search form; any exception shows an error with the exception text and
 * returns to the search form.
 */
final class SearchThread extends Thread {
    private YTDownloader downloader;
    private final String query;

    SearchThread(YTDownloader downloader, String query) {
        this.downloader = downloader;
        this.query = query;
    }

    public final void run() {
        try {
            YTDownloader.showWaitAlert(downloader, "Searching for \"" + query + "\"...", false);
            SearchService.search(query);
            YTDownloader.showSearchFormFor(downloader);
        } catch (Exception e) {
            YTDownloader.showErrorAndReturn(downloader, "Unable to connect. " + e.toString(), YTDownloader.getSearchForm(downloader));
        }
    }
}
