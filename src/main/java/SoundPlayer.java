/*
 * Loads sound data from packed resources and plays it on a background thread. Other threads post a
 * track number or a stop request through the synchronized requestTrack and requestStop, which wake
 * the waiting run loop. The loop handles a pending track before a pending stop and then waits
 * again. All state is static, so every instance shares one player and one current track.
 * loadSounds must fill sounds before a track can play; until then the length check in playTrack
 * throws and the exception is printed.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public final class SoundPlayer extends Thread {
   public static ByteArrayInputStream[] sounds;
   public static Player player;
   public static int currentTrack = -1;
   private static int pendingTrack = -1;
   private static boolean stopRequested = false;

   /**
    * The resource holds a 4-byte entry count, then that many 4-byte offsets, then the sound bodies
    * back to back. Each body's size is the difference of two consecutive offsets, so offsets 0 and
    * 300 give a first sound of 300 bytes. A read failure is swallowed, and any entry not yet read
    * stays null, which playTrack then skips.
    */
   public static void loadSounds() {
      try {
         DataInputStream stream = new DataInputStream("/s.bin".getClass().getResourceAsStream("/s.bin"));
         byte[] header = new byte[4];
         stream.readFully(header);
         int entryCount = GameCanvas.readInt(header, 0);
         byte[] offsets = new byte[entryCount * 4];
         stream.readFully(offsets, 0, entryCount * 4);
         sounds = new ByteArrayInputStream[entryCount];

         for(int i = 0; i < entryCount - 1; ++i) {
            int size = GameCanvas.readInt(offsets, (i + 1) * 4) - GameCanvas.readInt(offsets, i * 4);
            byte[] soundData = new byte[size];
            stream.readFully(soundData, 0, size);
            sounds[i] = new ByteArrayInputStream(soundData);
         }

         stream.close();
         // Slot 8 is filled from a separate resource of fixed length rather than from the offset
         // table.
         byte[] extraSound = new byte[5717];
         GameCanvas.loadBytes("/mc.bin", extraSound);
         sounds[8] = new ByteArrayInputStream(extraSound);
      } catch (Exception e) {
      }

   }

   public final synchronized void run() {
      while(true) {
         if(pendingTrack != -1) {
            playTrack(pendingTrack);
            pendingTrack = -1;
         }

         if(stopRequested) {
            stopPlayer();
            stopRequested = false;
         }

         try {
            // wait releases the monitor. Because requestTrack and requestStop lock the same
            // object, this is the only point where they can get in, so a request made while a
            // track is starting blocks until then.
            this.wait();
         } catch (Exception e) {
         }
      }
   }

   public final synchronized void requestTrack(int track) {
      pendingTrack = track;
      this.notify();
   }

   public final synchronized void requestStop() {
      stopRequested = true;
      this.notify();
   }

   private static void playTrack(int track) {
      try {
         if(track >= 0 && track < sounds.length) {
            if(!GameCanvas.soundsEnabled) {
               return;
            }

            if(sounds[track] == null) {
               return;
            }

            // skip restarting when an equivalent track is already playing
            if((track != currentTrack && (track != 1 || currentTrack != 8) && (track != -1 && track != 0 || currentTrack != -1) && (track != -1 || currentTrack != 3 && currentTrack != 5 && currentTrack != 4)) || player == null || player.getState() != Player.STARTED) {
               sounds[track].reset();
               stopPlayer();
               player = Manager.createPlayer(sounds[track], track < 0?"audio/x-wav":"audio/midi");
               player.prefetch();
               // Track 2 loops 255 times in the listed GameData modes and 3 times otherwise; every
               // other track plays once.
               int loopCount = 1;
               if(track == 2) {
                  if(GameData.mode == 14 || GameData.mode == 11 || GameData.mode == 15 || GameData.mode == 12) {
                     loopCount = 255;
                  } else {
                     loopCount = 3;
                  }
               }

               player.setLoopCount(loopCount);
               player.start();
               currentTrack = track;
               return;
            }
         }

      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   private static void stopPlayer() {
      if(player != null) {
         try {
            player.stop();
         } catch (IllegalStateException e) {
         } catch (MediaException e) {
         }

         player.close();
         // Resetting currentTrack means the next request for the same track starts anew instead of
         // being treated as already playing.
         currentTrack = -1;
      }

   }
}
