/*
 * MIDlet entry point that builds the game canvas in its constructor and makes it the current
 * screen on start; commandAction ends the application when the exit command arrives.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public class Motris extends MIDlet implements CommandListener {

	private Command exitCommand;
	private Display display;
	private Displayable grd =null;
	public Motris(){
		// The canvas starts its falling-piece thread inside its own constructor, so the game runs
		// before startApp shows it.
		grd = new MotrisGrid(this);
		display =Display.getDisplay(this);
	}
	public void startApp(){
		display.setCurrent(grd);
		
	}

	public void pauseApp(){
	}

	public void destroyApp(boolean unconditional){
	}

	public void commandAction(Command c, Displayable s){
		if(c == exitCommand){
			destroyApp(false);
			notifyDestroyed();
		}
	}
}
