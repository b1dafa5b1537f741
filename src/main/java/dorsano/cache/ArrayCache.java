/*
 * Keeps one process-wide table from layer name to a string array, shared by all callers; Hashtable
 * rejects null keys and values.
 */
package dorsano.cache;

import java.util.Hashtable;

public final class ArrayCache {

  private static Hashtable cache = new Hashtable();

  public static String[] get(String layerName) {
    return (String[]) cache.get(layerName);
  }

  public static void put(String layerName, String[] design) {
    cache.put(layerName, design);
  }

  public static void remove(String layerName) {
    cache.remove(layerName);
  }
}
