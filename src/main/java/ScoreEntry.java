/**
 * One line of the high-score list: a player's name and score.
 */
public final class ScoreEntry {
	public String name;
	public int score;
	public ScoreEntry(String name, int score){
		this.name = name;
		this.score = score;
	}
}
