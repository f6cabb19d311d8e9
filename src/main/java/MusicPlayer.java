/*
 * Wraps one MIDI player loaded from a resource. play loads and prefetches a track at volume level
 * 40 without starting it, start runs it once or looping, stop halts it and close releases it.
 * Calling play with the name already loaded does nothing and returns true.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class MusicPlayer {
	private Player player = null;
	private String currentName = "xxx";
	private boolean playing;
	public MusicPlayer(){
		player = null;
		currentName = "xxx";
		playing = false;
	}
	public final boolean play(String name){
		if(currentName.compareTo(name) == 0) return(true);
		currentName = name;
		try {
			stop();
			close();
			// Any failure in creating or preparing the player is caught below, which closes it and
			// returns false with no player left.
			player = Manager.createPlayer(getClass().getResourceAsStream(name), "audio/midi");
			if(player != null) {
				player.realize();
				VolumeControl vc = (VolumeControl)player.getControl("VolumeControl");
				if(vc != null){
					vc.setLevel(40);
					player.prefetch();
				}
			}
		} catch(Exception ex) {
			if(player != null) player.close();
			player = null;
			return(false);
		}
		return(true);
	}
	public final void close(){
		if(player != null){
			playing = false;
			player.close();
			player = null;
		}
	}
	public final void stop(){
		try {
			if(player != null){
				player.stop();
				playing = false;
			}
		} catch(MediaException ex) {
		}
	}
	public final void start(boolean infinite){
		// Ignored while playing. stop and close clear the flag; a track that has played to its end
		// is no longer started, so it starts again.
		if(playing && player.getState() == Player.STARTED) return;
		try {
			if(player != null){
				if(infinite)
					player.setLoopCount(-1); // "forever"
				else 
					player.setLoopCount(1);
				player.start();
				playing = true;
			}
		} catch(MediaException ex) {
		}
	}
}
