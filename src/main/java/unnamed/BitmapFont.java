/*
 * Draws text from a sprite-sheet font, using a table of strings read from the text.txt resource.
 * load must run first: it reads the strings, measures each glyph from its sprite frame and its
 * shadow frame, and maps printable ASCII and codes 160–255 to frames. It also precomputes each
 * string's width and height. print and printValue lay a string out row by row, splitting at '|'
 * and aligning each row, while printNumber draws a number in fixed-width digit cells. All state is
 * static, including the loop counters index and charIndex, which every method shares and resets
 * before use.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

public class BitmapFont
{
    /**
     * String table from text.txt; after loading, every entry ends with '|'.
     */
    private static String[] lines;
    /**
     * Width in pixels of the widest row of each string, minus one.
     */
    private static int[] lineWidths;
    /**
     * lineSpacing times the number of '|' breaks in each string.
     */
    private static int[] lineHeights;
    private static int lineCount;
    /**
     * Distance in frames from a glyph to its shadow frame; also the size of charWidths.
     */
    private static int shadowOffset;
    /**
     * Maps a character code from 0 to 255 to a sprite frame index.
     */
    private static int[] charMap;
    /**
     * Advance width per glyph, indexed by frame minus firstChar.
     */
    private static int[] charWidths;
    public static SpriteSet glyphs;
    /**
     * Frame index of the first glyph, which charMap assigns to the space character.
     */
    private static int firstChar;
    private static boolean loaded;
    /**
     * Loop counters shared by every method, so two text calls must not run at the same time.
     */
    private static int index;
    private static int charIndex;
    /**
     * Row step in pixels, 1.25 times the height of the frame at offset 33.
     */
    private static int lineSpacing;

    public BitmapFont()
    {
        loaded = false;
    }

    public void load(int firstCharacter, SpriteSet set)
    {
        // Saves the crash breadcrumb and restores it at the end, so the crash screen in GameCanvas
        // names this method if something here throws.
        String previous = GameCanvas.currentLocation;
        GameCanvas.currentLocation = "CFont.init";
        int glyphIndex = 0;
        firstChar = firstCharacter;
        glyphs = set;
        shadowOffset = 192;
        // Must run before the arrays below are sized, because it sets lineCount.
        loadText("text.txt");
        charWidths = new int[shadowOffset];
        charMap = new int[256];
        lineWidths = new int[lineCount];
        lineHeights = new int[lineCount];
        index = 1;

        // Glyph width spans both the glyph frame and its shadow frame
        while (index < shadowOffset)
        {
            glyphIndex = index + firstChar;
            int glyphStart = set.getOffsetX(glyphIndex);
            int shadowStart = set.getOffsetX(glyphIndex + shadowOffset);
            int glyphEnd = set.getOffsetX(glyphIndex) + set.getWidth(glyphIndex);
            int shadowEnd = set.getOffsetX(glyphIndex + shadowOffset) + set.getWidth(glyphIndex + shadowOffset);

            // An empty shadow frame (start equals end) adds nothing, so only the glyph is
            // measured. Example: glyph 2..8 and shadow 3..9 give 9 - 2 - 1 = 6.
            if (shadowStart != shadowEnd)
            {
                charWidths[index] = Math.max(glyphEnd, shadowEnd) - Math.min(glyphStart, shadowStart) - 1;
            }
            else
            {
                charWidths[index] = glyphEnd - glyphStart - 1;
            }

            index++;
        }

        // Slot 0 is the frame charMap gives to the space, so its width is derived from offset 33
        // (the letter 'A' under the mapping below). A 9-pixel 'A' gives 9*2/3 - 1 = 5.
        charWidths[0] = charWidths[33] * 2 / 3 - 1;
        // Multiplying by 10 and shifting right by 3 gives 1.25 times the height; a height of 8
        // gives 10.
        lineSpacing = set.getHeight(firstChar + 33) * 10 >> 3;
        index = 0;

        while (index < 256)
        {
            // Codes 32–126 map to offsets 0–94 and codes 160–255 to offsets 96–191, leaving offset
            // 95 unused. Codes outside both ranges keep the frame assigned to the previous code.
            if (index >= 32 && index <= 126)
            {
                glyphIndex = firstChar - 32 + index;
            }
            else if (index >= 160 && index <= 255)
            {
                glyphIndex = firstChar - 64 + index;
            }

            charMap[index] = glyphIndex;
            ++index;
        }

        index = 0;

        while (index < lineCount)
        {
            int lineBreaks = 0;
            int width = 0;

            // Measures each row between '|' marks and keeps the widest. A '^' counts as three
            // digit cells, since charWidths[16] belongs to the frame charMap gives to '0'.
            for (lineWidths[index] = 0, charIndex = 0; charIndex < lines[index].length(); ++charIndex)
            {
                char ch = lines[index].charAt(charIndex);
                int glyph = charMap[ch];

                if (ch == '|')
                {
                    lineBreaks++;

                    if (lineWidths[index] < width)
                    {
                        lineWidths[index] = width;
                    }

                    width = 0;
                }
                else if (ch != '^')
                {
                    width += charWidths[glyph - firstChar];
                }
                else
                {
                    width += 3 * charWidths[16];
                }
            }

            if (lineWidths[index] < width)
            {
                lineWidths[index] = width;
            }

            // Drops the trailing one-pixel gap after the last glyph; empty strings stay at 0.
            if (lineWidths[index] > 0)
            {
                lineWidths[index]--;
            }

            // Example: "AB|CD|" has two breaks, so its height is 2 * lineSpacing.
            lineHeights[index] = lineSpacing * lineBreaks;
            ++index;
        }

        loaded = true;
        GameCanvas.currentLocation = previous;
    }

    private boolean loadText(String path)
    {
        String previous = GameCanvas.currentLocation;
        GameCanvas.currentLocation = "CFont.loadText";
        // If readLine throws, count stays "0" and the table is left empty.
        String count = "0";
        InputStream stream = getClass().getResourceAsStream("/" + path);

        try
        {
            count = readLine(stream);
        }
        catch (Exception exc)
        {
            ;
        }

        lineCount = Integer.parseInt(count);
        lines = new String[lineCount];

        try
        {
            index = 0;

            while (index < lineCount)
            {
                lines[index] = "";
                lines[index] = readLine(stream);

                // The appended '|' makes every string end with a break. printValue needs it to
                // flush its final row, and load counts it toward the height.
                if (!lines[index].endsWith("|"))
                {
                    lines[index] = lines[index] + "|";
                }

                ++index;
            }

            stream.close();
        }
        catch (Exception exc)
        {
            // On any failure the breadcrumb is restored and false is returned; lines read before
            // the failure stay in the table.
            exc.printStackTrace();
            System.err.println("Failed loading text file.");
            GameCanvas.currentLocation = previous;
            return false;
        }

        GameCanvas.currentLocation = previous;
        return true;
    }

    /**
     * Reads bytes up to LF and drops CR, so LF and CRLF files both work. Each byte becomes one
     * char, so only single-byte encodings come through intact. End of stream (-1) or a 0 byte also
     * ends the line, returning what was read, possibly an empty string. A null stream gives null.
     */
    static String readLine(InputStream stream) throws IOException
    {
        String previous = GameCanvas.currentLocation;
        GameCanvas.currentLocation = "CFont.readString";
        StringBuffer line = new StringBuffer();
        int readChar = 0;

        if (stream != null)
        {
            while (true)
            {
                readChar = stream.read();

                if (readChar == 13)
                {
                    continue;
                }

                if (readChar == 10 || readChar <= 0)
                {
                    GameCanvas.currentLocation = previous;
                    return line.toString();
                }

                line.append((char) readChar);
            }
        }
        else
        {
            System.err.println("Failed reading string: InputStream == null!");
            GameCanvas.currentLocation = previous;
            return null;
        }
    }

    /**
     * -999999 is the no-value marker, so any '^' in the string is drawn as an ordinary glyph.
     */
    public static void print(Graphics graphics, int x, int y, int anchor, int effect, int textId)
    {
        printValue(graphics, x, y, anchor, effect, textId, -999999);
    }

    /**
     * Collects glyph frames for one row in letters until a '|' arrives, then aligns the row by
     * anchor (0 left of x, 1 centred, 2 right) and draws each glyph followed by its shadow frame.
     * The string index is -textId, so textId -3 selects string 3. effect places the block
     * vertically: 0 starts half a row below y, 1 centres the whole block on y, 2 ends it at y, and
     * any other value starts at y.
     */
    public static void printValue(Graphics graphics, int x, int y, int anchor, int effect, int textId, int value)
    {
        String previous = GameCanvas.currentLocation;
        GameCanvas.currentLocation = "CFont.print";
        int[] letters = new int[64];
        int letterIndex = 0;
        int lineWidth = 0;
        boolean newline = false;
        int cx = x;
        int cy = y;
        int line = -textId;
        int lineLength;
        String valueString = "";

        if (value != -999999)
        {
            valueString = Integer.toString(value);
        }

        if (line < lineCount)
        {
            lineLength = lines[line].length();
            switch (effect)
            {
                case 0:
                    cy = y + (lineSpacing >> 1);
                    break;

                case 1:
                    cy = y - (lineHeights[line] >> 1) + (lineSpacing >> 1);
                    break;

                case 2:
                    cy = y - lineHeights[line] + (lineSpacing >> 1);
                    break;
            }

            index = 0;

            while (index < lineLength)
            {
                char ch = lines[line].charAt(index);
                int glyph = 0;

                if (ch == '|')
                {
                    newline = true;
                }
                else if (ch == '^' && value != -999999)
                {
                    // '^' is replaced by the digits of the value
                    for (charIndex = 0; charIndex < valueString.length(); ++charIndex)
                    {
                        glyph = charMap[valueString.charAt(charIndex)];
                        letters[letterIndex] = glyph;
                        lineWidth += charWidths[glyph - firstChar];
                        ++letterIndex;
                    }
                }
                else
                {
                    glyph = charMap[ch];
                    letters[letterIndex] = glyph;
                    lineWidth += charWidths[glyph - firstChar];
                    ++letterIndex;
                }

                // Rows are drawn only when a '|' is reached; loadText appends one to every string
                // it reads, so the last row is flushed too.
                if (newline)
                {
                    // Matches the minus-one convention of lineWidths. Example: a row width of 21
                    // becomes 20, so anchor 1 starts the row 10 pixels left of x.
                    lineWidth--;

                    switch (anchor)
                    {
                        case 0:
                            // Subtracting the first frame's x offset lines up that glyph's left
                            // edge, rather than its origin, with the computed position.
                            cx = x - glyphs.getOffsetX(letters[0]);
                            break;

                        case 1:
                            cx = x - (lineWidth >> 1) - glyphs.getOffsetX(letters[0]);
                            break;

                        case 2:
                            cx = x - lineWidth - glyphs.getOffsetX(letters[0]);
                            break;
                    }

                    for (charIndex = 0; charIndex < letterIndex; ++charIndex)
                    {
                        glyphs.drawFrame(graphics, letters[charIndex], cx, cy);

                        // Frames of zero width get no shadow frame.
                        if (glyphs.getWidth(letters[charIndex]) != 0)
                        {
                            glyphs.drawFrame(graphics, letters[charIndex] + shadowOffset, cx, cy);
                        }

                        // The advance uses the measured width, which already spans both glyph and
                        // shadow.
                        cx += charWidths[letters[charIndex] - firstChar];
                    }

                    cy += lineSpacing;
                    lineWidth = 0;
                    letterIndex = 0;
                    newline = false;
                }

                ++index;
            }
        }
        else
        {
            System.out.println("Failed printing line. Line does not exist.");
        }

        GameCanvas.currentLocation = previous;
    }

    /**
     * Draws a number in digits fixed cells, each as wide as the '0' glyph, padded on the left with
     * '0' when padZero is 1 and with spaces otherwise. Longer strings are not cut and run past the
     * cells. anchor aligns the cell block to x (0 left, 1 centred, 2 right); valign places it half
     * a row below y (0), at y (1) or half a row above (2). The drawn string is that of -value, so
     * -42 with digits 4 and padZero 1 shows "0042".
     */
    public static void printNumber(Graphics graphics, int x, int y, int anchor, int valign, int value, int digits, int padZero)
    {
        int digitWidth = charWidths[16];
        int cx = x;
        int cy = y;
        String number = Integer.toString(-value);
        StringBuffer buffer = new StringBuffer(number);
        int padding = digits - buffer.length();
        index = 0;

        while (index < padding)
        {
            if (padZero == 1)
            {
                buffer.insert(0, "0");
            }
            else
            {
                buffer.insert(0, " ");
            }

            ++index;
        }

        int length = buffer.length();
        int totalWidth = digits * digitWidth - 1;

        switch (anchor)
        {
            case 0:
                cx -= glyphs.getOffsetX(16);
                break;

            case 1:
                cx = x - (totalWidth >> 1) - glyphs.getOffsetX(16);
                break;

            case 2:
                cx = x - totalWidth - glyphs.getOffsetX(16);
                break;
        }

        switch (valign)
        {
            case 0:
                cy = y + (lineSpacing >> 1);
                break;

            case 1:
                cy = y;
                break;

            case 2:
                cy = y - (lineSpacing >> 1);
                break;
        }

        index = 0;

        while (index < length)
        {
            int glyph = charMap[buffer.charAt(index)];
            int padSpace = 0;

            // Narrow glyphs are centered within the fixed digit width
            if (charWidths[glyph - firstChar] < digitWidth)
            {
                // Example: a 7-pixel cell and a 3-pixel glyph give (7 - 3) >> 1 = 2; the
                // subtraction binds before the shift.
                padSpace = digitWidth - charWidths[glyph - firstChar] >> 1;
            }

            glyphs.drawFrame(graphics, glyph, cx + padSpace, cy);

            if (glyphs.getWidth(glyph) != 0)
            {
                glyphs.drawFrame(graphics, glyph + shadowOffset, cx + padSpace, cy);
            }

            // Every character advances a full cell, which keeps digits in columns.
            cx += digitWidth;
            ++index;
        }
    }

    /**
     * index is the string number, the same one printValue derives as -textId.
     */
    public static int getLineWidth(int index)
    {
        return lineWidths[index];
    }

    public static int getLineHeight(int index)
    {
        return lineHeights[index];
    }

    public static boolean isLoaded()
    {
        return loaded;
    }
}
