/** Polls the application once a second until it reports that waiting is over.
  */
final class StatusWaiter extends Thread
{
    private final YourTube app;

    StatusWaiter(YourTube app)
    {
        this.app = app;
    }

   public final void run()
    {
        while(!YourTube.isWaitOver(app))
        {
            try{
                Thread.sleep(1000); 
            }catch(Exception ignore){}

            YourTube.checkStatus(app);
        }
    }

}
