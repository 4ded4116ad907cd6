/*
 * Entry point for the application: the first startApp creates the game canvas, shows it and runs
 * it on its own thread, and also starts the shared sound thread once. pauseApp only reports the
 * paused state, and destroyApp clears the display and drops the canvas reference.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GloftRF08 extends MIDlet {
   public static long RF18_API_seed;
   public static GloftRF08 RF18_API_MidletInstance;
   public static GameCanvas RF18_API_MainGameScreen;

   public GloftRF08() {
      RF18_API_MidletInstance = this;
      ++RF18_API_seed;
   }

   public final void startApp() {
      if(RF18_API_MainGameScreen == null) {
         RF18_API_MainGameScreen = new GameCanvas();
         Display.getDisplay(this).setCurrent(RF18_API_MainGameScreen);
         (new Thread(RF18_API_MainGameScreen)).start();
      }

      // The sound thread runs for good, so a resume keeps the one already started.
      if(GameCanvas.soundPlayer == null) {
         GameCanvas.soundPlayer = new SoundPlayer();
         GameCanvas.soundPlayer.start();
      }
   }

   public final void pauseApp() {
      this.notifyPaused();
   }

   public final void destroyApp(boolean unconditional) {
      Display.getDisplay(this).setCurrent(null);
      this.notifyDestroyed();
      // Clearing the static reference lets a later startApp build and start a new canvas, because
      // startApp only creates one while this is null.
      RF18_API_MainGameScreen = null;
   }

   static {
      RF18_API_seed = 1161981756646125696L;
   }
}
