/*
 * Keeps the game's saved progress, level, score and sound and music flags in one record of a
 * record store. The constructor first applies defaults, then tries load; if load reports any
 * failure, createRecord appends a fresh record holding the current field values and remembers its
 * id. save later overwrites that same record by id, so it relies on load or createRecord having
 * set recordId first. Every method opens the store, does its work and closes it again, so no store
 * handle is kept between calls.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Holds the game settings, stored as a single record in the record store "sm.cfg". Record layout:
 * byte progressSaved, int level, int score, boolean soundOn, boolean musicOn, which is
 * 1+4+4+1+1 = 11 bytes.
 */
public final class GameSettings {
	private String fileName;
	/**
	 * Id of the record that save overwrites; load sets it to the last record it read, and
	 * createRecord sets it to the id the new record receives.
	 */
	private int recordId;
	public byte progressSaved = 0;
	public int level = 1;
	public int score = 0;
	public boolean soundOn = false , musicOn = false;
	public GameSettings(){
		// Defaults are applied before load so that a missing or empty store still leaves usable
		// values, and these values are what createRecord writes.
		resetDefaults();
		fileName = "sm.cfg";
		if(!load())
			createRecord();
	}
	private void resetDefaults(){
		progressSaved = 0;
		level = 1;
		score = 0;
		soundOn = false; musicOn = true;
	}
	/**
	 * Returns true only when the store opens, holds at least one record, and every read and the
	 * close succeed. With several records, each is read in turn, so the last one enumerated
	 * decides the fields and recordId.
	 */
	private boolean load(){
		RecordStore settingsStore = null;
		RecordEnumeration settingsEnum = null;
		
		boolean success = true;
		int numSettingsRecords = 0;
		try {
			settingsStore = RecordStore.openRecordStore(fileName, true);
		} catch (RecordStoreException ex) {
			System.out.println(ex);
			ex.printStackTrace();
			return(false);
		}	
		try {
			numSettingsRecords = settingsStore.getNumRecords();
		} catch (RecordStoreException ex) {
			System.out.println(ex);
			ex.printStackTrace();
			success = false;
		}	
		if(numSettingsRecords > 0){	
			try {
				settingsEnum = settingsStore.enumerateRecords(null, null, false);
			} catch (javax.microedition.rms.RecordStoreException ex) {
				System.out.println(ex);
				ex.printStackTrace();
				success = false;
			}	
			
			try {
				while (settingsEnum.hasNextElement()){		
					int idx = settingsEnum.nextRecordId();
					ByteArrayInputStream istream = new ByteArrayInputStream(settingsStore.getRecord(idx));
					DataInputStream istream1 = new DataInputStream(istream);
					try {
						recordId = idx;
						// The read order must match the write order in save and createRecord; a
						// short record throws EOFException midway, leaving the earlier fields
						// already replaced.
						progressSaved = istream1.readByte();
						level = istream1.readInt();
						score = istream1.readInt();
						soundOn = istream1.readBoolean();
						musicOn = istream1.readBoolean();
					} catch (EOFException ex) {
						System.out.println(ex);
						ex.printStackTrace();
						success = false;
					}
				}							
				settingsEnum.destroy();
			} catch (RecordStoreException ex) {
				System.out.println(ex);
				ex.printStackTrace();
				success = false;
			} catch (IOException ex) {
				System.out.println(ex);
				ex.printStackTrace();
				success = false;
			}	
		}
		else
			success = false;
		
		try {
			// The store was opened above, so it is closed on every path past that point, even
			// after read failures.
			settingsStore.closeRecordStore();
		} catch (RecordStoreException ex) {
			System.out.println(ex);
			ex.printStackTrace();
			success = false;
		}
		return(success);
	}
	public final void save(){
		RecordStore settingsStore = null;
		ByteArrayOutputStream ostream;
		ostream = new ByteArrayOutputStream();
		DataOutputStream ostream1 = new DataOutputStream(ostream);
		
		try {
			settingsStore = RecordStore.openRecordStore(fileName, true);
		} catch (RecordStoreException ex) {
			System.out.println(ex);
			ex.printStackTrace();
			return;
		}	
		
		try {
			ostream1.writeByte(progressSaved);
			ostream1.writeInt(level);
			ostream1.writeInt(score);
			ostream1.writeBoolean(soundOn);
			ostream1.writeBoolean(musicOn);
			ostream1.flush();
		} catch (IOException ex) {
			System.out.println(ex);
			ex.printStackTrace();
		}	
		byte settingsRecord[] = ostream.toByteArray();
		try {
			// setRecord replaces the whole record, so all fields are rewritten each time rather
			// than patched.
			settingsStore.setRecord(recordId, settingsRecord, 0, settingsRecord.length);
			ostream.reset();
		} catch (RecordStoreException ex) {
			System.out.println(ex);
			ex.printStackTrace();
		}	
		try {
			settingsStore.closeRecordStore();
		} catch (RecordStoreException ex) {
			System.out.println(ex);
			ex.printStackTrace();
		}
	}
	private void createRecord(){
		RecordStore settingsStore = null;
		ByteArrayOutputStream ostream;
		ostream = new ByteArrayOutputStream();
		DataOutputStream ostream1 = new DataOutputStream(ostream);
		
		try {
			settingsStore = RecordStore.openRecordStore(fileName, true);
		} catch (RecordStoreException ex) {
			System.out.println(ex);
			ex.printStackTrace();
			return;
		}	
		
		try {
			int settingsId = 0;
			try {
				// Asking for the next id before addRecord makes recordId equal the id that
				// addRecord assigns; if this call fails, recordId becomes 0.
				settingsId = settingsStore.getNextRecordID();
			} catch (RecordStoreException ex) {
				System.out.println(ex);
				ex.printStackTrace();
			}	
			recordId = settingsId;
			ostream1.writeByte(progressSaved);
			ostream1.writeInt(level);
			ostream1.writeInt(score);
			ostream1.writeBoolean(soundOn);
			ostream1.writeBoolean(musicOn);
			ostream1.flush();
		} catch (IOException ex) {
			System.out.println(ex);
			ex.printStackTrace();
		}	
		byte settingsRecord[] = ostream.toByteArray();
		try {
			settingsStore.addRecord(settingsRecord, 0, settingsRecord.length);
			ostream.reset();
		} catch (RecordStoreException ex) {
			System.out.println(ex);
			ex.printStackTrace();
		}	
		try {
			settingsStore.closeRecordStore();
		} catch (RecordStoreException ex) {
			System.out.println(ex);
			ex.printStackTrace();
		}
	}
}
