/*
 * Lays out and draws text one line at a time from a byte buffer, using either a bitmap glyph sheet
 * or a platform font. loadFont fills charWidths (header bytes plus per-code widths) and, for
 * sheets, glyphCoords; setData points the renderer at the text. Each layoutLine call fills lineBuf
 * and lineIndex for the next line and advances dataPos; drawLine then renders that same line,
 * spreading spare width over the word gaps. Chars take one byte, or two little-endian bytes when
 * wideChars is set.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TextRenderer {

  /**
   * Next byte to lay out; layoutLine moves it to the start of the following line.
   */
  public int dataPos;

  Font font;

  /**
   * Header values sit in bytes 0 to 3 and 10 (0 means a glyph sheet, 1 size, 2 style, 3 rotation,
   * 10 extra height); bytes 32 to 255 are char widths.
   */
  public byte[] charWidths = new byte[256];

  public static char[] charMap = new char[256];

  public boolean enabled, wideChars;

  /**
   * wrapMode 0 copies chars up to the terminator without measuring, 1 cuts at the first char that
   * does not fit, 2 moves back to the start of the last word, 3 tries a syllable break, and 4
   * splits words keeping minChars letters on each side.
   */
  public int wrapMode, minChars;

  public boolean hyphenate, spaceCompress;

  /**
   * Static, so one line-end code is shared by all renderers.
   */
  public static int terminator;

  public byte[] data;

  char[] lineBuf = new char[500];

  int spaceWidth;

  /**
   * [0] holds the word count, [1..] the x of each word followed by the line
   * width; the second half holds the start index of each word in lineBuf.
   */
  short[] lineIndex = new short[80];

  /**
   * Exclusive end of the text, clamped to the array length.
   */
  private int dataEnd;

  /**
   * Number of the font. Fonts are read from /fontNUM.fd, /fontNUM.png
   */
  public int fontIndex = 0;

  public Image glyphImage;

  /**
   * 16x14 pairs of x,y coordinates of characters in glyphImage.
   */
  public short[] glyphCoords = new short[224 * 2];

  /**
   * totalHeight is header byte 10 plus the line height of the loaded font.
   */
  int lineHeight, totalHeight;

  public void setData(byte[] data, int offset, int size, int terminator) {
    TextRenderer.terminator = terminator;
    this.data = data;
    if (size > this.data.length) {
      size = this.data.length;
    }
    dataPos = offset;
    dataEnd = size;
    // The syllable scan in layoutLine indexes single bytes, so two-byte text drops to word
    // wrapping.
    if (wideChars && wrapMode == 3) {
      wrapMode = 2;  
    }
  }

  /**
   * Lays out the next line into lineBuf and lineIndex.
   *
   * @return the number of chars in the line, or -1 at the end of the data
   */
  public int layoutLine(int viewWidth) {
    if (dataPos >= dataEnd) {
      return -1;
    }
    int dataEnd = this.dataEnd;
    boolean wideChars = this.wideChars;
    boolean spaceCompress = this.spaceCompress;
    // Single-byte text drawn with a platform font goes through charMap; glyph sheets and two-byte
    // text use the raw codes.
    boolean ansi = !wideChars && glyphImage == null;
    byte[] charWidths = this.charWidths;
    char[] map = charMap;
    byte[] data = this.data;
    int dataLen = data.length;
    char[] lineBuf = this.lineBuf;
    short[] lineIndex = this.lineIndex;
    // Word x positions fill lineIndex from index 1 and word start indexes fill it from the
    // midpoint (40), so at most 39 words fit.
    int posOfs = lineIndex.length >> 1;
    int spaceCount = 1;
    int maxLineLen = lineBuf.length;
    int wrapMode = this.wrapMode;
    int posX = 0;
    int lineLen = 0;
    int pos = dataPos;
    boolean lastWasSpace = false;
    Font font = this.font;
    int spaceWidth = wideChars ? font.charWidth(' ') : charWidths[' '];
    // These three hold the start of the current letter run: x before it (excluding any inserted
    // space), its lineBuf index, and x of its first char; -1 means no break candidate.
    int lastSpaceX = 0;
    int lastSpacePos = -1;
    int lastSpacePosX = 0;
    int ch = 0;
    int terminator = TextRenderer.terminator;
    while (pos < dataEnd) {
      ch = data[pos ++] & 255;
      if (wideChars) {
        ch |= (data[pos ++] & 255) << 8;
      }
      // The terminator is consumed; resetting spaceCount leaves the line unjustified.
      if (ch == terminator) {
        spaceCount = 1;
        lastSpacePos = -1;
        break;
      } else {
        char mapped = (char) (ansi ? map[ch] : ch);
        // No measuring: chars beyond lineBuf's capacity are dropped and the line runs to the
        // terminator or the end of data.
        if (wrapMode == 0) {
          if (lineLen < maxLineLen) {
            lineBuf[lineLen ++] = mapped;
          }
        } else if (ch <= 32) {
          if (!spaceCompress) {
            lineBuf[lineLen ++] = ' ';
            posX += spaceWidth;
          }
          lastWasSpace = true;
        } else {
          int newX = posX;
          if (lastWasSpace && spaceCompress) {
            newX += spaceWidth;
            lineBuf[lineLen ++] = ' ';
          }
          lineBuf[lineLen] = mapped;
          // A char fits if it starts before viewWidth and ends at or before it.
          if (newX < viewWidth) {
            int startX = newX;
            newX += wideChars ? font.charWidth((char) ch) : charWidths[ch];
            if (newX <= viewWidth) {
              // A new word begins after whitespace or at the line start, recording its x and
              // lineBuf index.
              if (lastWasSpace || lineLen == 0) {
                lineIndex[spaceCount ++] = (short) startX;
                lineIndex[posOfs ++] = (short) lineLen;
              }
              if (lastWasSpace) {
                lastWasSpace = false;
                lastSpacePos = -1;
              }
              boolean letter = ch >= 'A';
              // The candidate is the start of the current run of codes from 'A' up; a lower code
              // ends the run and the next letter starts a new one, so a break can fall after a
              // hyphen.
              if (lastSpacePos >= 0) {
                if (!letter) {
                  lastSpacePos = -1;
                }
              } else if (letter) {
                lastSpaceX = posX;
                lastSpacePos = lineLen;
                lastSpacePosX = startX;
              }
              lineLen ++;
              posX = newX;
              continue;
            }
          }
          // Trailing punctuation keeps the candidate, so the word and its punctuation move to the
          // next line together.
          if (lastWasSpace || ch < 'A' && ch != '.' && ch != ',' && ch != '-' && ch != ';' && ch != ':' && ch != '!' && ch != '?') {
            lastSpacePos = -1;
          }
          // Step back so the char that did not fit starts the next line.
          pos --;
          if (wideChars) {
            pos --;
          }
          break;
        }
      }
    }
    // The last line of the data is drawn unjustified.
    if (pos >= dataEnd) {
      spaceCount = 1;
    }
    if (wrapMode != 0) {
      if (wrapMode != 1 && lastSpacePos >= 0) {
        int hyphenWidth = hyphenate ? wideChars ? font.charWidth('-') : charWidths['-'] : 0;
        int breakPos = lastSpacePos;
        boolean justify = false;
        // Needs at least two chars of the word on the line. The scan walks the word's letters from
        // wordStart, up to 20 bytes past pos, noting the first and last chars found in the
        // break-set string. It gives up if none appears before pos.
        if (wrapMode == 3 && lineLen - lastSpacePos >= 2) {
          // look for a syllable break between vowels in the overflowing word
          int i = pos - (lineLen - lastSpacePos);
          int wordStart = i;
          int first = -1;
          int last = -1;
          int scanEnd = pos + 20;
          if (scanEnd > dataLen) {
            scanEnd = dataLen;
          }
          int ch2;
          for (; i < scanEnd && (ch2 = data[i] & 255) >= 'A'; i ++) {
            boolean canBreak = "àîèåóîýþÿÀÎÈÅÓÎÝÞßûÛ".indexOf(ch2) >= 0;
            if (first < 0 && i >= pos) {
              break;
            }
            if (canBreak) {
              if (first < 0) {
                first = i;
              }
              last = i;
            }
          }
          if (first >= 0 && last > first) {
            // The break must leave at least two letters after it and come no later than the line
            // end or the last break-set char.
            int len = pos < i - 2 ? pos : i - 2;
            if (len > last) {
              len = last;
            }
            int k = wordStart;
            int bestLen = -1;
            int bestX = 0;
            // kx is the x after char k plus the hyphen width.
            int kx = lastSpacePosX + hyphenWidth + charWidths[data[k] & 255];
            int prev = "àîèåóîýþÿÀÎÈÅÓÎÝÞßûÛ".indexOf(data[k] & 255) >= 0 ? 1 : 0;
            for (; k < len; k ++) {
              int cur = "àîèåóîýþÿÀÎÈÅÓÎÝÞßûÛ".indexOf(data[k + 1] & 255) >= 0 ? 1 : 0;
              // A break after k is allowed when k+1 and k are both in the break set, or k+1 is in
              // neither literal string, and the text up to the hyphen fits; the last allowed k
              // wins.
              if (k > wordStart && (cur != 0 ? prev != 0 : "éÉüÜúÚ".indexOf(data[k + 1] & 255) < 0) && kx <= viewWidth) {
                bestLen = k;
                bestX = kx;
              }
              kx += charWidths[data[k + 1] & 255];
              prev = cur;
            }
            if (bestLen >= 0) {
              // Keeps bestLen-wordStart+1 chars of the word, e.g. a word at lineBuf 10 and data
              // 500 with bestLen 503 gives breakPos 14.
              breakPos += bestLen + 1 - wordStart;
              justify = true;
              posX = bestX;
            }
          }
        } else if (wrapMode == 4) {
          // break the word so both parts keep at least minChars letters
          int len = this.minChars;
          if (lineLen - lastSpacePos >= len) {
            int j = pos;
            int k = lineLen;
            int kEnd = lineLen + len;
            // Counts up to minChars letters after the line end, giving the tail length available
            // beyond the line.
            for (; k < kEnd && j < dataLen && ((data[j ++] & 255) >= 'A' || wideChars && data[j] != 0); k ++) {
              if (wideChars) {
                j ++;
              }
            }
            int m = posX + hyphenWidth;
            int i = lineLen;
            int iEnd = lastSpacePos + len;
            // Walks the break point back from the line end until the tail holds minChars letters
            // and the head plus hyphen fits. Example with minChars 2: three letters on the line
            // and one beyond, then the break lands after the first letter.
            while (true) {
              if (k - i >= len && m <= viewWidth) {
                breakPos = i;
                justify = true;
                posX = m;
                break;
              }
              if (-- i < iEnd) {
                break;
              }
              char ch3 = lineBuf[i];
              m -= !wideChars && !ansi ? charWidths[ch3] : font.charWidth(ch3);
            }
          }
        }
        // A break at 0 would leave the line empty, and a break at lineLen changes nothing, so in both
        // cases the line is kept as laid out.
        if (breakPos != 0 && breakPos != lineLen) {
          if (breakPos == lastSpacePos) {
            // At a word start, x drops back to before the inserted space, so the space is not
            // counted in the width.
            posX = lastSpaceX;
          }
          // Rewinds pos by the chars removed from the line, twice for two-byte text.
          pos -= lineLen - breakPos;
          if (wideChars) {
            pos -= lineLen - breakPos;
          }
          lineLen = breakPos;
        }
        if (justify && hyphenate) {
          // Marks a mid-word break.
          lineBuf[lineLen ++] = '-';
        }
      }
      // Without space compression no gaps are stretched.
      if (!spaceCompress) {
        spaceCount = 1;
      } else {
        // A word whose start lies at or past the final width was cut off by the break, so its
        // entry is dropped.
        if (spaceCount > 1 && lineIndex[spaceCount - 1] >= posX) {
          spaceCount --;
        }
      }
    }
    lineIndex[0] = (short) (spaceCount - 1);
    lineIndex[spaceCount] = (short) posX;
    this.spaceWidth = spaceWidth;
    dataPos = pos;
    return lineLen;
  }

  /**
   * A missing fN.fd wraps fontIndex back to 0. The file is read into charWidths in one read call.
   * A zero header byte 0 loads fN.png as a 16-column, 14-row sheet of codes 32 to 255, falling
   * back to the medium plain platform font if the image fails. Platform fonts replace widths 32 to
   * 255 with measured widths of the charMap chars.
   */
  public void loadFont(boolean next) {
    if (next) {
      fontIndex ++;
    }
    try {
      InputStream is = getClass().getResourceAsStream("/font" + fontIndex + ".fd");
      if (is == null) {
        fontIndex = 0;
        loadFont(false);
      } else {
        is.read(charWidths);
        is.close();
        glyphImage = null;
        font = Font.getDefaultFont(); // two-byte text is measured and drawn with it under a glyph font
        totalHeight = charWidths[10];
        if (charWidths[0] == 0) {
          try {
            glyphImage = Image.createImage("/font" + fontIndex + ".png");
          } catch (Exception e) {
          }
          if (glyphImage == null) {
            System.out.println("Could not create font, fallback to builtin medium sized");
            charWidths[0] = 1;
            charWidths[1] = 0;
            charWidths[2] = 0;
            charWidths[3] = 0;
          } else {
            int width = glyphImage.getWidth();
            int height = glyphImage.getHeight();
            int rotation = charWidths[3];
            // Rotations 1 and 2 store the sheet turned a quarter turn, so width and height swap.
            if (rotation > 0 && rotation < 3) {
              int tmp = width;
              width = height;
              height = tmp;
            }
            int charHeight = height / 14;
            lineHeight = charHeight;
            totalHeight += charHeight;
            for (int i = 0, j = 0, y = 0, ch = 0; ch < 224;) {
              int xx = j;
              int yy = y;
              // Maps each cell's unrotated position into the rotated image.
              if (rotation == 1) {
                xx = height - y - charHeight;
                yy = j;
              } else if (rotation == 2) {
                xx = y;
                yy = width - j - charWidths[ch + ' '];
              }
              glyphCoords[i ++] = (short) xx;
              glyphCoords[i ++] = (short) yy;
              j += charWidths[ch + ' '];
              if ((ch & 15) == 15) {
                j = 0;
                y += charHeight;
              }
              ch ++;
            }
          }
        }
        if (charWidths[0] != 0) {
          font = Font.getFont(Font.FACE_SYSTEM, charWidths[2], charWidths[1]);
          lineHeight = font.getHeight();
          totalHeight += lineHeight;
          for (int i = ' '; i < 256; i ++) {
            charWidths[i] = (byte) font.charWidth(charMap[i]);
          }
        }
      }
    } catch (IOException e) {
      System.out.println("IOException : " + e);
    }
  }

  /**
   * Draws the last laid out line, spreading the spare width between words.
   */
  public final void drawLine(Graphics g, int numChars, int baseline, int viewWidth, int viewHeight) {
    boolean builtinFont = wideChars || glyphImage == null;
    char[] chars = lineBuf;
    short[] lineIndex = this.lineIndex;
    int spaceCount = lineIndex[0];
    // Example: lineIndex {3, 0, 30, 70, 100} in a 121-wide view gives 2 gaps and 21 spare pixels,
    // so sp 10 and rem 1; the words start at 0, 40 and 91. lineEofs counts one more gap when the
    // first word is not at x 0.
    int lineEnd = lineIndex[spaceCount + 1];
    int lineEofs = lineIndex[1] != 0 ? spaceCount : spaceCount - 1;
    int height = lineHeight;
    // For unrotated bitmap fonts the glyph height is clipped so it does not draw past viewHeight.
    if (charWidths[0] == 0 && charWidths[3] != 1 && viewHeight - baseline < lineHeight) {
      height = viewHeight - baseline;
    }
    if (lineEofs > 0) {
      int lineStart = 0;
      int lineIofs = 1;
      int posIofs = lineIndex.length >> 1;
      int chcnt = lineIndex[posIofs];
      int lineStartX = 0;
      int extraSpace = viewWidth - lineEnd;
      int sp = extraSpace / lineEofs;
      int rem = extraSpace % lineEofs;
      int frem = 0;
      int ndrem = lineEofs;
      while (spaceCount -- > 0) {
        int pos = lineIndex[lineIofs ++];
        if (pos > lineStartX) {
          lineStart += pos - lineStartX + sp;
          // Spreads the remainder one pixel at a time so the gaps differ by at most one.
          frem += rem;
          if (frem >= ndrem) {
            frem -= ndrem;
            lineStart ++;
          }
        }
        lineStartX = pos;
        int chofs = chcnt;
        // Each word's chars run to the next word's start index; the last word runs to numChars.
        chcnt = spaceCount == 0 ? numChars : lineIndex[++ posIofs];
        if (builtinFont) {
          g.drawChars(chars, chofs, chcnt - chofs, lineStart, baseline, Graphics.LEFT | Graphics.TOP);
        } else {
          drawSegment(g, chars, chofs, chcnt - chofs, lineStart, baseline, viewWidth, height);
        }
      }
    } else {
      if (builtinFont) {
        g.drawChars(chars, 0, numChars, 0, baseline, Graphics.LEFT | Graphics.TOP);
      } else {
        drawSegment(g, chars, 0, numChars, 0, baseline, viewWidth, height);
      }
    }
  }

  /**
   * Draws chars from glyphImage and returns their total width.
   */
  public final int drawSegment(Graphics g, char[] chars, int ofs, int cnt, int minX, int minY, int maxX, int lineHeight) {
    int rotation = charWidths[3];
    int result = 0;
    int h2 = lineHeight;
    int tmp;
    if (rotation > 0) {
      tmp = minX;
      minX = minY;
      minY = rotation == 1 ? tmp : maxX - tmp;
    }
    int x0 = minX;
    // Part of the glyph cell left of 0 shrinks the clip width, while x0 keeps the unclipped
    // origin.
    if (minX < 0) {
      lineHeight += minX;
      minX = 0;
    }
    while (cnt -- > 0) {
      int ch = chars[ofs ++];
      int charWidth = charWidths[ch];
      result += charWidth;
      if (rotation == 2) {
        minY -= charWidth;
      }
      ch -= ' ';
      if (ch > 0) {
        // Each code has an x,y pair in glyphCoords, at index (code - 32) * 2.
        ch <<= 1;
        if (rotation == 0) {
          lineHeight = charWidth;
        } else {
          h2 = charWidth;
        }
        g.setClip(minX, minY, lineHeight, h2);
        g.drawImage(glyphImage, x0 - glyphCoords[ch], minY - glyphCoords[ch + 1], Graphics.LEFT | Graphics.TOP);
      }
      if (rotation == 0) {
        minX += charWidth;
        x0 += charWidth;
      } else if (rotation == 1) {
        minY += charWidth;
      }
    }
    return result;
  }

}
