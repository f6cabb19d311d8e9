/*
 * Keeps a descending high-score table in memory, stores it as one record per entry, and draws it
 * centred on screen. The constructor loads the stored table, or falls back to six built-in entries
 * when loading fails or finds nothing. submitScore merges the current player's score, matching
 * names from the NameForm without regard to case, and keeps the table length unchanged; saveScores
 * must be called to make changes persistent. draw highlights the row whose name matches the
 * current player.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class HighScores {
	private Vector scores;
	private Font font;
	private int screenWidth;
	private int screenHeight;
	private NameForm nameForm;

	/**
	 * The six defaults are already in descending order, so the table starts sorted without going
	 * through insertSorted.
	 */
	private void resetScores(){
		scores.removeAllElements();
		scores.addElement(new ScoreEntry("Ace", 14400));
		scores.addElement(new ScoreEntry("Blaze", 10800));
		scores.addElement(new ScoreEntry("Comet", 7200));
		scores.addElement(new ScoreEntry("Dash", 3600));
		scores.addElement(new ScoreEntry("Echo", 2160));
		scores.addElement(new ScoreEntry("Flash", 432));
	}
	/**
	 * Each record holds a UTF name followed by an int score. Entries go through insertSorted, so
	 * the table is descending whatever order the store returns them in. Returns false if any step
	 * fails, even when some entries were loaded.
	 */
	private boolean loadScores(){
		RecordStore scoreStore = null;
		RecordEnumeration scoreEnum = null;
		
		boolean success = true;
		try {
			scoreStore = RecordStore.openRecordStore("sm.hsc", true);
		} catch (RecordStoreException ex) {
			System.out.println(ex);
			ex.printStackTrace();
			return(false);
		}	
		
		try {
			scoreEnum = scoreStore.enumerateRecords(null, null, false);
		} catch (javax.microedition.rms.RecordStoreException ex) {
			System.out.println(ex);
			ex.printStackTrace();
			success = false;
		}	
		
		scores.removeAllElements();
		
		try {
			while (scoreEnum.hasNextElement()){		
				int idx = scoreEnum.nextRecordId();
				ByteArrayInputStream istream = new ByteArrayInputStream(scoreStore.getRecord(idx));
				DataInputStream istream1 = new DataInputStream(istream);
				try {
					insertSorted(new ScoreEntry(istream1.readUTF(), istream1.readInt()));
				} catch (EOFException ex) {
					System.out.println(ex);
					ex.printStackTrace();
					success = false;
				}
			}							
			scoreEnum.destroy();
		} catch (RecordStoreException ex) {
			System.out.println(ex);
			ex.printStackTrace();
			success = false;
		} catch (IOException ex) {
			System.out.println(ex);
			ex.printStackTrace();
			success = false;
		}	
		
		try {
			scoreStore.closeRecordStore();
		} catch (RecordStoreException ex) {
			System.out.println(ex);
			ex.printStackTrace();
			success = false;
		}
		return(success);
	}
	/**
	 * Deletes every existing record first, then writes one record per entry in table order,
	 * reusing one buffer that is reset after each successful add.
	 */
	public final void saveScores(){
		RecordStore scoreStore = null;
		RecordEnumeration scoreEnum = null;
		ByteArrayOutputStream ostream = new ByteArrayOutputStream();
		DataOutputStream ostream1 = new DataOutputStream(ostream);
		
		try {
			scoreStore = RecordStore.openRecordStore("sm.hsc", true);
		} catch (RecordStoreException ex) {
			System.out.println(ex);
			ex.printStackTrace();
			return;
		}	
		
		try {
			scoreEnum = scoreStore.enumerateRecords(null, null, false);
		} catch (RecordStoreException ex) {
			System.out.println(ex);
			ex.printStackTrace();
		}	
		
		try {
			while (scoreEnum.hasNextElement()){		
				int idx = scoreEnum.nextRecordId();
				try {
					scoreStore.deleteRecord(idx);
				} catch (RecordStoreException ex) {
					System.out.println(ex);
					ex.printStackTrace();
				}
			}							
			scoreEnum.destroy();
		} catch (RecordStoreException ex) {
			System.out.println(ex);
			ex.printStackTrace();
		}	
		
		for(int i = 0; i < size(); i++){
			ScoreEntry entry = (ScoreEntry)scores.elementAt(i);
			try {
				ostream1.writeUTF(entry.name);
				ostream1.writeInt(entry.score);
				ostream1.flush();
			} catch (IOException ex) {
				System.out.println(ex);
				ex.printStackTrace();
			}	
			byte scoreRecord[] = ostream.toByteArray();
			try {
				scoreStore.addRecord(scoreRecord, 0, scoreRecord.length);
				ostream.reset();
			} catch (RecordStoreException ex) {
				System.out.println(ex);
				ex.printStackTrace();
			}	
		}
		try {
			scoreStore.closeRecordStore();
		} catch (RecordStoreException ex) {
			System.out.println(ex);
			ex.printStackTrace();
		}
	}
	private int size(){
		return(scores.size());
	}
	public HighScores(NameForm nameForm, int screenWidth, int screenHeight, Font font) {
		this.nameForm = nameForm;
		this.font = font;
		this.screenWidth = screenWidth;
		this.screenHeight = screenHeight;
		scores = new Vector();
		boolean success = loadScores();
		// An empty store loads successfully but leaves no entries, so the size check also covers
		// the first run.
		if((success == false) || size() <= 0)
			resetScores();
	}
	/**
	 * A player who is already listed is replaced only by a higher score, keeping one row per name.
	 * Otherwise the score must beat the last row; it is inserted and the last row dropped. For
	 * example, six rows ending in 432 and a new score of 500 give seven rows, then 432 is removed.
	 * This branch needs at least one row.
	 */
	public final void submitScore(int score){
		int idx;
		ScoreEntry scr1 = new ScoreEntry(nameForm.getPlayerName(), score);
		if((idx = indexOfPlayer()) != -1){
			ScoreEntry scr2 = (ScoreEntry)scores.elementAt(idx);
			if(scr1.score > scr2.score){
				scores.removeElementAt(idx);
				insertSorted(scr1);
			}
		} else {
			scr1 = (ScoreEntry)scores.elementAt(size() - 1);
			if(score > scr1.score){
				ScoreEntry scr2 = new ScoreEntry(nameForm.getPlayerName(), score);
				insertSorted(scr2);
				scores.removeElementAt(size() - 1);
			}
		}
	}
	/**
	 * Inserts before the first entry with a strictly lower score, or appends when none is lower,
	 * so equal scores go after existing ones: inserting 10800 into 14400, 10800, 7200 puts it at
	 * index 2.
	 */
	private void insertSorted(ScoreEntry elem){
		Enumeration e = scores.elements();
		ScoreEntry scr;
		while(e.hasMoreElements()){
			scr = (ScoreEntry)e.nextElement();
			if(scr.score < elem.score){
				scores.insertElementAt(elem, scores.indexOf(scr));
				return;
			}
		}
		scores.addElement(elem);
	}
	/**
	 * Returns the first index whose name equals the current player name, ignoring case, or -1 when
	 * there is none.
	 */
	public final int indexOfPlayer(){
		ScoreEntry scr;
		String s1 = nameForm.getPlayerName().toUpperCase();
		for(int i = 0; i < size(); i++){
			scr = (ScoreEntry)scores.elementAt(i);
			if(s1.compareTo(scr.name.toUpperCase()) == 0) return(i);
		}
		return(-1);
	}
	public final void draw(Graphics g){
		ScoreEntry scr;
		int y;
		int x;
		int x1;
		int r;
		int gr;
		int b;
		String hst = Strings.get(2);
		// Reserves rows for the entries plus the title and a blank line, with 3-pixel gaps. Six
		// entries give 8 rows and 7 gaps, which is 8*h + 21 pixels, and this block is centred
		// vertically.
		int totalHeight = (size() + 2) * font.getHeight() + ((size() + 2) - 1) * 3;
		y = (screenHeight - totalHeight) / 2;
		g.setFont(font);
		x = (screenWidth - font.stringWidth(hst)) / 2;
		g.setColor(64, 64, 64);
		// Each string is drawn twice, dark grey first and then in its own colour one pixel right
		// and down, giving a drop shadow.
		g.drawString(hst, x, y, Graphics.TOP | Graphics.LEFT);
		g.setColor(255, 255, 255);
		g.drawString(hst, x + 1, y + 1, Graphics.TOP | Graphics.LEFT);
		y = y + font.getHeight() + font.getHeight() + 3;
		String playerName = nameForm.getPlayerName();
		// Names start at x and scores are right-aligned to x1; both are fixed by the width of a
		// sample row, so the block stays centred whatever the actual names are.
		x = (screenWidth - font.stringWidth("Sample Name   999999")) / 2;
		x1 = x + font.stringWidth("Sample Name   999999");
		String pn = playerName.toUpperCase();
		for(int i = 0; i < size(); i++){
			scr = (ScoreEntry)scores.elementAt(i);
			if(pn.compareTo(scr.name.toUpperCase()) == 0){
				r = 255;
				gr = 255;
				b = 255;
			} else {
				r = 200;
				gr = 200;
				b = 200;
			}
			g.setColor(64, 64, 64);
			g.drawString(scr.name, x, y, Graphics.TOP | Graphics.LEFT);
			g.setColor(r, gr, b);
			g.drawString(scr.name, x + 1, y +1, Graphics.TOP | Graphics.LEFT);
			hst = Integer.toString(scr.score);
			g.setColor(64, 64, 64);
			g.drawString(hst, x1 - font.stringWidth(hst), y, Graphics.TOP | Graphics.LEFT);
			g.setColor(r, gr, b);
			g.drawString(hst, x1 - font.stringWidth(hst) + 1, y + 1, Graphics.TOP | Graphics.LEFT);
			y = y + font.getHeight() + 3;
		}
	}
}
