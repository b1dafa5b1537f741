/*
 * Shows a layer field's image, fetches it from the server on demand and lets the user replace it
 * with an uploaded file. While no image is held, each paint draws a placeholder, rebuilds the
 * field's dotted path and sends a background download. The reply arrives in getServerResponce,
 * which decodes and stores the image. importImage instead reads a chosen file, uploads it
 * synchronously and keeps the bytes as the image on success. Both paths use layerPath, and
 * imageField must be set before the first paint.
 */
package dorsano.layers;

import dorsano.layers.access.ReportLayer;
import dorsano.layers.sprav.SpravFieldWindow;
import dorsano.main.AppState;
import dorsano.main.MainFrame;
import dorsano.main.MainPanel;
import dorsano.main.Utils;
import dorsano.net.Base64Codec;
import dorsano.net.ServerClient;
import dorsano.net.tasks.ResponseListener;
import dorsano.user.User;

import java.awt.Graphics;
import java.awt.Image;
import java.io.File;
import java.io.FileInputStream;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.filechooser.FileNameExtensionFilter;

public final class ImagePanel extends JPanel implements ResponseListener
{
    private Image image = null;
    /**
     * Must be set before the panel paints, since paintComponent reads its owner layer and name.
     */
    public LayerElement imageField = null;
    private String layerPath = "";
    
    public ImagePanel()
    {
        super();
    }
    
    protected final void paintComponent(Graphics g)
    {
        if (image == null)
        {
            g.drawImage(SpravFieldWindow.addImage, 0, 0, getWidth(), getHeight(), null);

            // The path is "owner.layer.field" for a report layer, while a custom layer repeats its
            // own name in the first two parts; any other layer type leaves the path empty.
            layerPath = "";
            if (imageField.ownerLayer.layerType.equals("Report Layer"))
            {
                layerPath = ((ReportLayer)imageField.ownerLayer).ownerLayer.layerName +
                "." + imageField.ownerLayer.layerName + "." + imageField.name;
            }
            
            if (imageField.ownerLayer.layerType.equals("Custom Layer"))
            {
                layerPath = imageField.ownerLayer.layerName + "." +
                imageField.ownerLayer.layerName + "." + imageField.name;
            }
            
            Vector query = new Vector(3);
            query.add("Download Image");
            query.add(AppState.sessionName);
            query.add(layerPath);
            query.add("");
            query.add("");
            // The panel itself receives the reply, and the placeholder stays until
            // getServerResponce stores an image and repaints.
            ServerClient.sendInBackground(query, this, null);
            return;
        }
        
        g.drawImage(image, 0, 0, getWidth(), getHeight(), null);
    }
    
    public final void importImage()
    {
        // The user hook can veto the import, in which case nothing is chosen, repainted or passed
        // to the post hook.
        if(!User.getUserCode().preImageWindowClicked(layerPath))
        {
            return;
        }

        //choose image file
        Utils.setWaitCursor();
        JFileChooser chooser = new JFileChooser();
        FileNameExtensionFilter filter = new FileNameExtensionFilter("Images",
                "jpg", "jpeg", "gif", "png");
        chooser.setFileFilter(filter);
        
        Utils.setDefaultCursor();
        int returnVal = chooser.showOpenDialog(MainPanel.getTopContainer());
        
        if(returnVal == JFileChooser.APPROVE_OPTION)
        {
            Utils.setWaitCursor();

            File file = chooser.getSelectedFile();
            Utils.showMessage("Import Picture (*.jpg/*.jpeg/*.png) " + file.getAbsolutePath());
            
            //get bytes
            try
            {
                FileInputStream fis = new FileInputStream(file);
                // The whole file is read into a buffer sized by available(), then Base64-encoded
                // for the text query.
                byte[] bytes = new byte[fis.available()];
                fis.read(bytes, 0, bytes.length);
                fis.close();
                
                //get encoded string
                String contentString = Base64Codec.encode(bytes);
                
                //upload image
                String[] query = new String[6];
                query[0] = "Upload Image";
                query[1] = AppState.sessionName;
                
                if (imageField.ownerLayer.layerType.equals("Report Layer"))
                {
                    query[2] = ((ReportLayer)imageField.ownerLayer).ownerLayer.layerName;
                    query[3] = imageField.ownerLayer.layerName;
                }
                
                if (imageField.ownerLayer.layerType.equals("Custom Layer"))
                {
                    query[2] = imageField.ownerLayer.layerName;
                    query[3] = imageField.ownerLayer.layerName;
                }
                
                query[4] = imageField.name;
                query[5] = contentString;

                ServerClient serverClient = ServerClient.getInstance();
                String[] response = serverClient.talkToServerWithProgress(query);
                Utils.showMessage("ImageArea : " + response[0]);

                // A reply starting with "*" marks a failure, and then the path, the note and the
                // image keep their old values.
                if(!response[0].startsWith("*"))
                {
                    layerPath = query[2] + "." + query[3] + "." + query[4];
                    imageField.note = layerPath;
                    image = new ImageIcon(bytes).getImage();
                }
            }
            catch(Exception e)
            {
                Utils.showMessage("ImageLayer : imageWindowClicked : e = " + e);
            }
        }
        
        Utils.setDefaultCursor();
        repaint();
        
        // The post hook runs whether the dialog was cancelled, the upload failed or it succeeded.
        User.getUserCode().postImageWindowClicked(layerPath);        
    }
    
    public final void getServerResponce(String[] response)
    {
        if (response[0].startsWith("*"))
        {
            Utils.showMessage("ImageArea : " + response[0]);
            return;
        }
        
        // response[3] carries the path and response[5] the Base64 image bytes. A decode failure is
        // only reported, so the image stays null and the next paint asks again.
        layerPath = response[3];
        try
        {
            byte[] bytes = Base64Codec.decode(response[5]);
            image = new ImageIcon(bytes).getImage();
            MainFrame.currentFrame.repaint();
            paintImmediately(0, 0, getWidth(), getHeight());
        }
        catch(Exception e)
        {
            Utils.showMessage("ImageArea : createImage : e = " + e);
        }
    }
    
    public final String getReportableLayerName()
    {
        return layerPath;
    }
}
