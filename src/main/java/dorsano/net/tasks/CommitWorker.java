package dorsano.net.tasks;

import dorsano.main.ConnectionDialog;
import dorsano.main.MainPanel;
import dorsano.main.Utils;
import dorsano.net.ServerClient;

import javax.swing.SwingWorker;

public final class CommitWorker extends SwingWorker{
	private long startTime = 0;
	private ConnectionDialog connectionDialog = null;

	public CommitWorker(ConnectionDialog newConnectionDialog){
		super();
		// Progress starts when the worker is built and stops in done().
		MainPanel.getMainPanel().getStatusBar().startProgress();
		connectionDialog = newConnectionDialog;
		startTime = System.currentTimeMillis();
		}

	private String commitRecord(){
		// Any failure during sign-in rolls back the long transaction; the worker returns an empty
		// string either way.
		try{ServerClient.getInstance().signIn(connectionDialog);}catch(Exception e){ServerClient.getInstance().rollbackLongTransaction();}
		return "";
		}

	protected final void done() {
		MainPanel.getMainPanel().getStatusBar().stopProgress();
		int pause = 0;
		Utils.sleep(pause = (int)(System.currentTimeMillis() - startTime));
		}

	public final Object doInBackground() {return commitRecord();} // Основной метод.
	} // End of CommitWorker.
