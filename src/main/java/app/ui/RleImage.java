/*
 * Stores a sprite as per-row lists of 16-bit run words, and builds, compacts, draws and expands
 * those rows. Rows come from a PacketBuffer in read, or are encoded from ARGB or indexed scanlines
 * by encodeRow and encodeIndexedRow. compactRows can then turn long stretches of empty rows into
 * row-skip markers. The seven drawing methods share one run walk and one clipping scheme, writing
 * RGB555 words into a caller's short[] buffer. They differ only in how a source pixel is combined
 * with the destination, through static lookup tables on RenderCanvas. decodeRow works the other
 * way, turning one row back into ARGB ints.
 */
package app.ui;

import app.util.ObjectList;
import app.util.PacketBuffer;
import java.awt.image.IndexColorModel;

/*
 * Sprite kept as run-length encoded rows of RGB555 pixels. Each run starts with a header
 * word: its top four bits give the kind of run (0x1000 opaque pixels, 0x2000 transparent gap,
 * 0x3000 skip of following rows, 0x4000 pixels each preceded by a 5-bit alpha) and its low
 * twelve bits the run length.
 */
public class RleImage extends Sprite {

   public static final boolean ANYING_MIRROR_ALPHA_FIXED = true;

   /**
    * Fills tiles with height rows, each read as a word count followed by that many words. The
    * words are stored as they come, with no check of their run headers, so each row must already
    * follow the run format that the drawing and decoding loops walk. The count is used directly as
    * an array size, so a negative count throws NegativeArraySizeException.
    */
   public void read(PacketBuffer src) {
      super.read(src);
      this.tiles = new short[this.height][];

      for(int y = 0; y < this.height; ++y) {
         int length = src.readShort();
         this.tiles[y] = new short[length];

         for(int k = 0; k < length; ++k) {
            this.tiles[y][k] = (short)src.readShort();
         }
      }

   }

   /**
    * Draws the clip rectangle (srcX, srcY, clipWidth, clipHeight) of the sprite into dest, a
    * row-major RGB555 buffer stride words wide, with source pixel (srcX, srcY) landing at (destX,
    * destY). Nothing is bounds-checked: the rectangle must lie inside the sprite and its image
    * inside dest. Gap pixels leave dest untouched. Stored colour words are used directly as table
    * indexes, so they must be non-negative.
    */
   public void blendRgb(short[] dest, int stride, int destX, int destY, int srcX, int srcY, int clipWidth, int clipHeight) {
      // A tint of 0 takes a plain path with no recolouring lookups. The code after the return is
      // the same walk, with each source pixel tinted first.
      if(this.tint == 0) {
         short[][] shade = RenderCanvas.shadeTable;
         // x is the source column reached in the current row, counted from the row's left edge
         // rather than from srcX. It restarts at 0 on every row because each row's runs start at
         // column 0.
         int x = 0;
         int y = srcY;
         int right = srcX + clipWidth;
         int bottom = srcY + clipHeight;

         while(y < bottom) {
            short[] row = this.tiles[y];
            // pos starts at the destination column for srcX and only moves for source columns at
            // or past srcX, which keeps pos equal to the row start plus x - srcX.
            int pos = stride * destY + destX;

            // Decoding of a row stops once x reaches right, so runs past the clip are never
            // walked. k indexes the row's words: the loop's ++k steps over a header, and each case
            // steps over that run's data.
            for(int k = 0; x < right && k < row.length; ++k) {
               int type = row[k] & '\uf000';
               int count = row[k] & 4095;
               switch(type) {
               case '\u1000':
                  // A run that starts left of srcX is drawn only from srcX on, and only if it
                  // reaches past srcX. Example: x = 2, count = 10, srcX = 5 and right = 8 give src
                  // = k + 4, past the header and three skipped pixels, and end = 8, so columns 5
                  // to 7 are copied.
                  if(x < srcX) {
                     if(x + count > srcX) {
                        int end = x + count;
                        if(end > right) {
                           end = right;
                        }

                        int src = k + 1 + srcX - x;
                        // short runs are copied by hand, longer ones with arraycopy
                        if(count <= 20) {
                           for(int col = srcX; col < end; ++col) {
                              dest[pos++] = row[src++];
                           }
                        } else {
                           // length is the clipped width, which can be less than count when the
                           // run crosses srcX or right.
                           int length = end - srcX;
                           System.arraycopy(row, src, dest, pos, length);
                           pos += length;
                        }
                     }
                  } else if(x >= srcX && x < right) {
                     int end = x + count;
                     if(end > right) {
                        end = right;
                     }

                     int src = k + 1;
                     if(count <= 20) {
                        for(int col = x; col < end; ++col) {
                           dest[pos++] = row[src++];
                        }
                     } else {
                        int length = end - x;
                        System.arraycopy(row, src, dest, pos, length);
                        pos += length;
                     }
                  }

                  // An opaque run carries count colour words after its header. k therefore skips
                  // all of them even when the run was clipped or not drawn at all, and x advances
                  // by the full run width.
                  k += count;
                  x += count;
                  break;
               // A gap writes nothing and only moves pos, by the part of it that lies at or past
               // srcX. Example: x = 2, count = 6, srcX = 5 moves pos by 3.
               case '\u2000':
                  if(x < srcX) {
                     if(x + count > srcX) {
                        pos += x + count - srcX;
                     }
                  } else {
                     pos += count;
                  }

                  x += count;
                  break;
               // Row-skip marker: y and destY jump by count here and by one more at the end of the
               // row. A marker of count c on row y therefore resumes at row y + c + 1. The jump
               // may pass bottom, which ends the drawing.
               case '\u3000':
                  y += count;
                  destY += count;
                  break;
               // A translucent run stores two words per pixel, alpha then colour, so the offset of
               // the first drawn pixel is doubled. With x = 2 and srcX = 5, src = k + (3 << 1) + 1
               // = k + 7, the alpha word of the run's fourth pixel.
               case '\u4000':
                  if(x < srcX) {
                     if(x + count > srcX) {
                        int col = srcX;
                        int end = x + count;
                        if(end > right) {
                           end = right;
                        }

                        int src = k + (srcX - x << 1) + 1;
                        while(col < end) {
                           short alpha = row[src++];
                           // The two shadeTable columns used, 31 - alpha for the destination and
                           // alpha for the source, always add up to 31. The two looked-up values
                           // are combined by addition rather than OR.
                           dest[pos] = (short)(shade[dest[pos]][31 - alpha] + shade[row[src++]][alpha]);
                           ++col;
                           ++pos;
                        }
                     }
                  } else if(x >= srcX && x < right) {
                     int col = x;
                     int end = x + count;
                     if(end > right) {
                        end = right;
                     }

                     int src = k + 1;
                     while(col < end) {
                        short alpha = row[src++];
                        dest[pos] = (short)(shade[dest[pos]][31 - alpha] + shade[row[src++]][alpha]);
                        ++col;
                        ++pos;
                     }
                  }

                  // Skips the 2 * count data words of the alpha-and-colour pairs.
                  k += count << 1;
                  x += count;
                  break;
               default:
                  break;
               }
            }

            // At the end of each row, destY follows y one-for-one so source and destination rows
            // stay aligned, including after skip markers.
            ++y;
            x = 0;
            ++destY;
         }

         // Without this return the untinted draw would fall through and be drawn again by the
         // tinted loop below.
         return;
      }

      short[][] shade = RenderCanvas.shadeTable;
      short[][] darkRed = RenderCanvas.darkRed;
      short[][] darkGreen = RenderCanvas.darkGreen;
      short[][] darkBlue = RenderCanvas.darkBlue;
      int x = 0;
      int y = srcY;
      int right = srcX + clipWidth;
      int bottom = srcY + clipHeight;
      // The tint is read as 0xRRGGBB, with each 8-bit channel cut to its top five bits. For
      // 0xFF8000 this gives red 31, green 16 and blue 0, which become the column indexes into
      // darkRed, darkGreen and darkBlue.
      int red = this.tint >> 19 & 31;
      int green = this.tint >> 11 & 31;
      int blue = this.tint >> 3 & 31;

      while(y < bottom) {
         short[] row = this.tiles[y];
         int pos = stride * destY + destX;

         // Same walk and clipping as the untinted loop above; only the per-pixel work differs.
         for(int k = 0; x < right && k < row.length; ++k) {
            int type = row[k] & '\uf000';
            int count = row[k] & 4095;
            switch(type) {
            case '\u1000':
               if(x < srcX) {
                  if(x + count > srcX) {
                     int end = x + count;
                     if(end > right) {
                        end = right;
                     }

                     int src = k + 1 + srcX - x;
                     for(int col = srcX; col < end; ++col) {
                        short pixel = row[src++];
                        // Each channel's part comes from its own dark table, at that pixel's row
                        // and at the tint level for that channel. The three parts are ORed into
                        // one RGB555 word.
                        dest[pos++] = (short)(darkRed[pixel][red] | darkGreen[pixel][green] | darkBlue[pixel][blue]);
                     }
                  }
               } else if(x >= srcX && x < right) {
                  int end = x + count;
                  if(end > right) {
                     end = right;
                  }

                  int src = k + 1;
                  for(int col = x; col < end; ++col) {
                     short pixel = row[src++];
                     dest[pos++] = (short)(darkRed[pixel][red] | darkGreen[pixel][green] | darkBlue[pixel][blue]);
                  }
               }

               k += count;
               x += count;
               break;
            case '\u2000':
               if(x < srcX) {
                  if(x + count > srcX) {
                     pos += x + count - srcX;
                  }
               } else {
                  pos += count;
               }

               x += count;
               break;
            case '\u3000':
               y += count;
               destY += count;
               break;
            case '\u4000':
               if(x < srcX) {
                  if(x + count > srcX) {
                     int col = srcX;
                     int end = x + count;
                     if(end > right) {
                        end = right;
                     }

                     int src = k + (srcX - x << 1) + 1;
                     while(col < end) {
                        short alpha = row[src++];
                        short pixel = row[src++];
                        short tinted = (short)(darkRed[pixel][red] | darkGreen[pixel][green] | darkBlue[pixel][blue]);
                        // The source is tinted before the alpha mix, so the destination's share of
                        // the blend is never tinted.
                        dest[pos] = (short)(shade[dest[pos]][31 - alpha] + shade[tinted][alpha]);
                        ++col;
                        ++pos;
                     }
                  }
               } else if(x >= srcX && x < right) {
                  int col = x;
                  int end = x + count;
                  if(end > right) {
                     end = right;
                  }

                  int src = k + 1;
                  while(col < end) {
                     short alpha = row[src++];
                     short pixel = row[src++];
                     short tinted = (short)(darkRed[pixel][red] | darkGreen[pixel][green] | darkBlue[pixel][blue]);
                     dest[pos] = (short)(shade[dest[pos]][31 - alpha] + shade[tinted][alpha]);
                     ++col;
                     ++pos;
                  }
               }

               k += count << 1;
               x += count;
               break;
            default:
               break;
            }
         }

         ++y;
         x = 0;
         ++destY;
      }
   }

   /**
    * Draws with the same walk and clipping as blendRgb, but every written pixel goes through
    * brightRed, brightGreen and brightBlue, using one shared level as the column for all three.
    * level is used directly as that column index.
    */
   public void compositeTinted(short[] dest, int stride, int destX, int destY, int srcX, int srcY, int clipWidth, int clipHeight, int level) {
      short[][] shade = RenderCanvas.shadeTable;
      short[][] red = RenderCanvas.brightRed;
      short[][] green = RenderCanvas.brightGreen;
      short[][] blue = RenderCanvas.brightBlue;
      int x = 0;
      int y = srcY;
      int right = srcX + clipWidth;
      int bottom = srcY + clipHeight;

      while(y < bottom) {
         short[] row = this.tiles[y];
         int pos = stride * destY + destX;

         for(int k = 0; x < right && k < row.length; ++k) {
            int type = row[k] & '\uf000';
            int count = row[k] & 4095;
            switch(type) {
            case '\u1000':
               if(x < srcX) {
                  if(x + count > srcX) {
                     int col = srcX;
                     int end = x + count;
                     if(end > right) {
                        end = right;
                     }

                     int src = k + 1 + srcX - x;
                     for(; col < end; ++col) {
                        short pixel = row[src++];
                        // An opaque source pixel is looked up in the bright tables on its own, so
                        // the old destination value plays no part.
                        dest[pos++] = (short)(red[pixel][level] | green[pixel][level] | blue[pixel][level]);
                     }
                  }
               } else if(x >= srcX && x < right) {
                  int col = x;
                  int end = x + count;
                  if(end > right) {
                     end = right;
                  }

                  int src = k + 1;
                  for(; col < end; ++col) {
                     short pixel = row[src++];
                     dest[pos++] = (short)(red[pixel][level] | green[pixel][level] | blue[pixel][level]);
                  }
               }

               k += count;
               x += count;
               break;
            case '\u2000':
               if(x < srcX) {
                  if(x + count > srcX) {
                     pos += x + count - srcX;
                  }
               } else {
                  pos += count;
               }

               x += count;
               break;
            case '\u3000':
               y += count;
               destY += count;
               break;
            case '\u4000':
               if(x < srcX) {
                  if(x + count > srcX) {
                     int col = srcX;
                     int end = x + count;
                     if(end > right) {
                        end = right;
                     }

                     int src = k + (srcX - x << 1) + 1;
                     for(; col < end; ++col) {
                        short alpha = row[src++];
                        // Here the alpha mix with the destination happens first, and the mixed
                        // colour is what gets adjusted. So, unlike the tinted path of blendRgb,
                        // the destination's share is brightened too.
                        short blended = (short)(shade[dest[pos]][31 - alpha] + shade[row[src++]][alpha]);
                        dest[pos++] = (short)(red[blended][level] | green[blended][level] | blue[blended][level]);
                     }
                  }
               } else if(x >= srcX && x < right) {
                  int col = x;
                  int end = x + count;
                  if(end > right) {
                     end = right;
                  }

                  int src = k + 1;
                  for(; col < end; ++col) {
                     short alpha = row[src++];
                     short blended = (short)(shade[dest[pos]][31 - alpha] + shade[row[src++]][alpha]);
                     dest[pos++] = (short)(red[blended][level] | green[blended][level] | blue[blended][level]);
                  }
               }

               k += count << 1;
               x += count;
               break;
            default:
               break;
            }
         }

         ++y;
         x = 0;
         ++destY;
      }

   }

   /**
    * Expands row y into ARGB ints starting at out[offset], one int per column from column 0, with
    * no clipping. Gap columns and any columns after the last stored run are skipped without
    * writing, so out must already hold whatever should show there. A row-skip marker stops
    * decoding; on a row made by compactRows, the marker is the only word, so nothing is written.
    */
   public final void decodeRow(int y, int[] out, int offset) {
      short[] row = this.tiles[y];
      int pos = offset;

      for(int k = 0; k < row.length; ++k) {
         int type = row[k] & '\uf000';
         int count = row[k] & 4095;
         if(type == '\u2000') {
            pos += count;
         } else {
            if(type == '\u1000') {
               int src = k + 1;
               for(int n = 0; n < count; ++n) {
                  out[pos++] = RenderCanvas.toArgb(row[src++]);
               }

               k += count;
               continue;
            }

            if(type == '\u3000') {
               return;
            }

            if(type == 16384) {
               int src = k + 1;
               int n = 0;
               while(n < count) {
                  // The 5-bit alpha is scaled to a byte by << 3 and placed in the top byte,
                  // replacing the alpha from toArgb, which the 0xFFFFFF mask removes. Alpha 16
                  // becomes 128, and the largest value, 31, becomes 248 rather than 255.
                  out[pos++] = row[src] << 3 << 24 | RenderCanvas.toArgb(row[src + 1]) & 16777215;
                  ++n;
                  src += 2;
               }

               // Skips the 2 * count pair words; the loop's ++k has already stepped past the
               // header.
               k += count << 1;
            }
         }
      }

   }

   /**
    * Encodes width ARGB ints from argb[offset] into row y of tiles. Alpha below 8 is a gap, 248 or
    * more is opaque and anything between is translucent, and consecutive pixels of one class form
    * one run. Example: alphas 0, 0, 255, 255, 128 give words 0x2002, 0x1002, two colours, 0x4001,
    * 16 and a colour. A fully transparent row becomes an empty array, which is what compactRows
    * looks for.
    */
   public final void encodeRow(int y, int[] argb, int offset) {
      ObjectList list = new ObjectList(this.width);
      int start = 0;
      int end = 0;

      // start is the first pixel of the run about to be scanned, and end is the pixel after the
      // run just scanned. The loop ends once a run reaches width; end starts at 0 so the first
      // pass always runs.
      while(end < this.width) {
         int alpha;
         int type;
         if((alpha = argb[start + offset] >>> 24) < 8) {
            type = 8192;
         } else if(alpha < 248) {
            type = 16384;
         } else {
            type = 4096;
         }

         if(type == 8192) {
            for(end = start + 1; end < this.width && argb[end + offset] >>> 24 < 8; ++end) {
               ;
            }

            // trailing transparent pixels are not stored
            if(end >= this.width) {
               break;
            }

            // Subtraction binds tighter than |, so the header is type | (end - start), with the
            // run length in the low bits.
            list.add(new Short((short)(type | end - start)));
         } else if(type == 4096) {
            for(end = start + 1; end < this.width && argb[end + offset] >>> 24 >= 248; ++end) {
               ;
            }

            list.add(new Short((short)(type | end - start)));

            for(int n = start; n < end; ++n) {
               // toRgb555 reduces each opaque pixel to a single RGB555 word; its alpha is not
               // kept.
               list.add(new Short(RenderCanvas.toRgb555(argb[n + offset])));
            }
         } else if(type == 16384) {
            int next;
            for(end = start + 1; end < this.width && ((next = argb[end + offset] >>> 24) >= 8 && next < 248); ++end) {
               ;
            }

            list.add(new Short((short)(type | end - start)));

            for(int n = start; n < end; ++n) {
               // Alpha is cut to five bits. Alphas 8 to 247 give levels 1 to 30, stored before the
               // pixel's colour word.
               int level = argb[n + offset] >>> 24 >> 3;
               list.add(new Short((short)level));
               list.add(new Short(RenderCanvas.toRgb555(argb[n + offset])));
            }
         }

         start = end;
      }

      // The boxed list is copied into an exact-size short array, replacing any earlier contents of
      // row y.
      this.tiles[y] = new short[list.size()];

      for(int n = 0; n < list.size(); ++n) {
         this.tiles[y][n] = (Short)list.get(n);
      }

      // cursor becomes the row after the one just written. Encoding row height - 1 clears cache,
      // whatever order the earlier rows were encoded in.
      this.cursor = y + 1;
      if(this.cursor >= this.height) {
         this.cache = null;
      }

   }

   /**
    * Indexed counterpart of encodeRow: each byte at pixels[offset] is a palette index into model.
    * A pixel is a gap exactly when its index equals the model's transparent pixel. Every other
    * index is stored as an opaque run entry, the model's colour converted by toRgb555, so no
    * translucent runs are ever produced. Trailing gaps are dropped and an all-transparent row
    * becomes empty, as in encodeRow.
    */
   public void encodeIndexedRow(int y, byte[] pixels, int offset, IndexColorModel model) {
      // Pixel bytes are masked to unsigned values before they are compared with this. A model
      // with no transparent pixel yields -1, which matches no pixel.
      int transparent = model.getTransparentPixel();
      ObjectList list = new ObjectList(this.width);
      int end;

      // Each pass scans one run beginning at start, and its end becomes the next start.
      for(int start = 0; start < this.width; start = end) {
         int type;
         if((pixels[offset + start] & 255) == transparent) {
            type = 8192;
         } else {
            type = 4096;
         }

         if(type == 8192) {
            for(end = start + 1; end < this.width && (pixels[offset + end] & 255) == transparent; ++end) {
               ;
            }

            // trailing transparent pixels are not stored
            if(end >= this.width) {
               break;
            }

            list.add(new Short((short)(type | end - start)));
         } else {
            for(end = start + 1; end < this.width && (pixels[offset + end] & 255) != transparent; ++end) {
               ;
            }

            list.add(new Short((short)(type | end - start)));

            for(int n = start; n < end; ++n) {
               // getRGB takes the masked 0 to 255 index, so byte values above 127 select the upper
               // palette entries rather than negative ones.
               list.add(new Short(RenderCanvas.toRgb555(model.getRGB(pixels[n + offset] & 255))));
            }
         }
      }

      this.tiles[y] = new short[0];
      this.tiles[y] = new short[list.size()];

      for(int n = 0; n < list.size(); ++n) {
         this.tiles[y][n] = (Short)list.get(n);
      }

      // cursor and cache are updated the same way as in encodeRow.
      this.cursor = y + 1;
      if(this.cursor >= this.height) {
         this.cache = null;
      }

   }

   /**
    * Draws with the same walk and clipping as blendRgb, but every written pixel is read from
    * shadeTable at column inverse = 31 - level. Opaque pixels replace the destination with the
    * shaded source. Translucent ones are mixed with the destination as in blendRgb, and the mix is
    * then shaded. level 0 uses column 31, the column blendRgb uses for a source with alpha 31;
    * level 31 uses column 0.
    */
   public void drawShaded(short[] dest, int stride, int destX, int destY, int srcX, int srcY, int clipWidth, int clipHeight, int level) {
      short[][] shade = RenderCanvas.shadeTable;
      int inverse = 31 - level;
      int x = 0;
      int y = srcY;
      int right = srcX + clipWidth;
      int bottom = srcY + clipHeight;

      while(y < bottom) {
         short[] row = this.tiles[y];
         int pos = stride * destY + destX;

         for(int k = 0; x < right && k < row.length; ++k) {
            int type = row[k] & '\uf000';
            int count = row[k] & 4095;
            switch(type) {
            case '\u1000':
               if(x < srcX) {
                  if(x + count > srcX) {
                     int col = srcX;
                     int end = x + count;
                     if(end > right) {
                        end = right;
                     }

                     int src = k + 1 + srcX - x;
                     for(; col < end; ++col) {
                        // The destination's old value is not read for opaque pixels; it is simply
                        // overwritten.
                        dest[pos++] = shade[row[src++]][inverse];
                     }
                  }
               } else if(x >= srcX && x < right) {
                  int col = x;
                  int end = x + count;
                  if(end > right) {
                     end = right;
                  }

                  int src = k + 1;
                  for(; col < end; ++col) {
                     dest[pos++] = shade[row[src++]][inverse];
                  }
               }

               k += count;
               x += count;
               break;
            case '\u2000':
               if(x < srcX) {
                  if(x + count > srcX) {
                     pos += x + count - srcX;
                  }
               } else {
                  pos += count;
               }

               x += count;
               break;
            case '\u3000':
               y += count;
               destY += count;
               break;
            case '\u4000':
               if(x < srcX) {
                  if(x + count > srcX) {
                     int col = srcX;
                     int end = x + count;
                     if(end > right) {
                        end = right;
                     }

                     int src = k + (srcX - x << 1) + 1;
                     for(; col < end; ++col) {
                        short alpha = row[src++];
                        // The inner sum is used directly as a row index of shadeTable, so it must
                        // be a valid non-negative colour.
                        dest[pos] = shade[shade[dest[pos]][31 - alpha] + shade[row[src++]][alpha]][inverse];
                        ++pos;
                     }
                  }
               } else if(x >= srcX && x < right) {
                  int col = x;
                  int end = x + count;
                  if(end > right) {
                     end = right;
                  }

                  int src = k + 1;
                  for(; col < end; ++col) {
                     short alpha = row[src++];
                     dest[pos] = shade[shade[dest[pos]][31 - alpha] + shade[row[src++]][alpha]][inverse];
                     ++pos;
                  }
               }

               k += count << 1;
               x += count;
               break;
            default:
               break;
            }
         }

         ++y;
         x = 0;
         ++destY;
      }

   }

   /**
    * tiles stays null until read is called.
    */
   public RleImage() {}

   /**
    * Allocates height row slots, all null. Each slot must be filled, for example by encodeRow or
    * encodeIndexedRow, before rows are drawn, decoded or compacted.
    */
   public RleImage(int width, int height) {
      this.width = width;
      this.height = height;
      this.tiles = new short[height][];
   }

   /**
    * Rewrites each stretch of more than three empty rows so that drawing jumps over it. Every row
    * of the stretch except the last two gets a one-word marker that reaches the first row after
    * the stretch. Example: rows 2 to 7 empty and row 8 not gives rows 2 to 5 counts 5, 4, 3 and 2,
    * and leaves rows 6 and 7 empty. Running it again changes nothing, since marker rows are no
    * longer empty. A null row throws.
    */
   public final void compactRows() {
      for(int y = 0; y < this.height; ++y) {
         if(this.tiles[y].length == 0) {
            int next;
            for(next = y + 1; next < this.height && this.tiles[next].length <= 0; ++next) {
               ;
            }

            // long stretches of empty rows become row-skip markers
            if(next - y > 3) {
               for(int k = y; k < next - 2; ++k) {
                  // 12288 is 0x3000, the row-skip type. The count next - k - 1, plus the draw
                  // loop's own row step, equals the distance from row k to row next.
                  this.tiles[k] = new short[]{(short)(12288 | next - k - 1)};
               }

               // The for loop's ++y then moves past row next, which is non-empty or past the end.
               y = next;
            }
         }
      }
   }

   /**
    * Uses the sprite as a mask rather than as colours. Only the low five bits of each source
    * pixel, its blue channel in RGB555, are read, and they scale the colour given as 0xRRGGBB, cut
    * to five bits per channel as in blendRgb's tint. The scaled channels pick the columns of
    * brightRed, brightGreen and brightBlue applied to the destination pixel, which is recoloured
    * in place.
    */
   public void drawMaskedRgb(short[] dest, int stride, int destX, int destY, int srcX, int srcY, int clipWidth, int clipHeight, int color) {
      short[][] shade = RenderCanvas.shadeTable;
      int x = 0;
      int y = srcY;
      int right = srcX + clipWidth;
      int bottom = srcY + clipHeight;
      int red = color >> 19 & 31;
      int green = color >> 11 & 31;
      int blue = color >> 3 & 31;

      while(y < bottom) {
         short[] row = this.tiles[y];
         int pos = stride * destY + destX;

         for(int k = 0; x < right && k < row.length; ++k) {
            int type = row[k] & '\uf000';
            int count = row[k] & 4095;
            switch(type) {
            case '\u1000':
               if(x < srcX) {
                  if(x + count > srcX) {
                     int col = srcX;
                     int end = x + count;
                     if(end > right) {
                        end = right;
                     }

                     int src = k + 1 + srcX - x;
                     for(; col < end; ++col) {
                        int mask = row[src++] & 31;
                        // Scales each channel by mask / 32. Mask 16 with a channel value of 31
                        // gives 16 * 31 >> 5 = 15, and mask 31 gives 30, so the result stays
                        // within 0 to 31.
                        int r = mask * red >> 5;
                        int g = mask * green >> 5;
                        int b = mask * blue >> 5;
                        short pixel = dest[pos];
                        short redPart = RenderCanvas.brightRed[pixel][r];
                        short greenPart = RenderCanvas.brightGreen[pixel][g];
                        short bluePart = RenderCanvas.brightBlue[pixel][b];
                        dest[pos++] = (short)(redPart | greenPart | bluePart);
                     }
                  }
               } else if(x >= srcX && x < right) {
                  int col = x;
                  int end = x + count;
                  if(end > right) {
                     end = right;
                  }

                  int src = k + 1;
                  for(; col < end; ++col) {
                     int mask = row[src++] & 31;
                     int r = mask * red >> 5;
                     int g = mask * green >> 5;
                     int b = mask * blue >> 5;
                     short pixel = dest[pos];
                     short redPart = RenderCanvas.brightRed[pixel][r];
                     short greenPart = RenderCanvas.brightGreen[pixel][g];
                     short bluePart = RenderCanvas.brightBlue[pixel][b];
                     dest[pos++] = (short)(redPart | greenPart | bluePart);
                  }
               }

               k += count;
               x += count;
               break;
            case '\u2000':
               if(x < srcX) {
                  if(x + count > srcX) {
                     pos += x + count - srcX;
                  }
               } else {
                  pos += count;
               }

               x += count;
               break;
            case '\u3000':
               y += count;
               destY += count;
               break;
            case '\u4000':
               if(x < srcX) {
                  if(x + count > srcX) {
                     int col = srcX;
                     int end = x + count;
                     if(end > right) {
                        end = right;
                     }

                     int src = k + (srcX - x << 1) + 1;
                     for(; col < end; ++col) {
                        short alpha = row[src++];
                        // For translucent pixels, the mask is the blue channel of the source
                        // colour after scaling by its alpha through shadeTable.
                        int mask = shade[row[src++]][alpha] & 31;
                        int r = mask * red >> 5;
                        int g = mask * green >> 5;
                        int b = mask * blue >> 5;
                        short pixel = dest[pos];
                        short redPart = RenderCanvas.brightRed[pixel][r];
                        short greenPart = RenderCanvas.brightGreen[pixel][g];
                        short bluePart = RenderCanvas.brightBlue[pixel][b];
                        dest[pos++] = (short)(redPart | greenPart | bluePart);
                     }
                  }
               } else if(x >= srcX && x < right) {
                  int col = x;
                  int end = x + count;
                  if(end > right) {
                     end = right;
                  }

                  int src = k + 1;
                  for(; col < end; ++col) {
                     short alpha = row[src++];
                     int mask = shade[row[src++]][alpha] & 31;
                     int r = mask * red >> 5;
                     int g = mask * green >> 5;
                     int b = mask * blue >> 5;
                     short pixel = dest[pos];
                     short redPart = RenderCanvas.brightRed[pixel][r];
                     short greenPart = RenderCanvas.brightGreen[pixel][g];
                     short bluePart = RenderCanvas.brightBlue[pixel][b];
                     dest[pos++] = (short)(redPart | greenPart | bluePart);
                  }
               }

               k += count << 1;
               x += count;
               break;
            default:
               break;
            }
         }

         ++y;
         x = 0;
         ++destY;
      }

   }

   /**
    * Cross-fades the sprite into the destination with one overall weight. Opaque pixels become
    * shade[dest][31 - level] + shade[src][level], the same form blendRgb uses for one translucent
    * pixel, so level acts as an alpha for the whole sprite.
    */
   public void addShaded(short[] dest, int stride, int destX, int destY, int srcX, int srcY, int clipWidth, int clipHeight, int level) {
      short[][] shade = RenderCanvas.shadeTable;
      int inverse = 31 - level;
      int x = 0;
      int y = srcY;
      int right = srcX + clipWidth;
      int bottom = srcY + clipHeight;

      while(y < bottom) {
         short[] row = this.tiles[y];
         int pos = stride * destY + destX;

         for(int k = 0; x < right && k < row.length; ++k) {
            int type = row[k] & '\uf000';
            int count = row[k] & 4095;
            switch(type) {
            case '\u1000':
               if(x < srcX) {
                  if(x + count > srcX) {
                     int col = srcX;
                     int end = x + count;
                     if(end > right) {
                        end = right;
                     }

                     int src = k + 1 + srcX - x;
                     while(col < end) {
                        // The destination is read before it is overwritten, so each pixel mixes
                        // with what was already drawn there.
                        dest[pos] = (short)(shade[dest[pos]][inverse] + shade[row[src++]][level]);
                        ++col;
                        ++pos;
                     }
                  }
               } else if(x >= srcX && x < right) {
                  int col = x;
                  int end = x + count;
                  if(end > right) {
                     end = right;
                  }

                  int src = k + 1;
                  while(col < end) {
                     dest[pos] = (short)(shade[dest[pos]][inverse] + shade[row[src++]][level]);
                     ++col;
                     ++pos;
                  }
               }

               k += count;
               x += count;
               break;
            case '\u2000':
               if(x < srcX) {
                  if(x + count > srcX) {
                     pos += x + count - srcX;
                  }
               } else {
                  pos += count;
               }

               x += count;
               break;
            case '\u3000':
               y += count;
               destY += count;
               break;
            case '\u4000':
               if(x < srcX) {
                  if(x + count > srcX) {
                     int col = srcX;
                     int end = x + count;
                     if(end > right) {
                        end = right;
                     }

                     int src = k + (srcX - x << 1) + 1;
                     while(col < end) {
                        // The pixel's own alpha is scaled by level, and the result stays within 0
                        // to 31 while both factors do. Example: alpha 31 at level 16 gives 31 * 16
                        // >> 5 = 15, so the weights are 16 for the destination and 15 for the
                        // source.
                        int scaled = row[src++] * level >> 5;
                        dest[pos] = (short)(shade[dest[pos]][31 - scaled] + shade[row[src++]][scaled]);
                        ++col;
                        ++pos;
                     }
                  }
               } else if(x >= srcX && x < right) {
                  int col = x;
                  int end = x + count;
                  if(end > right) {
                     end = right;
                  }

                  int src = k + 1;
                  while(col < end) {
                     int scaled = row[src++] * level >> 5;
                     dest[pos] = (short)(shade[dest[pos]][31 - scaled] + shade[row[src++]][scaled]);
                     ++col;
                     ++pos;
                  }
               }

               k += count << 1;
               x += count;
               break;
            default:
               break;
            }
         }

         ++y;
         x = 0;
         ++destY;
      }

   }

   /**
    * Writes every drawn pixel through grayPalette, which is indexed by RGB555 colour. Opaque
    * pixels replace the destination with palette[src]. Translucent ones are first mixed with the
    * destination as in blendRgb, and the mix is then mapped, so the destination's share under
    * translucent runs is remapped too. Gaps leave the destination as it is.
    */
   public void drawMapped(short[] dest, int stride, int destX, int destY, int srcX, int srcY, int clipWidth, int clipHeight) {
      short[][] shade = RenderCanvas.shadeTable;
      short[] palette = RenderCanvas.grayPalette;
      int x = 0;
      int y = srcY;
      int right = srcX + clipWidth;
      int bottom = srcY + clipHeight;

      while(y < bottom) {
         short[] row = this.tiles[y];
         int pos = stride * destY + destX;

         for(int k = 0; x < right && k < row.length; ++k) {
            int type = row[k] & '\uf000';
            int count = row[k] & 4095;
            switch(type) {
            case '\u1000':
               if(x < srcX) {
                  if(x + count > srcX) {
                     int col = srcX;
                     int end = x + count;
                     if(end > right) {
                        end = right;
                     }

                     int src = k + 1 + srcX - x;
                     for(; col < end; ++col) {
                        dest[pos++] = palette[row[src++]];
                     }
                  }
               } else if(x >= srcX && x < right) {
                  int col = x;
                  int end = x + count;
                  if(end > right) {
                     end = right;
                  }

                  int src = k + 1;
                  for(; col < end; ++col) {
                     dest[pos++] = palette[row[src++]];
                  }
               }

               k += count;
               x += count;
               break;
            case '\u2000':
               if(x < srcX) {
                  if(x + count > srcX) {
                     pos += x + count - srcX;
                  }
               } else {
                  pos += count;
               }

               x += count;
               break;
            case '\u3000':
               y += count;
               destY += count;
               break;
            case '\u4000':
               if(x < srcX) {
                  if(x + count > srcX) {
                     int col = srcX;
                     int end = x + count;
                     if(end > right) {
                        end = right;
                     }

                     int src = k + (srcX - x << 1) + 1;
                     for(; col < end; ++col) {
                        short alpha = row[src++];
                        dest[pos] = palette[shade[dest[pos]][31 - alpha] + shade[row[src++]][alpha]];
                        ++pos;
                     }
                  }
               } else if(x >= srcX && x < right) {
                  int col = x;
                  int end = x + count;
                  if(end > right) {
                     end = right;
                  }

                  int src = k + 1;
                  for(; col < end; ++col) {
                     short alpha = row[src++];
                     dest[pos] = palette[shade[dest[pos]][31 - alpha] + shade[row[src++]][alpha]];
                     ++pos;
                  }
               }

               k += count << 1;
               x += count;
               break;
            default:
               break;
            }
         }

         ++y;
         x = 0;
         ++destY;
      }

   }

   /**
    * Like drawMaskedRgb, but with a full colour per pixel instead of one colour and a mask. Each
    * source pixel is split into its RGB555 channels, and each channel value picks the column of
    * brightRed, brightGreen or brightBlue applied to the destination pixel. The sprite's colours
    * thus act as per-channel levels on what is already drawn.
    */
   public void blendPerPixel(short[] dest, int stride, int destX, int destY, int srcX, int srcY, int clipWidth, int clipHeight) {
      int x = 0;
      int y = srcY;
      int right = srcX + clipWidth;
      int bottom = srcY + clipHeight;

      while(y < bottom) {
         short[] row = this.tiles[y];
         int pos = stride * destY + destX;

         for(int k = 0; x < right && k < row.length; ++k) {
            int type = row[k] & '\uf000';
            int count = row[k] & 4095;
            switch(type) {
            case '\u1000':
               if(x < srcX) {
                  if(x + count > srcX) {
                     int col = srcX;
                     int end = x + count;
                     if(end > right) {
                        end = right;
                     }

                     int src = k + 1 + srcX - x;
                     for(; col < end; ++col) {
                        // Bits 10 to 14, 5 to 9 and 0 to 4 hold red, green and blue. For example
                        // 0x7C00 gives red 31, green 0 and blue 0.
                        int r = row[src] >> 10 & 31;
                        int g = row[src] >> 5 & 31;
                        int b = row[src++] & 31;
                        short pixel = dest[pos];
                        short redPart = RenderCanvas.brightRed[pixel][r];
                        short greenPart = RenderCanvas.brightGreen[pixel][g];
                        short bluePart = RenderCanvas.brightBlue[pixel][b];
                        dest[pos++] = (short)(redPart | greenPart | bluePart);
                     }
                  }
               } else if(x >= srcX && x < right) {
                  int col = x;
                  int end = x + count;
                  if(end > right) {
                     end = right;
                  }

                  int src = k + 1;
                  for(; col < end; ++col) {
                     int r = row[src] >> 10 & 31;
                     int g = row[src] >> 5 & 31;
                     int b = row[src++] & 31;
                     short pixel = dest[pos];
                     short redPart = RenderCanvas.brightRed[pixel][r];
                     short greenPart = RenderCanvas.brightGreen[pixel][g];
                     short bluePart = RenderCanvas.brightBlue[pixel][b];
                     dest[pos++] = (short)(redPart | greenPart | bluePart);
                  }
               }

               k += count;
               x += count;
               break;
            case '\u2000':
               if(x < srcX) {
                  if(x + count > srcX) {
                     pos += x + count - srcX;
                  }
               } else {
                  pos += count;
               }

               x += count;
               break;
            case '\u3000':
               y += count;
               destY += count;
               break;
            case '\u4000':
               if(x < srcX) {
                  if(x + count > srcX) {
                     int col = srcX;
                     int end = x + count;
                     if(end > right) {
                        end = right;
                     }

                     int src = k + (srcX - x << 1) + 1;
                     for(; col < end; ++col) {
                        short alpha = row[src++];
                        short mask;
                        // For translucent pixels, the colour is scaled by its alpha through
                        // shadeTable first, and the scaled colour is then split into channels the
                        // same way as an opaque pixel.
                        int r = (mask = RenderCanvas.shadeTable[row[src++]][alpha]) >> 10 & 31;
                        int g = mask >> 5 & 31;
                        int b = mask & 31;
                        short pixel = dest[pos];
                        short redPart = RenderCanvas.brightRed[pixel][r];
                        short greenPart = RenderCanvas.brightGreen[pixel][g];
                        short bluePart = RenderCanvas.brightBlue[pixel][b];
                        dest[pos++] = (short)(redPart | greenPart | bluePart);
                     }
                  }
               } else if(x >= srcX && x < right) {
                  int col = x;
                  int end = x + count;
                  if(end > right) {
                     end = right;
                  }

                  int src = k + 1;
                  for(; col < end; ++col) {
                     short alpha = row[src++];
                     short mask;
                     int r = (mask = RenderCanvas.shadeTable[row[src++]][alpha]) >> 10 & 31;
                     int g = mask >> 5 & 31;
                     int b = mask & 31;
                     short pixel = dest[pos];
                     short redPart = RenderCanvas.brightRed[pixel][r];
                     short greenPart = RenderCanvas.brightGreen[pixel][g];
                     short bluePart = RenderCanvas.brightBlue[pixel][b];
                     dest[pos++] = (short)(redPart | greenPart | bluePart);
                  }
               }

               k += count << 1;
               x += count;
               break;
            default:
               break;
            }
         }

         ++y;
         x = 0;
         ++destY;
      }

   }
}
