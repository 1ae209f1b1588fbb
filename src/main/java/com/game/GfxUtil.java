/*
 * Static drawing and text helpers for a MIDP game. They load images and sprites, frame boxes with
 * one corner image, and draw shadowed, wrapped, digit-image and scrolling text. They also split
 * strings into lines and offer small random and rectangle tests. Text is measured and drawn
 * through the TextMeasurer singleton, and splitTextByWidth feeds the line scroller. The scrolling
 * painters keep their position in static fields between calls, so each is meant to be called once
 * per frame. drawScrollingText keys on lastText and the line and menu painters key on lastLines,
 * but all three move the same textScrollX; drawSlideAnimation likewise keeps its counters in
 * static fields.
 */
package com.game;

import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GfxUtil {
	private static Font font = Font.getFont(0, 0, 8);

	static {
		font.getHeight();
	}

	/**
	 * Single generator shared by randomInt and rollChance.
	 */
	private static Random random = new Random();
	/**
	 * Created on first use by drawNumber; 10 slots cover the 10 decimal digits of the largest int.
	 */
	private static byte[] digitBuffer;
	/**
	 * Horizontal position in drawScrollingText but the y of the first line in drawScrollingLines
	 * and drawScrollingMenu, so using two of these painters in one frame moves the same value
	 * twice.
	 */
	private static int textScrollX = 245;
	private static int scrollStep = 2;
	private static String lastText;
	private static String[] lastLines;
	/**
	 * Counters for drawSlideAnimation: animFrame counts calls through the reveal and
	 * animPauseCount counts held calls after it; both return to 0 when the method returns false.
	 */
	private static int animFrame;
	private static int animFrameCount;
	private static int animFrameSpan;
	private static int animPauseCount = 0;
	private static int animDelay;

	/**
	 * Returns null if loading the sheet or building the sprite throws; on success the sprite sits
	 * at 0,0 on action 0, frame 0, and animRow is only passed through to the sheet loader.
	 */
	public static unnamed.AnimSprite loadSprite(String imagePath, byte animRow) {
		unnamed.AnimSprite sprite = null;

		try {
			unnamed.SpriteSheet imageObj = unnamed.ResourceLoader.loadSpriteSheet(imagePath, false, animRow);
			sprite = new unnamed.AnimSprite(imageObj, 0, 0);
			sprite.setAction(0);
			sprite.setFrame(0);
		} catch (Exception e) {
			System.out.println("加载资源出错...");
		}

		return sprite;
	}

	/**
	 * Styles 1, 3 and 4 fill the inside with bgColor first, style 2 leaves it unfilled, and any
	 * other style draws nothing. The untransformed corner image is placed top-right, and the MIDP
	 * transforms 2 (mirror), 3 (rotate 180) and 1 (mirror and rotate 180) turn it into the
	 * top-left, bottom-left and bottom-right corners at x or x+width and y or y+height.
	 */
	public static void drawStyledBox(Graphics g, int x, int y, int width, int height, int style, int bgColor, Image cornerImg) {
		// A pure white bgColor is swapped for another fixed colour before any fill.
		if (bgColor == 0xFFFFFF) {
			bgColor = 12046591;
		}

		if (style == 1) {
			g.setColor(bgColor);
			g.fillRect(x + 2, y + 1, width + 7, height + 7);
			g.drawRegion(cornerImg, 0, 0, cornerImg.getWidth(), cornerImg.getHeight(), 2, x, y, 0);
			g.drawImage(cornerImg, x + width, y, 0);
			g.drawRegion(cornerImg, 0, 0, cornerImg.getWidth(), cornerImg.getHeight(), 3, x, y + height, 0);
			g.drawRegion(cornerImg, 0, 0, cornerImg.getWidth(), cornerImg.getHeight(), 1, x + width, y + height, 0);
			// Edges run between the corners; style 1 draws the first colour one pixel inside each
			// edge, then the second colour on the edge itself.
			int borderColor = 15768581;
			g.setColor(borderColor);
			g.drawLine(x + cornerImg.getWidth(), y + height + cornerImg.getHeight() - 1 - 1, x + width, y + height + cornerImg.getHeight() - 1 - 1);
			g.drawLine(x + 1, y + cornerImg.getHeight(), x + 1, y + height);
			g.drawLine(x + width + cornerImg.getWidth() - 1 - 1, y + cornerImg.getHeight(), x + width + cornerImg.getWidth() - 1 - 1, y + height);
			g.drawLine(x + cornerImg.getWidth(), y + 1, x + width, y + 1);
			borderColor = 2101275;
			g.setColor(borderColor);
			g.drawLine(x + cornerImg.getWidth(), y + height + cornerImg.getHeight() - 1, x + width, y + height + cornerImg.getHeight() - 1);
			g.drawLine(x, y + cornerImg.getHeight(), x, y + height);
			g.drawLine(x + width + cornerImg.getWidth() - 1, y + cornerImg.getHeight(), x + width + cornerImg.getWidth() - 1, y + height);
			g.drawLine(x + cornerImg.getWidth(), y, x + width, y);
		}

		if (style == 2) {
			g.drawRegion(cornerImg, 0, 0, cornerImg.getWidth(), cornerImg.getHeight(), 2, x, y, 0);
			g.drawImage(cornerImg, x + width, y, 0);
			g.drawRegion(cornerImg, 0, 0, cornerImg.getWidth(), cornerImg.getHeight(), 3, x, y + height, 0);
			g.drawRegion(cornerImg, 0, 0, cornerImg.getWidth(), cornerImg.getHeight(), 1, x + width, y + height, 0);
			// Styles 2 to 4 draw three nested edge lines, the first colour two pixels in, the
			// second one pixel in, the third on the outer edge.
			int borderColor = 14723072;
			g.setColor(borderColor);
			g.drawLine(x + cornerImg.getWidth(), y + height + cornerImg.getHeight() - 1 - 1 - 1, x + width, y + height + cornerImg.getHeight() - 1 - 1 - 1);
			g.drawLine(x + 1 + 1, y + cornerImg.getHeight(), x + 1 + 1, y + height);
			g.drawLine(x + width + cornerImg.getWidth() - 1 - 1 - 1, y + cornerImg.getHeight(), x + width + cornerImg.getWidth() - 1 - 1 - 1, y + height);
			g.drawLine(x + cornerImg.getWidth(), y + 1 + 1, x + width, y + 1 + 1);
			borderColor = 9836052;
			g.setColor(borderColor);
			g.drawLine(x + cornerImg.getWidth(), y + height + cornerImg.getHeight() - 1 - 1, x + width, y + height + cornerImg.getHeight() - 1 - 1);
			g.drawLine(x + 1, y + cornerImg.getHeight(), x + 1, y + height);
			g.drawLine(x + width + cornerImg.getWidth() - 1 - 1, y + cornerImg.getHeight(), x + width + cornerImg.getWidth() - 1 - 1, y + height);
			g.drawLine(x + cornerImg.getWidth(), y + 1, x + width, y + 1);
			borderColor = 12948133;
			g.setColor(borderColor);
			g.drawLine(x + cornerImg.getWidth(), y + height + cornerImg.getHeight() - 1, x + width, y + height + cornerImg.getHeight() - 1);
			g.drawLine(x, y + cornerImg.getHeight(), x, y + height);
			g.drawLine(x + width + cornerImg.getWidth() - 1, y + cornerImg.getHeight(), x + width + cornerImg.getWidth() - 1, y + height);
			g.drawLine(x + cornerImg.getWidth(), y, x + width, y);
		}

		if (style == 3) {
			g.setColor(bgColor);
			// Style 3's fill extends width+1 by height+2, less than styles 1 and 4, which reach
			// height+7.
			g.fillRect(x + 2, y + 1, width + 1, height + 2);
			g.drawRegion(cornerImg, 0, 0, cornerImg.getWidth(), cornerImg.getHeight(), 2, x, y, 0);
			g.drawImage(cornerImg, x + width, y, 0);
			g.drawRegion(cornerImg, 0, 0, cornerImg.getWidth(), cornerImg.getHeight(), 3, x, y + height, 0);
			g.drawRegion(cornerImg, 0, 0, cornerImg.getWidth(), cornerImg.getHeight(), 1, x + width, y + height, 0);
			int borderColor = 14723072;
			g.setColor(borderColor);
			g.drawLine(x + cornerImg.getWidth(), y + height + cornerImg.getHeight() - 1 - 1 - 1, x + width, y + height + cornerImg.getHeight() - 1 - 1 - 1);
			g.drawLine(x + 1 + 1, y + cornerImg.getHeight(), x + 1 + 1, y + height);
			g.drawLine(x + width + cornerImg.getWidth() - 1 - 1 - 1, y + cornerImg.getHeight(), x + width + cornerImg.getWidth() - 1 - 1 - 1, y + height);
			g.drawLine(x + cornerImg.getWidth(), y + 1 + 1, x + width, y + 1 + 1);
			borderColor = 4200339;
			g.setColor(borderColor);
			g.drawLine(x + cornerImg.getWidth(), y + height + cornerImg.getHeight() - 1 - 1, x + width, y + height + cornerImg.getHeight() - 1 - 1);
			g.drawLine(x + 1, y + cornerImg.getHeight(), x + 1, y + height);
			g.drawLine(x + width + cornerImg.getWidth() - 1 - 1, y + cornerImg.getHeight(), x + width + cornerImg.getWidth() - 1 - 1, y + height);
			g.drawLine(x + cornerImg.getWidth(), y + 1, x + width, y + 1);
			borderColor = 8029567;
			g.setColor(borderColor);
			g.drawLine(x + cornerImg.getWidth(), y + height + cornerImg.getHeight() - 1, x + width, y + height + cornerImg.getHeight() - 1);
			g.drawLine(x, y + cornerImg.getHeight(), x, y + height);
			g.drawLine(x + width + cornerImg.getWidth() - 1, y + cornerImg.getHeight(), x + width + cornerImg.getWidth() - 1, y + height);
			g.drawLine(x + cornerImg.getWidth(), y, x + width, y);
		}

		if (style == 4) {
			g.setColor(bgColor);
			g.fillRect(x + 2, y + 1, width + 3, height + 7);
			g.drawRegion(cornerImg, 0, 0, cornerImg.getWidth(), cornerImg.getHeight(), 2, x, y, 0);
			g.drawImage(cornerImg, x + width, y, 0);
			g.drawRegion(cornerImg, 0, 0, cornerImg.getWidth(), cornerImg.getHeight(), 3, x, y + height, 0);
			g.drawRegion(cornerImg, 0, 0, cornerImg.getWidth(), cornerImg.getHeight(), 1, x + width, y + height, 0);
			int borderColor = 14723072;
			g.setColor(borderColor);
			g.drawLine(x + cornerImg.getWidth(), y + height + cornerImg.getHeight() - 1 - 1 - 1, x + width, y + height + cornerImg.getHeight() - 1 - 1 - 1);
			g.drawLine(x + 1 + 1, y + cornerImg.getHeight(), x + 1 + 1, y + height);
			g.drawLine(x + width + cornerImg.getWidth() - 1 - 1 - 1, y + cornerImg.getHeight(), x + width + cornerImg.getWidth() - 1 - 1 - 1, y + height);
			g.drawLine(x + cornerImg.getWidth(), y + 1 + 1, x + width, y + 1 + 1);
			borderColor = 4200339;
			g.setColor(borderColor);
			g.drawLine(x + cornerImg.getWidth(), y + height + cornerImg.getHeight() - 1 - 1, x + width, y + height + cornerImg.getHeight() - 1 - 1);
			g.drawLine(x + 1, y + cornerImg.getHeight(), x + 1, y + height);
			g.drawLine(x + width + cornerImg.getWidth() - 1 - 1, y + cornerImg.getHeight(), x + width + cornerImg.getWidth() - 1 - 1, y + height);
			g.drawLine(x + cornerImg.getWidth(), y + 1, x + width, y + 1);
			borderColor = 16760277;
			g.setColor(borderColor);
			g.drawLine(x + cornerImg.getWidth(), y + height + cornerImg.getHeight() - 1, x + width, y + height + cornerImg.getHeight() - 1);
			g.drawLine(x, y + cornerImg.getHeight(), x, y + height);
			g.drawLine(x + width + cornerImg.getWidth() - 1, y + cornerImg.getHeight(), x + width + cornerImg.getWidth() - 1, y + height);
			g.drawLine(x + cornerImg.getWidth(), y, x + width, y);
		}
	}

	/**
	 * Returns null for a null or empty path, for .ps paths, for other extensions (printing a
	 * message), and when createImage throws IOException. The extension test ignores case, and a
	 * missing leading slash is added, so "a.png" loads the resource "/a.png".
	 */
	public static Image loadImage(String imagePath) {
		if (imagePath != null && !imagePath.equals("")) {
			Image image = null;
			String resourcePath = !imagePath.startsWith("/") ? new StringBuffer("/").append(imagePath).toString() : imagePath;

			try {
				if (imagePath.toLowerCase().endsWith(".png") || imagePath.toLowerCase().endsWith(".jpg") || imagePath.toLowerCase().endsWith(".gif")) {
					image = Image.createImage(resourcePath);
				} else if (imagePath.toLowerCase().endsWith(".ps")) {
					image = null;
				} else {
					System.out.println(new StringBuffer("不支持读取的文件格式").append(imagePath).toString());
					image = null;
				}
			} catch (IOException e) {
				image = null;
			}

			return image;
		} else {
			return null;
		}
	}

	/**
	 * Widths from splitTextByWidth come from the same TextMeasurer, so its lines match what this
	 * draws.
	 */
	public static void drawText(Graphics graphics, String text, int x, int y, int anchor) {
		TextMeasurer.getInstance().drawString(graphics, text, x, y, anchor);
	}

	/**
	 * Same as drawText but 2 pixels lower; the scrolling painters draw through this.
	 */
	public static void drawTextLowered(Graphics graphics, String text, int x, int y, int anchor) {
		TextMeasurer.getInstance().drawString(graphics, text, x, y + 2, anchor);
	}

	/**
	 * Breaks str by character count times charWidth and draws the pieces at x from y+5, 15 pixels
	 * apart, with anchor 0. With charWidth and maxWidth both 12, a second character gives 24 > 12,
	 * so each piece holds one character: "ab" draws "a" then "b".
	 */
	public static void drawWrappedText(Graphics g, String str, int x, int y) {
		int charWidth = 12;
		int maxWidth = 12;
		int lineHeight = 15;
		int topOffset = 5;
		String[] arrayOfString = null;
		if (str != null && !str.equals("")) {
			StringBuffer localStringBuffer = new StringBuffer("");

			for(int m = 0; m < str.length(); ++m) {
				localStringBuffer.append(str.charAt(m));
				// On overflow the new character is taken back, the piece is stored, and m steps
				// back so that character starts the next piece.
				if (localStringBuffer.toString().length() * charWidth > maxWidth) {
					localStringBuffer.deleteCharAt(localStringBuffer.length() - 1);
					// The array grows by one, copying the old entries, for each stored piece.
					if (arrayOfString == null) {
						arrayOfString = new String[1];
					} else {
						String[] arrayOfString2 = new String[arrayOfString.length + 1];
						System.arraycopy(arrayOfString, 0, arrayOfString2, 0, arrayOfString.length);
						arrayOfString = arrayOfString2;
					}

					arrayOfString[arrayOfString.length - 1] = localStringBuffer.toString();
					localStringBuffer.delete(0, localStringBuffer.length());
					--m;
				}
			}

			if (localStringBuffer.length() > 0) {
				if (arrayOfString == null) {
					arrayOfString = new String[1];
				} else {
					String[] arrayOfString2 = new String[arrayOfString.length + 1];
					System.arraycopy(arrayOfString, 0, arrayOfString2, 0, arrayOfString.length);
					arrayOfString = arrayOfString2;
				}

				arrayOfString[arrayOfString.length - 1] = localStringBuffer.toString();
			}
		} else {
			// Null or empty input still draws one empty line.
			arrayOfString = new String[]{""};
		}

		for (int m = 0; m < arrayOfString.length; ++m) {
			drawText(g, arrayOfString[m], x, y + topOffset + m * lineHeight, 0);
		}

	}

	/**
	 * Draws the text in black one pixel down and right first so the coloured copy lands on top;
	 * the graphics colour is left at textColor.
	 */
	public static final void drawShadowString(String text, int drawX, int drawY, int drawMode, int textColor, Graphics graphics) {
		int shadowColor = 0;
		graphics.setColor(shadowColor);
		graphics.drawString(text, drawX + 1, drawY + 1, drawMode);
		graphics.setColor(textColor);
		graphics.drawString(text, drawX, drawY, drawMode);
	}

	public static boolean rollChance(int chance) {
		int randomNum = 0;
		randomNum = randomInt(100);
		// Counts 0..chance-1 out of 0..99, so rollChance(50) is true for 50 of 100 values.
		return randomNum >= 0 && randomNum < chance ? true : false;
	}

	/**
	 * Cuts trimmed text into lines at each letter 'n', which is dropped, and where the line
	 * measured with the given font grows wider than maxWidth. Two 'n' in a row give an empty line.
	 * Returns null for null or empty text, when no lines result, or if anything throws.
	 */
	public static final String[] splitTextByFont(String text, int maxWidth, Font font) {
		try {
			if (text == null || text.equals("")) {
				return null;
			}

			text = text.trim();
			int startPos = 0;
			int textLen = 0;
			Vector segments = new Vector();

			String segment;
			for (int i = 0; i < text.length(); ++i) {
				segment = text.substring(i, i + 1);
				if (segment.equals("n")) {
					segments.addElement(text.substring(startPos, i).trim());
					startPos = i + 1;
				} else {
					// Measures the line up to but not including character i; once that prefix is
					// wider than maxWidth it is emitted and character i starts the next line.
					textLen = font.stringWidth(text.substring(startPos, i).trim());
					if (textLen > maxWidth) {
						segments.addElement(text.substring(startPos, i).trim());
						startPos = i;
					}
				}
			}

			// The text after the last cut becomes the final line; a break letter at the very end
			// sets startPos to the length, so nothing more is added.
			if (startPos != text.length()) {
				segments.addElement(text.substring(startPos).trim());
			}

			if (segments.size() == 0) {
				return null;
			} else {
				String[] lines = new String[segments.size()];

				for (int i = 0; i < lines.length; ++i) {
					lines[i] = (String) segments.elementAt(i);
				}

				return lines;
			}
		} catch (Exception e3) {
			e3.printStackTrace();
			return null;
		}
	}

	/**
	 * Same splitting as splitTextByFont, except the break letter is 'N' and widths come from
	 * TextMeasurer.
	 */
	public static final String[] splitTextByWidth(String text, int maxWidth) {
		try {
			if (text == null || text.equals("")) {
				return null;
			}

			text = text.trim();
			int startPos = 0;
			int textLen = 0;
			Vector segments = new Vector();

			String segment;
			for (int i = 0; i < text.length(); ++i) {
				segment = text.substring(i, i + 1);
				if (segment.equals("N")) {
					segments.addElement(text.substring(startPos, i).trim());
					startPos = i + 1;
				} else {
					textLen = TextMeasurer.getInstance().stringWidth(text.substring(startPos, i).trim());
					if (textLen > maxWidth) {
						segments.addElement(text.substring(startPos, i).trim());
						startPos = i;
					}
				}
			}

			if (startPos != text.length()) {
				segments.addElement(text.substring(startPos).trim());
			}

			if (segments.size() == 0) {
				return null;
			} else {
				String[] lines = new String[segments.size()];

				for (int i = 0; i < lines.length; ++i) {
					lines[i] = (String) segments.elementAt(i);
				}

				return lines;
			}
		} catch (Exception e3) {
			e3.printStackTrace();
			return null;
		}
	}

	/**
	 * Resets the clip to the whole screen and leaves it so, then fills black a part of a 500-pixel
	 * circle whose bounding box has its left edge at drawX and its bottom edge at drawY; angles
	 * are in degrees as in Graphics.fillArc.
	 */
	public static final void fillPieSlice(int drawX, int drawY, int radiusX, int radiusY, int startAngle, int arcAngle, boolean fillMode, int colorIndex, Graphics graphics) {
		graphics.setClip(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
		int diameter = 500;
		int originY = drawY - diameter;
		int fillColor = 0;
		graphics.setColor(fillColor);
		graphics.fillArc(drawX, originY, diameter, diameter, startAngle, arcAngle);
	}

	/**
	 * The remainder lies in -(bound-1)..bound-1 and abs folds it into 0..bound-1, so
	 * randomInt(100) gives 0..99; a bound of 0 makes % throw ArithmeticException.
	 */
	public static int randomInt(int bound) {
		int rawValue = random.nextInt();
		return Math.abs(rawValue % bound);
	}

	/**
	 * Draws each digit from numImage, where digit d is the cell starting at d*digitWidth. Digits
	 * are counted, then written into digitBuffer from the last slot back so slot 0 is the most
	 * significant: 407 gives count 3 and slots 4,0,7. Anchor bit 4 (LEFT) starts at x, bit 8
	 * (RIGHT) ends at x, bit 1 (HCENTER) centres on x; anchors with none of these draw nothing.
	 */
	public static void drawNumber(Graphics g, int number, int x, int y, Image numImage, int digitWidth, int digitHeight, int anchor) {
		int tempNum = number;
		byte digitCount = 1;

		// A negative number counts as one digit whose remainder is negative, so the 0..9 check
		// below draws nothing for it.
		while (tempNum > 9) {
			tempNum /= 10;
			++digitCount;
		}

		tempNum = number;
		int divisor = 0;
		if (digitBuffer == null) {
			digitBuffer = new byte[10];
		}

		byte bufferIndex = (byte)(digitCount - 1);

		for (int i = 0; i < digitCount; ++i) {
			byte digitValue = (byte)(tempNum % 10);
			tempNum /= 10;
			digitBuffer[bufferIndex--] = digitValue;
		}

		for (int i = 0; i < digitCount; ++i) {
			byte digit = digitBuffer[i];
			if (digit >= 0 && digit <= 9) {
				if ((anchor & 4) == 4) {
					g.drawRegion(numImage, digit * digitWidth, 0, digitWidth, digitHeight, 0, x + i * digitWidth, y, 20);
				} else if ((anchor & 8) == 8) {
					g.drawRegion(numImage, digit * digitWidth, 0, digitWidth, digitHeight, 0, x - (digitCount - i) * digitWidth, y, 20);
				} else if ((anchor & 1) == 1) {
					// Each digit is drawn centred with anchor 17 (TOP|HCENTER); for two digits 10
					// wide at x=100 the centres are 95 and 105, so the number spans 90..110.
					g.drawRegion(numImage, digit * digitWidth, 0, digitWidth, digitHeight, 0, x - (digitCount - i) * digitWidth + digitCount * digitWidth / 2 + digitWidth / 2, y, 17);
				}
			}
		}

	}

	/**
	 * Splits at each occurrence of delimiter and drops empty pieces, so "a,,b," split on "," gives
	 * {"a","b"}. Returns null for null input and when every piece is empty.
	 */
	public static String[] splitByDelimiter(String str, String delimiter) {
		if (str == null) {
			return null;
		} else {
			String[] arrayOfString = null;

			int startPos;
			for (startPos = 0; startPos < str.length(); startPos += delimiter.length()) {
				int delimiterPos;
				if ((delimiterPos = str.indexOf(delimiter, startPos)) != -1) {
					if (!str.substring(startPos, delimiterPos).equals("")) {
						if (arrayOfString == null) {
							arrayOfString = new String[1];
						} else {
							String[] newArray = new String[arrayOfString.length + 1];
							System.arraycopy(arrayOfString, 0, newArray, 0, arrayOfString.length);
							arrayOfString = newArray;
						}

						arrayOfString[arrayOfString.length - 1] = str.substring(startPos, delimiterPos);
					}

					// startPos moves to the delimiter and the loop step adds its length, so
					// multi-character delimiters are skipped whole.
					startPos = delimiterPos;
				} else {
					if (!str.substring(startPos).equals("")) {
						if (arrayOfString == null) {
							arrayOfString = new String[1];
						} else {
							String[] newArray = new String[arrayOfString.length + 1];
							System.arraycopy(arrayOfString, 0, newArray, 0, arrayOfString.length);
							arrayOfString = newArray;
						}

						arrayOfString[arrayOfString.length - 1] = str.substring(startPos);
					}
					break;
				}
			}

			return arrayOfString;
		}
	}

	/**
	 * Draws one line clipped to the view box; text wider than viewWidth moves left by scrollSpeed
	 * each call and jumps back to the right edge once its right end passes startX. The caller's
	 * clip is saved and restored.
	 */
	public static void drawScrollingText(Graphics graphics, String text, int scrollSpeed, int startX, int startY, int viewWidth, int viewHeight) {
		int textWidth = graphics.getFont().stringWidth(text);
		int charHeight = GameState.font.getHeight();
		// Only the first character is compared, so new text that starts like the old keeps its
		// scroll position; empty text on either side starts over.
		if (lastText == null || !text.regionMatches(false, 0, lastText, 0, 1)) {
			textScrollX = startX + 10;
		}

		lastText = text;
		if (textWidth > viewWidth) {
			textScrollX -= scrollSpeed;
			if (textScrollX + textWidth < startX) {
				textScrollX = viewWidth + startX;
			}
		} else {
			// Centred in the box: startX plus half the slack.
			textScrollX = startX + (viewWidth - textWidth >> 1);
		}

		int savedClipX = graphics.getClipX();
		int savedClipY = graphics.getClipY();
		int savedClipWidth = graphics.getClipWidth();
		int savedClipHeight = graphics.getClipHeight();
		graphics.setClip(startX, startY, viewWidth, viewHeight);
		// The y centres GameState.font's height in the box, and drawTextLowered adds 2 more
		// pixels; anchor 20 is TOP|LEFT.
		drawTextLowered(graphics, text, textScrollX, startY + (viewHeight - charHeight >> 1), 20);
		graphics.setClip(savedClipX, savedClipY, savedClipWidth, savedClipHeight);
	}

	/**
	 * Strict comparisons mean rectangles that only share an edge don't intersect: (0,0,10,10) and
	 * (10,0,5,5) give 10 < 10, false.
	 */
	public static boolean rectsIntersect(int rect1X, int rect1Y, int rect1Width, int rect1Height, int rect2X, int rect2Y, int rect2Width, int rect2Height) {
		return rect2X < rect1X + rect1Width && rect2Y < rect1Y + rect1Height && rect2X + rect2Width > rect1X && rect2Y + rect2Height > rect1Y;
	}

	/**
	 * Scrolls wrapped text upward in the box. Expects a non-empty str, since its first character
	 * is compared with the first stored line. The first call ever starts at 240, and a different
	 * first character restarts at the box bottom.
	 */
	public static void drawScrollingLines(Graphics g, String str, int x, int y, int width, int height, int color) {
		int lineHeight = GameState.font.getHeight();
		if (lastLines == null) {
			textScrollX = 240;
		} else if (str.charAt(0) != lastLines[0].charAt(0)) {
			textScrollX = y + height;
		}

		// Lines are split 10 pixels narrower than the box, while the clip set below is 5 pixels
		// wider.
		lastLines = splitTextByWidth(str, width - 10);
		// The clip is set to the full screen before it is saved, so the clip restored at the end
		// is the full screen.
		g.setClip(0, 0, GameState.screenWidth, GameState.screenHeight);
		int oldClipX = g.getClipX();
		int oldClipY = g.getClipY();
		int oldClipW = g.getClipWidth();
		int oldClipH = g.getClipHeight();
		g.setClip(x, y, width + 5, height);
		// Two lines or fewer stay still at y; more scroll up scrollStep pixels per call and
		// restart at the box bottom once all lines are above y.
		if (lastLines.length > 2) {
			textScrollX -= scrollStep;
			if (textScrollX + lineHeight * lastLines.length < y) {
				textScrollX = y + height;
			}
		} else {
			textScrollX = y;
		}

		g.setColor(color);

		for (int i = 0; i < lastLines.length; ++i) {
			drawTextLowered(g, lastLines[i], x, i * lineHeight + textScrollX, 20);
		}

		g.setClip(oldClipX, oldClipY, oldClipW, oldClipH);
	}

	/**
	 * Scrolls menuItems upward in white inside a fixed clip at (45,30), 210 by 200, using the
	 * graphics object's own drawString. New items, judged by the first character of the first
	 * item, start at 140; more than two scroll and restart at 230 once the list is above 30; two
	 * or fewer stay at 30.
	 */
	public static void drawScrollingMenu(Graphics g, String[] menuItems, int x, int y, int width, int height) {
		int lineHeight = GameState.font.getHeight();
		int clipTop = 30;
		if (lastLines == null || menuItems[0].charAt(0) != lastLines[0].charAt(0)) {
			textScrollX = 140;
		}

		lastLines = menuItems;
		g.setClip(0, 0, GameState.screenWidth, GameState.screenHeight);
		int oldClipX = g.getClipX();
		int oldClipY = g.getClipY();
		int oldClipW = g.getClipWidth();
		int oldClipH = g.getClipHeight();
		g.setClip(45, 30, 210, 200);
		if (lastLines.length > 2) {
			textScrollX -= scrollStep;
			if (textScrollX + lineHeight * lastLines.length < clipTop) {
				textScrollX = 230;
			}
		} else {
			textScrollX = clipTop;
		}

		g.setColor(16777215);

		for (int i = 0; i < lastLines.length; ++i) {
			g.drawString(lastLines[i], 45, i * lineHeight + textScrollX, 0);
		}

		g.setClip(oldClipX, oldClipY, oldClipW, oldClipH);
		// After the menu restarts at 230 it stays above 150 for some frames, and
		// DialogBox.closeMessage is called on each of them.
		if (textScrollX > 150) {
			DialogBox.closeMessage();
		}

	}

	/**
	 * Draws only while at most 1700 ms have passed since startTime, so the caller keeps startTime
	 * fixed across frames.
	 */
	public static void drawFlashImage(Graphics graphics, Image image, int x, int y, long startTime) {
		if (System.currentTimeMillis() - startTime <= 1700L) {
			graphics.drawImage(image, x, y, 0);
		}
	}

	// Returns false once the animation has run through and its pause is over.
	public static boolean drawSlideAnimation(Graphics graphics, Image image, int x, int y, int scaleVal, int frameCount, int frameDelay) {
		// Arguments are read again each call; span = frameDelay*scaleVal calls per column,
		// animFrame runs 0..frameCount*span-1, then 10 held calls pass before the reset. A span of
		// 0 makes the divisions below throw.
		animDelay = frameDelay;
		animFrameSpan = frameDelay * scaleVal;
		animFrameCount = frameCount;
		if (animFrame < animFrameCount * animFrameSpan - 1) {
			++animFrame;
		} else {
			if (animPauseCount >= 10) {
				animFrame = 0;
				animPauseCount = 0;
				return false;
			}

			++animPauseCount;
		}

		// With s = animFrame/span, the s finished columns at the image's right end are drawn full
		// height. The second draw widens the strip to s+1 columns but shows only the top
		// (animFrame%span+1)/span of it. For width 100, 4 columns, span 5 and animFrame 7: s=1, a
		// full 25-wide strip at x+75, then a 50-wide strip at x+50 three fifths of the image tall.
		if (animFrame / animFrameSpan < animFrameCount && animFrame / animFrameSpan > 0) {
			graphics.drawRegion(image, image.getWidth() - animFrame / animFrameSpan * image.getWidth() / animFrameCount, 0, animFrame / animFrameSpan * image.getWidth() / animFrameCount, image.getHeight(), 0, x + image.getWidth() - animFrame / animFrameSpan * image.getWidth() / animFrameCount, y, 0);
		}

		graphics.drawRegion(image, image.getWidth() - (animFrame / animFrameSpan + 1) * image.getWidth() / animFrameCount, 0, (animFrame / animFrameSpan + 1) * image.getWidth() / animFrameCount, (animFrame - animFrame / animFrameSpan * animFrameSpan + 1) * image.getHeight() / animFrameSpan, 0, x + image.getWidth() - (animFrame / animFrameSpan + 1) * image.getWidth() / animFrameCount, y, 0);
		return true;
	}
}
