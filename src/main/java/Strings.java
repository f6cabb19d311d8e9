/**
 * Supplies the game's user-facing text by index from a fixed table; get always reads the first
 * row, so the second row is never returned.
 */
public final class Strings {
	/**
	 * Two rows of 39 entries each, indices 0 to 38, in the same order. They differ only in the
	 * help text at index 38, which has blank lines between paragraphs in the first row and single
	 * line breaks in the second. Callers use, for example, 2 for "High scores", 4 for "How to
	 * play", 24 for "Enter your name" and 25 for "OK".
	 */
	private static final String[][] table = {
		{"Resume", "New game", "High scores", "Game controls", "How to play", "Credits", "Quit", "Loading, please wait...", "Presents", "Level", "No More Matches", "The End", "Level Completed", "Time is up", "Press 5 to Start", "Controls", "Keys", "Actions", "Move up", "move down", "Move left", "Move right", "Select", "Menu", "Enter your name", "OK", "Actions", "Score", "That tile is not free", "Pause", "Paused", "Music On", 
		"Music Off", "Sound On", "Sound Off", "Back", "Start", "Continue",
		"Stack Match 2 is a very addictive puzzle game. The objective " +
	    "of the game is to remove as many tiles as possible and as quickly " +
	    "as possible. Be careful! More levels, faster the timer will " +
	    "tick down.\n\nPlay Stack Match by clicking on pairs of matching " +
	    "free tiles. A tile is free if it can slide to the left or to the " +
	    "right without pushing another tile.\n\nThe cursor shape also " +
	    "indicates whether the tile is free or not. When you see two free " +
	    "tiles that match, click on one of them, then click on the other. " +
	    "They will be removed.\n\nThere are some tiles that don't look the same, " +
	    "but will match each other anyway: The zodiac tiles match each " +
	    "other, and the death sign tiles match each other."}, 
		{"Resume", "New game", "High scores", "Game controls", "How to play", "Credits", "Quit", 
		"Loading, please wait...", "Presents", "Level", "No More Matches", "The End", "Level Completed", "Time is up", "Press 5 to Start", "Controls", "Keys", "Actions", "Move up", "move down", "Move left", "Move right", "Select", "Menu", "Enter your name", "OK", "Actions", "Score", "That tile is not free", "Pause", "Paused",
		"Music On", "Music Off", "Sound On", "Sound Off", "Back", "Start", "Continue", 
		"Stack Match 2 is a very addictive puzzle game. The objective " +
		"of the game is to remove as many tiles as possible and as quickly " +
		"as possible. Be careful! More levels, faster the timer will " +
		"tick down.\nPlay Stack Match by clicking on pairs of matching " +
		"free tiles. A tile is free if it can slide to the left or to the " +
		"right without pushing another tile.\nThe cursor shape also " +
		"indicates whether the tile is free or not. When you see two free " +
		"tiles that match, click on one of them, then click on the other. " +
		"They will be removed.\nThere are some tiles that don't look the same, " +
	    "but will match each other anyway: The zodiac tiles match each " +
	    "other, and the death sign tiles match each other."}
	};
	/**
	 * The private constructor keeps the class from being instantiated; it only offers the static
	 * lookup.
	 */
	private Strings() {
	}
	/**
	 * There is no bounds check: an index outside 0 to 38 throws ArrayIndexOutOfBoundsException.
	 */
	public static String get(int idx){
		return(table[0][idx]); // no lang support now
	}
}
