/*
 * Provides static helpers over loaded byte blocks addressed by packed integers (block index in
 * bits 20 and up, byte offset in the low 20 bits), and draws zero-terminated strings from those
 * blocks with either a bitmap glyph sheet or a platform Font. initialize loads block 0 and reads
 * the object count and string table reference; createFont and setFont then read font descriptions
 * from the blocks, and every measure and draw method uses the state setFont leaves in static
 * fields. Images are decoded on demand into a cache keyed by slot index, optionally with an
 * external palette read over the PNG data. Clip state lives in six-int arrays holding a rectangle
 * and the current translation, which drawBytes saves and restores around each glyph's clip. Small
 * wrappers forward timing, input and screen size from GameCanvas.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFontRenderer {
	/**
	 * Holds the caller's clip while drawBytes narrows the clip to single glyph cells, so
	 * restoreClip can put it back at the end.
	 */
	private static int[] savedClipRect = new int[6];
	/**
	 * Shared clip state in the six-int layout all clip helpers use: entries 0-3 are x, y, width
	 * and height in translated coordinates, and entries 4-5 are the absolute translation.
	 */
	static int[] clipRect = new int[6];
	public static int textLayout = -1;
	/**
	 * Starts at -1 so the first setFont call always loads, since setFont does nothing when the id
	 * is unchanged.
	 */
	private static int currentFontId = -1;
	private static boolean isBitmapFont;
	private static Font systemFont;
	private static int fontColor;
	private static int letterSpacing;
	private static int spaceWidth;
	/**
	 * Font handles indexed by font id. Int slot 0 is zero for a bitmap font, which keeps its image
	 * slot in int slot 1 and the packed address of its description in int slot 3; other handles
	 * keep a Font in object slot 0 and a color in int slot 1.
	 */
	private static ValueHolder[] handles;
	/**
	 * Current bitmap font description: height at +2, letter spacing at +3, space width at +4,
	 * flags at +5, row count at +6, row sizes from +7, then two-byte glyph entries and three-byte
	 * symbol entries.
	 */
	private static byte[] fontData;
	private static int fontDataOffset;
	private static Image fontImage;
	private static boolean mapLowercaseFlag;
	private static boolean lowercaseFlag;
	private static boolean uppercaseFlag;
	private static boolean mapUppercaseFlag;
	private static boolean mapDigitsFlag;
	private static boolean mapSymbolsFlag;
	/**
	 * Byte offsets into the glyph table, pre-biased by setFont so that adding ch << 1 gives the
	 * offset of that character's two-byte entry.
	 */
	private static int upperLetterBase;
	private static int digitBase;
	private static int symbolBase;
	/**
	 * Pending characters for the system font path; the buffer and its length are static, so
	 * drawBytes flushes them before returning.
	 */
	private static char[] charBuffer = new char[64];
	private static int charBufferLength = 0;
	/**
	 * Loaded blocks; a packed address selects a block with its bits from 20 up and a byte with its
	 * low 20 bits, so one block is addressable up to 1 MiB.
	 */
	public static byte[][] dataBlocks;
	private static int objectCount = 0;
	private static int stringTableOffset = -1;
	/**
	 * Decoded frames keyed by slot index; each non-null entry is an Image array with one element
	 * per frame.
	 */
	private static Object[] imageCache;
	public static Random random;

	/**
	 * Falls back to the default when getAppProperty finds no value for the key in the descriptor
	 * or manifest.
	 */
	public static String getProperty(String key, String defaultValue) {
		String propertyValue;
		if ((propertyValue = GameMidlet.instance.getAppProperty(key)) != null) {
			return propertyValue;
		}
		return defaultValue;
	}

	/**
	 * Java's % keeps the dividend's sign, so a negative remainder is lifted by the modulus:
	 * positiveMod(-7, 3) gives -1 + 3 = 2. Assumes a positive modulus.
	 */
	public static int positiveMod(int value, int modulus) {
		int result;
		if ((result = value % modulus) < 0)
			result += modulus;
		return result;
	}

	/**
	 * Returns the floor of the square root of a non-negative value by recursing on value / 4: if r
	 * is that root, the answer is 2r or 2r + 1, and (r << 2) * (r + 1) + 1 is (2r + 1) squared.
	 * For 10: the root of 2 is 1, and 10 is not below 9, so the result is 3.
	 */
	public static int approxSqrt(int value) {
		if (value == 0)
			return 0;
		int result = approxSqrt(value / 4);
		if (value < (result << 2) * (result + 1) + 1) {
			return result << 1;
		}
		return (result << 1) + 1;
	}

	private static void fail(String message) {
		throw new Error(message);
	}

	public static void reset() {
		GameCanvas.requestExit();
	}

	public static long getTime() {
		return GameCanvas.lastFrameTime;
	}

	public static int getFrameTime() {
		return GameCanvas.frameDelta;
	}

	public static void setScene(Playable scene) {
		GameCanvas.getInstance();
		GameCanvas.setScene(scene);
	}

	public static int getWidth() {
		return GameCanvas.screenWidth;
	}

	public static int getHeight() {
		return GameCanvas.screenHeight;
	}

	public static int getWidthPercent(int percent) {
		return GameCanvas.screenWidth * percent / 100;
	}

	public static int getHeightPercent(int percent) {
		return GameCanvas.screenHeight * percent / 100;
	}

	public static int getPressedKeys() {
		return GameCanvas.pressedKeys;
	}

	public static int getNewlyPressedKeys() {
		return GameCanvas.newlyPressedKeys;
	}

	public static void resetKeys() {
		GameCanvas.resetKeyState();
	}

	/**
	 * Maps powers of two from 16 to 8192 onto 0 to 9 (their base-2 logarithm minus 4) and any
	 * other value to -1.
	 */
	public static int log2Index(int value) {
		int index;
		switch (value) {
			case 16: index = 0; break;
			case 32: index = 1; break;
			case 64: index = 2; break;
			case 128: index = 3; break;
			case 256: index = 4; break;
			case 512: index = 5; break;
			case 1024: index = 6; break;
			case 2048: index = 7; break;
			case 4096: index = 8; break;
			case 8192: index = 9; break;
			default: index = -1; break;
		}
		return index;
	}

	public static int[] getClipRect() {
		return clipRect;
	}

	public static void copyClip(int[] dest, int[] src) {
		dest[0] = src[0];
		dest[1] = src[1];
		dest[2] = src[2];
		dest[3] = src[3];
		dest[4] = src[4];
		dest[5] = src[5];
	}

	/**
	 * Translating by the negated current translation brings it to zero; the clip is then opened to
	 * the full screen and that state is recorded in clip.
	 */
	public static void saveClip(Graphics gfx, int[] clip) {
		int tx = -gfx.getTranslateX();
		int ty = -gfx.getTranslateY();
		clip[0] = 0;
		clip[1] = 0;
		clip[2] = GameCanvas.screenWidth;
		clip[3] = GameCanvas.screenHeight;
		clip[4] = 0;
		clip[5] = 0;
		gfx.translate(tx, ty);
		gfx.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
	}

	/**
	 * Moves the translation back to the saved offset, shifting clip's rectangle against the move
	 * so it covers the same screen pixels, then narrows to the saved rectangle clamped to the
	 * screen.
	 */
	public static void restoreClip(Graphics gfx, int[] clip, int[] saved) {
		int dx = saved[4] - gfx.getTranslateX();
		int dy = saved[5] - gfx.getTranslateY();
		clip[0] -= dx;
		clip[1] -= dy;
		clip[4] += dx;
		clip[5] += dy;
		gfx.translate(dx, dy);
		intersectClip(gfx, clip, saved[0], saved[1], saved[2], saved[3]);
	}

	static void applyClip(Graphics gfx, int[] clip) {
		gfx.translate(clip[4] - gfx.getTranslateX(), clip[5] - gfx.getTranslateY());
		gfx.setClip(clip[0], clip[1], clip[2], clip[3]);
	}

	/**
	 * Clamps a rectangle to the screen, whose top-left sits at minus the stored translation in
	 * translated coordinates; it does not intersect with the current clip. With translation (10,
	 * 0) on a 240-wide screen, x = -20 and width 100 become x = -10 and width 90.
	 */
	public static void intersectClip(Graphics gfx, int[] clip, int x, int y, int width, int height) {
		int tx = -clip[4];
		int ty = -clip[5];
		int maxX = tx + GameCanvas.screenWidth;
		int maxY = ty + GameCanvas.screenHeight;
		int x1 = x > tx ? x : tx;
		int y1 = y > ty ? y : ty;
		int w = Math.min(x + width, maxX) - x1;
		int h = Math.min(y + height, maxY) - y1;
		// An empty overlap collapses to a zero-sized clip at the screen's corner, so no negative
		// size reaches setClip or later arithmetic.
		if (w <= 0 || h <= 0) {
			x1 = tx;
			y1 = ty;
			w = 0;
			h = 0;
		}
		clip[0] = x1;
		clip[1] = y1;
		clip[2] = w;
		clip[3] = h;
		gfx.setClip(x1, y1, w, h);
	}

	/**
	 * Intersects with the stored clip first and then with the screen through intersectClip; a
	 * negative size from the first step still ends as a zero-sized clip.
	 */
	public static void intersectClipWith(Graphics gfx, int[] clip, int x, int y, int width, int height) {
		int x1 = x > clip[0] ? x : clip[0];
		int y1 = y > clip[1] ? y : clip[1];
		int w = Math.min(x + width, clip[0] + clip[2]) - x1;
		int h = Math.min(y + height, clip[1] + clip[3]) - y1;
		intersectClip(gfx, clip, x1, y1, w, h);
	}

	/**
	 * Shifts the stored rectangle against the translation so the clip keeps covering the same
	 * screen area while drawing coordinates move.
	 */
	public static void translateClip(Graphics gfx, int[] clip, int dx, int dy) {
		clip[0] -= dx;
		clip[1] -= dy;
		clip[4] += dx;
		clip[5] += dy;
		gfx.translate(dx, dy);
	}

	/**
	 * Grows the handle array to hold index, keeping earlier entries; an existing handle at that
	 * index is left as it is.
	 */
	public static void createFont(int typeRef, int descRef, int index) {
		int arrayIndex = index;
		if (handles == null || handles.length <= arrayIndex) {
			ValueHolder[] oldHandles = handles;
			handles = new ValueHolder[arrayIndex + 1];
			if (oldHandles != null) {
				System.arraycopy(oldHandles, 0, handles, 0, oldHandles.length);
			}
		}
		if (handles[index] == null) {
			ValueHolder handle = new ValueHolder(4, 0);
			handles[index] = handle;
			// The type record's int at +4 is itself an encoded reference, resolved below to a
			// packed address, while the image slot comes from getSlotIndex on the type record.
			int typeCode = getInt(resolveAddress(typeRef) + 4);
			handle.setInt(0, 0);
			handle.setInt(1, getSlotIndex(typeRef));
			handle.setInt(2, resolveAddress(typeCode));
			handle.setInt(3, resolveAddress(descRef));
		}
	}

	public static int getCurrentFontId() {
		return currentFontId;
	}

	/**
	 * Copies the font's parameters into static fields only when the id changes; every measure and
	 * draw method works on the font set last.
	 */
	public static void setFont(int fontId) {
		if (currentFontId != fontId) {
			currentFontId = fontId;
			ValueHolder handle;
			isBitmapFont = (handle = handles[fontId]).getInt(0) == 0;
			if (isBitmapFont) {
				int addr;
				int blockIndex = ((addr = handle.getInt(3)) & ~1048575) >> 20;
				int offset = addr & 1048575;
				fontData = dataBlocks[blockIndex];
				fontDataOffset = offset;
				// The glyph sheet is the first frame of the font's image slot, so that image must
				// already be in the cache.
				fontImage = getImages(handle.getInt(1))[0];
				letterSpacing = fontData[fontDataOffset + 3];
				spaceWidth = fontData[fontDataOffset + 4];
				byte flags;
				mapLowercaseFlag = ((flags = fontData[fontDataOffset + 5]) & 1) != 0;
				lowercaseFlag = (flags & 2) != 0;
				uppercaseFlag = (flags & 32) != 0;
				mapUppercaseFlag = (flags & 16) != 0;
				mapDigitsFlag = (flags & 4) != 0;
				mapSymbolsFlag = (flags & 8) != 0;
				// Each 26-letter group takes 52 bytes of two-byte entries and the digit group 20;
				// the groups present under mapLowercaseFlag, lowercaseFlag and mapDigitsFlag come
				// in that order, followed by the symbols.
				upperLetterBase = mapLowercaseFlag ? 52 : 0;
				digitBase = (lowercaseFlag ? 52 : 0) + upperLetterBase;
				symbolBase = (mapDigitsFlag ? 20 : 0) + digitBase;
				// Subtracting 2 * 65 and 2 * 48 lets charWidth add ch << 1 directly: with the
				// first group present, 'B' (66) under lowercaseFlag gives 52 - 130 + 132 = 54, the
				// second entry of the second group.
				upperLetterBase -= 130;
				digitBase -= 96;
				if (uppercaseFlag && mapUppercaseFlag) {
					fail("A font can't have both UPPERCASE and MAP_UPPERCASE flags set.");
				}
				if (lowercaseFlag && uppercaseFlag) {
					fail("A font can't have both LOWERCASE and MAP_LOWERCASE flags set.");
				}
				if (mapLowercaseFlag && mapUppercaseFlag) {
					fail("A font can't have both MAP_UPPERCASE and MAP_LOWERCASE flags set.");
				}
			} else {
				// createFont only builds bitmap handles, so this branch reads a Font from object
				// slot 0 and a color from int slot 1 and clears the glyph fields.
				systemFont = (Font)handle.getObject(0);
				fontColor = handle.getInt(1);
				fontData = null;
				fontDataOffset = 0;
				fontImage = null;
				letterSpacing = 0;
				mapLowercaseFlag = false;
				lowercaseFlag = false;
				mapDigitsFlag = false;
				mapSymbolsFlag = false;
				upperLetterBase = 0;
				digitBase = 0;
				symbolBase = 0;
			}
		}
	}

	/**
	 * Reads the height of any handle without changing the current font.
	 */
	public static int getFontHeight(int handleRef) {
		boolean isBitmap = (handles[handleRef].getInt(0) == 0);
		if (isBitmap) {
			int addr;
			int blockIndex = ((addr = handles[handleRef].getInt(3)) & ~1048575) >> 20;
			int offset = addr & 1048575;
			return dataBlocks[blockIndex][offset + 2];
		}
		return ((Font)handles[handleRef].getObject(0)).getHeight();
	}

	public static int getLineHeight() {
		if (isBitmapFont) {
			return fontData[fontDataOffset + 2];
		}
		return systemFont.getHeight();
	}

	/**
	 * Returns one character's advance in the current font, without letter spacing. For bitmap
	 * fonts the index found is a byte offset into the glyph table at 7 plus the row count, and the
	 * width is the byte after it.
	 */
	private static int charWidth(byte ch) {
		int width = 0;
		if (isBitmapFont) {
			int offset = 7 + fontData[fontDataOffset + 6];
			if (ch == 0) {
				width = 0;
			} else {
				int glyphIndex = -1;
				// Under either map flag lowercase letters use the first group: 'c' (99) gives 198
				// - 194 = 4, the third entry. With uppercaseFlag, capitals share those same
				// entries.
				if ((mapUppercaseFlag || mapLowercaseFlag) && ch >= 97 && ch < 123) {
					glyphIndex = (ch << 1) - 194;
				} else if ((uppercaseFlag || lowercaseFlag) && ch >= 65 && ch < 91) {
					if (uppercaseFlag) {
						glyphIndex = (ch << 1) - 130;
					} else {
						glyphIndex = upperLetterBase + (ch << 1);
					}
				} else if (mapDigitsFlag && ch >= 48 && ch < 58) {
					glyphIndex = digitBase + (ch << 1);
				} else {
					// Symbol entries are three bytes (character, source x, advance); the offset
					// found is a multiple of 3, and the +1 here with the +1 below picks the
					// advance byte.
					int glyphOffset = findSymbolOffset(ch, offset + symbolBase);
					boolean found = true;
					if (!(mapSymbolsFlag && glyphOffset != -1)) {
						found = false;
					}
					if (found) {
						glyphIndex = symbolBase + glyphOffset + 1;
					} else {
						glyphIndex = -1;
					}
				}
				if (glyphIndex != -1) {
					width = fontData[fontDataOffset + offset + glyphIndex + 1];
				} else if (ch == 32 || (ch != 13 && ch != 10 && ch != 31)) {
					width = spaceWidth;
				} else {
					width = 0;
				}
			}
		} else if (ch != 31) {
			// Masking with 255 turns a negative byte back into its unsigned code.
			char c = (char)ch;
			c = (char)(c & 255);
			width = systemFont.charWidth(c);
		}
		return width;
	}

	/**
	 * Counts bytes up to the zero terminator, or up to the first CR or LF when stopAtNewline is
	 * set.
	 */
	private static int measureLength(byte[] buf, int offset, boolean stopAtNewline, boolean stopAtFill) {
		int length = 0;
		for (byte ch = buf[offset]; ch != 0 && (!stopAtNewline || (ch != 10 && ch != 13)); ch = buf[offset]) {
			length++;
			offset++;
		}
		return length;
	}

	/**
	 * Byte length of the zero-terminated string at a packed address, line breaks and 31 bytes
	 * included.
	 */
	public static int getStringLength(int stringIndex, boolean padded) {
		return measureLength(dataBlocks[(stringIndex & ~1048575) >> 20], stringIndex & 1048575, false, false);
	}

	public static int getStringWidth(int stringIndex, boolean stopAtNewline) {
		return measureWidth(dataBlocks[(stringIndex & ~1048575) >> 20], stringIndex & 1048575, stopAtNewline);
	}

	/**
	 * Bitmap widths add spacing only after characters with non-zero width and drop the final one:
	 * widths 5, 0 and 4 with spacing 1 give 5 + 1 + 0 + 4 + 1 - 1 = 10. System font widths are
	 * summed without spacing.
	 */
	private static int measureWidth(byte[] buf, int offset, boolean stopAtNewline) {
		int width;
		if (isBitmapFont) {
			width = 0;
			for (byte ch = buf[offset]; ch != 0 && (!stopAtNewline || 
					(ch != 10 && ch != 13)); ch = buf[offset]) {
				int charWidth = charWidth(ch);
				width += charWidth;
				if (charWidth > 0) {
					width += letterSpacing;
				}
				offset++;
			}
			width -= width > 0 ? letterSpacing : 0;
		} else {
			int len = measureLength(buf, offset, stopAtNewline, false);
			width = 0;
			for (int i = 0; i < len; i++) {
				width += charWidth(buf[offset + i]);
			}
		}
		return width;
	}

	/**
	 * Fills sizeOut with the widest line and the total height. Each CR or LF adds a line height,
	 * blank lines included, and the last line counts only if it has width, so "AB" followed by a
	 * line break is one line.
	 */
	public static void measureSize(int stringIndex, int[] sizeOut) {
		int blockIndex = (stringIndex & ~1048575) >> 20;
		int offset = stringIndex & 1048575;
		byte[] buf = dataBlocks[blockIndex];
		sizeOut[0] = 0;
		sizeOut[1] = 0;
		int width = 0;
		int extraSpacing = isBitmapFont ? letterSpacing : 0;
		byte ch;
		for (ch = buf[offset]; ch != 0; ch = buf[offset]) {
			if (ch == 10 || ch == 13) {
				if (width > 0) {
					sizeOut[0] = Math.max(sizeOut[0], width - extraSpacing);
					width = 0;
				}
				sizeOut[1] += getLineHeight();
			} else {
				// Spacing follows every character here, zero-width ones too, and one spacing comes
				// off when the line ends.
				width += charWidth(ch) + extraSpacing;
			}
			offset++;
		}
		if (width > 0) {
			sizeOut[0] = Math.max(sizeOut[0], width - extraSpacing);
			sizeOut[1] += getLineHeight();
		}
	}

	/**
	 * align is passed as the layout flags; with bit 16 set each line is centered in a span of
	 * alignArg pixels starting at x.
	 */
	public static int drawTextLayout(Graphics gfx, int stringIndex, int x, int y, int width, int align, int alignArg) {
		return drawBytes(gfx, dataBlocks[(stringIndex & ~1048575) >> 20], stringIndex & 1048575, x, y, align, alignArg);
	}

	public static int drawText(Graphics gfx, int stringIndex, int x, int y, int width) {
		return drawBytes(gfx, dataBlocks[(stringIndex & ~1048575) >> 20], stringIndex & 1048575, x, y, 0, 0);
	}

	/**
	 * Returns how many lines were begun before drawing ended, which is one more than the line
	 * breaks passed.
	 */
	private static int drawBytes(Graphics gfx, byte[] buf, int offset, int x, int y, int layoutFlags, int layoutParam) {
		// Centering moves x to the middle of the span, and startX keeps that middle so each later
		// line is centered again by half its own width. With x = 10, span 100 and a 40-pixel line,
		// drawing starts at 10 + 50 - 20 = 40.
		if ((layoutFlags & 16) != 0) {
			x += layoutParam >> 1;
		}
		int[] clip = clipRect;
		int clipY = clip[1];
		int clipHeight = clip[3];
		int clipBottom = clipY + clipHeight;
		int startX = x;
		if ((layoutFlags & 16) != 0) {
			x -= measureWidth(buf, offset, true) >> 1;
		}
		int lines = 1;
		if (isBitmapFont) {
			// Each glyph gets its own clip, so the incoming clip is saved here and its bounds kept
			// in locals to reset from before every glyph.
			copyClip(savedClipRect, clip);
			int clipX = clip[0];
			int clipWidth = clip[2];
			Image src = fontImage;
			byte fontHeight = fontData[fontDataOffset + 2];
			byte glyphCount = fontData[fontDataOffset + 6];
			int glyphTableOffset = glyphCount + 7;
			byte lowercaseCount = mapLowercaseFlag ? (byte)26 : 0;
			byte uppercaseCount = lowercaseFlag ? (byte)26 : 0;
			// Twice this count equals symbolBase from setFont, the byte offset where the symbol
			// entries begin.
			int totalGlyphs = lowercaseCount + uppercaseCount + (mapDigitsFlag ? 10 : 0);
			byte ch = buf[offset];
			boolean mapLower = mapLowercaseFlag || mapUppercaseFlag;
			boolean lowerOnly = lowercaseFlag || uppercaseFlag;
			while (ch != 0) {
				boolean isLower = mapLower && ch >= 97 && ch < 123;
				boolean isUpper = lowerOnly && ch >= 65 && ch < 91;
				boolean isDigit = mapDigitsFlag && ch >= 48 && ch < 58;
				int glyphIndex = -1;
				int glyphOffset = -1;
				if (isLower) {
					// glyphIndex counts glyphs, so the row sizes can place it on a row of the
					// sheet, while glyphOffset is the byte offset of its entry.
					glyphIndex = ch - 97;
					glyphOffset = glyphIndex << 1;
				} else if (isUpper) {
					if (uppercaseFlag) {
						glyphIndex = ch - 65;
						glyphOffset = glyphIndex << 1;
					} else {
						glyphIndex = lowercaseCount + ch - 65;
						glyphOffset = glyphIndex << 1;
					}
				} else if (isDigit) {
					glyphIndex = lowercaseCount + uppercaseCount + ch - 48;
					glyphOffset = glyphIndex << 1;
				} else {
					int symbolOffset = findSymbolOffset(ch, glyphTableOffset + (totalGlyphs << 1));
					boolean isSymbol = false;
					if (mapSymbolsFlag && symbolOffset != -1) {
						isSymbol = true;
					}
					if (isSymbol) {
						// A symbol's glyph number follows the letter and digit groups, one per
						// three-byte entry; its byte offset skips the character byte to reach the
						// source x.
						glyphIndex = totalGlyphs + symbolOffset / 3;
						glyphOffset = (totalGlyphs << 1) + symbolOffset + 1;
					} else {
						glyphOffset = -1;
					}
				}
				int variant = 0;
				// Finds the sheet row by subtracting row sizes until the index fits: with rows of
				// 26 and 26, glyph 30 lands in row 1 at position 4 and is drawn from source y =
				// fontHeight.
				for (int i = 0; i < glyphCount; i++) {
					byte vwidth = fontData[fontDataOffset + 7 + i];
					if (glyphIndex < vwidth) {
						break;
					}
					variant++;
					glyphIndex -= vwidth;
				}
				// Stops once the pen is below the clip; glyphs above the clip are not drawn but
				// still move the pen.
				if (y > clipBottom) {
					break;
				}
				if (glyphOffset != -1) {
					byte advance = fontData[fontDataOffset + glyphTableOffset + glyphOffset + 1];
					// The whole sheet is drawn offset so the glyph's source x and row sit at the
					// pen, while a clip reset from the saved bounds and cut to an
					// advance-by-fontHeight cell hides the rest. Anchor 20 is TOP | LEFT.
					if (y + fontHeight >= clipY) {
						int srcX = 255 & fontData[fontDataOffset + glyphTableOffset + glyphOffset];
						int srcY = variant * fontHeight;
						intersectClip(gfx, clipRect, clipX, clipY, clipWidth, clipHeight);
						intersectClipWith(gfx, clipRect, x, y, advance, fontHeight);
						gfx.drawImage(src, x - srcX, y - srcY, 20);
					}
					x += advance + letterSpacing;
				} else if (ch != 31) {
					if (ch == 32) {
						x += spaceWidth + letterSpacing;
					} else if (ch == 13 || ch == 10) {
						y += fontHeight;
						x = startX;
						if ((layoutFlags & 16) != 0) {
							// measureWidth starts at the next byte and stops at the following
							// break, giving the width of the new line only.
							x -= measureWidth(buf, offset + 1, true) >> 1;
						}
						lines++;
					}
				}
				offset++;
				ch = buf[offset];
			}
			// Puts back the translation and clip the caller had.
			restoreClip(gfx, clipRect, savedClipRect);
		} else {
			int fontHeight = getLineHeight();
			int len = measureLength(buf, offset, false, false);
			gfx.setFont(systemFont);
			gfx.setColor(fontColor);
			for (int i = 0; i < len; i++) {
				byte ch = buf[offset + i];
				// The system font path buffers at most 64 characters. A full buffer is treated as
				// a line break before this character, so longer lines wrap and it starts the next.
				if (charBufferLength >= 64 && ch != 10 && ch != 13) {
					ch = 10;
					i--;
				}
				if (ch != 10 && ch != 13) {
					// Characters on lines fully above the clip, and 31 bytes, are not buffered, so
					// such lines produce no drawing.
					if (ch != 31 && y + fontHeight >= clipY) {
						charBuffer[charBufferLength] = (char)(255 & ch);
						charBufferLength++;
					}
				} else {
					if (charBufferLength > 0) {
						gfx.drawChars(charBuffer, 0, charBufferLength, x, y, 20);
					}
					charBufferLength = 0;
					y += fontHeight;
					x = startX;
					if ((layoutFlags & 16) != 0) {
						x -= measureWidth(buf, offset + i + 1, true) >> 1;
					}
					lines++;
					if (y > clipBottom) {
						break;
					}
				}
			}
			// Flushes the last line, which has no break after it.
			if (charBufferLength > 0) {
				gfx.drawChars(charBuffer, 0, charBufferLength, x, y, 20);
				charBufferLength = 0;
			}
		}
		return lines;
	}

	/**
	 * Draws at the origin, so the caller positions the character by translating first. The bitmap
	 * path wraps it in a zero-terminated two-byte buffer; the system path's anchor 0 is treated by
	 * MIDP as TOP | LEFT.
	 */
	public static void drawChar(Graphics gfx, char ch) {
		if (isBitmapFont) {
			byte[] textLine = new byte[2];
			textLine[0] = (byte)ch;
			textLine[1] = 0;
			drawBytes(gfx, textLine, 0, 0, 0, 0, 0);
		} else {
			gfx.setFont(systemFont);
			gfx.setColor(fontColor);
			gfx.drawChar(ch, 0, 0, 0);
		}
	}

	/**
	 * Scans three-byte entries from tableOffset until a first byte of -1 ends the table, returning
	 * the match's byte offset from the table start (3 for the second entry) or -1.
	 */
	private static int findSymbolOffset(int ch, int tableOffset) {
		byte glyph;
		for (int i = tableOffset; (glyph = fontData[fontDataOffset + i]) != -1; i += 3) {
			if (ch == glyph) {
				return i - tableOffset;
			}
		}
		return -1;
	}

	/**
	 * Word-wraps the string in place to maxWidth and returns the line count. CR bytes are first
	 * turned back into spaces so text can be rewrapped at a new width, and each chosen break is
	 * written as CR.
	 */
	public static int countWrappedLines(int stringIndex, int maxWidth) {
		int blockIndex = (stringIndex & ~1048575) >> 20;
		int offset = stringIndex & 1048575;
		byte[] buf = dataBlocks[blockIndex];
		int lines = 1;
		int lineWidth = 0;
		int lastBreakPos = -1;
		for (byte ch = buf[offset]; ch != 0; ch = buf[offset]) {
			// Spaces and line breaks are the only break positions; the last one seen on the
			// current line is where an overflowing line splits.
			if (ch == 32) {
				lastBreakPos = offset;
			} else if (ch == 13) {
				lastBreakPos = offset;
				buf[offset] = 32;
				ch = 32;
			} else if (ch == 10) {
				lastBreakPos = offset;
			}
			int charWidth = charWidth(ch);
			// On overflow the scan backs up to the last break, marks it CR (an LF stays LF) and
			// resumes after it on an empty line. With every width 6 and maxWidth 20, "ab cd" would
			// reach 24 at 'c', so the space becomes CR and the result is 2.
			if (lineWidth + charWidth > maxWidth || ch == 10) {
				if (lastBreakPos != -1) {
					offset = lastBreakPos;
					if (ch != 10) {
						buf[offset] = 13;
					}
					offset++;
					lines++;
					lineWidth = 0;
					lastBreakPos = -1;
				} else {
					// A word wider than maxWidth with no break before it ends the scan, leaving
					// the rest unwrapped and uncounted.
					break;
				}
			} else {
				if (isBitmapFont) {
					lineWidth += charWidth + letterSpacing;
				} else {
					lineWidth += charWidth;
				}
				offset++;
			}
		}
		return lines;
	}

	/**
	 * When the part counter in int slot 0 is above zero, opens the base path plus "." and the
	 * counter, closes the old stream, calls addInt(0, 1) on the counter and stores the new stream.
	 * Returns false when no such part opens or on an I/O error.
	 */
	private static boolean reopenStream(ValueHolder holder) {
		boolean success = false;
		try {
			int streamIndex;
			if ((streamIndex = holder.getInt(0)) > 0) {
				StringBuffer sb = new StringBuffer();
				String path = (String)holder.getObject(1);
				sb.append(path).append(".").append(streamIndex);
				String streamPath = sb.toString();
				InputStream stream = null;
				if ((stream = ResourceLoader.openResource(streamPath)) != null) {
					InputStream oldStream = (InputStream)holder.getObject(0);
					oldStream.close();
					holder.addInt(0, 1);
					holder.setObject(0, stream);
					success = true;
				}
			}
		} catch (IOException e) {
			success = false;
		}
		return success;
	}

	/**
	 * A failing close leaves the stream in its slot.
	 */
	private static void closeStream(ValueHolder holder) {
		InputStream stream = (InputStream)holder.getObject(0);
		try {
			stream.close();
			holder.setObject(0, null);
		} catch (IOException e) {
		}
	}

	/**
	 * Moves on to the next part when the current one ends, and throws an IOException carrying the
	 * base path when none follows.
	 */
	private static int readByte(ValueHolder holder) throws IOException {
		InputStream stream = (InputStream)holder.getObject(0);
		int value = stream.read();
		if (value == -1) {
			if (!reopenStream(holder)) {
				throw new IOException((String)holder.getObject(1));
			} else {
				stream = (InputStream)holder.getObject(0);
				value = stream.read();
			}
		}
		return value;
	}

	/**
	 * Big-endian 16-bit read whose two bytes may come from different parts.
	 */
	private static int readShort(ValueHolder holder) throws IOException {
		InputStream stream = (InputStream)holder.getObject(0);
		int value = 0;
		for (int i = 0; i < 2; i++) {
			int byteValue = stream.read();
			int b = byteValue;
			if (b == -1) {
				if (!reopenStream(holder)) {
					throw new IOException((String)holder.getObject(1));
				}
				stream = (InputStream)holder.getObject(0);
				b = byteValue = stream.read();
			}
			value = (value << 8) | b;
		}
		return value;
	}

	/**
	 * Reads up to maxBytes one byte at a time across part boundaries, storing from index 0 of
	 * buffer; fewer come back only when every part has run out.
	 */
	private static int readBytes(ValueHolder holder, byte[] buffer, int offset, int maxBytes) throws IOException {
		int bytesRead = 0;
		int ch = 0;
		while (ch != -1 && bytesRead < maxBytes) {
			InputStream stream = (InputStream)holder.getObject(0);
			int value = stream.read();
			if (value == -1 && reopenStream(holder)) {
				stream = (InputStream)holder.getObject(0);
				value = stream.read();
			}
			ch = value;
			if (ch != -1) {
				buffer[bytesRead] = (byte)ch;
				bytesRead++;
			}
		}
		return bytesRead;
	}

	/**
	 * If the path itself does not open, the resource is read as numbered parts from path.0; the
	 * counter then starts at 1 so the first continuation asks for path.1, and a counter of 0 means
	 * the file is read whole. I/O errors are swallowed.
	 */
	public static void loadBlock(int blockIndex, String path) {
		ensureBlockCapacity(blockIndex);
		if (dataBlocks[blockIndex] == null) {
			try {
				String currentPath = path;
				InputStream stream = ResourceLoader.openResource(path);
				int partNumber = 0;
				if (stream == null) {
					partNumber = 1;
					StringBuffer sb = new StringBuffer();
					sb.append(currentPath);
					sb.append(".0");
					stream = ResourceLoader.openResource(sb.toString());
				}
				ValueHolder holder = new ValueHolder(1, 2);
				holder.setInt(0, partNumber);
				holder.setObject(0, stream);
				holder.setObject(1, currentPath);
				loadResource(holder, false);
			} catch (IOException e) {
			}
		}
	}

	/**
	 * The header holds a 4-byte big-endian data size, one skipped byte, the target block index as
	 * an unsigned byte, three more skipped bytes and two skipped shorts. The block index comes
	 * from the header, not from loadBlock's argument, and the stream is closed in every case.
	 */
	private static void loadResource(ValueHolder holder, boolean isSubResource) throws IOException {
		try {
			InputStream stream = (InputStream)holder.getObject(0);
			int resourceSize = 0;
			for (int i = 0; i < 4; i++) {
				int bValue = stream.read();
				int b = bValue;
				if (b == -1) {
					if (!reopenStream(holder)) {
						throw new IOException((String)holder.getObject(1));
					}
					stream = (InputStream)holder.getObject(0);
					b = bValue = stream.read();
				}
				resourceSize = (resourceSize << 8) | b;
			}
			int dataSize = resourceSize;
			readByte(holder);
			int byteValue = readByte(holder);
			int blockIndex = 255 & byteValue;
			readByte(holder);
			readByte(holder);
			readByte(holder);
			readShort(holder);
			readShort(holder);
			ensureBlockCapacity(blockIndex);
			dataBlocks[blockIndex] = new byte[dataSize];
			readBytes(holder, dataBlocks[blockIndex], 0, dataSize);
		} finally {
			closeStream(holder);
		}
	}

	private static void ensureBlockCapacity(int blockIndex) {
		if (dataBlocks == null || dataBlocks.length <= blockIndex) {
			byte[][] oldBlocks = dataBlocks;
			dataBlocks = new byte[blockIndex + 1][];
			if (oldBlocks != null) {
				System.arraycopy(oldBlocks, 0, dataBlocks, 0, oldBlocks.length);
			}
		}
	}

	/**
	 * Accessors from here on take packed addresses and read multi-byte values big-endian; getShort
	 * sign-extends the 16-bit value by its cast.
	 */
	public static final byte getByte(int index) {
		return dataBlocks[(index & ~1048575) >> 20][index & 1048575];
	}

	public static final short getUnsignedByte(int index) {
		return (short)(dataBlocks[(index & ~1048575) >> 20][index & 1048575] & 255);
	}

	public static final short getShort(int index) {
		return (short)getUnsignedShort(index);
	}

	public static final int getUnsignedShort(int index) {
		int blockIndex = (index & ~1048575) >> 20;
		int offset = index & 1048575;
		byte[] buf = dataBlocks[blockIndex];
		return (((buf[offset] & 255) << 8) | (buf[offset + 1] & 255));
	}

	public static final int getInt(int index) {
		int blockIndex = (index & ~1048575) >> 20;
		int offset = index & 1048575;
		byte[] buf = dataBlocks[blockIndex];
		return ((buf[offset] & 255) << 24) | ((buf[offset + 1] & 255) << 16) | 
				((buf[offset + 2] & 255) << 8) | (buf[offset + 3] & 255);
	}

	// Reference layout: bits 26-30 block, bits 16-25 table, bits 0-15 entry; result is block << 20 | offset
	public static final int resolveAddress(int encodedIndex) {
		// Example: 0x04030005 names block 1, table 3, entry 5. The table header is the four bytes
		// at 12 in block 1; entry 5 is read at its first short plus 10, and the result is block 1
		// at its second short plus that entry.
		int blockIndex = (encodedIndex & 2080374784) >> 26;
		int indexVal = (encodedIndex & 67043328) >> 16;
		int offset = encodedIndex & '\uffff';
		int index = indexVal << 2;
		byte[] buf = dataBlocks[blockIndex];
		int start = ((buf[index] & 255) << 8) | (buf[index + 1] & 255);
		int end = ((buf[index + 2] & 255) << 8) | (buf[index + 3] & 255);
		int tableIndex = start + (offset << 1);
		return ((blockIndex << 20) + end + ((buf[tableIndex] & 255) << 8) + (buf[tableIndex + 1] & 255));
	}

	/**
	 * Writes a terminator only if fewer than maxLen bytes were copied: "abcd" with maxLen 3 copies
	 * "abc" unterminated and returns 3.
	 */
	public static int copyBytes(int srcIndex, int dstIndex, int maxLen, boolean terminate) {
		int srcBlockIndex = (srcIndex & ~1048575) >> 20;
		int srcOffset = srcIndex & 1048575;
		byte[] srcBuf = dataBlocks[srcBlockIndex];
		int dstBlockIndex = (dstIndex & ~1048575) >> 20;
		int dstOffset = dstIndex & 1048575;
		byte[] dstBuf = dataBlocks[dstBlockIndex];
		int copied;
		for (copied = 0; srcBuf[srcOffset + copied] != 0 && copied < maxLen; copied++) {
			dstBuf[dstOffset + copied] = srcBuf[srcOffset + copied];
		}
		if (copied < maxLen) {
			dstBuf[dstOffset + copied] = 0;
		}
		return copied;
	}

	/**
	 * Fills with byte 31 rather than zero, so the length stays while width and drawing ignore
	 * every character.
	 */
	public static void clearString(int stringIndex) {
		int len = getStringLength(stringIndex, false);
		int offset = stringIndex;
		int blockIndex = (offset & ~1048575) >> 20;
		int bufOffset = offset & 1048575;
		byte[] buf = dataBlocks[blockIndex];
		for (int i = 0; i < len; i++) {
			buf[bufOffset + i] = 31;
		}
	}

	public static void setChar(int index, char ch) {
		setByte(index, (byte)ch);
	}

	public static void setByte(int index, byte value) {
		dataBlocks[(index & ~1048575) >> 20][index & 1048575] = value;
	}

	private static void setShort(int index, short value) {
		int blockIndex = (index & ~1048575) >> 20;
		int offset = index & 1048575;
		byte[] buf = dataBlocks[blockIndex];
		buf[offset] = (byte)(value >> 8);
		buf[offset + 1] = (byte)value;
	}

	public static void setInt(int index, int value) {
		int blockIndex = (index & ~1048575) >> 20;
		int offset = index & 1048575;
		byte[] buf = dataBlocks[blockIndex];
		buf[offset] = (byte)(value >> 24);
		buf[offset + 1] = (byte)(value >> 16);
		buf[offset + 2] = (byte)(value >> 8);
		buf[offset + 3] = (byte)value;
	}

	/**
	 * Writes value as zero-terminated decimal and returns the characters written. magnitude counts
	 * digits plus one for a sign or for zero: -42 gives 3, so with maxLen 3 it writes '-', '4',
	 * '2' and a terminator one past them. Text that does not fit writes nothing and returns the
	 * needed length; maxLen -1 removes the limit.
	 */
	public static int writeDecimal(int index, int value, int maxLen, boolean zeroPadded) {
		int blockIndex = (index & ~1048575) >> 20;
		int offset = index & 1048575;
		byte[] buf = dataBlocks[blockIndex];
		int magnitude = value <= 0 ? 1 : 0;
		for (int absVal = Math.abs(value); absVal > 0; absVal /= 10) {
			magnitude++;
		}
		if (magnitude <= maxLen || maxLen == -1) {
			// The minus sign below moves offset on and takes one from magnitude.
			if (value < 0) {
				buf[offset] = 45;
				offset++;
				magnitude--;
				value = -value;
			}
			// Digits are filled from the last position back, lowest digit first.
			int i = magnitude - 1;
			while (i >= 0) {
				buf[offset + i] = (byte)(48 + value % 10);
				value /= 10;
				i--;
			}
			buf[offset + magnitude] = 0;
		}
		return magnitude + offset - (index & 1048575);
	}

	/**
	 * Copies exactly len bytes and writes no terminator.
	 */
	public static void writeBytes(int index, byte[] src, int len, boolean terminated) {
		int blockIndex = (index & ~1048575) >> 20;
		int offset = index & 1048575;
		byte[] buf = dataBlocks[blockIndex];
		for (int i = 0; i < len; i++) {
			buf[offset + i] = src[i];
		}
	}

	/**
	 * Must run before the other accessors: loads block 0 from /me.bin, then reads the object count
	 * and the string table reference, sizing imageCache with one extra slot.
	 */
	static void initialize() {
		loadBlock(0, "/me.bin");
		int addr;
		// Integer.MIN_VALUE sets only bit 31, which no field mask covers, so it names entry 0 of
		// table 0 in block 0.
		objectCount = getInt(addr = resolveAddress(Integer.MIN_VALUE));
		stringTableOffset = getInt(addr + 8);
		imageCache = new Object[objectCount + 1];
	}

	/**
	 * String references are the string table reference plus index; the bytes up to the terminator
	 * are decoded with the platform default encoding.
	 */
	public static String getString(int index) {
		int addr = resolveAddress(stringTableOffset + index);
		int maxLen = Integer.MAX_VALUE;
		int offset = addr;
		byte[] buf = dataBlocks[(offset & ~1048575) >> 20];
		int bufOffset = offset & 1048575;
		int actualLen = measureLength(buf, bufOffset, false, false);
		int finalLen = Math.min(maxLen, actualLen);
		return new String(buf, bufOffset, finalLen);
	}

	/**
	 * Only records of this type are loaded, and an image already in the cache is not reloaded.
	 */
	public static void loadImage(int index) {
		int addr = resolveAddress(index);
		int type = getUnsignedShort(addr);
		switch (type) {
			case 29440:
				int imageIndex = getSlotIndex(index);
				if (imageCache[imageIndex] == null) {
					// The record holds a frame info reference at +4 and a palette reference at +8,
					// where zero means frames load straight from their PNG files. The info has
					// flags at +0, a base reference at +1 (frame i is that reference plus i) and
					// the frame count at +5.
					int dataRef = getInt((addr = resolveAddress(index)) + 4);
					int plteRef = getInt(addr + 8);
					int infoAddr = resolveAddress(dataRef);
					int frameCount = getUnsignedShort(infoAddr + 5);
					imageCache[imageIndex] = new Image[frameCount];
					frameLoop:
					for (int i = 0; i < frameCount; i++) {
						Image[] images;
						if ((images = (Image[])imageCache[imageIndex])[i] == null) {
							int pngRef = resolveAddress(getInt(infoAddr + 1) + i);
							try {
								if (plteRef != 0) {
									byte[] pngData = readImageData(pngRef);
									int plteAddr = resolveAddress(plteRef);
									InputStream plteStream = ResourceLoader.openResource(getImagePath(plteAddr));
									int plteSize = getInt(plteAddr + 6);
									// Walk the PNG chunks to the PLTE chunk and overwrite it with the external palette
									int scanIndex = 37;
									while (true) {
										if (pngData[scanIndex] == 80 && pngData[scanIndex + 1] == 76 && 
												pngData[scanIndex + 2] == 84 && pngData[scanIndex + 3] == 69) {
											// plteSize bytes of the palette file are read over the
											// PNG data starting at the PLTE chunk's length field.
											int writeOffset = scanIndex - 4;
											int bytesRead = 0;
											try {
												while ((bytesRead += plteStream.read(pngData, writeOffset + bytesRead, 
														plteSize - bytesRead)) < plteSize) {
												}
												plteStream.close();
											} catch (IOException ioEx) {
											}
											images[i] = Image.createImage(pngData, 0, pngData.length);
											continue frameLoop;
										}
										// Backs up to the big-endian chunk length and adds it plus
										// 16 (length, type, CRC and the next chunk's length field)
										// to land on the next chunk's type.
										scanIndex -= 4;
										scanIndex += (((pngData[scanIndex] & 255) << 24) | ((pngData[scanIndex + 1] & 255) << 16)
												| ((pngData[scanIndex + 2] & 255) << 8) | (pngData[scanIndex + 3] & 255)) + 16;
									}
								}
								images[i] = Image.createImage(getImagePath(pngRef));
							} catch (IOException ioEx) {
							}
						}
					}
					// Flag bit 2 marks the shorts at +9 and +11 as converted, so this runs once
					// even if the image is disposed and loaded again. Each is replaced by the
					// first frame's size divided by it: a 64-pixel width and a stored 4 give 16.
					byte flags = (byte)getUnsignedByte(infoAddr);
					if ((flags & 2) == 0) {
						int paddr = infoAddr;
						Image refImg = ((Image[])imageCache[imageIndex])[0];
						int frameWidth = getUnsignedShort(paddr + 9);
						int frameHeight = getUnsignedShort(paddr + 11);
						int scaledWidth = refImg.getWidth() / frameWidth;
						int scaledHeight = refImg.getHeight() / frameHeight;
						setShort(paddr + 9, (short)scaledWidth);
						setShort(paddr + 11, (short)scaledHeight);
						setByte(paddr, (byte)(getUnsignedByte(paddr) | 2));
					}
				}
		}
	}

	/**
	 * The buffer size is the int at +6 of the record.
	 */
	private static byte[] readImageData(int index) {
		InputStream imgStream = ResourceLoader.openResource(getImagePath(index));
		int dataSize = getInt(index + 6);
		byte[] data = new byte[dataSize];
		try {
			int offset = 0;
			while ((offset += imgStream.read(data, offset, dataSize - offset)) < dataSize) {
			}
			imgStream.close();
		} catch (IOException e) {
		}
		return data;
	}

	/**
	 * Builds "/", the low 16 bits of the int at +2, and an extension chosen by the record type,
	 * such as "/12.png".
	 */
	private static String getImagePath(int addr) {
		int type = getUnsignedShort(addr);
		int id = getInt(addr + 2) & 65535;
		StringBuffer sb = new StringBuffer();
		sb.append("/").append(Integer.toString(id));
		String extension;
		switch (type) {
			case 29184:
				extension = ".png";
				break;
			case 30208:
				extension = ".plte";
				break;
			default:
				extension = null;
				break;
		}
		return sb.append(extension).toString();
	}

	/**
	 * The unsigned short at +2 of a resolved record is its slot, the key into imageCache.
	 */
	public static final int getSlotIndex(int index) {
		return getUnsignedShort(resolveAddress(index) + 2);
	}

	public static int isEnabled(int index) {
		return (getUnsignedByte(index) & 1) == 0 ? 1 : 0;
	}

	/**
	 * A negative slot gives null, as does a slot not yet loaded.
	 */
	public static Image[] getImages(int imageIndex) {
		Image[] images = null;
		if (imageIndex >= 0) {
			images = (Image[])imageCache[imageIndex];
		}
		return images;
	}

	/**
	 * Resets the list's counter and walks it again, dropping each listed image from the cache. The
	 * walk leaves the counter past the end, so a later ensureImage on the list reports completion
	 * at once.
	 */
	public static void disposeImages(int index) {
		clearHandleFlag(index);
		int addr;
		do {
			// The first call only starts the counter and returns 0, skipping the cache step but
			// keeping the loop going.
			if ((addr = incrementRef(index)) > 0) {
				int imageRef = getInt(addr);
				int imageIndex = getSlotIndex(imageRef);
				imageCache[imageIndex] = null;
			}
		} while (addr != -1);
		System.gc();
	}

	public static void disposeImage(int index) {
		int imageIndex = getSlotIndex(index);
		imageCache[imageIndex] = null;
		System.gc();
	}

	public static void clearHandleFlag(int index) {
		int addr = resolveAddress(index);
		int blockIndex = (addr & ~1048575) >> 20;
		int offset = addr & 1048575;
		byte[] buf = dataBlocks[blockIndex];
		buf[offset] = 0;
	}

	/**
	 * Loads at most one image of a list per call and returns true once the list is exhausted. The
	 * first call only starts the counter, so two images take four calls: start, load, load, true.
	 */
	public static boolean ensureImage(int index) {
		int addr;
		if ((addr = incrementRef(index)) > 0) {
			loadImage(getInt(addr));
		}
		if (addr == -1) {
			return true;
		}
		return false;
	}

	/**
	 * The byte at the resolved address counts progress through entries index + 1, index + 2 and
	 * on, ended by an entry whose int is zero. A zero count becomes 1 and returns 0; otherwise the
	 * entry at index + count is returned with the count raised, or -1 at the end with the count
	 * unchanged.
	 */
	private static int incrementRef(int index) {
		int addr = resolveAddress(index);
		int blockIndex = (addr & ~1048575) >> 20;
		int offset = addr & 1048575;
		byte[] buf = dataBlocks[blockIndex];
		int refValue = buf[offset] & 255;
		if (refValue == 0) {
			buf[offset] = 1;
			return 0;
		}
		if (getInt(addr = resolveAddress(index + refValue)) != 0) {
			buf[offset] = (byte)(buf[offset] + 1);
			return addr;
		}
		return -1;
	}

	/**
	 * Counts consecutive entries from addrIndex itself whose int is non-zero.
	 */
	public static int countEntries(int addrIndex) {
		int count;
		for (count = 0; getInt(resolveAddress(addrIndex + count)) != 0; count++) {
		}
		return count;
	}

	static {
		random = new Random(System.currentTimeMillis());
	}
}
