/*
 * Keeps a ranked top-score table, a flags byte, one setting and named save slots in a persistent
 * MIDP record store. Record 1 is a fixed-size header with flags, setting, slot count, top entries
 * and slot names; slot i's raw data is record i+2. The constructor creates these records on first
 * use, else loads the header. Slot operations rewrite the header at once, while flag, setting and
 * top-table changes only set dirty until saveHeader runs.
 */
package app.storage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;

/** Stores extra data in a persistent record store. */
public class HighScoreStore {
	/**
	 * Ranked entries kept; the arrays get one spare cell so insertTop can shift the lowest entry
	 * out.
	 */
	public int topCount;
	/**
	 * Can shrink on creation and is read back from the header.
	 */
	public int slotCount;
	public int nameLength;

	protected int flags;
	protected int lastScore;
	protected String[] topNames;
	protected int[] topScores;
	protected String[] slotNames;
	protected boolean dirty;
	protected String storeName;
	/**
	 * Fixed length of each slot's data; saveEntry zero-pads shorter data to it.
	 */
	protected int dataSize;
	
	public HighScoreStore(String name, int entrySize, int userLen, int numSlots, int numTops) throws IOException {
		nameLength = userLen;
		slotCount = numSlots;
		topCount = numTops;
		storeName = name;
		slotNames = new String[slotCount];
		topNames = new String[topCount+1];
		topScores = new int[topCount+1];
		dirty = false;
		dataSize = entrySize;
		try {
			RecordStore rs = RecordStore.openRecordStore(storeName, true);
			if (rs.getNumRecords()==0) {
				// A new store starts with flags 0, 1 and 2 set and setting 6 at -1.
				setFlag(1,true);
				setFlag(0,true);
				setFlag(2,true);
				setSetting(6,-1);
				// Size of the header record
				int size = computeHeaderSize();

				// Allocate as many slot as possible
				int available = rs.getSizeAvailable();
				// Each empty slot record takes dataSize+5 bytes and 16 bytes stay spare; e.g. 2000
				// free, header 203 and dataSize 95 give (2000-203-16)/100 = 17 slots.
				int maxSlots = (available-size-16)/(dataSize+5);
				if (maxSlots<slotCount) slotCount = maxSlots;

				// Add the header record
				byte[] dbRec = serialize();
				rs.addRecord(dbRec,0,dbRec.length);
				dbRec = null;
				Runtime.getRuntime().gc();

				// Add empty slot records
				dbRec = new byte[dataSize+5];
				for (int i = 0; i < slotCount; i++) {
					rs.addRecord(dbRec,0,dbRec.length);
					Runtime.getRuntime().gc();
				}
				rs.closeRecordStore();
				rs = null;
				Runtime.getRuntime().gc();
			}
			else {
				byte[] header = rs.getRecord(1);
				DataInputStream dis = new DataInputStream(new ByteArrayInputStream(header));
				flags = dis.readUnsignedByte(); 		// Read the flags
				lastScore = dis.readByte();
				slotCount = dis.readUnsignedByte();	// The slot count could have decreased, so it's read here
				// Entries go back through insertTop, which re-sorts them and skips empty names.
				for (int i = 0; i < topCount; i++) {
					String topName = dis.readUTF();
					int score = dis.readInt();
					if (topName.length()!=0) insertTop(topName,score);
				}
				for (int i = 0; i < slotCount; i++) {
					String s = dis.readUTF();
					if (s.length()==0) s = null;
					slotNames[i] = s;
				}
				dis.close();
				dis = null;

				rs.closeRecordStore();
				rs = null;
				Runtime.getRuntime().gc();
			}
		}
		catch (RecordStoreException e) {
			throw new IOException(e.getMessage());
		}
	}
	
	private int computeHeaderSize() {
		// Header bytes: 3 fixed, each name a 2-byte length plus 2 per character, each top entry 4
		// more for its score; e.g. nameLength 8, 5 slots, 5 tops give 3+90+110 = 203.
		return 3 + (slotCount * (nameLength*2+2)) + (topCount * (nameLength*2+6));
	}

	private byte[] serialize() throws IOException {
		int desiredSize = computeHeaderSize();

		ByteArrayOutputStream dbStream = new ByteArrayOutputStream(desiredSize);
		DataOutputStream dos = new DataOutputStream(dbStream);

		dos.writeByte(flags);
		dos.writeByte(lastScore);
		dos.writeByte(slotCount);
		for (int i = 0; i < topCount; i++) {
			if (topNames[i] == null) {
				dos.writeUTF("");
			}
			else {
				dos.writeUTF(topNames[i]);
			}
			dos.writeInt(topScores[i]);
		}
		for (int i = 0; i < slotCount; i++) {
			if (slotNames[i] == null) {
				dos.writeUTF("");
			}
			else {
				dos.writeUTF(slotNames[i]);
			}
		}
		dos.flush();
		dos = null;
		Runtime.getRuntime().gc();
		// Record 1 has a fixed size, so names too long for the budget fail with IOException and
		// padding brings shorter output up to exactly computeHeaderSize bytes.
		if (dbStream.size() > desiredSize) {
			throw new IOException("Option data are too long");
		}
		int padding = desiredSize-dbStream.size();
		for (int i = 0; i < padding; i++) dbStream.write(0);
		dbStream.flush();
		dbStream.close();
		return dbStream.toByteArray();
	}
	
	/**
	 * index is the 0-based slot; the record is copied into memory, so the stream stays readable
	 * after closing.
	 */
	public DataInputStream readRecord(int index) 
	   throws IOException {
		DataInputStream dis = null;
		try {
			// slot records follow the header record
			index += 2;
			RecordStore rs = RecordStore.openRecordStore(storeName,false);
			byte[] buffer = rs.getRecord(index);
			rs.closeRecordStore();
			rs = null;
			Runtime.getRuntime().gc();
			dis = new DataInputStream(new ByteArrayInputStream(buffer));
		}
		catch (RecordStoreException e) {
			throw new IOException(e.getMessage());
		}
		return dis;
	}

	/**
	 * Frees only the header name; the slot record keeps its bytes until saveEntry overwrites them.
	 */
	public void removeEntry(String name) throws IOException {
		int index = findSlot(name);
		if (index<0) return;

		slotNames[index] = null;
		saveHeader();
	}

	public String[] getSlotNames() {
		return slotNames;
	}

	public void clearSlots() throws IOException {
		for (int i = 0; i < slotCount; i++) {
			slotNames[i] = null;
                }
		saveHeader();
	}

	/**
	 * Clears only memory and sets dirty if any name was present; saveHeader must follow to persist
	 * it.
	 */
	public void clearTop() {
		for (int i = 0; i < topCount; i++) {
			if (topNames[i] != null) dirty = true;
			topNames[i] = null;
			topScores[i] = 0;
		}
	}
	
	/**
	 * Reuses the slot already holding name, else the first free one; with none free it fails with
	 * IOException.
	 */
	public void saveEntry(String name, byte[] data) throws IOException {
		if (data.length > dataSize) {
			throw new IOException("Game data are too long");
		}
		else if (data.length<dataSize) {
			byte[] copy = new byte[dataSize];
			for (int i = 0; i < data.length; i++) copy[i] = data[i];
			data = copy;
			copy = null;
		}
		int index = findSlot(name);
		if (index<0) index = findFreeSlot();
		try {
			if (index<0) throw new RecordStoreFullException();
			int recordID = index + 2;
			RecordStore rs = RecordStore.openRecordStore(storeName,false);
			try {
				rs.setRecord(recordID,data,0,data.length);
			} finally {
				rs.closeRecordStore();
			}
			rs = null;
			data = null;
			slotNames[index] = name;
			Runtime.getRuntime().gc();
		}
		catch (RecordStoreException e) {
			throw new IOException(e.getMessage());
		}
		saveHeader();
	}
	
	public int countEntries() {
		int result = 0;
		for (int i = 0; i < slotCount; i++)
			if (slotNames[i]!=null) result++;
		return result;
	}
	
	private int findFreeSlot() {
		for (int i = 0; i < slotCount; i++) {
                    if (slotNames[i] == null) {
                        return i;
                    }            
                }
		return -1;
	}

	public int findSlot(String name) {
		for (int i = 0; i < slotCount; i++) {
			String s = slotNames[i];
			if (s!= null && s.equals(name)) return i;
		}
		return -1;
	}

	public DataInputStream readEntry(String name) throws IOException {
		int index = findSlot(name);
		if (index<0) return null;
		else return readRecord(index);
	}
	
	public boolean isDirty() {
		return dirty;
	}
	
	/**
	 * Rewrites record 1 at its fixed size; dirty clears only after a successful write.
	 */
	public void saveHeader() throws IOException {
		byte[] dbRec = serialize();
		try {
			RecordStore rs = RecordStore.openRecordStore(storeName, false);
			try {
				rs.setRecord(1,dbRec,0,dbRec.length);
			} finally {
				rs.closeRecordStore();
			}
		}
		catch (RecordStoreException e) {
			throw new IOException(e.getMessage());
		}
		dirty = false;
		dbRec = null;
		Runtime.getRuntime().gc();
	}

	/**
	 * Indexes outside 0 to 5 are ignored, and dirty is set only when the bit changes.
	 */
	public void setFlag(int i, boolean flag) {
		int n = flags;
		if (i <= 5 && i >= 0) {
			if (flag) {
				flags |= (1 << i);
			}
			else {
				flags &= ~(1 << i);    
			}
		}
		if (n!=flags) dirty = true;
	}

	public boolean getFlag(int i) {
                if (i > 5 || i < 0) {
                    return false;
                }
                return (flags & (1 << i)) != 0;
	}

	/**
	 * Insertion step over a descending table: scores not above the new one shift down a cell, so
	 * ties rank the new entry first; e.g. 50,30,10 plus 30 gives 50,30,30 with 10 in the spare
	 * cell. Every call sets dirty.
	 */
	public void insertTop(String name, int score) {
		int i = topCount-1;
		while (i >= 0) {
			if (score < topScores[i]) break;
			else topScores[i+1] = topScores[i];
			topNames[i+1] = topNames[i];
			i--;
		}
		topScores[i+1] = score;
		topNames[i+1] = name;
		if (i<topCount) dirty = true;
	}

	/**
	 * Lowest kept score, 0 while cells are unfilled.
	 */
	public int getLastScore() {
		return topScores[topCount-1];
	}

	/**
	 * Only index 6 is stored; dirty is set when value differs from getSetting, which reports -1
	 * for other indexes.
	 */
	public void setSetting(int index, int value) {
		if (getSetting(index) != value) dirty = true;

		switch (index) {
		case 6:
                    lastScore = value;
                    break;
                default:
                    return;
                }
	}

	public int getSetting(int index) {
		switch (index) {
		case 6:
                    return lastScore;
                default:
                    return -1;
                }
	}

	public String getTopName(int index) {
		return topNames[index];
	}

	public int getTopScore(int index) {
		return topScores[index];
	}
}
