/*
 * Keeps cached data in RMS record stores and tracks them in a queue held as one '*'-separated
 * string in record 1 of the queue store, with the most recently reserved name first. reserveSpace
 * recreates a store; when cacheMode is 1 it frees room by deleting stores from the end of the
 * queue, then moves the name to the front. appendRecord and readRecord then write and read that
 * store's records in order. Calling deleteStore with removeFromQueue keeps the queue in step with
 * the stores that exist.
 */
package unnamed;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class CacheStore {
	
	/**
	 * Store errors are swallowed, so deleting a name that has no store only updates the queue.
	 */
	public static void deleteStore(String name, boolean removeFromQueue) {
		try {
			if (removeFromQueue)
				removeFromQueue(name);
			RecordStore.deleteRecordStore(name);
		} catch (RecordStoreException e) {
		}
	}
	
	/**
	 * Returns the names starting with the prefix in the order listRecordStores gives them, or null
	 * rather than an empty array when none match.
	 */
	public static String[] listStores(String startsWith) {
		String[] stores = RecordStore.listRecordStores();
		int count = 0;
		int total = 0;
		if (stores != null)
			total = stores.length;
		
		for (int i = 0; i < total; i++) {
			if (stores[i].startsWith(startsWith)) {
				++count;
			}
		}
		
		if (count <= 0) {
			return null;
		}
		
		String[] found = new String[count];
		int index = 0;
		for (int i = 0; i < total; i++) {
			if (stores[i].startsWith(startsWith)) {
				found[index] = stores[i];
				++index;
			}
		}
		
		return found;
	}
	
	/**
	 * Returns 0 when the store cannot be opened or sized.
	 */
	private static int getStoreSize(String storeName) {
		RecordStore store = null;
		int size = 0;
		try {
			store = GameClient.openStore(storeName, false);
			size = store.getSize();
			GameClient.closeStore(store);
		} catch (RecordStoreException e) {
			try {
				if (store != null)
					GameClient.closeStore(store);
			} catch (RecordStoreException e2) {
			}
		}
		
		return size;
	}
	
	/**
	 * Any existing store of this name is deleted first, so the reserved store starts empty.
	 * Returns false on cacheMode 3, on a failed eviction (which also deletes the new store) or on
	 * a store error. Only the success path moves the name to the front of the queue.
	 */
	public static boolean reserveSpace(String storeName, int someBytes) {
		try {
			deleteStore(storeName, true);
			RecordStore store = GameClient.openStore(storeName, true);
			
			switch (GameClient.cacheMode) {
			case 1:
				if (store.getSizeAvailable() < someBytes) {
					if (!evictOldest(someBytes)) {
						try {
							GameClient.closeStore(store);
							RecordStore.deleteRecordStore(storeName);
							return false;
						} catch (RecordStoreException e2) {
							return false;
						}
					}
				}
				break;
			case 3:
				GameClient.closeStore(store);
				return false;
			default:
				break;
			}
			
			enqueue(storeName);
			
			GameClient.closeStore(store);
			
			return true;
		} catch (RecordStoreException e) {
		}
		
		return false;
	}
	
	/**
	 * Adds data only when the store already holds expectedCount records, so chunks must be
	 * appended with expectedCount 0, 1, 2 and so on; any other count raises a fatal error. On a
	 * store error after opening, the store is deleted and removed from the queue.
	 */
	public static void appendRecord(String storeName, byte[] data, int expectedCount) {
		RecordStore store = null;
		try {
			store = GameClient.openStore(storeName, false);
			if (store.getNumRecords() == expectedCount)
				store.addRecord(data, 0, data.length);
			else {
				GameClient.closeStore(store);
				GameClient.showFatalError("Нарушен порядок сохранения карты");
			}
			GameClient.closeStore(store);
		} catch (RecordStoreException e) {
			try {
				if (store != null) {
					GameClient.closeStore(store);
					deleteStore(storeName, true);
				}
			} catch (RecordStoreException e2) {
			}
		}
	}
	
	/**
	 * index is zero-based while RMS record ids start at 1, hence index + 1. Returns null when
	 * index is past the last record or on a store error.
	 */
	public static byte[] readRecord(String storeName, int index) {
		byte[] data = null;
		RecordStore store = null;
		int numRecords = 0;
		try {
			store = GameClient.openStore(storeName, true);
			numRecords = store.getNumRecords();
			if (numRecords <= index) {
				GameClient.closeStore(store);
				return data;
			} else {
				data = store.getRecord(index + 1);
			}
			GameClient.closeStore(store);
		} catch (RecordStoreException e) {
			try {
				if (store != null)
					GameClient.closeStore(store);
			} catch (RecordStoreException ee) {
			}
		}
		
		return data;
	}
	
	/** Deletes the oldest cached stores until at least desiredSize bytes are freed. */
	private static boolean evictOldest(int desiredSize) {
		String oldest, queue = readQueue();
		if (queue == null) {
			return false;
		}
		oldest = queue;
		String[] parts = splitBy(oldest, '*');
		if (parts == null)
			parts = new String[] { oldest };
		int accum = 0;
		int toDelete = -1;
		boolean allocated = false;
		
		// Walks from the end of the queue, the least recently reserved store, summing sizes until
		// desiredSize is reached, then deletes that tail. For example, with queue a*b*c, c at 100
		// bytes, b at 200 bytes and desiredSize 250, c and b sum to 300 and both are deleted. If
		// the whole queue is too small, nothing is deleted.
		for (int i = parts.length - 1; i >= 0; --i) {
			accum += getStoreSize(parts[i]);
			toDelete = i;
			if (accum >= desiredSize) {
				allocated = true;
				break;
			}
		}
		
		if (allocated) {
			for (int i = parts.length - 1; i >= toDelete; --i) {
				deleteStore(parts[i], true);
			}
			
			return true;
		}
		
		return false;
	}
	
	/**
	 * Returns the queue string, or null when the queue store is empty or cannot be read.
	 */
	private static String readQueue() {
		byte[] data = null;
		RecordStore store = null;
		try {
			store = GameClient.openStore("feastofwar_cache_queue", true);
			if (store.getNumRecords() <= 0) {
				GameClient.closeStore(store);
				return null;
			} else {
				data = store.getRecord(1);
			}
			GameClient.closeStore(store);
		} catch (RecordStoreException e) {
			try {
				if (store != null)
					GameClient.closeStore(store);
			} catch (RecordStoreException ee) {
			}
		}
		
		if (data == null)
			return null;
		
		return new String(data);
	}
	
	/**
	 * Overwrites record 1, or creates it when the store is empty, so the queue always lives in a
	 * single record.
	 */
	private static void writeQueue(byte[] queueBytes) {
		RecordStore store = null;
		try {
			store = GameClient.openStore("feastofwar_cache_queue", true);
			int num = store.getNumRecords();
			if (num > 0) {
				store.setRecord(1, queueBytes, 0, queueBytes.length);
			} else {
				store.addRecord(queueBytes, 0, queueBytes.length);
			}
			GameClient.closeStore(store);
		} catch (RecordStoreException e) {
			try {
				if (store != null)
					GameClient.closeStore(store);
			} catch (RecordStoreException ee) {
			}
		}
	}
	
	/** Moves the given store name to the front of the '*'-separated queue. */
	private static String enqueue(String buid) {
		String str = readQueue();
		if (str == null)
			str = buid;
		else {
			// Cuts the first occurrence of the name together with the '*' after it, then drops a
			// trailing '*' left when the name was last. b*a*c becomes b*c and b*a becomes b,
			// giving a*b*c or a*b after the prefix is added.
			if (buid.length() > 0 && str.indexOf(buid) >= 0) {
				String newQueue = str.substring(0, str.indexOf(buid)) + str.substring(Math.min(str.indexOf(buid)
																	+ buid.length() + 1, str.length()));
				if (newQueue.endsWith("*"))
					newQueue = newQueue.substring(0, newQueue.length() - 1);
				str = newQueue;
			}
			str = buid + "*" + str;
		}
		writeQueue(str.getBytes());
		return str;
	}
	
	/**
	 * Makes the same cut as enqueue and writes it back; a missing queue, an empty name or an
	 * absent name leaves the queue unchanged.
	 */
	private static void removeFromQueue(String storeName) {
		String str = readQueue();
		if (str == null)
			return;
		if (storeName.length() < 1 || str.indexOf(storeName) < 0)
			return;
		String newQueue = str.substring(0, str.indexOf(storeName))
			+ str.substring(Math.min(str.indexOf(storeName) + storeName.length() + 1, str.length()));
		if (newQueue.endsWith("*"))
			newQueue = newQueue.substring(0, newQueue.length() - 1);
		writeQueue(newQueue.getBytes());
	}
	
	/**
	 * Returns null when the separator never occurs. Otherwise it returns one more part than there
	 * are separators, with empty strings for adjacent or edge separators.
	 */
	private static String[] splitBy(String data, char separator) {
		int sCount = 0;
		for (int i = 0; i < data.length(); ++i)
			if (data.charAt(i) == separator)
				sCount++;
		if (sCount < 1)
			return null;
		sCount++;
		String[] parts = new String[sCount];
		int counter = 0;
		
		String cPart = "";
		for (int i = 0; i < data.length(); ++i) {
			if (data.charAt(i) == separator) {
				parts[counter] = cPart;
				counter++;
				cPart = "";
			} else
				cPart = cPart + data.charAt(i);
		}
		
		parts[counter] = cPart;
		return parts;
	}
	
}
