/**
 * Game state shared by the screen and the sound thread.
 */
public final class GameData {
   // The game mode; SoundPlayer loops track 2 longer in modes 11, 12, 14 and 15.
   public static int mode;
}
