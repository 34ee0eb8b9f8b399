/*
 * Wraps one ConcurrentHashMap, reached through the static getCache accessor for a given owner.
 */
package app.serial;

import java.util.concurrent.ConcurrentHashMap;

final class ConcurrentCache {
   private final ConcurrentHashMap cache = new ConcurrentHashMap();

   public ConcurrentCache() {
   }

   public static final ConcurrentHashMap getCache(ConcurrentCache owner) {
      return owner.cache;
   }
}
