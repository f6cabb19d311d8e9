import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet's state as the host drives it: whether startApp is a first start or a resume, and
 * whether the host has destroyed the MIDlet.
 */
public final class Lifecycle {
	private static MIDlet started = null;
	private static boolean destroyed = false;
	private Lifecycle(){
	}
	/**
	 * 0 for the first startApp of a MIDlet, 2 for each later one (a resume).
	 */
	public static int startState(MIDlet midlet){
		if(started == midlet) return(2);
		started = midlet;
		destroyed = false;
		return(0);
	}
	/**
	 * Records that the host is destroying the MIDlet. Never refuses: the game loop has already
	 * been stopped.
	 */
	public static boolean refuseDestroy(boolean unconditional){
		destroyed = true;
		return(false);
	}
	/**
	 * True once the host has destroyed the MIDlet, so it need not be told again.
	 */
	public static boolean exitHandled(){
		return(destroyed);
	}
}
