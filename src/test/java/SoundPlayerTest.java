/*
 * Drives the sound thread directly, with no game screen. One thread and one loaded bank serve
 * every test in the class. Each request is followed by polling until the thread has consumed it,
 * and the test then checks the current track and the Player object. currentTrack carries over
 * between tests, so each test first plays a track of its own.
 */
import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;

import javax.microedition.media.Player;

import org.junit.Test;
import org.junit.runner.RunWith;

import static org.junit.Assert.*;

@RunWith(HostRunner.class)
public final class SoundPlayerTest {
   /**
    * Built once when the class loads; GameCanvas.soundPlayer is set too, so code that reaches the
    * player through GameCanvas finds this one.
    */
   private static final SoundPlayer SOUND = start();

   private static SoundPlayer start() {
      SoundPlayer.loadSounds();
      GameCanvas.soundPlayer = new SoundPlayer();
      GameCanvas.soundPlayer.start();
      return GameCanvas.soundPlayer;
   }

   // Waits until the sound thread has handled every request.
   private static void handled() throws Exception {
      Field pending = SoundPlayer.class.getDeclaredField("pendingTrack");
      Field stop = SoundPlayer.class.getDeclaredField("stopRequested");
      pending.setAccessible(true);
      stop.setAccessible(true);
      // A request is pending while pendingTrack is not -1 or stopRequested is set; the loop has no
      // time limit, so a request that is never consumed hangs the test.
      while(pending.getInt(null) != -1 || stop.getBoolean(null)) {
         Thread.sleep(10);
      }
   }

   private static void play(int track) throws Exception {
      SOUND.requestTrack(track);
      handled();
   }

   @Test
   public void bankHoldsEightClipsAndSlotEight() {
      assertEquals(9, SoundPlayer.sounds.length);
      for(int i = 0; i < 9; ++i) {
         byte[] head = new byte[4];
         SoundPlayer.sounds[i].read(head, 0, 4);
         // reset moves the stream back to its start, undoing the 4-byte peek before playback.
         SoundPlayer.sounds[i].reset();
         // Every clip starts with the MIDI header.
         assertEquals("MThd", new String(head));
      }

      assertEquals(5717, SoundPlayer.sounds[8].available());
   }

   @Test
   public void requestedTrackPlaysUntilStopped() throws Exception {
      play(4);
      assertEquals(4, SoundPlayer.currentTrack);
      assertEquals(Player.STARTED, SoundPlayer.player.getState());
      SOUND.requestStop();
      handled();
      assertEquals(-1, SoundPlayer.currentTrack);
   }

   @Test
   public void equivalentTrackIsNotRestarted() throws Exception {
      play(3);
      Player playing = SoundPlayer.player;
      // Requesting the playing track again keeps the same Player.
      play(3);
      assertSame(playing, SoundPlayer.player);
      play(8);
      // Switching to 8 closes the old Player.
      assertEquals(Player.CLOSED, playing.getState());
      playing = SoundPlayer.player;
      // Track 1 counts as equivalent to a playing 8, so nothing is replaced.
      play(1);
      assertSame(playing, SoundPlayer.player);
      assertEquals(8, SoundPlayer.currentTrack);
   }

   @Test
   public void soundOffOutOfRangeAndMissingClipsAreIgnored() throws Exception {
      play(5);
      GameCanvas.soundsEnabled = false;
      // Each of these requests is ignored: one with sound off, one out of range (9) and one for a
      // null clip, so track 5 keeps playing.
      play(6);
      GameCanvas.soundsEnabled = true;
      play(9);
      ByteArrayInputStream clip = SoundPlayer.sounds[7];
      SoundPlayer.sounds[7] = null;
      play(7);
      // The clip and soundsEnabled are restored because later tests share these statics.
      SoundPlayer.sounds[7] = clip;
      assertEquals(5, SoundPlayer.currentTrack);
   }
}
