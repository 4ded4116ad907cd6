/*
 * Loads the test sheet under several type numbers and draws into an off-screen image, checking
 * single pixels and counting the pixels that are not white. color() encodes palette and index, so
 * each pixel names the entry it came from. The last drawPart argument selects a palette slot
 * filled from the templates. Types decide what load keeps: prebuilt images, pixel data or
 * palettes.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.junit.runner.RunWith;

import static org.junit.Assert.*;

/**
 * Sheets of /t.bin: module 0 is 3x2, index 1 at its top left and index 2 elsewhere; animation 0
 * places it 3 right and 3 down of the anchor; animation 1 adds module 101 (index 4) at the anchor.
 * Colour c of palette p is 0xff000000 | p << 16 | c << 8 | 0x80, colour 31 not opaque.
 */
@RunWith(HostRunner.class)
public final class SpriteTest {
   /**
    * A new mutable Image starts white, so any pixel that is not white was drawn.
    */
   private static final int WHITE = 0xffffffff;
   // Loaded first, so its palettes become the templates.
   private static final Sprite TEMPLATES = sheet(0);
   /**
    * The image is wider than the 130-pixel screen, so pixels drawn past 130 would be counted.
    */
   private final Image screen = Image.createImage(140, 140);
   private final Graphics graphics = this.screen.getGraphics();

   private static Sprite sheet(int type) {
      Sprite sprite = new Sprite();
      sprite.type = type;
      sprite.load("/t.bin");
      return sprite;
   }

   /**
    * For example, color(4, 1) is 0xff040180.
    */
   private static int color(int palette, int index) {
      return 0xff000000 | palette << 16 | index << 8 | 0x80;
   }

   private int pixel(int x, int y) {
      int[] rgb = new int[1];
      this.screen.getRGB(rgb, 0, 1, x, y, 1, 1);
      return rgb[0];
   }

   private int drawnPixels() {
      int[] rgb = new int[140 * 140];
      this.screen.getRGB(rgb, 0, 140, 0, 0, 140, 140);
      int count = 0;
      for(int i = 0; i < rgb.length; ++i) {
         count += rgb[i] == WHITE ? 0 : 1;
      }

      return count;
   }

   @Test
   public void typeZeroSuppliesTemplatesAndSlots() {
      assertEquals(21, Sprite.paletteTemplates.length);
      assertEquals(color(20, 5), Sprite.paletteTemplates[20][5]);
      // Colour 31 is not opaque and becomes 0.
      assertEquals(0, Sprite.paletteTemplates[0][31]);
      // Slot 0 takes entries 1-4 from template 0, slot 1 from template 4, slot 4 from template 20.
      TEMPLATES.drawPart(this.graphics, 0, 0, 10, 20, 0, 0);
      // Anchor (10, 20) plus the 3, 3 offset puts index 1 at (13, 23) and index 2 just right of
      // it.
      assertEquals(color(0, 1), this.pixel(13, 23));
      assertEquals(color(0, 2), this.pixel(14, 23));
      TEMPLATES.drawPart(this.graphics, 0, 0, 10, 20, 0, 1);
      assertEquals(color(4, 1), this.pixel(13, 23));
      TEMPLATES.drawPart(this.graphics, 0, 0, 10, 20, 0, 4);
      assertEquals(color(20, 1), this.pixel(13, 23));
   }

   @Test
   public void loadPrebuildsImagesByType() {
      // Types 2 and 4 drop pixelData and keep images for one palette each; type 1 keeps pixels
      // without palettes; type 6 keeps pixels without cached images.
      Sprite two = sheet(2);
      assertNull(two.pixelData);
      assertNotNull(two.cachedImages[3]);
      assertNull(two.cachedImages[4]);
      Sprite four = sheet(4);
      assertNull(four.pixelData);
      assertNotNull(four.cachedImages[0]);
      assertNull(four.cachedImages[1]);
      Sprite one = sheet(1);
      assertNull(one.palettes);
      assertNotNull(one.pixelData);
      Sprite six = sheet(6);
      assertNull(six.cachedImages);
      assertNotNull(six.pixelData);
      // Type 2 draws from its images, mirrored by drawRegion.
      two.drawWithFlags(this.graphics, 10, 20, true, false, 0, 3);
      // Mirrored around the anchor, index 1 lands at 8 and index 2 further left at 6.
      assertEquals(color(3, 1), this.pixel(8, 22));
      assertEquals(color(3, 2), this.pixel(6, 22));
   }

   @Test
   public void typeThreeTurnsVariantFourIntoZeroToThree() {
      GameCanvas.variant = 4;
      sheet(3);
      // 4 is replaced with a random value, so only the range is checked.
      assertTrue(GameCanvas.variant >= 0 && GameCanvas.variant <= 3);
   }

   @Test
   public void drawPartPlacesModuleByAnimationStepAndMirrorsIt() {
      Sprite six = sheet(6);
      // Unmirrored, the module covers x 13 to 15 and y 23 to 24, six pixels.
      six.drawPart(this.graphics, 0, 0, 10, 20, 0, 0);
      assertEquals(color(0, 1), this.pixel(13, 23));
      assertEquals(color(0, 2), this.pixel(15, 24));
      assertEquals(6, this.drawnPixels());
      this.graphics.setColor(WHITE);
      // The image is cleared to white so the count covers only the mirrored draw.
      this.graphics.fillRect(0, 0, 140, 140);
      six.drawPart(this.graphics, 0, 0, 10, 20, 1, 0);
      // Mirrored, the module covers x 4 to 6, with index 1 now at its right end.
      assertEquals(color(0, 1), this.pixel(6, 23));
      assertEquals(color(0, 2), this.pixel(4, 23));
      assertEquals(6, this.drawnPixels());
   }

   @Test
   public void drawingIsClippedToTheScreen() {
      Sprite six = sheet(6);
      // At x 127 the module would start at 130, entirely off screen.
      six.drawPart(this.graphics, 0, 0, 127, 20, 0, 0);
      assertEquals(0, this.drawnPixels());
      six.drawPart(this.graphics, 0, 0, 125, 126, 0, 0);
      assertEquals(color(0, 1), this.pixel(128, 129));
      // At (125, 126) the module starts at (128, 129), so only 2 of its 6 pixels fit in the
      // 130x130 screen.
      assertEquals(2, this.drawnPixels());
   }

   @Test
   public void typeOneDrawsColourImagesAndHighBitSkipsId101() {
      Sprite one = sheet(1);
      one.buildColorImages();
      assertNull(one.pixelData);
      // Palette 0 draws through slot 3, whose entries 1-4 come from template 6.
      one.drawPart(this.graphics, 1, 0, 10, 20, 0, 0x80);
      assertEquals(color(6, 1), this.pixel(11, 22));
      assertEquals(WHITE, this.pixel(10, 20));
      one.drawPart(this.graphics, 1, 0, 10, 20, 0, 0);
      // Without the high bit, module 101 draws index 4 at the anchor.
      assertEquals(color(6, 4), this.pixel(10, 20));
   }

   @Test
   public void buildPaletteFills() {
      // As these checks expect, fill -1 gives opaque black, -2 with 5 copies template 5, and -3
      // gives grey 0x555555; index 2 is at (14, 23).
      Sprite.buildPalette(7, -1, 0, 0, 0, 0, 0, false, false, 0, 0);
      Sprite.buildPalette(8, -2, 5, 0, 0, 0, 0, false, false, 0, 0);
      Sprite.buildPalette(9, -3, 0, 0, 0, 0, 0, false, false, 0, 0);
      TEMPLATES.drawPart(this.graphics, 0, 0, 10, 20, 0, 7);
      assertEquals(0xff000000, this.pixel(14, 23));
      TEMPLATES.drawPart(this.graphics, 0, 0, 10, 20, 0, 8);
      assertEquals(color(5, 2), this.pixel(14, 23));
      TEMPLATES.drawPart(this.graphics, 0, 0, 10, 20, 0, 9);
      assertEquals(0xff555555, this.pixel(14, 23));
   }

   @Test
   public void releaseDropsData() {
      Sprite six = sheet(6);
      // release clears width, frame, palette and pixel arrays.
      six.release();
      assertNull(six.widths);
      assertNull(six.frameInfo);
      assertNull(six.palettes);
      assertNull(six.pixelData);
   }
}
