package com.torrovo.util;

/**
 * An entry of HashCache's circular list of entries.
 */
final class HashEntry {
    Object key;
    Object value;
    /**
     * Null until HashCache links the entry; only the sentinel is linked at construction.
     */
    HashEntry next;
    HashEntry previous;
    /**
     * Constructs the list sentinel, which links to itself so the list starts empty.
     */
    HashEntry() {
        super();
        next = previous = this;
    }
    /**
     * Constructs an entry; HashCache links it into the list.
     * @param key the entry key
     * @param value the entry value
     */
    HashEntry(Object key, Object value) {
        super();
        this.key = key;
        this.value = value;
    }
}
