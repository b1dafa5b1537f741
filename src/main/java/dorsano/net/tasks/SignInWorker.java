/*
 * Signs in to the server on a SwingWorker background thread while the status bar shows progress.
 * The constructor starts progress and the clock, doInBackground runs signIn, and done stops
 * progress and shows elapsed time.
 */
package dorsano.net.tasks;

import dorsano.main.ConnectionDialog;
import dorsano.main.MainPanel;
import dorsano.main.Utils;
import dorsano.net.ServerClient;

import javax.swing.SwingWorker;

public final class SignInWorker extends SwingWorker{
	private long startTime = 0;
	private ConnectionDialog connectionDialog = null;

	public SignInWorker(ConnectionDialog newConnectionDialog){
		super();
		MainPanel.getMainPanel().getStatusBar().startProgress();
		connectionDialog = newConnectionDialog;
		startTime = System.currentTimeMillis();
		}

	private String signIn(){
		// Any sign-in exception rolls back the long transaction, and the empty string is returned
		// either way.
		try{ServerClient.getInstance().signIn(connectionDialog);}catch(Exception e){ServerClient.getInstance().rollbackLongTransaction();}
		return "";
		}

	protected final void done() {
		MainPanel.getMainPanel().getStatusBar().stopProgress();
		Utils.showElapsedTime((int)(System.currentTimeMillis() - startTime));
		}

	public final Object doInBackground() {return signIn();} // Основной метод.
	} // End of SignInWorker.
