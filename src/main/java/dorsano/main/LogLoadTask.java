/*
 * Opens a TextLayer for the given path and appends each supplied line plus a newline to its text
 * area, under a wait cursor. If the layer has no text area, a message is shown and nothing else
 * happens. A null line array adds nothing. The save button is removed at the end.
 */
package dorsano.main;

import dorsano.layers.text.TextLayer;

final class LogLoadTask
  implements Runnable
{
  private String logPath;
  private String[] logLines;
  
  LogLoadTask(String path, String[] lines)
  {
    this.logPath = path;
    this.logLines = lines;
  }
  
  public final void run()
  {
    TextLayer layer = new TextLayer(this.logPath);
    if (layer.textArea == null)
    {
      Utils.showMessage("Cannot load Log : " + this.logPath);
      return;
    }
    Utils.setWaitCursor();
    if (this.logLines != null) {
      for (int i = 0; i < this.logLines.length; i++) {
        layer.textArea.append(this.logLines[i] + "\n");
      }
    }
    // length() counts the characters of the whole area, including anything it already held.
    String text = layer.textArea.getText();
    Utils.showMessage("Loaded Log Content : " + text.length() + " bytes");
    layer.textArea.requestFocusInWindow();
    layer.remove(layer.saveButton);
    Utils.setDefaultCursor();
  }
}
