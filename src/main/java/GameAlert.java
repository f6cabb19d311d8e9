/*
 * Shows a modal alert titled "How to play" whose body is the help text, left on screen until the
 * user dismisses it.
 */
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;

public final class GameAlert {
	private static String message = Strings.get(38);
	private GameAlert(){
	}
	public static void show(Display display){
		Alert alert = new Alert(Strings.get(4));
		alert.setTimeout(Alert.FOREVER);
		alert.setString(message);
		display.setCurrent(alert);
	}
}
