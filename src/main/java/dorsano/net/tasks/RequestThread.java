/*
 * Runs batches of string requests against ServerClient one at a time through the static pending
 * queue. enqueue adds a new thread and starts it only when it is the sole entry; the running
 * thread stays at index 0 and, at the end of run, removes itself and starts the next head.
 * Requests whose listener reports the same layer name as the last two queued ones are collapsed:
 * submit drops the newcomer, while enqueue replaces the last entry. Results go to the
 * ResponseListener after progress and cursor state are reset.
 */
package dorsano.net.tasks;

import dorsano.layers.Layer;
import dorsano.layers.sprav.SpravFieldWindow;
import dorsano.main.MainFrame;
import dorsano.main.MainPanel;
import dorsano.main.Utils;
import dorsano.net.ServerClient;

import java.util.Vector;

public final class RequestThread extends Thread{
public static Vector pending = new Vector();
private Vector requests = null;
private String responses[] = null;
private long startTime = 0;
private ResponseListener listener = null;
private SpravFieldWindow lookup = null;

public static void submit(Vector requests, ResponseListener listener){
	try{
        // Example: pending holds A and B, both for layer X; a new X request is dropped, while one
        // for layer Y is queued behind them.
        if(pending.size() > 1){
            RequestThread last = (RequestThread)pending.lastElement();
            RequestThread prelast = (RequestThread)pending.elementAt(pending.size() - 2);
            // A request without a listener (Report Changing Layer) matches no other.
            String lastLayerName = last.listener == null ? null : last.listener.getReportableLayerName();
            String prelastLayerName = prelast.listener == null ? null : prelast.listener.getReportableLayerName();
            String layerName = listener == null ? null : listener.getReportableLayerName();
            if(layerName != null && layerName.equals(lastLayerName) && layerName.equals(prelastLayerName)){
                return;
            }
            new RequestThread(requests, listener); // Запускаем наш тред.
            return;
         }
        new RequestThread(requests, listener); // Запускаем наш тред.
    }catch(Exception e){}
}

private RequestThread(Vector newRequests, ResponseListener newListener){
	startTime = System.currentTimeMillis();
	requests = newRequests;
	listener = newListener;
    enqueue(); // Наш тред за хвост и в дамки.
}

/**
 * This path also starts the status bar progress and wait cursor, and a non-null sfw makes run use
 * talkToServer and unescape quotes.
 */
public RequestThread(Vector newRequests, ResponseListener newListener, SpravFieldWindow sfw){
	startTime = System.currentTimeMillis();
	requests = newRequests;
	listener = newListener;
	lookup = sfw;
	MainFrame.mainPanel.getStatusBar().startProgress();
    Utils.setWaitCursor();
    MainPanel.getMainPanel().getStatusBar().progressBar.setIndeterminate(false);
    enqueue(); // Наш тред за хвост и в дамки.
}

private void enqueue(){
    try{
        if(pending.size() > 1){
            RequestThread last = (RequestThread)pending.lastElement();
            RequestThread prelast = (RequestThread)pending.elementAt(pending.size() - 2);
            // A request without a listener (Report Changing Layer) matches no other.
            String lastLayerName = last.listener == null ? null : last.listener.getReportableLayerName();
            String prelastLayerName = prelast.listener == null ? null : prelast.listener.getReportableLayerName();
            String layerName = listener == null ? null : listener.getReportableLayerName();
            // Only last is removed here, and since pending has at least two entries, last is never
            // the running head at index 0.
            if(layerName != null && layerName.equals(lastLayerName) && layerName.equals(prelastLayerName)){
                pending.remove(last);
             }
         }
        pending.add(this); // Наш тред за хвост и в дамки (очередь).
        if(pending.size() == 1){ // Этот тред у нас единственный и мы его запускаем.
            // setDaemon has to come before start; later threads are started by the finishing
            // thread in run.
            setDaemon(true); start(); // Запуск нашего треда.
        }
    }catch(Exception e){}
    }

public final void run(){
	try{
		String rs[] = new String[requests.size()];
		for(int i = 0; i < requests.size(); i++) rs[i] = (String)requests.elementAt(i);
		if(lookup == null) responses = ServerClient.getInstance().talkToServerWithProgress(rs);
        else{
			responses = ServerClient.getInstance().talkToServer(rs);
		    for(int i = 0; i < responses.length; i++) responses[i] = Utils.unescapeQuotes(responses[i]);
		    }
		}catch(Exception e){Utils.showMessage("Messaging : doInBackground : " + e);}
    MainFrame.mainPanel.getStatusBar().stopProgress();
    Utils.showElapsedTime((int)(System.currentTimeMillis() - startTime));
    Utils.setDefaultCursor();
	// responses stays null if the server call threw, and the listener still receives it.
	if(listener != null){
		// The listener is cast to Layer to record the first request as its currentCommand; a
		// listener of another type fails the cast, which is caught and skipped.
		try{
			((Layer)(listener)).currentCommand = (String)requests.firstElement();
            			}catch(Exception e){}
		try{
			listener.getServerResponce(responses);
            			}catch(Exception e){}
	    }

    try{
        pending.remove(this);
        // Handing off here keeps the queue moving; with pending empty, the next enqueue starts its
        // own thread.
        if (pending.size() > 0) ((RequestThread)pending.firstElement()).start();
    }catch(Exception e){}
    } // End of run().

} // End of RequestThread.
