/*
 * Form that asks for the player name in a field of at most 11 characters. On OK the typed text
 * becomes the name, or "Player" when blank, and the GameScreen is told to show its main menu
 * before it becomes the current display. Until OK is first pressed, getPlayerName returns
 * "Player".
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public final class NameForm extends Form implements CommandListener {
	private String playerName;
	private Command okCommand;
	private Display display;
	private GameScreen next;
	private TextField nameField;
	public NameForm(Display display, GameScreen next) {
		super(Strings.get(2));
		this.display = display;
		this.next = next;
		setCommandListener(this);
		
		playerName = "Player";
		nameField = new TextField(Strings.get(24) + ":", "", 11, TextField.ANY);
		append(nameField);
		clearField();
		okCommand = new Command(Strings.get(25), Command.OK, 1);
		addCommand(okCommand);
	}
	/**
	 * Only the OK command is handled; other commands are ignored.
	 */
	public final void commandAction(Command cmd, Displayable dsp) {
		if(cmd == okCommand){
			readName();
			next.showMainMenu();
			display.setCurrent(next);
		}
	}
	private void clearField(){
		nameField.setString("");
	}
	private void readName(){
		playerName = nameField.getString();
		if(playerName.length() == 0)
			playerName = "Player";
	}
	public final String getPlayerName(){
		return(playerName);
	}
}
