/*
 * Callback through which RequestThread delivers responses and identifies the target layer.
 */
package dorsano.net.tasks;

public interface ResponseListener{
    public void getServerResponce(String responses[]);
    public String getReportableLayerName();
    } // End of ResponseListener.
