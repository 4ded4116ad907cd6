import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The game screen and its thread: loads the sound bank and the sprite sheets, then repaints the
 * sheets' animations.
 */
public final class GameCanvas extends Canvas implements Runnable {
   public static SoundPlayer soundPlayer;
   public static boolean soundsEnabled = true;
   public static int variant;
   public static int paletteSet;
   /**
    * Seeded from GloftRF08.RF18_API_seed, so two runs with the same seed get the same sequence of
    * random values.
    */
   private static final Random random = new Random(GloftRF08.RF18_API_seed);
   private int step;

   public GameCanvas() {
      // The game draws the whole 130x130 screen itself.
      this.setFullScreenMode(true);
   }

   /**
    * Reads 4 bytes, low byte first.
    */
   public static int readInt(byte[] data, int offset) {
      // The & 255 stops sign extension of each byte. For example, bytes 0x01, 0x02, 0x00, 0x00
      // give 0x0201 = 513. A last byte of 0x80 or more gives a negative result.
      return (data[offset] & 255) | (data[offset + 1] & 255) << 8 | (data[offset + 2] & 255) << 16 | (data[offset + 3] & 255) << 24;
   }

   /**
    * Fills buffer from the resource until the buffer is full or the resource ends.
    */
   public static void loadBytes(String path, byte[] buffer) throws IOException {
      InputStream stream = path.getClass().getResourceAsStream(path);
      int read = 0;
      int count;
      // A read of 0 or -1 ends the loop. A resource shorter than the buffer leaves the rest of the
      // buffer unchanged.
      while(read < buffer.length && (count = stream.read(buffer, read, buffer.length - read)) > 0) {
         read += count;
      }

      stream.close();
   }

   /**
    * A random value from min to max, both included.
    */
   public static int randomInt(int min, int max) {
      // Needs max >= min, because nextInt rejects a bound of 0 or less. For example, randomInt(2,
      // 4) gives 2, 3 or 4.
      return min + random.nextInt(max - min + 1);
   }

   public final void run() {
      SoundPlayer.loadSounds();
      Sprite[] sheets = new Sprite[22];

      for(int type = 0; type < sheets.length; ++type) {
         sheets[type] = new Sprite();
         sheets[type].type = type;
         // Loads /0.bin through /21.bin.
         sheets[type].load("/" + type + ".bin");
      }

      sheets[1].buildColorImages();
      // Published only after every sheet is loaded, so paint draws nothing until then.
      Sprite.sprites = sheets;
      // soundPlayer must already be set before this thread runs.
      soundPlayer.requestTrack(0);

      // Ends once destroyApp has dropped this screen.
      while(GloftRF08.RF18_API_MainGameScreen == this) {
         ++this.step;
         this.repaint();

         try {
            Thread.sleep(100);
         } catch (InterruptedException e) {
         }
      }
   }

   protected final void paint(Graphics graphics) {
      graphics.setColor(0xffffff);
      graphics.fillRect(0, 0, 130, 130);
      Sprite[] sheets = Sprite.sprites;
      if(sheets == null) {
         return;
      }

      // A 5x5 grid of 26-pixel cells, one sheet to a cell.
      for(int i = 0; i < sheets.length; ++i) {
         // getStepCount(0) must not be 0. Sheet 7 lands at (57, 31). Only sheet 3 is drawn with
         // the variant.
         sheets[i].drawPart(graphics, 0, this.step % sheets[i].getStepCount(0), i % 5 * 26 + 5, i / 5 * 26 + 5, 0, i == 3?variant:0);
      }
   }

   protected final void hideNotify() {
      // Leaving the screen stops the music.
      soundPlayer.requestStop();
   }
}
