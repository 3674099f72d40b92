package com.torrovo.util;

import java.util.HashMap;

/**
 * Hash Cache provides a HashMap with a maximum number of
 * entries that is concurrency safe.  As new entries are
 * added, the oldest entry will be removed.
 */
public final class HashCache {
    private boolean cleanupComplete = false;
    /**
     * Not to be used; always throws IllegalStateException.
     */
    private HashCache() {
        throw new IllegalStateException();
    }
    /**
     * Constructs a new hash cache.
     * @param maxSize maximum number of cache entries
     */
    public HashCache(int maxSize) {
        // The default load factor of 1.3 sizes the map to the smallest prime for maxSize*1.3. For
        // example, 10 entries gives at least 13.
        this(maxSize, 1.3d);
    }
    /**
     * Constructs a new hash cache.
     * @param maxSize maximum number of cache entries
     * @param loadFactor ratio used to modify hash size
     */
    public HashCache(int maxSize, double loadFactor) {
        super();
        // A maxSize below 1 is raised to 1, and a load factor below 1 is raised to 1, so the map
        // never rehashes before maxEntries.
        maxEntries = (maxSize < 1) ? 1 : maxSize;
        if (loadFactor < 1)
            loadFactor = 1;
        map = new HashMap(UMath.nextPrime(((int) (maxEntries * loadFactor))),
            1.0f);
        flushCount = 0;
    }
    /**
     * Create a new entry in front of another.
     * @param key the entry key
     * @param value the entry value
     * @param beforeEntry the entry in front of which to place the new entry
     */
    private HashEntry addBefore(Object key, Object value, HashEntry beforeEntry) {
        HashEntry newEntry = new HashEntry(key, value);
        newEntry.next = beforeEntry;
        // The new entry is linked in just before beforeEntry. Placed before anchor, that makes it
        // the most recently used.
        newEntry.previous = beforeEntry.previous;
        newEntry.previous.next = newEntry;
        newEntry.next.previous = newEntry;
        return newEntry;
    }   
    
    /**
     * Performs all common cleanup code for this class.
     */
    protected void cleanup() {
      if (cleanupComplete)
          return;
      try {
          // The flush runs before map and anchor are set to null, because flush needs both of
          // them.
          flush();
          flushCount = 0;
          anchor = null;
          map = null;
      } finally {
          cleanupComplete = true;
      }
    }
    /**
     * Cleanup before GC.
     * @exception Throwable
     */
    protected void finalize() throws Throwable {
      try {
          cleanup(); 
      } finally {
          super.finalize(); 
      }
    }

    /**
     * Flush the entire cache.
     */
    public synchronized void flush() {
        // Bumping the count makes the put calls that still hold an older count do nothing.
        flushCount++;
        map.clear();
        // Pointing the sentinel at itself empties the circular list.
        anchor.next = anchor.previous = anchor;
    }
    /**
     * Lookup an entry in the cache.
     * @param key the key of the entry to retrieve
     * @return the associated value or null
     */
    public synchronized Object get(Object key) {
        HashEntry entry = (HashEntry) map.get(key);
        if (entry == null)
            return null;
        // A hit moves the entry to the most recently used end, so get changes the eviction order.
        moveBefore(entry, anchor);
        return entry.value;
    }
    /**
     * @return number of times the cache has been flushed.
     */
    public int getFlushCount() {
        return flushCount;
    }
    /**
     * Move an entry in front of another entry.
     * @param moveEntry the entry to move
     * @param beforeEntry the entry in front of which place the move entry
     */
    private void moveBefore(HashEntry moveEntry, HashEntry beforeEntry) {
        // The sentinel must never move, or the list would lose its head.
        if (moveEntry == anchor)
            throw new IllegalArgumentException();

        moveEntry.previous.next = moveEntry.next;
        moveEntry.next.previous = moveEntry.previous;
        moveEntry.next = beforeEntry;
        moveEntry.previous = beforeEntry.previous;
        moveEntry.previous.next = moveEntry;
        // This is the same relinking as addBefore. Removing the entry first keeps the list
        // consistent even when it is already in place.
        beforeEntry.previous = moveEntry;
    }
    /**
     * Add an entry to the hash cache removing any prevous entry with the
     * same key.
     * @param key the entry key
     * @param value the entry value
     * @return any previous value assigned to the key
     */
    public synchronized Object put(Object key, Object value) {
        HashEntry entry = (HashEntry) map.get(key);
        if (entry != null) {
            Object oldValue = entry.value;
            entry.key = key;
            entry.value = value;
            moveBefore(entry, anchor);
            return oldValue;
        }
        if (map.size() < maxEntries)
            entry = addBefore(key, value, anchor);
        else {
            // When the cache is full, the least recently used entry after the anchor is reused.
            // Its old key is removed, and the entry is moved to the newest position.
            entry = anchor.next;
            moveBefore(entry, anchor);
            map.remove(entry.key);
            entry.key = key;
            entry.value = value;
        }
        map.put(key, entry);
        return null;
    }
    /**
     * Add an entry to the hash cache removing any prevous entry with the
     * same key.
     * @param key the entry key
     * @param value the entry value
     * @param oldFlushCount when not equal to the current flush count
     * this method will do nothing
     * @return any previous value assigned to the key or null if the old flush
     * count does not match the current flush count.
     */
    public synchronized Object put(
        Object key,
        Object value,
        int oldFlushCount) {
        // A put based on data read before a flush is dropped, so stale values do not come back
        // into the cache.
        return (oldFlushCount != flushCount ? null : put(key, value));
    }
    private int flushCount;
    
    /**
     * Sentinel of the circular list of entries, least recently used first.
     */
    private HashEntry anchor = new HashEntry();
    /**
     * Maps keys to their entries.
     */
    private HashMap map;
    /**
     * Maximum number of entries.
     */
    private int maxEntries;
}
