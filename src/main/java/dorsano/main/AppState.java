/*
 * Holds the client's process-wide state as public static fields that other classes read and write
 * directly, with no accessors or locking. AppletStartupTask fills the applet-parameter fields
 * (appNameParam, ipAddress, port1, port2, id, passValue, pageParameter) and switches runMode to
 * "Applet". ConnectionFieldUpdater copies those fields into the connection dialog. MainPanel reads
 * runMode, loggingOff, suppressRepaint, toolBox and feedbackChannel to decide how layers are
 * closed and how the client exits or restarts.
 */
package dorsano.main;

import dorsano.toolbox.LinkGlassPane;
import dorsano.toolbox.ToolBox;
import dorsano.net.FeedbackChannel;

public final class AppState
{
  /**
   * MainPanel.exitOrRestart calls System.exit only while this is still "Application".
   */
  public static String runMode = "Application";
  public static String sessionName = "";
  public static String startingLayer = "";
  public static String productName = "Dorsano 3.1 ";
  public static String serverHost = "";
  public static String clientAddress = "";
  public static String applicationName = "";
  public static int serverPort = 0;
  public static int feedbackPort = 0;
  public static String userName = "";
  public static String password = "";
  public static String connectionKey = "";
  public static String userGroup = "";
  public static boolean sessionOpen = false;
  public static boolean sessionReady = false;
  /**
   * Set by MainPanel.logOff and cleared by exitOrRestart, so only the first restart call of a
   * sign-out rebuilds the screen.
   */
  public static boolean loggingOff = false;
  public static String clientVersion = "Dorsano Client 3.1 build 2012-02-15";
  public static String appLabel = "";
  public static boolean vistaStyle = false;
  public static String lastPage = "";
  public static String pageParameter = "";
  public static boolean loadingFlag = false;
  public static ToolBox toolBox = null;
  public static LinkGlassPane glassPane = null;
  public static FeedbackChannel feedbackChannel = null;
  public static boolean showingWaitCursor = false;
  public static boolean splashShown = false;
  public static boolean inputLocked = false;
  public static boolean reloadPending = false;
  /**
   * While true, MainPanel.removeLayer skips its repaint of the layered pane.
   */
  public static boolean suppressRepaint = false;
  public static boolean repaintEnabled = true;
  public static String appNameParam = "";
  public static String ipAddress = "";
  public static String port1 = "";
  public static String port2 = "";
  public static String id = "";
  public static String passValue = "";
  public static long lastSent = 0L;
  public static long totalSent = 0L;
  public static long lastReceived = 0L;
  public static long totalReceived = 0L;
}
