/*
 * Wraps one RMS record store holding numbered fields, where field n is stored as record n + 1.
 * Errors from opening, reading and writing are caught and recorded in failed, and in full when the
 * store is out of space, instead of being thrown. RMS setRecord only updates existing records, so
 * ensureRecord adds them one at a time. readInt yields 0 unless the object has had no failure and
 * the record holds exactly four bytes.
 */
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

/* 
 *  This class maintains an interface to a specified MIDP persistent data store.
 *  It provides various methods for initialisation, deletion, and interaction with a single MIDP persistent
 *  data store. Most of the RecordStore exceptions are caught and metadata kept regarding failure modes.
 */

public final class PersistentStore {
    private RecordStore store;
    /**
     * Set by any caught store error and never cleared, so after one failure readInt returns 0 for
     * every field.
     */
    private boolean failed = false;
    /**
     * Set when the store ran out of space; cleared at the start of each write and each
     * ensureRecord.
     */
    private boolean full = false;
    /**
     * Scratch space for readInt and writeInt, which use only its first four bytes.
     */
    private byte[] buffer = new byte[1024];
    /**
     * Its content is never stored: ensureRecord adds it with length 0, giving an empty record.
     */
    private byte[] placeholderRecord = {(byte) '-'};

    public static PersistentStore open(String recordStoreName, boolean create) {
        return new PersistentStore(recordStoreName, create);
    }

    public final void openExisting(String recordStoreName) {
        openStore(recordStoreName, false);
    }

    /**
     * True only if the store existed and was removed; all RMS errors give false.
     */
    public static boolean delete(String recordStoreName) {
        boolean deleted = false;
        try {
            RecordStore.deleteRecordStore(recordStoreName);
            deleted = true;
        } catch (RecordStoreNotFoundException rsnfe) {
        } catch (RecordStoreException rse) {
        }
        return deleted;
    }

    private PersistentStore(String recordStoreName, boolean create) {
        openStore(recordStoreName, create);
    }

    /**
     * On any error store is left null, so isOpen reports false.
     */
    private void openStore(String recordStoreName, boolean create) {
        store = null;
        try {
            store = RecordStore.openRecordStore(recordStoreName, create);
        } catch (RecordStoreFullException rsfe) {
            full = true;
            failed = true;
        } catch (RecordStoreNotFoundException rsnfe) {
            failed = true;
        } catch (RecordStoreException rse) {
            failed = true;
        } catch (Throwable t) {
            failed = true;
        }
    }

    /**
     * False when the store was not open or closing failed; store stays set in that case.
     */
    public final boolean close() {
        boolean closed = true;
        try {
            store.closeRecordStore();
            store = null;
        } catch (RecordStoreNotOpenException rsnoe) {
            closed = false;
        } catch (RecordStoreException rse) {
            closed = false;
        }
        return closed;
    }

    public final boolean isOpen() {
        if (store != null) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Adds an empty record only when the last allocated record id equals recordIndex, so that
     * field recordIndex (record recordIndex + 1) then exists. Example: with records 1 and 2 the
     * next id is 3, so ensureRecord(2) adds record 3 while ensureRecord(1) does nothing.
     */
    public final void ensureRecord(int recordIndex) {
        full = false;
        try {
            store.getNextRecordID();
            int i = store.getNextRecordID() - 1;
            if (i == recordIndex) {
                store.addRecord(placeholderRecord, 0, 0);
            }
        } catch (RecordStoreNotOpenException rsnoe) {
            failed = true;
        } catch (RecordStoreFullException rsfe) {
            failed = true;
            full = true;
        } catch (RecordStoreException rse) {
            failed = true;
        }
    }


    public final boolean isFull() {
        return full;
    }

    public final int readInt(int recordNum) {
        int bytes = getRecord(recordNum, buffer, 0);
        int result = 0;
        if (!failed && (bytes == 4)) {
            // Big-endian: the bytes 0x00 0x00 0x01 0x02 give 258.
            result = (buffer[0] & 0xFF) << 24 | (buffer[1] & 0xFF) << 16 | (buffer[2] & 0xFF) << 8 | buffer[3] & 0xFF;
        }
        return result;
    }

    public final void writeInt(int recordNum, int i) {
        // Written big-endian so that readInt can rebuild the value.
        buffer[0] = (byte) (i >> 24);
        buffer[1] = (byte) (i >> 16);
        buffer[2] = (byte) (i >> 8);
        buffer[3] = (byte) i;
        setRecord(recordNum, buffer, 0, 4);
    }

    /**
     * Field 1, stored as record id 2, holds the byte block.
     */
    public final int readRecord(byte[] data, int offset) {

        return getRecord(1, data, offset);
    }

    public final void writeRecord(byte[] data, int offset, int length) {
        setRecord(1, data, offset, length);
    }

    private int getRecord(int fieldNumber, byte[] buffer, int offset) {
        // Field numbers are zero-based while RMS record ids start at 1.
        ++fieldNumber;
        int rval = 0;

        try {
            rval = store.getRecord(fieldNumber, buffer, offset);
        } catch (RecordStoreNotOpenException rsnoe) {
            failed = true;
        } catch (InvalidRecordIDException irie) {
            failed = true;
        } catch (RecordStoreException rse) {
            failed = true;
        } catch (ArrayIndexOutOfBoundsException aioobe) {
            // RMS throws this when the record does not fit in the array from offset; the result
            // then stays 0.
            failed = true;
        }
        return rval;
    }

    private void setRecord(int fieldNumber, byte[] buffer, int offset, int length) {
        full = false;
        ++fieldNumber;
        try {
            store.setRecord(fieldNumber, buffer, offset, length);
        } catch (RecordStoreNotOpenException rsnoe) {
            failed = true;
        } catch (InvalidRecordIDException irie) {
            failed = true;
        } catch (RecordStoreFullException rsfe) {
            failed = true;
            full = true;
        } catch (SecurityException se) {
            failed = true;
        } catch (RecordStoreException rse) {
            failed = true;
        }
    }

}
