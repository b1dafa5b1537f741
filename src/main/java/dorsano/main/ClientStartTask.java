/*
 * Loads the user code, then starts the client application with fixed arguments.
 */
package dorsano.main;

import dorsano.user.User;

final class ClientStartTask
  implements Runnable
{
  public final void run()
  {
    User.setUserCode();
    User.startClientApplication(50, 40, 1200, 800, "", "", 8081, 8082, "", "", "");
  }
}
