package dorsano.cache;

import java.util.Hashtable;

public final class ArrayCache {

  private static Hashtable cache = new Hashtable();

  public static String[] get(String layerName) {
    return (String[]) cache.get(layerName);
  }

  public static void put(String layerName, String[] custFields_2) {
    cache.put(layerName, custFields_2);
  }

  public static void remove(String layerName) {
    cache.remove(layerName);
  }
}
