package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * PersistentStore is a light-weight wrapper for record storage. It encapsulates
 * some of the repetitive and error prone boilerplate code implied by classes in
 * javax.microedition.rms package.
 * 
 */
public final class PersistentStore {

	/**
	 * Each record holds one entry as the bytes of "key|value", in the platform default encoding.
	 */
	private String storeName;
	private Hashtable entries;
	private String lastValue;

	/**
	 * Creates a new persistent store. If a store of the specified name does not
	 * exist, one will be created.
	 * 
	 * @param storeName
	 *            the store name
	 * @throws RecordStoreException
	 *             if a recordstore-related exception occured
	 */
	public PersistentStore(String storeName) throws RecordStoreException {
		this.storeName = storeName;
		entries = new Hashtable();
		load();

	}

	/**
	 * Returns the value related to the given key, or "0" if the
	 * key could not be mapped to anything.
	 * 
	 * @param key
	 *            the lookup key
	 * @return the related value, or "0" if the key could not be
	 *         mapped to anything
	 */
	public final String get(String key) {

		// A missing key gives "0". Stored values are never null.
		lastValue = (String) entries.get(key);
		if (lastValue == null) {
			lastValue = "0";
		}
		return lastValue;
	}

	/**
	 * Associates the given key with the given value.
	 * 
	 * @param key
	 *            the record's key
	 * @param value
	 *            the record's value
	 */

	public final void put(String key, String value) {
		if (value == null) {
			// Hashtable rejects null values, so null is kept as an empty string.
			value = "";
		}
		entries.put(key, value);
	}

	/*
	 * ... PRIVATE METHODS ...
	 */

	/**
	 * Loads the entries from persistent storage.
	 * 
	 * @throws RecordStoreException
	 *             if a recordstore-related exception occured
	 */
	private void load() throws RecordStoreException {
		RecordStore store = null;
		RecordEnumeration renum = null;
		try {
			store = RecordStore.openRecordStore(storeName, true);
			renum = store.enumerateRecords(null, null, false);
			while (renum.hasNextElement()) {
				byte[] raw = renum.nextRecord();
				String pair = new String(raw);
				// Splits at the first '|', so keys must not contain '|' while values may. A record
				// without '|' makes substring throw.
				int n = pair.indexOf('|');
				String key = pair.substring(0, n);
				String value = pair.substring(n + 1);
				// A later record with the same key overwrites an earlier one.
				put(key, value);
			}
		} finally {
			if (renum != null) {
				// The enumeration is released before the store is closed.
				renum.destroy();
			}
			if (store != null) {
				store.closeRecordStore();
			}
		}
	}

	/*
	 * ... PUBLIC METHODS ...
	 */

	/**
	 * Saves the entries to persistent storage.
	 * 
	 * @throws RecordStoreException
	 *             if a recordstore-related exception occured
	 */
	public final void save() throws RecordStoreException {
		RecordStore store = null;
		RecordEnumeration renum = null;

		try {
			store = RecordStore.openRecordStore(storeName, true);
			renum = store.enumerateRecords(null, null, false);
			while (renum.hasNextElement()) {
				// Every old record is deleted before the entries are written, so the store mirrors
				// memory. If addRecord fails, only the records written so far remain.
				store.deleteRecord(renum.nextRecordId());
			}

			for (Enumeration e = entries.keys(); e.hasMoreElements();) {
				String key = (String) e.nextElement();
				String value = get(key);
				String s = key + "|" + value;
				byte[] ba = s.getBytes();
				store.addRecord(ba, 0, ba.length);
			}
		} finally {
			if (renum != null) {
				renum.destroy();
			}
			if (store != null) {
				store.closeRecordStore();
			}
		}
	}

}
