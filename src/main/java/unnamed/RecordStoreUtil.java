package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Utility class for RecordStore functions
 */
public final class RecordStoreUtil {

    /* ************************************* FUNCTIONS THAT ADD/DELETES ************************************* */

    /**
     * Adds a Long item to the record store.
     * @param rmsName  The name of the record store
     * @param key      The key used to identify during retrieval
     * @param val      The value to be stored
     */
    public static void addLongRecord(String rmsName, String key, long val) {
        // declare a variable to hold the record store
        RecordStore recordStore = null;

        // if the key is null there is no point in continuing
        if (key == null) {
            return;
        }

        try {
            // create or open the record store
            recordStore = RecordStore.openRecordStore(rmsName, true);
            // Create a ByteArrayOutputStream and a DataOutputStream
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);

            // write the key and the value to the stream
            dos.writeUTF(key);
            // Record layout: UTF key, write time in milliseconds, then the long value.
            // readLongRecord skips the time the same way.
            dos.writeLong(System.currentTimeMillis());
            dos.writeLong(val);
            // commit the values
            dos.flush();
            dos.close();

            // add the row to the record store
            byte []recordStoreData = baos.toByteArray();
            // Each call adds a new record and never replaces one, so the same key can appear many
            // times.
            recordStore.addRecord(recordStoreData, 0, recordStoreData.length);
        } catch (Exception ex) {
        } finally {
            // close the record store
            try {

                if (recordStore != null) {
                    recordStore.closeRecordStore();
                }
            } catch (Exception ex) {
            }
        }
    }
    
    /**
     * The same row id is deleted from both stores, so records in the two must line up by id.
     */
    public static void deleteRecord(int rowId) {
        RecordStore store = null;
        RecordStore storeImage = null;

        try {
            store = RecordStore.openRecordStore("imagePos", true);
            storeImage = RecordStore.openRecordStore("hej", true);
            // If the first delete fails the second one is not tried.
            store.deleteRecord(rowId);
            storeImage.deleteRecord(rowId);
        } catch (InvalidRecordIDException e) {
            // No such record
        } catch (Exception e) {
            System.out.println("e " + e.toString());
        } finally {
            try { if(store != null) store.closeRecordStore(); } catch (Exception e){}
            try { if(storeImage != null) storeImage.closeRecordStore(); } catch (Exception e){}
        }
    }

    /* ************************************* FUNCTIONS THAT RETURNS A VALUE TO A CALLER ************************************* */

    /**
     * Finds the image record-id, it will not find any other.
     * @return
     *   The id of the image record
     */
    public static int findImageRecordId() {
        RecordStore store = null;
        String defName;
        byte[] defData;

        try {
            store = RecordStore.openRecordStore("imagePos", true);
            //returns an enumeration of all records, kept updated
            RecordEnumeration e = store.enumerateRecords(null, null, true);

            int numrecs = e.numRecords();

            //loop through all rows
            for(int i=0; i<numrecs; ++i){

                int id = e.nextRecordId();
                defData = store.getRecord(id);

                ByteArrayInputStream bais = new ByteArrayInputStream(defData);
                DataInputStream dis = new DataInputStream(bais);

                //defName now contains the key for the record
                defName = dis.readUTF();
                // Only keys that begin with "6144" match; the first such record found is returned.
                if(defName.indexOf("6144") == 0)
                    return id;

                //Close the inputstreams
                dis.close();
                bais.close();                
            }
        } catch (InvalidRecordIDException e) {
                System.out.println("InvalidRecordIDException");
        } catch (Exception e) {
            System.out.println("e " + e.toString());
        } finally {
        	try { if(store != null) store.closeRecordStore(); } catch (Exception e){}
        }

        //The record could not be found
        return -1;
    }
	
    /**
     * 0 means opening failed.
     */
    public static int getAvailableSpace(String rmsName) {
        RecordStore recordStore = null;

        int recordStoreSize = 0;
        try {
            recordStore = RecordStore.openRecordStore(rmsName, true);
            recordStoreSize = recordStore.getSizeAvailable();
        } catch (Exception ex) {
            // return size 0 if it fails
        } finally {
            try { if(recordStore != null) recordStore.closeRecordStore(); } catch (Exception e){}
        }
        return recordStoreSize;
    }

    public static int addBytesRecord(String rmsName, String key, byte []data) {
        RecordStore recordStore = null;
        int recordId = -1;

        // if the key is null there is no point in continuing
        if (key == null) {
            return -1;
        }

        try {
            // create or open the record store
            recordStore = RecordStore.openRecordStore(rmsName, true);

            // Create a ByteArrayOutputStream and a DataOutputStream
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);

            // write the key and the value to the stream
            dos.writeUTF(key);
            dos.writeLong(System.currentTimeMillis());
            // Record layout: UTF key, time, length, then raw bytes; readBytesRecord reads it back
            // in this order.
            dos.writeInt(data.length);
            dos.write(data, 0, data.length);

            // commit the values
            dos.flush();
            dos.close();

            // add the row to the record store
            byte []recordStoreData = baos.toByteArray();
            recordId = recordStore.addRecord(recordStoreData,
                                      0, recordStoreData.length);
        } catch (Exception ex) {
        } finally {
            // close the record store
            try {
                if (recordStore != null) {
                    recordStore.closeRecordStore();
                }
            } catch (Exception ex) {
            }
        }
        // -1 means a null key or a failed write.
        return recordId;
    }

    public static final byte[] readBytesRecord(String rmsName, int index) {
        RecordStore store = null;
        byte []data = null;

        try {
            store = RecordStore.openRecordStore(rmsName, true);

            // Index is the record id itself, not a key; the key and time are read and dropped.
            byte[] defData = store.getRecord(index);
            ByteArrayInputStream bais = new ByteArrayInputStream(defData);
            DataInputStream dis = new DataInputStream(bais);
            dis.readUTF();
            dis.readLong();
            byte[] buffer = new byte[dis.readInt()];
            // A single read may return fewer bytes than asked; the buffer is still returned as it
            // is.
            dis.read(buffer, 0, buffer.length);
            data = buffer;
            
            //Close the inputstreams
            dis.close();
            bais.close();
        } catch (InvalidRecordIDException e) {

        } catch (Exception e) {
        } finally {
            try { if(store != null) store.closeRecordStore(); } catch (Exception e){}
        }
        // Null means the record is missing or could not be read.
        return data;
    }

    /**
     * Goes through the records in recordStorename and returns the value of
     * the last record with a key equal to the parameter key
     * @param rmsName
     *   The name of the recordstore
     * @param key
     *   The key of the record
     * @return
     *   The value of the record, or -1 if none was found
     */
    public static final long readLongRecord(String rmsName, String key) {
        RecordStore store = null;
        long num = -1;
        int latestId = -1;
        
        try {
            store = RecordStore.openRecordStore(rmsName, true);

            //returns an enumeration of all records, kept updated
            RecordEnumeration e = store.enumerateRecords(null, null, true);

            //Loop through all rows
            int numrecs = e.numRecords();
            // Every record is scanned. The enumeration has no order, so the match with the highest
            // record id, the one added last, gives the value.
            for(int i=0; i<numrecs; ++i) {

                int id = e.nextRecordId();
                byte[] defData = store.getRecord(id);
                ByteArrayInputStream bais = new ByteArrayInputStream(defData);
                DataInputStream dis = new DataInputStream(bais);

                //defName now contains the key for the record
                String defName = dis.readUTF();

                // Streams are closed only for records that match.
                if(defName.equals(key) && id > latestId) {
                    latestId = id;
                    dis.readLong(); // skip the timestamp
                    num = dis.readLong();
                    //Close the inputstreams
                    dis.close();
                    bais.close();
                }
            }
        } catch (InvalidRecordIDException e) {
            // no record there
        } catch (Exception e) {
        } finally {
            try{ if(store != null) store.closeRecordStore(); } catch (Exception e){}
        }
        return num;
    }
}
