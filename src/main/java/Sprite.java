/*
 * Loads a sprite resource into per-frame sizes, part tables, animation tables, palettes and
 * run-length pixel data, then draws animation steps by following an animation to a frameInfo
 * entry, to a list of parts, to one layer each. Callers go through drawPart or drawWithFlags,
 * which set the clip and the palette, into drawFrame, drawParts, drawPartAt and drawLayer.
 * drawLayer draws a prebuilt Image for the current palette when one exists and otherwise decodes
 * into the shared pixelBuffer. The first sprite parsed with frames fills the static
 * paletteTemplates, and buildPalette mixes its rows into the paletteCache slots that types 0 and 1
 * draw with.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite {
   public static Sprite[] sprites;
   /**
    * Shared decode target for every sprite. decodePixels returns this array itself, so a result is
    * only valid until the next decode, and a frame's width times height must fit in 3750 entries.
    */
   public static int[] pixelBuffer = new int[3750];
   public int type;
   public int frameCount;
   public byte[] widths;
   public byte[] heights;
   public byte[] partCounts;
   public short[] partOffsets;
   public byte[] partData;
   public byte[] stepCounts;
   public short[] frameStarts;
   public byte[] frameInfo;
   /**
    * Per-sprite palettes, one row per palette index; types 0 and 1 draw with paletteCache or
    * colorImages instead.
    */
   public int[][] palettes;
   public int paletteCount;
   /**
    * Palette index used by drawLayer. Callers may set bit 0x80 as a one-shot flag, which drawParts
    * reads and clears.
    */
   public int currentPalette;
   public boolean hasAlpha;
   public short codecKey;
   public int indexMask;
   public int indexShift;
   public byte[] pixelData;
   public int[] pixelOffsets;
   /**
    * Images indexed by palette slot and then by frame, filled by buildImages. A null entry makes
    * drawLayer decode the frame on the fly.
    */
   public Image[][] cachedImages;
   public static int[][] paletteTemplates;
   /**
    * Composed palettes indexed by slot; buildPalette writes only entries 0 to 31 of a slot.
    */
   private static int[][] paletteCache = new int[50][44];
   /**
    * The first frameCount entries are built with palette slot 2 and the rest with slot 3; for type
    * 1 sprites, drawLayer picks the first half when currentPalette is 2.
    */
   public static Image[] colorImages;

   /**
    * Drops every table and the cached images so they can be collected; drawing this sprite
    * afterwards would reach null arrays.
    */
   public final void release() {
      this.widths = null;
      this.heights = null;
      this.partCounts = null;
      this.partOffsets = null;
      this.partData = null;
      this.stepCounts = null;
      this.frameStarts = null;
      this.frameInfo = null;
      if(this.palettes != null) {
         for(int i = 0; i < this.palettes.length; ++i) {
            this.palettes[i] = null;
         }

         this.palettes = null;
      }

      this.cachedImages = null;
      this.clearPixelData();
   }

   private boolean isNormalType() {
      return this.type != 14 && this.type != 13 && this.type != 7 && this.type != 8 && this.type != 9;
   }

   /**
    * The resource starts with a 4-byte big-endian length followed by that many bytes of sprite
    * data.
    */
   public final void load(String path) {
      try {
         DataInputStream stream = new DataInputStream(path.getClass().getResourceAsStream(path));
         byte[] data = new byte[stream.readInt()];
         stream.readFully(data);
         stream.close();
         this.parseData(data, 0);
         // Types 15 and 16 get no further work. Type 0 builds the fixed palette slots, types 2, 4
         // and 5 turn frames into images and free the pixel data, and the remaining normal types
         // keep the data for decoding at draw time.
         if(this.type < 15 || this.type >= 17) {
            if(this.type == 0) {
               initPaletteTable();
            } else if(this.type != 1 && this.isNormalType()) {
               // Loading a type 3 sprite while GameCanvas.variant is 4 replaces that value with
               // GameCanvas.randomInt(0, 3).
               if(this.type == 3 && GameCanvas.variant == 4) {
                  GameCanvas.variant = GameCanvas.randomInt(0, 3);
               }

               if(this.type == 2) {
                  // Type 2 builds images for palette slots 0 to 3, so its data must declare at
                  // least four palettes.
                  this.buildImages(0, 0, -1, -1);
                  this.buildImages(1, 0, -1, -1);
                  this.buildImages(2, 0, -1, -1);
                  this.buildImages(3, 0, -1, -1);
                  this.clearPixelData();
               } else if(this.type == 5 || this.type == 4) {
                  this.buildImages(0, 0, -1, -1);
                  this.clearPixelData();
               }
            }
         }

      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   /**
    * Multi-byte values here are little-endian, low byte first. Each table is a 16-bit count
    * followed by its entries. Any exception ends parsing silently, leaving the remaining fields
    * unset.
    */
   private void parseData(byte[] data, int offset) {
      try {
         System.gc();
         // Skips a 6-byte header that this parser does not use.
         offset += 2 + 2 + 1 + 1;
         // For example, bytes 0x2C and 0x01 give 44 + 256 = 300 frames.
         this.frameCount = (data[offset++] & 255) + ((data[offset++] & 255) << 8);
         if(this.frameCount > 0) {
            this.widths = new byte[this.frameCount];
            this.heights = new byte[this.frameCount];

            for(int i = 0; i < this.frameCount; ++i) {
               this.widths[i] = data[offset++];
               this.heights[i] = data[offset++];
            }
         }

         int partDataCount;
         if((partDataCount = (data[offset++] & 255) + ((data[offset++] & 255) << 8)) > 0) {
            // Four bytes per entry; drawPartAt reads them as layer low byte, x offset, y offset
            // and attributes.
            this.partData = new byte[partDataCount << 2];
            System.arraycopy(data, offset, this.partData, 0, this.partData.length);
            offset += this.partData.length;
         }

         int partCount;
         if((partCount = (data[offset++] & 255) + ((data[offset++] & 255) << 8)) > 0) {
            this.partCounts = new byte[partCount];
            this.partOffsets = new short[partCount];

            for(int i = 0; i < partCount; ++i) {
               this.partCounts[i] = data[offset++];
               this.partOffsets[i] = (short)((data[offset++] & 255) + ((data[offset++] & 255) << 8));
            }
         }

         int frameInfoCount;
         if((frameInfoCount = (data[offset++] & 255) + ((data[offset++] & 255) << 8)) > 0) {
            // Five bytes per entry; drawFrame reads bytes 0, 2, 3 and 4 as part low byte, x
            // offset, y offset and flags with the part's high bits.
            this.frameInfo = new byte[frameInfoCount * 5];
            System.arraycopy(data, offset, this.frameInfo, 0, this.frameInfo.length);
            offset += this.frameInfo.length;
         }

         int frameEntryCount;
         if((frameEntryCount = (data[offset++] & 255) + ((data[offset++] & 255) << 8)) > 0) {
            this.stepCounts = new byte[frameEntryCount];
            this.frameStarts = new short[frameEntryCount];

            for(int i = 0; i < frameEntryCount; ++i) {
               this.stepCounts[i] = data[offset++];
               this.frameStarts[i] = (short)((data[offset++] & 255) + ((data[offset++] & 255) << 8));
            }
         }

         // A sprite without frames stops here, with no palette or pixel data.
         if(this.frameCount <= 0) {
            System.gc();
            return;
         }

         ++offset;
         ++offset;
         this.paletteCount = data[offset++] & 255;
         int colorCount = data[offset++] & 255;

         // Only a parse that finds paletteTemplates null fills it, and any color whose alpha byte
         // is not 0xFF is stored as 0, fully transparent. Later type 1 sprites skip their palette
         // bytes. Other types keep their own palettes and set hasAlpha when any color is not fully
         // opaque.
         if(paletteTemplates == null) {
            paletteTemplates = new int[this.paletteCount][colorCount];

            for(int p = 0; p < this.paletteCount; ++p) {
               this.hasAlpha = true;

               for(int c = 0; c < colorCount; ++c) {
                  // Four bytes 0x10, 0x20, 0x30, 0xFF assemble to 0xFF302010.
                  int color = (data[offset++] & 255) + ((data[offset++] & 255) << 8) + ((data[offset++] & 255) << 16) + ((data[offset++] & 255) << 24);
                  if((color & ~0xffffff) != 0xff000000) {
                     color = 0;
                  }

                  paletteTemplates[p][c] = color;
               }
            }
         } else if(this.type == 1) {
            offset += this.paletteCount * colorCount * 4;
         } else {
            this.palettes = new int[this.paletteCount][];

            for(int p = 0; p < this.paletteCount; ++p) {
               this.palettes[p] = new int[colorCount];

               for(int c = 0; c < colorCount; ++c) {
                  int color = (data[offset++] & 255) + ((data[offset++] & 255) << 8) + ((data[offset++] & 255) << 16) + ((data[offset++] & 255) << 24);
                  if((color & ~0xffffff) != 0xff000000) {
                     this.hasAlpha = true;
                  }

                  this.palettes[p][c] = color;
               }
            }
         }

         this.codecKey = (short)((data[offset++] & 255) + ((data[offset++] & 255) << 8));
         // bits needed to index the palette
         int remainingBits = colorCount - 1;
         this.indexMask = 1;

         for(this.indexShift = 0; remainingBits != 0; ++this.indexShift) {
            remainingBits >>= 1;
            this.indexMask <<= 1;
         }

         // For 32 colors, remainingBits 31 is shifted out in five steps, so indexShift is 5 and
         // indexMask is 31. The low five bits of a packed byte then pick the color, and the higher
         // bits hold the run length.
         this.indexMask -= 1;
         // The first pass only sums the 16-bit size prefixes, to size one array and record each
         // frame's start. The second pass copies the bodies and drops the prefixes. Sizes 10 and 6
         // give offsets 0 and 10 and a 16-byte array.
         if(this.frameCount > 0) {
            this.pixelOffsets = new int[this.frameCount];
            int totalSize = 0;
            int scan = offset;

            int size;
            for(int i = 0; i < this.frameCount; ++i) {
               size = (data[scan++] & 255) + ((data[scan++] & 255) << 8);
               this.pixelOffsets[i] = totalSize;
               scan += size;
               totalSize += size;
            }

            this.pixelData = new byte[totalSize];

            for(int i = 0; i < this.frameCount; ++i) {
               size = (data[offset++] & 255) + ((data[offset++] & 255) << 8);
               System.arraycopy(data, offset, this.pixelData, this.pixelOffsets[i], size);
               offset += size;
            }
         }

         System.gc();
      } catch (Exception e) {
      }
   }

   private void clearPixelData() {
      this.pixelData = null;
      this.pixelOffsets = null;
      System.gc();
   }

   /**
    * Turns frames firstFrame to lastFrame (-1 means the last frame) into images for one palette
    * slot. A non-negative sourcePalette shares the Image objects already built for that slot
    * instead of decoding. Otherwise each frame is decoded unflipped with that slot's colors, and
    * alpha processing is requested only when some pixel is not fully opaque. Frames of zero width
    * or height are left null.
    */
   private void buildImages(int palette, int firstFrame, int lastFrame, int sourcePalette) {
      if(this.frameCount == 0) {
         return;
      }

      if(lastFrame == -1) {
         lastFrame = this.frameCount - 1;
      }

      if(this.cachedImages == null) {
         this.cachedImages = new Image[this.paletteCount][];
      }

      if(this.cachedImages[palette] == null) {
         this.cachedImages[palette] = new Image[this.frameCount];
      }

      if(sourcePalette >= 0) {
         for(int frame = firstFrame; frame <= lastFrame; ++frame) {
            this.cachedImages[palette][frame] = this.cachedImages[sourcePalette][frame];
         }
      } else {
         int savedPalette = this.currentPalette;
         // decodePixels is handed palettes[currentPalette], so the slot is switched for the loop
         // and restored afterwards.
         this.currentPalette = palette;
         System.gc();

         for(int frame = firstFrame; frame <= lastFrame; ++frame) {
            int width = this.widths[frame] & 255;
            int height = this.heights[frame] & 255;
            int[] pixels;
            if(width > 0 && height > 0 && (pixels = this.decodePixels(frame, 0, this.palettes[this.currentPalette])) != null) {
               boolean transparent = false;
               int pixelCount = width * height;

               for(int i = 0; i < pixelCount; ++i) {
                  if((pixels[i] & ~0xffffff) != 0xff000000) {
                     transparent = true;
                     break;
                  }
               }

               this.cachedImages[palette][frame] = Image.createRGBImage(pixels, width, height, transparent);
            }
         }

         System.gc();
         this.currentPalette = savedPalette;
      }

      System.gc();
   }

   public final int getStepCount(int animation) {
      return this.stepCounts[animation] & 255;
   }

   public final void drawFrame(Graphics graphics, int animation, int step, int x, int y, int flags, int offsetX, int offsetY) {
      // Entries are 5 bytes each, so an animation starting at entry 12 reads step 2 from byte 70.
      int entry = (this.frameStarts[animation] + step) * 5;
      // The part index takes 8 bits from byte 0 and two more from the top bits of byte 4: byte 4 =
      // 0xC0 with byte 0 = 5 gives 768 + 5 = 773.
      int part = (this.frameInfo[entry] & 255) | (this.frameInfo[entry + 4] & 192) << 2;
      int shiftX;
      // The entry's x and y offsets are added when that axis is flipped and subtracted otherwise,
      // so the step mirrors about the anchor point.
      if((flags & 1) != 0) {
         shiftX = offsetX + this.frameInfo[entry + 2];
      } else {
         shiftX = offsetX - this.frameInfo[entry + 2];
      }

      int shiftY;
      if((flags & 2) != 0) {
         shiftY = offsetY + this.frameInfo[entry + 3];
      } else {
         shiftY = offsetY - this.frameInfo[entry + 3];
      }

      // The low four bits of byte 4 are XORed into the caller's flags, so a flip stored in the
      // entry cancels a flip requested by the caller.
      this.drawParts(graphics, part, x - shiftX, y - shiftY, flags ^ this.frameInfo[entry + 4] & 15, shiftX, shiftY);
   }

   public final void drawParts(Graphics graphics, int part, int x, int y, int flags, int offsetX, int offsetY) {
      int count = this.partCounts[part] & 255;
      // the high bit of the palette index requests skipping parts with id 101
      boolean skipMarked = (this.currentPalette & 0x80) != 0;
      // Clearing the bit leaves a usable palette index for drawLayer. The skip itself applies only
      // to type 1 sprites.
      this.currentPalette &= ~0x80;

      for(int i = 0; i < count; ++i) {
         // (offset + i) is shifted by 2 because each part entry takes 4 bytes.
         if(!skipMarked || this.type != 1 || (this.partData[this.partOffsets[part] + i << 2] & 255) != 101) {
            this.drawPartAt(graphics, part, i, x, y, flags, offsetX, offsetY);
         }
      }

   }

   private void drawPartAt(Graphics graphics, int part, int index, int x, int y, int flags, int offsetX, int offsetY) {
      int entry = this.partOffsets[part] + index << 2;
      int attributes = this.partData[entry + 3] & 255;
      // As in drawFrame, the top two bits of the attributes byte extend the layer index past 255.
      int layer = (this.partData[entry] & 255) | (attributes & 192) << 2;
      int drawX;
      if((flags & 1) != 0) {
         drawX = x - this.partData[entry + 1];
      } else {
         drawX = x + this.partData[entry + 1];
      }

      int drawY;
      if((flags & 2) != 0) {
         drawY = y - this.partData[entry + 2];
      } else {
         drawY = y + this.partData[entry + 2];
      }

      // On a flipped axis the offset is mirrored and the layer's size subtracted, so the far edge
      // lands where the near edge would: x 50, offset 4 and width 10 give 50 - 4 - 10 = 36.
      if((flags & 1) != 0) {
         drawX -= this.widths[layer] & 255;
      }

      if((flags & 2) != 0) {
         drawY -= this.heights[layer] & 255;
      }

      // The low four attribute bits flip this part on its own, on top of the flags passed in.
      this.drawLayer(graphics, layer, drawX, drawY, flags ^ attributes & 15);
   }

   public final void drawLayer(Graphics graphics, int frame, int x, int y, int flags) {
      Image image = null;
      int width = this.widths[frame] & 255;
      int height = this.heights[frame] & 255;
      if(width > 0 && height > 0) {
         // Layers lying wholly outside the 130-pixel area set by drawWithFlags and drawPart are
         // culled before any decoding.
         if(x + width < 0 || x >= 130) {
            return;
         }

         if(y + height < 0 || y >= 130) {
            return;
         }

         int[] pixels;
         if(this.type != 0 && this.type != 1) {
            if(this.cachedImages != null && this.cachedImages[this.currentPalette] != null) {
               image = this.cachedImages[this.currentPalette][frame];
            }

            if(image == null) {
               // With no cached image the flip is done by decodePixels, and a null result (freed
               // data or no palette) skips the layer.
               if((pixels = this.decodePixels(frame, flags, this.palettes[this.currentPalette])) == null) {
                  return;
               }

               drawPixels(graphics, pixels, 0, width, x, y, width, height, this.hasAlpha);
            } else {
               int imageWidth = image.getWidth();
               int imageHeight = image.getHeight();
               // drawRegion transforms 2, 1 and 3 are the MIDP mirror, mirror-rotate-180 and
               // rotate-180, which flip horizontally, vertically or both; anchor 0 is read as
               // top-left.
               if((flags & 1) != 0) {
                  if((flags & 2) != 0) {
                     graphics.drawRegion(image, 0, 0, imageWidth, imageHeight, 3, x, y, 0);
                  } else {
                     graphics.drawRegion(image, 0, 0, imageWidth, imageHeight, 2, x, y, 0);
                  }
               } else if((flags & 2) != 0) {
                  graphics.drawRegion(image, 0, 0, imageWidth, imageHeight, 1, x, y, 0);
               } else {
                  graphics.drawRegion(image, 0, 0, imageWidth, imageHeight, 0, x, y, 0);
               }
            }
         } else if(this.type == 1) {
            graphics.drawRegion(colorImages[frame + (this.currentPalette == 2?0:this.frameCount)], 0, 0, width, height, flagsToIndex((flags & 1) != 0, (flags & 2) != 0), x, y, 0);
         } else {
            // Type 0 decodes with the composed slot from paletteCache, always with alpha.
            pixels = this.decodePixels(frame, flags, paletteCache[this.currentPalette]);
            drawPixels(graphics, pixels, 0, width, x, y, width, height, true);
         }

      }
   }

   /**
    * Clips the block to the 0–129 area by moving the start offset: x = -3 advances the offset by 3
    * and trims the width by 3, and y = -2 advances it by two scan lines.
    */
   private static void drawPixels(Graphics graphics, int[] pixels, int offset, int scanLength, int x, int y, int width, int height, boolean alpha) {
      if(x < 0) {
         offset -= x;
         width += x;
         x = 0;
      }

      if(y < 0) {
         offset -= y * scanLength;
         height += y;
         y = 0;
      }

      if(x + width >= 130) {
         width = 130 - x;
      }

      if(y + height >= 130) {
         height = 130 - y;
      }

      if(width > 0 && height > 0) {
         graphics.drawRGB(pixels, offset, scanLength, x, y, width, height, alpha);
      }

   }

   /**
    * Returns null when the pixel data was freed or no palette is given, so callers skip the draw.
    * Only codec key 25840 is decoded; with any other key the buffer is returned as it stands.
    */
   private int[] decodePixels(int frame, int flags, int[] palette) {
      if(this.pixelData == null) {
         return null;
      } else if(this.pixelOffsets == null) {
         return null;
      } else {
         int width = this.widths[frame] & 255;
         int height = this.heights[frame] & 255;
         int[] buffer = pixelBuffer;
         if(palette == null) {
            return null;
         } else {
            byte[] source = this.pixelData;
            int read = this.pixelOffsets[frame];
            int position = 0;
            int remaining = width * height;
            // run-length encoded: low bits pick the color, high bits the repeat count
            if(this.codecKey == 25840) {
               if((flags & 1) == 0) {
                  while(position < remaining) {
                     int packed = source[read++] & 255;
                     int color = palette[packed & this.indexMask];
                     // run-- >= 0 writes run + 1 pixels. With indexShift 5, byte 0x43 gives color
                     // index 3 repeated 3 times.
                     int run = packed >> this.indexShift;

                     while(run-- >= 0) {
                        buffer[position++] = color;
                     }
                  }
               } else {
                  // horizontally mirrored: fill each row from right to left
                  int column = width;

                  while(remaining > 0) {
                     int packed = source[read++] & 255;
                     int color = palette[packed & this.indexMask];
                     int run = packed >> this.indexShift;
                     // The remaining count decides when to stop, because position only advances a
                     // whole row at a time here.
                     remaining -= run + 1;

                     while(run-- >= 0) {
                        --column;
                        buffer[position + column] = color;
                        // When the column reaches 0 the row is full, so position moves down one
                        // row and column returns to the right edge; with width 4, a run of 4 fills
                        // columns 3, 2, 1, 0.
                        if(column <= 0) {
                           column = width;
                           position += width;
                        }
                     }
                  }
               }

               // vertically mirrored: swap the rows top to bottom
               if((flags & 2) != 0) {
                  // top and bottom meet in the middle, so an odd middle row stays where it is.
                  for(int top = 0, bottom = (height - 1) * width; top < bottom; top += width, bottom -= width) {
                     for(int column = 0; column < width; ++column) {
                        int color = buffer[top + column];
                        buffer[top + column] = buffer[bottom + column];
                        buffer[bottom + column] = color;
                     }
                  }
               }
            }

            return buffer;
         }
      }
   }

   /**
    * Every call here takes the mixing branch of buildPalette, so paletteTemplates needs at least
    * 21 rows.
    */
   private static void initPaletteTable() {
      buildPalette(0, 19, 0, 0, 0, 0, 0, false, true, 0, 0);
      buildPalette(1, 19, 4, 4, 4, 4, 0, false, true, 4, 0);
      buildPalette(2, 6, 6, 6, 6, 6, 6, false, false, -1, 0);
      buildPalette(3, 6, 6, 6, 6, 6, 6, false, false, -1, 0);
      buildPalette(4, 20, 20, 20, 20, 20, 20, false, false, -1, 0);
      buildPalette(5, 20, 20, 20, 20, 20, 20, false, false, -1, 0);
   }

   /**
    * Builds a palette slot by copying fixed index ranges from template rows. baseSource -1 gives
    * opaque black with index 31 transparent. -2 starts fully transparent and copies indices 2–9,
    * 21–23 and 24–29. -3 gives opaque gray 0xFF555555 with index 31 transparent. Any other value
    * mixes ranges from the named source rows.
    */
   public static void buildPalette(int slot, int baseSource, int source1to4, int source5to8, int source9to11, int source16to19, int source12to14, boolean swapHighlight, boolean useExtraSource, int source24to25, int source15) {
      if(baseSource == -1) {
         for(int i = 0; i < 32; ++i) {
            paletteCache[slot][i] = 0xff000000;
         }

         paletteCache[slot][31] = 0;
      } else if(baseSource == -2) {
         for(int i = 0; i < 32; ++i) {
            paletteCache[slot][i] = 0;
         }

         System.arraycopy(paletteTemplates[source1to4], 2, paletteCache[slot], 2, 8);
         System.arraycopy(paletteTemplates[source9to11], 21, paletteCache[slot], 21, 3);
         System.arraycopy(paletteTemplates[source5to8], 24, paletteCache[slot], 24, 6);
      } else if(baseSource == -3) {
         for(int i = 0; i < 32; ++i) {
            paletteCache[slot][i] = 0xff555555;
         }

         paletteCache[slot][31] = 0;
      } else {
         paletteCache[slot][23] = paletteTemplates[source15][23];
         paletteCache[slot][20] = paletteTemplates[source15][20];
         paletteCache[slot][22] = paletteTemplates[source15][22];
         System.arraycopy(paletteTemplates[source16to19], 16, paletteCache[slot], 16, 4);
         System.arraycopy(paletteTemplates[source12to14], 12, paletteCache[slot], 12, 3);
         paletteCache[slot][15] = paletteTemplates[source15][15];
         paletteCache[slot][31] = paletteTemplates[baseSource][31];
         System.arraycopy(paletteTemplates[source1to4], 1, paletteCache[slot], 1, 4);
         System.arraycopy(paletteTemplates[source9to11], 9, paletteCache[slot], 9, 3);
         System.arraycopy(paletteTemplates[source5to8], 5, paletteCache[slot], 5, 4);
         // swapHighlight takes 29 and 30 from source12to14 indices 14 and 13; otherwise 30 repeats
         // the base row's index 31 and 29 takes source1to4 index 4.
         if(swapHighlight) {
            paletteCache[slot][29] = paletteTemplates[source12to14][14];
            paletteCache[slot][30] = paletteTemplates[source12to14][13];
         } else {
            paletteCache[slot][30] = paletteTemplates[baseSource][31];
            paletteCache[slot][29] = paletteTemplates[source1to4][4];
         }

         // Indices 24–25 come from source24to25 when it is non-negative, else from source1to4
         // indices 3–4. With useExtraSource, index 28 follows the same choice and 26–27 come from
         // source1to4 indices 2–3; without it, 26–28 come from source16to19 indices 17–19.
         if(useExtraSource) {
            if(source24to25 >= 0) {
               paletteCache[slot][28] = paletteTemplates[source24to25][28];
               System.arraycopy(paletteTemplates[source24to25], 24, paletteCache[slot], 24, 2);
            } else {
               paletteCache[slot][28] = paletteTemplates[source1to4][4];
               System.arraycopy(paletteTemplates[source1to4], 3, paletteCache[slot], 24, 2);
            }

            System.arraycopy(paletteTemplates[source1to4], 2, paletteCache[slot], 26, 2);
         } else {
            System.arraycopy(paletteTemplates[source16to19], 17, paletteCache[slot], 26, 3);
            if(source24to25 >= 0) {
               System.arraycopy(paletteTemplates[source24to25], 24, paletteCache[slot], 24, 2);
            } else {
               System.arraycopy(paletteTemplates[source1to4], 3, paletteCache[slot], 24, 2);
            }
         }

         // This runs after the copies above, so indices 21–23 always come from row 3 +
         // GameCanvas.paletteSet, replacing the 22 and 23 taken from source15.
         System.arraycopy(paletteTemplates[3 + GameCanvas.paletteSet], 21, paletteCache[slot], 21, 3);
         if(slot == 2 || slot == 3) {
            paletteCache[slot][0] = paletteTemplates[6][0];
         }

         paletteCache[slot][0] = paletteTemplates[source16to19][0];
      }
   }

   /**
    * Gives the same MIDP transform numbers that drawLayer chooses: none 0, vertical 1, horizontal
    * 2, both 3.
    */
   public static int flagsToIndex(boolean flipX, boolean flipY) {
      return flipX?(flipY?3:2):(flipY?1:0);
   }

   /**
    * Draws one part list directly, without the animation table. palette is applied only for types
    * 0–3 and 17–21, and for those it may carry the 0x80 bit that drawParts reads; other types keep
    * their current palette.
    */
   public final void drawWithFlags(Graphics graphics, int x, int y, boolean flipX, boolean flipY, int part, int palette) {
      graphics.setClip(0, 0, 130, 130);
      if(this.type == 0 || this.type == 1 || this.type == 2 || this.type == 3 || this.type >= 17 && this.type <= 21) {
         this.currentPalette = palette;
      }

      this.drawParts(graphics, part, x, y, (flipX?1:0) | (flipY?2:0), 0, 0);
   }

   /**
    * Uses the same clip and palette rule as drawWithFlags, but goes through the animation table
    * via drawFrame with no extra offset.
    */
   public final void drawPart(Graphics graphics, int animation, int step, int x, int y, int flags, int palette) {
      graphics.setClip(0, 0, 130, 130);
      if(this.type == 0 || this.type == 1 || this.type == 2 || this.type == 3 || this.type >= 17 && this.type <= 21) {
         this.currentPalette = palette;
      }

      this.drawFrame(graphics, animation, step, x, y, flags, 0, 0);
   }

   /**
    * Prebuilds every frame with palette slots 2 and 3 into the static colorImages that type 1
    * drawing uses, then frees the pixel data. It needs pixelData still present and both
    * paletteCache slots already composed.
    */
   public final void buildColorImages() {
      colorImages = new Image[this.frameCount * 2];

      for(int frame = this.frameCount - 1; frame >= 0; --frame) {
         int width = this.widths[frame] & 255;
         int height = this.heights[frame] & 255;
         colorImages[frame] = Image.createRGBImage(this.decodePixels(frame, 0, paletteCache[2]), width, height, true);
         colorImages[frame + this.frameCount] = Image.createRGBImage(this.decodePixels(frame, 0, paletteCache[3]), width, height, true);
      }

      this.clearPixelData();
   }
}
