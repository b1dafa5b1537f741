package dorsano.gui;

/**
 * Daemon thread that samples the heap once a second for the status bar's graph, in kilobytes:
 * max = heap size, min = its free part (so max - min is in use), sum = heap limit (the scale).
 * The newest sample is the selected one; when all columns are used the graph scrolls left.
 */
final class MemorySampler extends Thread {
  private static final int COLUMNS = 199;
  private StatusBar statusBar = null;
  int sampleCount = 0;

  MemorySampler(StatusBar bar) {
    this.statusBar = bar;
    bar.minValues = new int[COLUMNS];
    bar.maxValues = new int[COLUMNS];
    bar.sumValues = new int[COLUMNS];
    bar.scale = (int) (Runtime.getRuntime().maxMemory() / 1024);
    this.setDaemon(true);
    this.start();
  }

  @Override
  public final void run() {
    Runtime rt = Runtime.getRuntime();
    while (true) {
      StatusBar bar = this.statusBar;
      if (this.sampleCount == COLUMNS) {
        System.arraycopy(bar.minValues, 1, bar.minValues, 0, COLUMNS - 1);
        System.arraycopy(bar.maxValues, 1, bar.maxValues, 0, COLUMNS - 1);
        System.arraycopy(bar.sumValues, 1, bar.sumValues, 0, COLUMNS - 1);
        this.sampleCount--;
      }
      int i = this.sampleCount;
      bar.minValues[i] = (int) (rt.freeMemory() / 1024);
      bar.maxValues[i] = (int) (rt.totalMemory() / 1024);
      bar.sumValues[i] = (int) (rt.maxMemory() / 1024);
      bar.scale = Math.max(1, bar.sumValues[i]);
      bar.selectedIndex = i;
      this.sampleCount = i + 1;
      if (!bar.showTimes) bar.repaint();
      try {
        Thread.sleep(1000L);
      } catch (Exception e) {
      }
    }
  }
}
