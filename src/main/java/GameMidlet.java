/*
 * Platform entry point: builds the Game with this MIDlet, keeps a static instance, and turns pause
 * and destroy into Game flags.
 */
import javax.microedition.midlet.MIDlet;

public class GameMidlet extends MIDlet 
{
	private Game g;
	public static GameMidlet instance;

	public GameMidlet()
	{
		instance = this;
		g = new Game(this);	
	}
	
	public void startApp()
	{
	}
	
	public void pauseApp()
	{
		if (g != null) {
			Game.paused = true;
		}
	}
	
	public void destroyApp(boolean unconditional)
	{
		Game.running = false;
	}
}
