/** A simple thread to execute a search while updating the UI.
  */
final class SearchThread extends Thread
{
    /**
     * Runs a search off the UI thread: it shows a status, has YouTubeClient run the query, then
     * shows the results, and any exception becomes an error screen.
     */
    private final String query;
    private final YourTube app;

    SearchThread(YourTube app, String query)
    {
        this.app = app;
        this.query = query;
    }

    public final void run()
    {
        try
        {
            YourTube.showStatus(app, "Searching...");
            YouTubeClient.search(query);
            YourTube.showSearchResults(app);
        }
        catch(Exception e)
        {
            // e.toString() appends the exception's class and message to the hint.
            YourTube.showError(app, "Please check your Internet connection. " + e.toString(), YourTube.getPreviousScreen(app));
        }
    }
}
