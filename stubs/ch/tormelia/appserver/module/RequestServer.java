/** Stand-in for the host application server's RequestServer (not the real one): a module that the host loads and hands requests to. */
package ch.tormelia.appserver.module;

public interface RequestServer
{
   /** called after the module is loaded. */
   public void init(AppServer app);

   /** called before the host stops. */
   public void terminate();

   public String getName();

   public String getVersion();

   public int getLoadOrder();

   /** called for each request of a service the module registered. */
   public void execute(Request r);
}
