/*
 * Launches the game MIDlet through the headless emulator before each test, then checks its screen,
 * sound bank and sprite sheets, and how it behaves on pause and resume, when hidden and on exit.
 * Setup waits until the sound thread reports track 0. Teardown destroys the app only while the
 * screen field is still set, so the exit test is not destroyed twice.
 */
import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.Assert.*;

/**
 * Starts the MIDlet in the host; the host loads it in a class loader of its own, so its statics
 * are read through that loader.
 */
@RunWith(HostRunner.class)
public final class GloftRF08Test {
   private MIDlet midlet;
   private MIDletAccess access;

   /**
    * getField sees only public fields, so the private step counter is reached separately through
    * getDeclaredField.
    */
   private Object read(String className, String field) throws Exception {
      return this.midlet.getClass().getClassLoader().loadClass(className).getField(field).get(null);
   }

   private void awaitTrack(int track) throws Exception {
      // Polls up to 500 times at 10 ms, about five seconds; read returns an Object, so the boxed
      // track is compared with equals.
      for(int i = 0; i < 500 && !Integer.valueOf(track).equals(this.read("SoundPlayer", "currentTrack")); ++i) {
         Thread.sleep(10);
      }

      // Asserting after the loop makes a timeout fail with the track actually reported.
      assertEquals(track, this.read("SoundPlayer", "currentTrack"));
   }

   @Before
   public void start() throws Exception {
      Headless.main(new String[] {"GloftRF08"});
      this.midlet = MIDletBridge.getCurrentMIDlet();
      this.access = MIDletBridge.getMIDletAccess(this.midlet);
      // run requests track 0 only after Sprite.sprites is set, so reaching it means loading has
      // passed.
      this.awaitTrack(0);
   }

   @After
   public void exit() throws Exception {
      if(this.read("GloftRF08", "RF18_API_MainGameScreen") != null) {
         this.access.destroyApp(true);
      }
   }

   @Test
   public void startShowsScreenAndLoadsBankAndSheets() throws Exception {
      Object screen = this.read("GloftRF08", "RF18_API_MainGameScreen");
      assertSame(screen, Display.getDisplay(this.midlet).getCurrent());
      // Nine clips, 22 sheets, two colour images from sheet 1 and 21 palette templates.
      assertEquals(9, ((Object[])this.read("SoundPlayer", "sounds")).length);
      Object[] sheets = (Object[])this.read("Sprite", "sprites");
      assertEquals(22, sheets.length);
      assertEquals(2, ((Object[])this.read("Sprite", "colorImages")).length);
      assertEquals(21, ((Object[])this.read("Sprite", "paletteTemplates")).length);
      // run increments step every 100 ms, so after 300 ms it must have grown.
      Field step = screen.getClass().getDeclaredField("step");
      step.setAccessible(true);
      int first = step.getInt(screen);
      Thread.sleep(300);
      assertTrue(step.getInt(screen) > first);
   }

   @Test
   public void resumeKeepsScreenAndSoundThread() throws Exception {
      Object screen = this.read("GloftRF08", "RF18_API_MainGameScreen");
      // The sound player is itself a thread, so it is cast to Thread to check it is still alive
      // after pause and resume.
      Thread sound = (Thread)this.read("GameCanvas", "soundPlayer");
      this.access.pauseApp();
      this.access.startApp();
      assertSame(screen, this.read("GloftRF08", "RF18_API_MainGameScreen"));
      assertSame(sound, this.read("GameCanvas", "soundPlayer"));
      assertTrue(sound.isAlive());
   }

   @Test
   public void hiddenScreenStopsMusic() throws Exception {
      // Showing another screen hides the canvas, and its hideNotify requests a stop; -1 is the
      // track reported once stopped.
      Display.getDisplay(this.midlet).setCurrent(new Form(""));
      this.awaitTrack(-1);
   }

   @Test
   public void exitDropsScreen() throws Exception {
      // Clearing the screen field also ends run's loop, which runs only while the field is that
      // canvas.
      this.access.destroyApp(true);
      assertNull(this.read("GloftRF08", "RF18_API_MainGameScreen"));
   }
}
