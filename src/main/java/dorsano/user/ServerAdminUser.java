/*
 * Extends the generic layer and record UI with server-admin behaviour through hook methods. The
 * pre and post callbacks watch for choices on layers with set names (service menus, Profiles,
 * Logs, License, RunTime Environment) and turn them into server calls or record edits; a pre hook
 * returns false when it has handled the choice itself. Entering the runtime screen starts a thread
 * that polls the server's runtime info and stores samples in static history arrays, which
 * postPaintCustomComponent draws as bar graphs and labels. Each graph's width is set during
 * painting, and the poller stores no samples for a graph until that width is known. Profile
 * credentials are packed into an Encoded field before saving and unpacked after, and backup
 * archives are fetched through a progress dialog and saved with saveDownloadedFile.
 */
package dorsano.user;

import dorsano.net.ServerClient;
import dorsano.net.ZipCodec;
import dorsano.layers.Layer;
import dorsano.layers.custom.CustomLayer;
import dorsano.layers.LayerElement;
import dorsano.layers.sprav.SpravLayer;
import dorsano.layers.sprav.SpravRecord;
import dorsano.main.AppState;
import dorsano.main.MainPanel;
import dorsano.main.Utils;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Shape;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * One instance is installed by setUserCode. It is also the action and key listener for every
 * button it wires up, and the Runnable for the polling thread, so all button clicks come to
 * actionPerformed.
 */
public final class ServerAdminUser extends User implements ActionListener, KeyListener, Runnable
{
   /**
    * Holds the latest poller; a new thread is made each time RunTime Environment is entered from
    * the main menu.
    */
   private Thread       thread = null;
   /**
    * Latest reply from getServerRunTimeInfo, shared by the poller and painting code. As used here,
    * indexes 0 and 1 are up time and start time, 2 to 4 memory, 5 sessions, 6 hits, 7 queue, 8 and
    * 9 received and transmitted bytes, 10 to 13 license data, and 14 max sessions. While it is
    * null, painting draws nothing.
    */
   private static String[] runtimeInfo    = null;

   // for MemoryPanel
   private static int[] usedMemoryHistory = null;
   /**
    * Each history array has one slot per pixel column of its panel, and the index points at the
    * newest sample.
    */
   private static int[] totalMemoryHistory = null;
   private static int[] maxMemoryHistory = null;
   private static int   memoryIndex = 0;
   /**
    * Only ever raised, by the newest sample at paint time, so bars keep the scale of the highest
    * value seen; run does not reset it.
    */
   private static int   memoryScaleMax = 0;
   
   private static int[] sessionsHistory = null;
   private static int   sessionsScaleMax = 0;
   private static int   sessionsIndex = 0;

   /**
    * Hit samples are stored as the counter minus hitsBaseline, not as raw totals.
    */
   private static int[] hitsHistory = null;
   private static int   hitsIndex = 0;
   private static int   hitsScaleMax = 0;
   private static int   hitsBaseline = 0;
   
   private static int[] queueHistory = null;
   private static int   queueScaleMax = 0;
   private static int   queueIndex = 0;
   
   /**
    * These widths stay zero until the matching panel has been painted once; the poller skips any
    * graph whose width is still zero.
    */
   private static int   hitsPanelWidth = 0;
   private static int   memoryPanelWidth = 0;
   private static int   sessionsPanelWidth = 0;
   private static int   queuePanelWidth = 0;
   /**
    * Condition of the poll loop; the Restart and Shut Down buttons clear it so the loop ends after
    * its current sleep.
    */
   private static boolean flagRun = false;

   /**
    * Time the poller sleeps before each request, which also sets the time covered by one graph
    * column.
    */
   private static int   refreshDelayMillis = 1000;
   
   /**
    * Built once, from the first positive start time, and never reset. This means startDateText is
    * only appended to once per program run.
    */
   private static GregorianCalendar startCalendar = null;
   private static String startDateText  = "";
   /**
    * Indexed by Calendar.MONTH, which counts from 0 for January.
    */
   private static ArrayList monthNames = new ArrayList(12);
   /**
    * Dialog made by downloadArchive; the Cancel Downloading and Done... Close actions close
    * whichever one was made last.
    */
   private JDialog      downloadDialog = null;
   static {
      monthNames.add("January");
      monthNames.add("February");
      monthNames.add("March");
      monthNames.add("April");
      monthNames.add("May");
      monthNames.add("June");
      monthNames.add("July");
      monthNames.add("August");
      monthNames.add("September");
      monthNames.add("October ");
      monthNames.add("November");
      monthNames.add("December");

   }
   
   /**
    * Stores a new instance in the inherited static user field, so the framework's hooks reach this
    * class.
    */
   public static void setUserCode()
      { ServerAdminUser.user = new ServerAdminUser(); }

   /**
    * Rows of "Who Is Online" are loaded from the server's session list, so deleting is refused
    * there; every other layer allows it.
    */
   public final boolean preDeleteRecord(SpravLayer layer)
      {
      if (layer.layerName.equals("Who Is Online"))return false;
      
      return true;
      }

   /**
    * Stops the edit form from opening on "Who Is Online"; that layer is read-only here.
    */
   public final boolean preOpenInputWindow(SpravLayer layer)
      {
      if (layer.layerName.equals("Who Is Online"))return false;
      
      return true;
      }
      
   /**
    * Runs before a new row is saved. Users rows get rights, group and application copied from the
    * active group and application. Profiles rows have their five visible fields packed into
    * Encoded and blanked, so only the packed form is stored. postAddRecord then unpacks them
    * again.
    */
   public final boolean preAddRecord(SpravLayer layer, SpravRecord record)
      {
      if (layer.layerName.equals("Users"))applyGroupRightsToRecord(layer, record);
      
      if (layer.layerName.equals("Profiles")) {
         String[]           vals = null;
         SpravLayer         profilesLayer = (SpravLayer)layer;
         
         vals = new String[5];
         // The order of vals matters: decodeProfileFields writes back indexes 0 to 4 in this same
         // order, so both lists must change together.
         vals[0] = getField(profilesLayer, record, "Admin Id");    setField(profilesLayer, record, "Admin Id", "");
         vals[1] = getField(profilesLayer, record, "Admin Password"); setField(profilesLayer, record, "Admin Password", "");
         vals[2] = getField(profilesLayer, record, "Service Port");   setField(profilesLayer, record, "Service Port", "");
         vals[3] = getField(profilesLayer, record, "Feedback Port");  setField(profilesLayer, record, "Feedback Port", "");
         vals[4] = getField(profilesLayer, record, "Status");         setField(profilesLayer, record, "Status", "");
         setField(profilesLayer, record, "Encoded", ZipCodec.encode(vals));
      }

      return true;
      }
      
   /**
    * On replace, the values are read from the open edit form's input fields rather than from the
    * record, because the form holds the edited text. As in preAddRecord, the five fields are
    * packed into Encoded and cleared.
    */
   public final boolean preReplaceRecord(SpravLayer layer, SpravRecord record)
      {
      if (layer.layerName.equals("Profiles")) {
         String[]           vals = null;
         SpravLayer         profilesLayer = (SpravLayer)layer;
         
         vals = new String[5];
         vals[0] = getInputField(profilesLayer, "Admin Id").getText();      setInputField(profilesLayer, "Admin Id", "");
         vals[1] = getInputField(profilesLayer, "Admin Password").getText();   setInputField(profilesLayer, "Admin Password", "");
         vals[2] = getInputField(profilesLayer, "Service Port").getText();    setInputField(profilesLayer, "Service Port", "");
         vals[3] = getInputField(profilesLayer, "Feedback Port").getText();   setInputField(profilesLayer, "Feedback Port", "");
         vals[4] = getInputField(profilesLayer, "Status").getText();          setInputField(profilesLayer, "Status", "");
         setInputField(profilesLayer, "Encoded", ZipCodec.encode(vals));

      }

      return true;
      }
      
   /**
    * After the row is stored, the visible profile columns are filled again from Encoded for every
    * row.
    */
   public final void   postAddRecord(SpravLayer layer, SpravRecord record)
      {
      if (layer.layerName.equals("Profiles")) {
         decodeProfileFields();
      }
      }

   public final void   postReplaceRecord(SpravLayer layer, SpravRecord record)
      {
      if (layer.layerName.equals("Profiles")) {
         decodeProfileFields();
      }
      }

   /**
    * Matches the layer name plus the first cell of the chosen row. Returning false means the
    * choice was handled here and the framework does not enter the layer; true lets the default
    * behaviour run.
    */
   public final boolean preEnterLayer(Layer layer, SpravRecord record)
   {
   if (layer.layerName.equals("Main Admin Menu") && record.content[0].equals("Exit")) {
      shutDown();
      return false;
   }
   if (layer.layerName.equals("Owners' Service Menu") && record.content[0].equals("Set Active"))     {setOwnerStatus("Active"); return false;}
   if (layer.layerName.equals("Owners' Service Menu") && record.content[0].equals("Set Inactive"))   {setOwnerStatus("Inactive"); return false;}
   if (layer.layerName.equals("Applications' Service Menu") && record.content[0].equals("Set Active"))     {setApplicationStatus("Active"); return false;}
   if (layer.layerName.equals("Applications' Service Menu") && record.content[0].equals("Set Inactive"))   {setApplicationStatus("Inactive"); return false;}
   if (layer.layerName.equals("Users' Service Menu") && record.content[0].equals("Set Active"))     {setUserStatus("Active"); return false;}
   if (layer.layerName.equals("Users' Service Menu") && record.content[0].equals("Set Inactive"))   {setUserStatus("Inactive"); return false;}
   // Needs a non-empty Applications table and acts on its active row. It creates the database and
   // closes the menu, then marks the row Created with zero counters and its measured size, and
   // saves it with a wait.
   if (layer.layerName.equals("Applications' Service Menu") && record.content[0].equals("Create DB"))  {
      Layer          serviceMenu = null;
      SpravLayer     applications = (SpravLayer) getLayerByName("Applications");
      String         appName = "";
      SpravRecord    record1 = null;
      
      serviceMenu = getLayerByName("Applications' Service Menu");
      if (applications.records == null)       return false;
      if (applications.records.size() == 0)   return false;
      
      record1 = (SpravRecord)applications.records.elementAt(applications.activeRecord);
      appName = getField(applications, record1, "Application name");
      createApplication(appName);
      serviceMenu.escape();
      setField(applications, record1, "Status", "Created");
      setField(applications, record1, "Logins", "0");
      setField(applications, record1, "Hits", "0");
      
      long  size = getApplicationSize(appName);
      String text = ""+size;
      // The size is grouped and right-aligned to 13 characters, so 1234567 becomes four spaces
      // then "1,234,567" and the column lines up.
      setField(applications, record1, "DB size", String.format("%,13d", size));
      replaceSpravRecordAndWait(applications, record1);

      repaintAll(100);
      return false;
      }
   if (layer.layerName.equals("Applications' Service Menu") && record.content[0].equals("Remove DB"))  {
      Layer          serviceMenu = null;
      SpravLayer     applications = (SpravLayer) getLayerByName("Applications");
      String         appName = "";
      SpravRecord    record1 = null;
      
      serviceMenu = getLayerByName("Applications' Service Menu");
      if (applications.records == null)       return false;
      if (applications.records.size() == 0)   return false;
      
      record1 = (SpravRecord)applications.records.elementAt(applications.activeRecord);
      appName = getField(applications, record1, "Application name");
      // The menu closes first, as closing clears the status line that shows the server's reply.
      // Unless the server refuses, the row is saved Removed with its counters cleared to empty
      // text rather than "0".
      serviceMenu.escape();
      removeApplication(appName);
      
      repaintAll(100);
      return false;
      }

   // Backs up the active application's database; the first element of the server's reply is shown
   // as it is, whether it is an error or not.
   if (layer.layerName.equals("Applications' Service Menu") && record.content[0].equals("Backup DB"))  {
      Layer          serviceMenu = null;
      SpravLayer     applications = (SpravLayer) getLayerByName("Applications");
      String         appName = "";
      String[]       vals = null;
      
      serviceMenu = getLayerByName("Applications' Service Menu");
      serviceMenu.escape();
      
      appName = getField(applications, getActiveRecord(applications), "Application name");

      // The wait cursor covers only the blocking backup call and is reset before the message is
      // shown.
      setWaitCursor();
      vals = ServerClient.getInstance().backupDb(appName);
      setDefaultCursor();
      
      Utils.showMessage(vals[0]);
      return false;
      }

   if (layer.layerName.equals("Applications' Service Menu") && record.content[0].equals("Backup DB and Send It Here"))  {
      Layer          serviceMenu = null;
      SpravLayer     applications = (SpravLayer) getLayerByName("Applications");
      String         appName = "";
      String[]       vals = null;
      
      serviceMenu = getLayerByName("Applications' Service Menu");
      serviceMenu.escape();
      
      appName = getField(applications, getActiveRecord(applications), "Application name");

      setWaitCursor();
      vals = ServerClient.getInstance().backupDb(appName);
      setDefaultCursor();
      
      Utils.showMessage(vals[0]);
      // A reply starting with "*" is treated as failure. Otherwise the text after the first "::"
      // is taken as the archive name: a reply "Saved::app.zip" downloads "app.zip".
      if (!vals[0].startsWith("*")) {
         String         filename = vals[0].substring(vals[0].indexOf("::")+2);
         downloadArchive(filename);         
      }
      return false;
   }

   // Any row chosen in Logs shows the log named by its first cell instead of entering a sub-layer.
   if (layer.layerName.equals("Logs")) {
      String   text = record.content[0];
      Utils.showLog(text);
      return false;
   }
   
   if (layer.layerName.equals("Online Service Menu") && record.content[0].equals("Close The Session")) {
      Utils.removeSelectedSession();
      
      return false;
   }

   // Marks the chosen profile active, then closes the menu by escaping from it.
   if (layer.layerName.equals("Profiles Menu") && record.content[0].equals("Set Active")) {
      activateProfile();
      escape(layer);
      return false;
   }
   if (layer.layerName.equals("Profiles Menu") && record.content[0].equals("Exit")) {
      escape(layer);
      return false;
   }

   return true;
   }
   
   /**
    * Runs after a layer has been entered, so the target layer exists when the poller or refresh
    * code looks for it. The runtime screen gets a new polling thread; the owners, online, license
    * and profiles screens are refreshed from the server or from Encoded.
    */
   public final void postEnterLayer(Layer layer, SpravRecord record)
      {
      if (layer.layerName.equals("Main Admin Menu") && record.content[0].equals("RunTime Environment")) {
         thread = new Thread(this);
         thread.start();
         }
      
      if (layer.layerName.equals("Application Owners"))  updateApplicationSizes(); 
      if ((layer.layerName.equals("Main Admin Menu") && record.content[0].equals("Who is Online")))  refreshWhoIsOnline(); 
      if ((layer.layerName.equals("Main Admin Menu") && record.content[0].equals("License")))        refreshLicensePanel(); 
      if ((layer.layerName.equals("Main Admin Menu") && record.content[0].equals("Profiles")))  decodeProfileFields(); 
      }
   
   /**
    * Called for each named custom component while a layer paints. Labels and graphs are filled
    * from runtimeInfo and the history arrays. Any exception, such as a short or non-numeric reply,
    * is swallowed, so the failing component simply keeps its previous look.
    */
   public final void postPaintCustomComponent(Graphics g, String name, Layer layer, JComponent panelX)
   {
   int      memoryPanelHeight;
   JLabel   label = null;
   long     time;
   
   long     upTime;
   long     startTime;
   String   text = "";
   
   if (runtimeInfo == null)   return;
   
   try {
      if (layer.layerName.equals("RunTime Environment")) {
         if (name.equals("Memory Panel")) {
            JPanel   panel = (JPanel)panelX;
            // Subtracting 20 leaves one column per pixel, drawn from x = 10, inside the black area
            // that starts at x = 5.
            memoryPanelWidth = panel.getWidth()-20; 
            memoryPanelHeight = panel.getHeight()-10;
            // yellow=used; red=total;  green=max;
            if (usedMemoryHistory == null)   usedMemoryHistory = new int[memoryPanelWidth];
            if (totalMemoryHistory == null)  totalMemoryHistory = new int[memoryPanelWidth];
            if (maxMemoryHistory == null)    maxMemoryHistory = new int[memoryPanelWidth];
                        
            g.setColor(Color.black);
            g.fillRect(5, 20, panel.getWidth()-10, panel.getHeight()-25);
            
            // Only the newest slot is checked, which is enough because the scale never drops and
            // each new sample is checked once painted.
            if (memoryScaleMax < usedMemoryHistory[memoryIndex])  memoryScaleMax = usedMemoryHistory[memoryIndex];
            if (memoryScaleMax < totalMemoryHistory[memoryIndex]) memoryScaleMax = totalMemoryHistory[memoryIndex];
            if (memoryScaleMax < maxMemoryHistory[memoryIndex])   memoryScaleMax = maxMemoryHistory[memoryIndex];
            
            for (int ii=0; ii<memoryPanelWidth; ii++) {
               // Bars are scaled to 100 pixels at the scale maximum: with a maximum of 80000, a
               // value of 40000 draws a 50-pixel bar.
               int  usedHeight = (int)((100.0*usedMemoryHistory[ii])/(memoryScaleMax));
               int  totalHeight = (int)((100.0*totalMemoryHistory[ii])/(memoryScaleMax));
               int  maxHeight = (int)((100.0*maxMemoryHistory[ii])/(memoryScaleMax));

               g.setColor(Color.green.darker());
               // Green (max) is drawn first and red (total) over it, so the shorter bar stays
               // visible in front.
               g.drawLine(ii+10, memoryPanelHeight, ii+10, memoryPanelHeight-maxHeight);
               g.setColor(Color.red);
               g.drawLine(ii+10, memoryPanelHeight, ii+10, memoryPanelHeight-totalHeight);
               g.setColor(Color.yellow);
               // The yellow segment starts at the top of the red bar and runs downward by the used
               // height, overlaying the upper part of the total bar.
               g.drawLine(ii+10, memoryPanelHeight-totalHeight, ii+10, memoryPanelHeight-totalHeight+usedHeight);
            }
         }

         if (name.equals("Free")) {
            label = (JLabel)panelX;
            // The "Used" figure is runtimeInfo[3] minus runtimeInfo[2]: 512000 and 128000 give
            // 384,000.
            long  diff = Long.parseLong(runtimeInfo[2]);
            long  maxDiff = Long.parseLong(runtimeInfo[3]);
            
            text = ""+(maxDiff-diff);
            label.setText("Used "+String.format("%,15d", (maxDiff-diff)));
            label.setSize(200, label.getHeight());
            label.setForeground(Color.red);
         }
         if (name.equals("Total")) {
            label = (JLabel)panelX;
            long  maxDiff = Long.parseLong(runtimeInfo[3]);
            
            text = ""+maxDiff;
            label.setText("Total "+String.format("%,15d", maxDiff));
            label.setSize(200, label.getHeight());
            label.setForeground(Color.yellow);
         }
         if (name.equals("Max")) {
            label = (JLabel)panelX;
            long  maxDiff = Long.parseLong(runtimeInfo[4]);
            
            text = ""+maxDiff;
            label.setText("Max "+String.format("%,15d", maxDiff));
            label.setSize(200, label.getHeight());
            label.setForeground(Color.green);
         }
         // The graph panels are drawn by their helpers, which also record the panel width the
         // poller needs.
         if (name.equals("Sessions Panel")) drawSessionsPanel(g,panelX);
         if (name.equals("Sessions")) {
            label = (JLabel)panelX;
            label.setText("Sessions "+runtimeInfo[5] );
            label.setSize(200, label.getHeight());
            label.setForeground(Color.magenta);
         }
         if (name.equals("Max Session")) {
            label = (JLabel)panelX;
            label.setText("Max Sessions "+runtimeInfo[14] );
            label.setSize(200, label.getHeight());
            label.setForeground(Color.magenta);
         }
         if (name.equals("Hits Panel")) drawHitsPanel(g,panelX);
         if (name.equals("Hits")) {
            label = (JLabel)panelX;
            label.setText("Hits "+runtimeInfo[6] );
            label.setSize(200, label.getHeight());
            label.setForeground(Color.white);
         }
         if (name.equals("Max hits")) {
            label = (JLabel)panelX;
            // Shows the largest hit sample seen so far, not a figure sent by the server.
            label.setText("Max hits "+hitsScaleMax);
            label.setSize(200, label.getHeight());
            label.setForeground(Color.white);
         }
         if (name.equals("Database Queue")) drawQueuePanel(g,panelX);
         if (name.equals("Queue")) {
            label = (JLabel)panelX;
            label.setText("Queue "+runtimeInfo[7] );
            label.setSize(200, label.getHeight());
            label.setForeground(Color.pink);
         }
         if (name.equals("Max Queue")) {
            label = (JLabel)panelX;
            label.setText("Max queue "+queueScaleMax);
            label.setSize(200, label.getHeight());
            label.setForeground(Color.pink);
         }

         if (name.equals("UpTimeLabel")) {
            label = (JLabel)panelX;

            // Elapsed time is the server's current time minus its start time, both in
            // milliseconds.
            upTime = Long.parseLong(runtimeInfo[0]);
            startTime = Long.parseLong(runtimeInfo[1]);
            // The start date is built once, as month name, day, year and time, with hour, minute
            // and second not zero-padded.
            if (startTime>0 && startCalendar==null) {
               startCalendar = new GregorianCalendar();
               startCalendar.setTimeInMillis(startTime);
               startDateText = startDateText + monthNames.get(startCalendar.get(Calendar.MONTH))+" ";
               startDateText = startDateText + startCalendar.get(Calendar.DATE)+"/";
               startDateText = startDateText + startCalendar.get(Calendar.YEAR)+" at ";
               startDateText = startDateText + startCalendar.get(Calendar.HOUR_OF_DAY)+":";
               startDateText = startDateText + startCalendar.get(Calendar.MINUTE)+":";
               startDateText = startDateText + startCalendar.get(Calendar.SECOND);
            }

            time = upTime-startTime;
            // The remainder is split into days, hours, minutes and seconds: 90061000 ms gives 1
            // day, 1 hour, 1 minute and 1 second.
            int   days    =   (int)((1.0*(time))/(24*60*60*1000));
            int   hours   =   (int)((1.0*(time-days*24L*60*60*1000))/1000/60/60);
            int   minutes =   (int)((1.0*(time-days*24L*60*60*1000-hours*1000*60*60))/1000/60);
            int   sec     =   (int)((1.0*(time-days*24L*60*60*1000-hours*1000*60*60-minutes*1000*60))/1000);
            
            text = "UP  TIME (dd:hh:mm:ss) = ";
            // Single-digit parts are padded with a space, not a zero, so the example above reads "
            // 1: 1: 1: 1".
            if (days<10) text = text+" "+days+":";
            else         text = text+""+days+":";

            if (hours<10)  text = text+" "+hours+":";
            else           text = text+""+hours+":";

            if (minutes<10) text = text+" "+minutes+":";
            else            text = text+""+minutes+":";

            if (sec<10)    text = text+" "+sec+"";
            else           text = text+""+sec+"";
            label.setText(text+", Started on "+startDateText);
            // The wide size keeps the long up-time and start-date text from being cut off.
            label.setSize(2000, label.getHeight());
            label.setForeground(Color.green);
         }
         
         if (name.equals("Transmitted Bytes")) {
            label = (JLabel)panelX;

            long  transmitted = 0;

            // A number that cannot be parsed shows "***" and returns, which skips every component
            // test after this one for this call.
            try   {  transmitted = Long.parseLong(runtimeInfo[9]);   }
            catch (Exception e) { label.setText("Transmitted Bytes : ***"); return;}
            
            text = ""+transmitted;
            label.setSize(300, label.getHeight());
            label.setText("Transmitted Bytes : " +String.format("%,21d", transmitted));
         }
         if (name.equals("Received Bytes")) {
            label = (JLabel)panelX;
            long  received = 0;

            try   {  received = Long.parseLong(runtimeInfo[8]);   }
            catch (Exception e) { label.setText("Received Bytes : ***"); return;}
            
            text = ""+received;
            label.setSize(300, label.getHeight());
            label.setText("Received Bytes : " +String.format("%,21d", received));
         }
      }// end runtimeenv
      
      if (layer.layerName.equals("License")) {
         if (name.equals("Butler Server Version")) {
            label = (JLabel)panelX;
            label.setText("Server Version : " +runtimeInfo[10]);
            label.setSize(600, label.getHeight());
         }
         if (name.equals("Butler Server ID")) {
            label = (JLabel)panelX;
            // An empty ID is replaced by a 16-character default so the inserts below cannot go
            // past the end.
            if (runtimeInfo[11].isEmpty()) runtimeInfo[11] = "0000000000000000";
            StringBuilder  builder = new StringBuilder(runtimeInfo[11]);
            // Each insert position counts the hyphens already added, turning 16 characters into
            // four groups: "ABCDEFGHIJKLMNOP" becomes "ABCD-EFGH-IJKL-MNOP".
            builder.insert(4, "-");
            builder.insert(9, "-");
            builder.insert(14, "-");
            label.setText("Server ID : " +builder.toString());
            label.setSize(400, label.getHeight());
         }
         if (name.equals("Butler Server Status")) {
            label = (JLabel)panelX;
            label.setText("Server Status : " +runtimeInfo[12]);
            label.setSize(400, label.getHeight());
         }
         if (name.equals("Trial Days Left")) {
            label = (JLabel)panelX;
            // Once the server reports ACTIVATED, the trial label is hidden and nothing more is
            // painted for it.
            if (runtimeInfo[12].equals("ACTIVATED")) {
               label.setVisible(false);
               return;
            }
            
            if (runtimeInfo[13].isEmpty()) runtimeInfo[13] = System.currentTimeMillis()+"";
            long  time1 = Long.parseLong(runtimeInfo[13]);

            GregorianCalendar  calendar = new GregorianCalendar();
            calendar.setTimeInMillis(time1);
            calendar.roll(Calendar.DAY_OF_YEAR, 30);

            if (runtimeInfo.length>=15) {
               // The trial count shown comes from runtimeInfo[15].
               label.setText("Trial Days Left : " +runtimeInfo[15]);
               label.setSize(400, label.getHeight());
            }
         }
      }// end License
      }catch (Exception e) {}
      }

   /**
    * Body of the polling thread. It first clears the histories and widths so the graphs start
    * empty and are resized on the next paint; the scale maxima keep their earlier values. It wires
    * the runtime screen's buttons, then polls until another layer becomes active or flagRun is
    * cleared.
    */
   public final void run()
   {
   Layer          layer;
   LayerElement   element;
   
   memoryIndex = 0;  usedMemoryHistory = null;   maxMemoryHistory = null;  totalMemoryHistory = null;  memoryPanelWidth = 0;
   hitsIndex = 0;  hitsHistory = null;  hitsPanelWidth = 0;
   sessionsIndex = 0;  sessionsHistory = null;  sessionsPanelWidth = 0;
   queueIndex = 0;  queueHistory = null;  queuePanelWidth = 0;

   flagRun = true;
   
   // Taken as the runtime screen, because postEnterLayer starts this thread right after that layer
   // was entered and pushed last.
   layer = (Layer) getLayers().lastElement();
   if (layer.elements != null) {
      for (int ii=0; ii<layer.elements.size(); ii++) {
         element = (LayerElement)layer.elements.elementAt(ii);
         if (element.name.equals("Pause"))          attachButtonListeners(element.component);
         if (element.name.equals("Restart"))        attachButtonListeners(element.component);
         if (element.name.equals("Shut Down"))      attachButtonListeners(element.component);
         if (element.name.equals("Backup"))         attachButtonListeners(element.component);
         if (element.name.equals("Backup and Download"))   attachButtonListeners(element.component);
      }
   }

   while (layer==Utils.getActiveLayer() && flagRun) {
      try   {Thread.sleep(refreshDelayMillis);} catch (Exception ee) {}
      try   {
         runtimeInfo = getServerRunTimeInfo();
         // A reply starting with "*" is a failed poll; the sample is skipped and the loop sleeps
         // again.
         if (runtimeInfo[0].startsWith("*")) continue;
            
         layer.repaint();
            
         // scroll graph data
         if (memoryPanelWidth>0) {
            if (usedMemoryHistory == null)   usedMemoryHistory = new int[memoryPanelWidth];
            if (totalMemoryHistory == null)  totalMemoryHistory = new int[memoryPanelWidth];
            if (maxMemoryHistory == null)    maxMemoryHistory = new int[memoryPanelWidth];

            // The index moves up to width - 2, with the first sample in slot 1 because the
            // increment comes before the write. After that, each new sample shifts the array left
            // by one column and overwrites slot width - 2. With width 300, slots 1 to 298 fill,
            // then the graph scrolls.
            if (memoryIndex==memoryPanelWidth-2) {
               for (int ii=0; ii<memoryPanelWidth-1; ii++) {
                  usedMemoryHistory[ii] = usedMemoryHistory[ii+1];
                  totalMemoryHistory[ii] = totalMemoryHistory[ii+1];
                  maxMemoryHistory[ii] = maxMemoryHistory[ii+1];
               }
            }
            else memoryIndex++;

            // Values are divided by 1000 so large byte counts fit in int slots.
            usedMemoryHistory[memoryIndex]   = (int)(Long.parseLong(runtimeInfo[2])/1000);
            totalMemoryHistory[memoryIndex]  = (int)(Long.parseLong(runtimeInfo[3])/1000);
            maxMemoryHistory[memoryIndex]    = (int)(Long.parseLong(runtimeInfo[4])/1000);
         }
            
         if (sessionsPanelWidth>0) {
            if (sessionsHistory == null)     sessionsHistory = new int[sessionsPanelWidth];

            if (sessionsIndex==sessionsPanelWidth-2) {
               for (int ii=0; ii<sessionsPanelWidth-1; ii++) {
                  sessionsHistory[ii] = sessionsHistory[ii+1];
               }
            }
            else sessionsIndex++;
            sessionsHistory[sessionsIndex] = Integer.parseInt(runtimeInfo[5]);
         }
            
         if (hitsPanelWidth>0) {
            if (hitsHistory == null)  {
               hitsHistory = new int[hitsPanelWidth];
            }

            // When the index is 0 the baseline is set to the current counter. Unlike the other
            // graphs, the write here comes before the increment, so the first sample lands in slot
            // 0.
            if (hitsIndex<=0) {
               hitsBaseline =  Integer.parseInt(runtimeInfo[6]);
            }           

            hitsHistory[hitsIndex] = Integer.parseInt(runtimeInfo[6]) - hitsBaseline;
            // The hits scale is raised here during polling; the sessions and queue scales are
            // raised when painting.
            if (hitsScaleMax < hitsHistory[hitsIndex])   hitsScaleMax = hitsHistory[hitsIndex];

            if (hitsIndex==hitsPanelWidth-2) {
               for (int ii=0; ii<hitsPanelWidth-1; ii++) {
                  hitsHistory[ii] = hitsHistory[ii+1];
               }
            }
            else hitsIndex++;
         }

         if (queuePanelWidth>0) {
            if (queueHistory == null)  queueHistory = new int[queuePanelWidth];
            if (queueIndex==queuePanelWidth-2) {
               for (int ii=0; ii<queuePanelWidth-1; ii++) {
                  queueHistory[ii] = queueHistory[ii+1];
               }
            }
            else queueIndex++;
            queueHistory[queueIndex] = Integer.parseInt(runtimeInfo[7]);
            // Keeps the largest queue length seen, which the "Max Queue" label also shows.
            if (queueScaleMax < queueHistory[queueIndex])   queueScaleMax = queueHistory[queueIndex];
         }
      } catch (Exception e) {continue;}
   }
   }


   /**
    * Records the panel width for the poller and draws one magenta bar per column, scaled so the
    * highest session count seen so far is 100 pixels tall.
    */
   private static void  drawSessionsPanel(Graphics graphics, JComponent panelX)
   {
   int      panelHeight;
   JPanel   panel = (JPanel)panelX;

   sessionsPanelWidth = panel.getWidth()-20; 
   panelHeight = panel.getHeight()-10;
   if (sessionsHistory == null)     sessionsHistory = new int[sessionsPanelWidth];
                        
   graphics.setColor(Color.black);
   graphics.fillRect(5, 20, panel.getWidth()-10, panel.getHeight()-25);
            
   if (sessionsScaleMax < sessionsHistory[sessionsIndex]) sessionsScaleMax = sessionsHistory[sessionsIndex];
            
   graphics.setColor(Color.magenta);
   for (int ii=0; ii<sessionsPanelWidth; ii++) {
      int  height = (int)((100.0*sessionsHistory[ii])/(sessionsScaleMax));
      graphics.drawLine(ii+10, panelHeight, ii+10, panelHeight-height);
   }
   }

   /**
    * Same layout as the sessions graph, with white bars drawn from the hits history and
    * hitsScaleMax.
    */
   private static void  drawHitsPanel(Graphics graphics, JComponent panelX)
   {
   int      panelHeight;
   JPanel   panel = (JPanel)panelX;

   hitsPanelWidth = panel.getWidth()-20; 
   panelHeight = panel.getHeight()-10;
   
   if (hitsHistory == null)     hitsHistory = new int[hitsPanelWidth];

   graphics.setColor(Color.black);
   graphics.fillRect(5, 20, panel.getWidth()-10, panel.getHeight()-25);

   // Drawing is clipped to the black area so bars taller than the panel do not spill over nearby
   // components; the old clip is restored at the end.
   Shape shape = graphics.getClip();
   graphics.setClip(5, 20, panel.getWidth()-10, panel.getHeight()-25);
            
   hitsBaseline =  Integer.parseInt(runtimeInfo[6]);
            
   graphics.setColor(Color.white);
   for (int ii=0; ii<hitsPanelWidth; ii++) {
      int  height = (int)((100.0*hitsHistory[ii])/(hitsScaleMax));
      graphics.drawLine(ii+10, panelHeight, ii+10, panelHeight-height);
   }
   graphics.setClip(shape);
   }

   /**
    * Same layout as the sessions graph, with pink bars for database queue length.
    */
   private static void  drawQueuePanel (Graphics graphics, JComponent panelX)
   {
   int      panelHeight;
   JPanel   panel = (JPanel)panelX;

   queuePanelWidth = panel.getWidth()-20; 
   panelHeight = panel.getHeight()-10;
   if (queueHistory == null)     queueHistory = new int[queuePanelWidth];
                        
   graphics.setColor(Color.black);
   graphics.fillRect(5, 20, panel.getWidth()-10, panel.getHeight()-25);
            
   if (queueScaleMax < queueHistory[queueIndex]) queueScaleMax = queueHistory[queueIndex];
            
   graphics.setColor(Color.pink);
   for (int ii=0; ii<queuePanelWidth; ii++) {
      int  height = (int)((100.0*queueHistory[ii])/(queueScaleMax));
      graphics.drawLine(ii+10, panelHeight, ii+10, panelHeight-height);
   }
   }

   /**
    * The command is the clicked button's label. Pause relabels its button Resume, so the next
    * click on the same button reaches the Resume branch and changes it back.
    */
   public final void actionPerformed(ActionEvent event) 
   {
   String   command = event.getActionCommand();

   if (command.equals("Restart"))   {
      restartServer();
      // Ends the poll loop, because the server the graphs were tracking is being restarted.
      flagRun = false;
      }

   if (command.equals("Pause"))   {
      stopServer(); 
      JButton  button = (JButton)event.getSource();
      button.setText("Resume");
      }

   if (command.equals("Resume"))   {
      startServer(); 
      JButton  button = (JButton)event.getSource();
      button.setText("Pause");
      }
   if (command.equals("Shut Down"))   {
      shutDownServer(); 
      flagRun = false;
      }

   if (command.equals("Buy License"))   {
      Runtime  runtime = Runtime.getRuntime();
      try{runtime.exec("c:/Program Files/Internet Explorer/iexplore.exe http://www.shop.example/Buy.html");}
      catch (Exception e) {System.out.println();}
      }
   // The typed code only has to match the length of the licenseCode pattern, 19 characters. Its
   // hyphens are then removed and the server checks it: "ABCD-EFGH-IJKL-MNOP" is sent as 16
   // characters. A wrong length puts "Try Again" in the field; a reply starting with "*" is shown
   // as a message.
   if (command.equals("Enter License"))   {
      // check the entered license code
      CustomLayer  licenseLayer = (CustomLayer)getLayerByName("License");
      LayerElement element;
      String       licenseCode = "1234-5678-1234-5678";
      String[]       retVals = new String[]{"ok"};      

      licenseLayer.repaint();
      if (licenseLayer.elements == null)  return;

      for (int ii=0; ii<licenseLayer.elements.size(); ii++) {
         element = (LayerElement)licenseLayer.elements.elementAt(ii);
         if (element.name.equals("License Text Field"))  {
            String      code = ((JTextField)(element.component)).getText();
            if (code.length() != licenseCode.length())
               {((JTextField)(element.component)).setText("Try Again"); break;}
            StringBuilder  builder = new StringBuilder(code);
            
            int   index = builder.indexOf("-");
            while (index>=0) {
               builder.deleteCharAt(index);
               index = builder.indexOf("-");
            }
            
            code = builder.toString();
            retVals = Utils.checkLicense(code);
            if (retVals[0].startsWith("*")) {showMessage(retVals[0]); break;}
            // On success the panel is rebuilt from fresh runtime info, which hides the entry
            // controls once the status is ACTIVATED.
            refreshLicensePanel();
            break;
         }
      }
      }
             
   // An empty application name asks the server for a backup of the whole home directory.
   if (command.equals("Backup"))   {
      // The message is shown right away so the user sees it during the blocking backup call.
      Utils.showMessageImmediately("Backing Home Directory Up...");
      setWaitCursor();
      String[] vals = ServerClient.getInstance().backupDb("");
      setDefaultCursor();
      
      Utils.showMessage(vals[0]);
      }

   if (command.equals("Backup and Download"))   {
      Utils.showMessageImmediately("Backing Home Directory Up...");
      setWaitCursor();
      String[] vals = ServerClient.getInstance().backupDb("");
      setDefaultCursor();
      
      Utils.showMessage(vals[0]);
      if (!vals[0].startsWith("*")) {
         String         filename = vals[0].substring(vals[0].indexOf("::")+2);
         downloadArchive(filename);
      }
      }
   // Stops the transfer first, then closes the dialog saved by downloadArchive; the dialog is only
   // closed after stopDownload has been called.
   if (command.equals("Cancel Downloading"))   {
      stopDownload();
      downloadDialog.setVisible(false);
      downloadDialog.dispose();
      }
   if (command.equals("Done... Close"))   {
      downloadDialog.setVisible(false);
      downloadDialog.dispose();
      }
   }

   /**
    * Key presses on wired buttons are passed to the topmost layer, so keyboard navigation keeps
    * working while a button has focus.
    */
   public final void keyPressed(KeyEvent e)    {Layer layer = (Layer) getLayers().lastElement(); layer.keyPressed(e);}
   public final void keyReleased(KeyEvent e)   {}
   public final void keyTyped(KeyEvent e)      {}

   /**
    * Sets the active owner row's Status, saves it and closes the service menu. If the table is
    * empty after the reload, it returns with the menu still open.
    */
   private static void setOwnerStatus(String status)
   {
   SpravLayer     owners = (SpravLayer) getLayerByName("Application Owners");
   Layer          serviceMenu = null;
   SpravRecord    record = null;
   
   serviceMenu = getLayerByName("Owners' Service Menu");
   // The row is read again first, so counts that grew while the table was open are kept.
   reloadContentAndWait(owners);
   if (owners.records == null)       return;
   if (owners.records.size() == 0)   return;
      
   record = (SpravRecord)owners.records.elementAt(owners.activeRecord);
   setField(owners, record, "Status", status);
   replaceSpravRecordAndWait(owners, record);
   serviceMenu.escape();
   }

   /**
    * Same steps as setOwnerStatus for the active Applications row, followed by a delayed repaint
    * so the new status shows.
    */
   private static void setApplicationStatus(String status)
   {
   SpravLayer     applications = (SpravLayer) getLayerByName("Applications");
   Layer          serviceMenu = null;
   SpravRecord    record = null;
   
   serviceMenu = getLayerByName("Applications' Service Menu");
   // The row is read again first, so counts that grew while the table was open are kept.
   reloadContentAndWait(applications);
   if (applications.records == null)       return;
   if (applications.records.size() == 0)   return;
      
   record = (SpravRecord)applications.records.elementAt(applications.activeRecord);
   setField(applications, record, "Status", status);
   replaceSpravRecordAndWait(applications, record);
   serviceMenu.escape();
   repaintAll(100);
   }

   /**
    * Same steps as setApplicationStatus for the active Users row.
    */
   private static void setUserStatus(String status)
   {
   SpravLayer     users = (SpravLayer) getLayerByName("Users");
   Layer          serviceMenu = null;
   SpravRecord    record = null;
   
   serviceMenu = getLayerByName("Users' Service Menu");
   // The row is read again first, so counts that grew while the table was open are kept.
   reloadContentAndWait(users);
   if (users.records == null)       return;
   if (users.records.size() == 0)   return;
      
   record = (SpravRecord)users.records.elementAt(users.activeRecord);
   setField(users, record, "Status", status);
   replaceSpravRecordAndWait(users, record);
   serviceMenu.escape();
   repaintAll(100);
   }
   
   /**
    * For each application row, opens its Users Groups sub-table without showing it, then each
    * group's Users table, and sums their Hits and Logins. Text that is not a number is skipped.
    * The totals and the measured database size go into the application row. Moving between rows is
    * done with arrowDown and escape, so the walk depends on each table's cursor; the Applications
    * cursor is sent home afterwards. Repaints are held off during the walk.
    */
   public static void updateApplicationSizes()
      {
      SpravLayer     applications = (SpravLayer) getLayerByName("Applications");
      SpravLayer     groups = null;
      SpravLayer     users = null;
      SpravRecord    record = null;
      
      if (applications == null)  return;

      AppState.suppressRepaint = true;
      setWaitCursor();
      for (int ii=0; ii<applications.records.size(); ii++) {
         long        hits = 0;
         long        logins = 0;

         // An application whose groups cannot be opened is skipped without moving down, so the
         // next pass reads the same row again.
         if ((groups = enterInvisibleSprav(applications, "Users Groups")) == null)  continue;
         if (groups.records == null)        continue;
         
         for (int jj=0; jj<groups.records.size(); jj++) {
            if ((users = enterInvisibleSprav(groups, "Users")) == null)    continue;
            if (users.records == null)         continue;
            
            for (int kk=0; kk<users.records.size(); kk++) {
               record = (SpravRecord)users.getActiveRecord();
               String      hitsText = getField(users, record, "Hits");
               String      loginsText = getField(users, record, "Logins");
               try   {hits = hits+Long.parseLong(hitsText);}catch(Exception e){}
               try   {logins = logins+Long.parseLong(loginsText);}catch(Exception e){}
               users.arrowDown();
            }
            users.escape();
            
            // move record++
            if (groups.activeRecord<groups.records.size()-1)   groups.arrowDown();
         }// movin Groups result into Applications

         groups.escape();
         
         record = (SpravRecord)applications.getActiveRecord();
         setField(applications, record, "Hits", ""+hits);
         setField(applications, record, "Logins", ""+logins);
         String   appName = getField(applications, record, "Application name");
         long     size = getApplicationSize(appName);
         String   sizeStr = ""+size;
         // Applications get the same 13-wide grouped size format as Create DB.
         setField(applications, record, "DB size", String.format("%,13d", size));
         
         // move record++
         applications.arrowDown();
      }// movin Applications
      AppState.suppressRepaint = false;
      setDefaultCursor();
      applications.home();
      repaintAll(1000);
      }

   /**
    * Replaces the "Who Is Online" rows with the server's current list of sessions, if that layer
    * exists.
    */
   private static void  refreshWhoIsOnline() 
      {
      String[] users = Utils.getOnlineUsers();
      SpravLayer     whoLayer = (SpravLayer) getLayerByName("Who Is Online");
      
      if (whoLayer != null)
          whoLayer.loadRecords(users);
      }

   /**
    * A reload of "Who Is Online" is answered with a fresh server list, and false stops the
    * framework's own reload from running.
    */
   public final boolean preReloadContent(SpravLayer layer)  
      {
      if (layer.layerName.equals("Who Is Online")) {
         refreshWhoIsOnline();
         return false;
      }
      return true;
      }
   
   /**
    * Fills a new user row from the active group and application rows. The rights text becomes a
    * five-character code: C, R, U and D for the listed rights, B for Design, with spaces padding
    * the rest. "Read, Create" gives "CR" plus three spaces. Rights text that matches none of the
    * five choices leaves the row's Rights field unchanged.
    */
   public static void applyGroupRightsToRecord(SpravLayer layer, SpravRecord record)
      {
      // set user fields according to his role
      
      SpravLayer  applications = (SpravLayer)getLayerByName("Applications");
      SpravRecord appsRecord = (SpravRecord)applications.getActiveRecord(); 
      String appName = getField(applications, appsRecord, "Application name");
      
      SpravLayer  groups = (SpravLayer)getLayerByName("Users Groups");
      SpravRecord groupRecord = (SpravRecord)groups.getActiveRecord(); 
      String rights = getField(groups, groupRecord, "Rights");
      String startingLayer = getField(groups, groupRecord, "Starting Layer");
      String groupName = getField(groups, groupRecord, "Group");
      
      if (rights.equals("Read"))                   setField(layer, record, "Rights", "R    ");
      if (rights.equals("Read, Create"))           setField(layer, record, "Rights", "CR   ");
      if (rights.equals("Read, Create, Update"))   setField(layer, record, "Rights", "CRU  ");
      if (rights.equals("Read, Create, Update, Delete"))            setField(layer, record, "Rights", "CRUD ");
      if (rights.equals("Read, Create, Update, Delete, Design"))    setField(layer, record, "Rights", "CRUDB");

      setField(layer, record, "Starting Layer", startingLayer);
      setField(layer, record, "Group", groupName);
      setField(layer, record, "Application", appName);
      }

   /**
    * Fetches fresh runtime info, then sets up the License layer. When the status is ACTIVATED, the
    * purchase and entry controls are hidden and the layer is made 70 pixels shorter; otherwise
    * their buttons are wired to this listener.
    */
   private void  refreshLicensePanel()
   {
   runtimeInfo = getServerRunTimeInfo();

   CustomLayer  licenseLayer = (CustomLayer)getLayerByName("License");
   if (licenseLayer == null)  return;
   
   licenseLayer.repaint();
   if (licenseLayer.elements == null)  return;
            
   String       status = runtimeInfo[12];
   LayerElement element;

   if (status.equals("ACTIVATED")) licenseLayer.setSize(licenseLayer.getWidth(), licenseLayer.getHeight()-70+0);
      
   for (int ii=0; ii<licenseLayer.elements.size(); ii++) {
      element = (LayerElement)licenseLayer.elements.elementAt(ii);
      if (element.name.equals("Buy License")) {
         if (status.equals("ACTIVATED"))  element.component.setVisible(false);
         else { attachButtonListeners(element.component);
                element.component.setToolTipText("http://www.shop.example/Buy.html");}
      }
      if (element.name.equals("Enter License")) {
         if (status.equals("ACTIVATED"))  element.component.setVisible(false);
         else attachButtonListeners(element.component);
      }
      if (element.name.equals("License Text Field")) {
         if (status.equals("ACTIVATED"))  element.component.setVisible(false);
      }
   }
   }
              
   /**
    * Removing before adding means repeated calls leave exactly one registration, because Swing
    * would otherwise add the same listener again and deliver each click twice.
    */
   private void  attachButtonListeners(JComponent comp)
      {
      JButton  button = (JButton)comp;
      
      button.removeActionListener(this);
      button.removeKeyListener(this);
      button.addActionListener(this); 
      button.addKeyListener(this); 
      }
          
   /**
    * Unpacks every profile row's Encoded value into the five visible columns; rows with an empty
    * Encoded value are left as they are.
    */
   private static void decodeProfileFields()
      {
      String[]             vals = null;
      SpravLayer           profilesLayer = (SpravLayer)getLayerByName("Profiles");
      Vector               recordList = null;
      SpravRecord          record = null;
      String               encoded = "";
   
      if (profilesLayer==null) return;
      recordList = profilesLayer.records;
      if (recordList==null)    return;
      
      for (int ii=0; ii<recordList.size(); ii++) {
         record = (SpravRecord)recordList.elementAt(ii);
         encoded = getField(profilesLayer, record, "Encoded");
         if (encoded.isEmpty())   continue;
         
         // Five values are expected, in the order used by preAddRecord and preReplaceRecord.
         vals = ZipCodec.decode(encoded, 5);
         setField(profilesLayer, record, "Admin Id", vals[0]);
         setField(profilesLayer, record, "Admin Password", vals[1]);
         setField(profilesLayer, record, "Service Port", vals[2]);
         setField(profilesLayer, record, "Feedback Port", vals[3]);
         setField(profilesLayer, record, "Status", vals[4]);
      }
      profilesLayer.repaint();
      }
          
   /**
    * Makes the chosen profile the only one marked Active. Its values are read first, because the
    * loop reuses record while it clears Status on every other row with a status and saves those
    * rows re-encoded with an empty status. The chosen row is then saved with "Active" in both the
    * visible and the packed status.
    */
   private void  activateProfile()
      {
      SpravLayer  profilesLayer = (SpravLayer)getLayerByName("Profiles");
      SpravRecord record = (SpravRecord)getActiveRecord(profilesLayer); 
      String      adminId = getField(profilesLayer, record, "Admin Id");
      String      password = getField(profilesLayer, record, "Admin Password");
      String      editServicePort = getField(profilesLayer, record, "Service Port");
      String      editFeedbackPort = getField(profilesLayer, record, "Feedback Port");
      String[]     vals = null;
      Vector       recordList = profilesLayer.records;
      String       status = "???";
      
      for (int ii=0; ii<recordList.size(); ii++) {
         record = (SpravRecord)recordList.elementAt(ii);
         status = getField(profilesLayer, record, "Status");
         if (status.isEmpty()) continue;

         setField(profilesLayer, record, "Status", "");
         vals = new String[5];
         vals[0] = getField(profilesLayer, record, "Admin Id");   
         vals[1] = getField(profilesLayer, record, "Admin Password"); 
         vals[2] = getField(profilesLayer, record, "Service Port");   
         vals[3] = getField(profilesLayer, record, "Feedback Port"); 
         vals[4] = "";

         setField(profilesLayer, record, "Encoded", ZipCodec.encode(vals));
         replaceSpravRecordAndWait(profilesLayer, record);
      }
      
      // The active row is looked up again because the record variable was reused by the loop.
      record = (SpravRecord)getActiveRecord(profilesLayer);
      vals = new String[5];
      vals[0] = adminId;
      vals[1] = password;
      vals[2] = editServicePort;
      vals[3] = editFeedbackPort;
      vals[4] = "Active";
      setField(profilesLayer, record, "Status", "Active");
      setField(profilesLayer, record, "Encoded", ZipCodec.encode(vals));
      replaceSpravRecordAndWait(profilesLayer, record);
      
      decodeProfileFields();
      // The server reads its profile at start-up, so the user is told a restart is needed.
      JOptionPane.showMessageDialog(MainPanel.getTopContainer(), "To make server use the active profile, restart the server",
                                    "Server Restart Required", JOptionPane.WARNING_MESSAGE);
      }
         
   /**
    * Builds a fixed-layout progress dialog for the named archive. Showing the dialog and running
    * the download are both queued on the event thread, the show first, so the dialog is already
    * shown when the download task begins. downloadDialog keeps the dialog for the cancel and close
    * actions.
    */
   private void  downloadArchive(String filename)
   {
      JDialog     dialog;
      JButton     button;
      JProgressBar   bar;
      JLabel      label;
      int         frameWidth = 300;
      int         frameHeight = 140;

      dialog = new JOptionPane("", JOptionPane.PLAIN_MESSAGE).createDialog(getTopContainer(),
                                                                                  "Downloading Archived DB");
                                             
      downloadDialog = dialog;                                       
      // The option pane's default content is removed so the bar, label and button can be placed by
      // exact bounds.
      dialog.getContentPane().removeAll();   
      dialog.getContentPane().setLayout(null);
      dialog.setSize(frameWidth, frameHeight);
      
      bar = new JProgressBar(0, 100);
      bar.setBounds(10, 40, dialog.getWidth()-20, 30);
      dialog.getContentPane().add(bar);
      
      label = new JLabel("Archive size = ");
      label.setBounds(10, 20, 200, 20);
      dialog.getContentPane().add(label);
      
      button = new JButton("Cancel Downloading");
      button.setBounds(dialog.getWidth()/2-70, 80, 140, 20);
      button.addActionListener(this);
      dialog.getContentPane().add(button);

      // show it =============================================================================================
      ShowDialogTask b1 = new ShowDialogTask(this, dialog);
      SwingUtilities.invokeLater(b1);
      
      DownloadTask c1 = new DownloadTask(this, filename, bar, label, button);
      SwingUtilities.invokeLater(c1);
   }

   /**
    * Lets the user pick a directory and writes the bytes there under the given name, overwriting
    * any file with that name. Nothing is written in applet mode or if the chooser is cancelled.
    * Any failure, including a name that leaves the chosen directory, is shown as a message.
    */
   public static void saveDownloadedFile(byte[] bytes, String filename)
   {
   int               retVal;
   JFileChooser      fileChooser = null;
   File              file = null;
   String            path = "";
   FileOutputStream  fos = null;
   String            fileName1 = "";
   
   if (isApplet()) {
      Utils.showMessage("Cannot download in Applet mode, please use Application");
      return;
   }
   setWaitCursor();
   fileChooser = new JFileChooser(new File(""));
   fileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
   setDefaultCursor();
         
   retVal = fileChooser.showSaveDialog(getTopContainer());
   if (retVal == JFileChooser.APPROVE_OPTION) {
      file = fileChooser.getSelectedFile();
      path = file.getAbsolutePath();
   }
   if (retVal != JFileChooser.APPROVE_OPTION)   return;

   setWaitCursor();
   try {
      fileName1 = path+File.separator+filename;
      String   dirPath = file.getCanonicalPath();
      // The trailing separator stops a sibling folder with the same prefix from passing the check:
      // "/data/" does not match "/database/x".
      if (!dirPath.endsWith(File.separator))  dirPath = dirPath+File.separator;
      // The joined path, with "../" parts resolved, must stay under the chosen directory; a name
      // like "../x.zip" is refused.
      if (!new File(fileName1).getCanonicalPath().startsWith(dirPath))
         throw new IOException("Invalid file name: "+filename);
      fos = new FileOutputStream(fileName1, false);
      // The stream is closed even when the write fails, and the failure then goes on to the catch
      // below.
      try { fos.write(bytes); } finally { fos.close(); }

      showMessage("Downloaded file has been saved in "+fileName1);
      
   } catch (Exception e) {showMessage("AD : saveFile : e = "+e); }

   setDefaultCursor();
   }

}
