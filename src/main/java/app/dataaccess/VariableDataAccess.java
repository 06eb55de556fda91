package app.dataaccess;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Objects;

import crypto.BlockCipher;
import app.dispatch.AppConfig;
import app.error.AppException;
import app.masterdata.Variable;
import app.script.CacheEntry;
import app.serial.SerialCodec;
import app.storage.VariableStore;
import app.util3.StringUtils2;

/**
 * Caches script variables as CacheEntry objects in front of a VariableStore and writes dirty
 * entries back on commit. persistedEntries holds Variable records whose byte payload has been
 * cleared so it is loaded only on demand.
 */
public class VariableDataAccess {

    public final BlockCipher converter;
    public final int maxEntries;
    public final int maxSize;
    public Hashtable variableCache = new Hashtable();
    public Hashtable persistedEntries = new Hashtable();
    public final byte entryType;

    public VariableStore store;

    public VariableDataAccess(VariableStore store, AppConfig config, BlockCipher converter, byte thread_id) {

        this.store = store;
        Objects.requireNonNull(config);
        this.converter = converter;

        // With no store both limits are zero, so any non-empty cache exceeds them and
        // evictLeastRecent may drop a clean entry on every call.
        if (store != null) {
            maxEntries = 250;
            maxSize = 100000;
        } else {
            maxEntries = 0;
            maxSize = 0;
        }

        // Every CacheEntry this object creates carries the thread id as its type.
        entryType = thread_id;
    }

    /**
     * Returns null when there is no store or the store has no such variable. Store failures become
     * AppException 335 with the name and store in the message.
     */
    public final Variable loadEntry(String variableName) {

        try {
            if (store != null) {
                return store.getVariable(variableName);
            } else {
                return null;
            }
        } catch (Exception e) {
            throw new AppException((short) 335, StringUtils2.join(variableName, "/").append(store).toString(), e, (byte) 3);
        }
    }

    /**
     * Removes at most one entry per call, so a cache far over its limits shrinks only one entry at
     * a time.
     */
    public final void evictLeastRecent() { //cache replacement algorithm for cacheEntries

        boolean isMaxReached = false;
        String candidate = null;
        long bestStamp = Long.MAX_VALUE;

        Enumeration keysEnum = variableCache.keys();

        int currentSize = 0;

        while (keysEnum.hasMoreElements()) {

            String entryName = (String) keysEnum.nextElement();
            CacheEntry cacheEntry = (CacheEntry) variableCache.get(entryName);
            Object dataPayload = cacheEntry.value;

            // Size units: a Hashtable of 3 entries counts 2 + 3*2 = 8, a 120-char String counts 1
            // + 120/50 = 3, a 49-byte array counts 1, and any other value counts 1.
            int occupiedUnits = 1;
            if (dataPayload instanceof Hashtable) {
                occupiedUnits = 2 + (((Hashtable) dataPayload).size() * 2);
            } else if (dataPayload instanceof String) {
                occupiedUnits = 1 + ((String) dataPayload).length() / 50;
            } else if (dataPayload instanceof byte[]) {
                occupiedUnits = 1 + ((byte[]) dataPayload).length / 50;
            }

            currentSize += occupiedUnits;

            // Dirty entries are never chosen, so unsaved values are not lost; if every entry is
            // dirty, nothing is removed even over the limits.
            if (!cacheEntry.dirty && cacheEntry.id < bestStamp) { //cache replacement algorithm only if not dirty
                candidate = entryName;
                bestStamp = cacheEntry.id;
            }
        }

        if (candidate != null) {

            if ((currentSize > maxSize) || (variableCache.size() > maxEntries)) { //conditions met for eviction

                isMaxReached = true;

                // The record is dropped as well, so a later lookup reloads the variable from the
                // store.
                persistedEntries.remove(candidate); //no longer part of persistedEntries

                variableCache.remove(candidate);
            }
        }

        if (isMaxReached) { // was successful in eliminating at least one cache entry so amount of caching space is available to create new objects
            // Runs only after an entry has actually been removed.
            System.gc();
        }
    }

    public final void markPersisted(Variable input) { //object removes the byte payload thus allowing value load on demand only

        // The payload is cleared before tracking, so the caller must not read input.value
        // afterwards.
        input.value = null; //defer byte load from disk

        try {
            persistedEntries.put(input.name, input);
        } catch (Exception e) {
            throw new AppException((short) 334, "Updating Persistence Status failed.", e, (byte) 3);
        }

    }

    //*** PUBLIC PUBLISHING INTERFACE ----------------------------------------------------------------------------------------------
    public void clearCache() {
        variableCache.clear();
        persistedEntries.clear();
    }

    /**
     * Deletes the whole namespace in the store, not just the cached names; the local maps are
     * cleared only if the delete does not throw.
     */
    public void clearStore() {

        //clears store and local maps
        try {
            if (this.store != null) {
                this.store.deleteNamespace();
            }
            variableCache.clear();
            persistedEntries.clear();
        } catch (Exception e) {
            throw new AppException((short) 332, this.store, e, (byte) 3);
        }
    }

    /**
     * After close both maps are null, so any later call other than close itself throws. Without a
     * store nothing is committed or cleared.
     */
    public void close() throws Exception {

        if (this.store != null) {

            // Commits before dropping the store so that dirty entries reach it first.
            commit();

            Objects.requireNonNull(this.store);
            this.store = null;

            variableCache = null;
            persistedEntries = null;
        }
    }

    public void commit() {

        try {

            // Evicting first keeps the loop from writing an entry that is about to be dropped.
            evictLeastRecent();

            Enumeration entries = variableCache.keys();

            while (entries.hasMoreElements()) {

                Variable entryPointer;

                String key = (String) entries.nextElement();
                CacheEntry cacheEntry = (CacheEntry) variableCache.get(key);
                // Each visited entry gets a new access time, so the order among entries that stay
                // clean is decided by iteration order, not by script use.
                cacheEntry.assignId();

                Object cacheEntryValue = cacheEntry.value;

                if (persistedEntries.containsKey(key)) {

                    entryPointer = (Variable) persistedEntries.get(key);

                } else { //entry is not tracked yet, so it is loaded from store

                    entryPointer = loadEntry(key);

                    if (entryPointer != null) {
                        markPersisted(entryPointer); //local instances on persistedEntries
                    }
                }

                // A variable the store does not know yet: it is saved only if it has a value; a
                // null value means there is nothing to delete.
                if (entryPointer == null) {

                    if (cacheEntryValue != null && store != null) { //nothing to remove if the value is empty

                        Variable newVar = new Variable();
                        newVar.setValue(cacheEntryValue, converter, false);
                        newVar.name = key;

                        try {
                            newVar = store.saveVariable(newVar);
                        } catch (Throwable e) { //clear and re-save in case of failure
                            store.deleteVariable(newVar);
                            store.saveVariable(newVar);
                        }

                        markPersisted(newVar);
                        cacheEntry.assignId();
                        cacheEntry.dirty = false;
                    }

                } else if (cacheEntryValue == null) { //trying to delete an entry that exists loaded in the local object? delete from store

                    try {
                        if (store != null) {
                            store.deleteVariable(entryPointer);
                        }
                    } catch (Exception e) {
                        throw new AppException((short) 336, entryPointer + "/" + store, e, (byte) 3);
                    }
                    persistedEntries.remove(key);

                } else if (cacheEntry.dirty) { //update store with cache and mark persisted

                    entryPointer.setValue(cacheEntryValue, converter, false);

                    //update on disk

                    store.deleteVariable(entryPointer);
                    store.saveVariable(entryPointer);

                    markPersisted(entryPointer);
                    cacheEntry.assignId();
                    cacheEntry.dirty = false;
                }
            }

            evictLeastRecent(); //release some memory space once persistence is complete
        } catch (Exception e) {
            throw new AppException((short) 334, "Commit variables buffer to persistence failed. Current store variable: " + variableCache, e, (byte) 3);
        }
    }

    /**
     * Always returns an entry, never null: a name missing from the store gets an entry whose value
     * is null, and that entry is cached as well.
     */
    public CacheEntry getVariable(String variableName) { //might by null value

        try {

            Object value;

            if (variableCache.containsKey(variableName)) {
                return (CacheEntry) variableCache.get(variableName);
            }

            Variable newVar = loadEntry(variableName);

            if (newVar != null) {

                // The payload is decoded before markPersisted clears it; swapping these two lines
                // would decode null.
                value = SerialCodec.bytesToObject(newVar.value);
                markPersisted(newVar); //defer load bytes-> update more cached variables on memory
            } else {
                value = null; //returns void CacheEntry
            }

            CacheEntry cacheEntry = new CacheEntry(value, entryType, variableName);

            variableCache.put(variableName, cacheEntry);
            // Evicting after the put can remove the entry just added if it is the oldest clean
            // one, yet it is still returned to the caller.
            evictLeastRecent();

            return cacheEntry;

        } catch (Exception e) {
            throw new AppException((short) 333, variableName, e, (byte) 3);
        }
    }

    public void setVariable(String name, Object value) {

        // A ready CacheEntry is stored as given; its dirty flag is set only when it replaces an
        // existing name.
        if (value != null && value instanceof CacheEntry) { //correctly produced or a reference

            CacheEntry cacheEntry = (CacheEntry) value;

            if (this.variableCache.containsKey(name)) {

                cacheEntry.assignId();
                cacheEntry.dirty = true;

            } else { //adding entry so object has to make room on cache

                // Room is made before the put, so the new entry is never the one removed.
                evictLeastRecent();
            }

            this.variableCache.put(name, value); //replaced in any case

        } else {

            if (this.variableCache.containsKey(name)) { //replacing entry

                CacheEntry cacheEntry = (CacheEntry) this.variableCache.get(name);

                //update fields and update mark to true... leave type as stays

                cacheEntry.value = CacheEntry.unwrap(value);
                cacheEntry.dirty = true;
                cacheEntry.assignId();

            } else { //creating entry so object has to make room on cache

                evictLeastRecent(); //clear if max cache size reached

                CacheEntry cacheEntry = new CacheEntry(value, entryType, name);
                cacheEntry.assignId();
                // New entries start dirty, so they cannot be evicted before the next commit writes
                // them.
                cacheEntry.dirty = true;

                this.variableCache.put(name, cacheEntry);
            }
        }
    }

    @Override
    public String toString() {
        return "VariableDataAccess=[_variableValueCache=" + variableCache.size() + "]";
    }

}
