/*
 * Measures and draws right-to-left text using two bitmap font sheets. Each character is found in
 * charTable, and toGlyphIndices picks one of its shaped forms through charKinds and charOffsets.
 * The resulting glyph index points at an x offset and width pair in the metrics array for the
 * current size. drawText reverses digit runs and copies regions from the sheet, getTextWidth sums
 * widths, and the multi-line methods wrap words using getTextWidth. setFontType switches sheet and
 * metrics together.
 */
package com.welsano.mobile.map;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;


public final class BitmapFontRenderer {

    /**
     * Static and reloaded by every constructor call, so all instances share the last loaded pair.
     */
    private static Image smallFontImage;
    private static Image fontImage;
    /**
     * 2 selects the large metrics and any other value the small ones; starting at 2 matches the
     * large sheet the constructor selects.
     */
    private byte fontType = 2;
    /**
     * A character's position here indexes charKinds and charOffsets, whose lengths match this
     * table. Unlisted characters are drawn with the glyph at index 34.
     */
    public static int[] charTable = new int[]{0x0627, 0x0622, 0x0628, 0x067E,
        0x062A, 0x062B, 0x062C, 0x0686, 0x062D, 0x062E, 0x062F, 0x0630, 0x0631,
        0x0632, 0x0698, 0x0633, 0x0634, 0x0635, 0x0636, 0x0637, 0x0638, 0x0639,
        0x063A, 0x0641, 0x0642, 0x06A9, 0x0643, 0x06AF,
        0x0644, 0x0645, 0x0646, 0x0648, 0x0647, 0x06CC, 0x064A, 0x0626, 0x061F,
        ')' , '(' , ' ' , '0' , '1' , '2' , '3' , '4'
                ,'5' , '6' , '7', '8', '9'
                ,'_',  '#' ,'-' , 0x060C, '.' , '/' , '\\' , ':'
    };
    /**
     * Number of glyph forms each character owns: 1 is a single form, 2 adds a joined form at +2,
     * and 4 adds joined forms at +2, +4 and +6.
     */
    private byte[] charKinds = new byte[]{2, 2, 4, 4, 4, 4, 4, 4, 4, 4, 2, 2,
        2, 2, 2, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 2, 4, 4, 4, 4,
        1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1
    };
    /**
     * Start of each character's forms in a metrics array. Forms are int pairs, so a kind-k
     * character spans 2k entries; for example, index 2 has kind 4, starts at 8, and the next
     * starts at 16.
     */
    private int[] charOffsets = new int[]{
        0, 4, 8, 16, 24, 32, 40, 48, 56, 64,
        72, 76, 80, 84, 88, 92, 100, 108, 116, 124,
        132, 140, 148, 156, 164, 172, 172, 180, 188, 196,
        204, 212, 216, 224, 224, 232, 240, 242, 244, 246,
        248, 250, 252, 254, 256, 258, 260, 262, 264, 266,
        268, 270, 272, 274, 276, 278, 280, 282
    };
    /**
     * Flat pairs of source x and width in the large sheet: glyph index g reads x at g and width at
     * g + 1.
     */
    private int[] largeCharMetrics = {
        0,3,7,5,  56,9,68,9,  80,15,99,17,  119,4,126,6,  136,15,155,17,  175,4,182,6,  192,15,211,17,  231,4,238,6,
        248,15,266,17,  287,4,294,6,  304,12,  319,12,334,9, 346,12, 362,12, 377,12,392,9, 404,12, 420,12, 435,12, 450,9,
        462,12, 478,12, 493,12, 508,9, 520,12, 536,9, 549,12, 565,9, 578,12, 594,8, 606,10, 621,8, 633,10, 648,8, 660,10,
        674,19,697,20, 720,12,734,13, 751,19,774,20, 797,12,811,13, 828,20,852,21, 876,12,891,14, 908,20,932,21,
        956,12,971,14, 989,13,1006,15,1023,12,1038,12, 1054,13,1071,15,1089,12,1103,12, 1119,12,1133,10,1146,8,1157,8, 1169,12,1182,10,1195,8,1206,8,
        1218,15,1236,17, 1256,7,1266,8,1277,12,1293,13, 1309,7,1318,8,1330,17,1351,17, 1370,8,1381,8,1392,17,1413,17,
        1433,8, 1444,8,1455,11,1469,13, 1485,5,1493,5,1502,10,1515,12, 1530,8,1541,10,1555,12,1570,14, 1587,5,1595,6,1604,9,1616,9,
        1631,8,1642,10,1655,10,1668,8, 1679,13,1696,13, 1712,5,1720,6, 1730,13,1747,13, 1762,5,1770,6,
        1849,7, 1831,5, 1841,5, 1996,3, 1858,3, 1871,4, 1882,8, 1895,9, 1909,9, 1921,9, 1935,8,  1948, 9,  1961,9,
        1975,7, 1986,9, 2002,10, 2016,5, 2024,3, 2031,2, 2037,6, 2045,6, 2055,2,
    };
    private int[] smallCharMetrics = {
        0,3,6,4,  46,8,55,7,  65,11,80,13,  95,4,101,5,  110,11,124,13,  140,4,146,5,  154,11,169,13,  184,4,190,5,
        199,11,214,13,  229,4,235,5,  244,8, 256,9,267,7,277,10, 290,7,302,9, 313,7,323,10, 336,8,348,9, 360,7, 369,10,
        383,8, 395,9, 406,7,416,10, 430,6, 440,9,453,6,463,9,475,7,485,8, 497,7,506,8,518,7,528,8,
        540,15,558,16, 576,9,587,11,601,15,620,16, 637,9,649,11,663,15,682,16, 701,10,713,11,727,15,746,16,
        767,10,777,11,792,10,806,11,819,9,830,10, 844,10,858,11,871,9,882,10, 896,9,907,8, 917,6,926,6, 936,9,946,8,956,6,965,6, 975,11,
        990,13, 1005,5,1013,6,1022,9,1035,10, 1047,6,1054,7,1065,13,1081,13, 1096,7,1105,6,1115,13,1131,13, 1146,7,1155,6, 1165,8,1176,10,
        1188, 4,1194,5,1202,8,1213,9, 1224,7,1233,8,1245,8,1257,10, 1270,4,1276,4, 1284,7,1294,7, 1305,6,1314,8,1324,8,1334,7,1344,10,
        1358,9, 1370,4,1376,5,1384,10,1398,9, 1410,4,1416,5, 1479,6,1465,4,1473,4, 1587,2, 1486,3,1496,4,1506,6,1516,7,1527,7,1537,7,1548,7,
        1558,8,1569,8, 1580,6,1589,7, 1598,9, 1609,4,1616,2,1622,2, 1627,4,1634,4,1641,2,
    };
    private Image currentImage;

    /**
     * If a load fails, the stack trace is printed and currentImage stays null.
     */
    public BitmapFontRenderer() {
        try {
            smallFontImage = Image.createImage("/font_small.png");
            fontImage = Image.createImage("/font.png");
            currentImage = fontImage;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Summing the shaped glyphs counts joined forms at their own width. Skipping the digit
     * reversal gives the same total as drawText, since digits are separators and always take their
     * single form.
     */
    public final int getTextWidth(String text) {
        int tw = 0;

        int[] metrics;

        if (fontType == 2) {
            metrics = largeCharMetrics;
        } else {
            metrics = smallCharMetrics;
        }

        int[] glyphIndices = toGlyphIndices(text);
        for (int i = 0; i < glyphIndices.length; i++) {
            tw += metrics[glyphIndices[i] + 1];
        }
        return tw;
    }

    // Picks the glyph form of each character, joining it to its neighbours where both connect.
    private int[] toGlyphIndices(String s) {

        // last1 and last2 hold the table indices of the previous two characters, so the previous
        // glyph can be rewritten once the current one proves to join it.
        int[] glyphs = new int[s.length()];
        byte last1 = -1;
        byte last2 = -1;
        for (int i = 0; i < s.length(); i++) {
            byte currIndex = -1;
            for (byte j = 0; j < charTable.length; j++) {
                if (charTable[j] == s.charAt(i)) {
                    currIndex = j;
                    break;
                }
            }
            if (currIndex == -1) {
                currIndex = 34;
            }
            // The first form is used at the start, after a separator, for a separator, or after a
            // character whose kind is not 4, since only kind-4 characters have forms joining
            // forward.
            if (i == 0 || isSeparatorChar(s.charAt(i - 1))) {
                glyphs[i] = charOffsets[currIndex];
            } else if (isSeparatorChar(s.charAt(i)) || charKinds[last1] != 4) {
                glyphs[i] = charOffsets[currIndex];
            } else {
                // The previous glyph becomes +4 when nothing joinable precedes it, or +6 when it
                // sits between joins, and the current glyph takes +2. For three kind-4 characters
                // at offset 8, the result runs 8, then 12 and 10, then 12, 14 and 10.
                if (last2 == -1 || charKinds[last2] != 4) {
                    glyphs[i - 1] = charOffsets[last1] + 4;
                } else {
                    glyphs[i - 1] = charOffsets[last1] + 6;
                }
                glyphs[i] = charOffsets[currIndex] + 2;
            }
            last2 = last1;
            last1 = currIndex;
        }
        return glyphs;
    }
    
    /**
     * These break joining: they always take their first form and force the next character to its
     * first form.
     */
    private static boolean isSeparatorChar(char c){
        return c==' '||c=='('||c==0x061F||c==')'||c=='_'||c=='#'||c=='-'||c==0x060C||c=='.'||c=='/'||c=='\\'||c==':'||(c>='0'&&c<='9');
    }

    public final void drawText(String text, int x, int y, int anchor, Graphics g) {
        
        StringBuffer newString = new StringBuffer();
        
        // Digit runs are reversed so they read left to right within right-to-left text.
        for (int i = 0; i < text.length(); i++) {
            int nLen = i;
            int si = i;
            
            // A run of two or more digits is copied backwards and i jumps to its last digit, so
            // 12a345 becomes 21a543. The final character never starts a run.
            if (i != text.length() - 1 && text.charAt(i) <= '9' && text.charAt(i) >= '0') {
                while (nLen + 1 < text.length() && text.charAt(nLen + 1) <= '9' && text.charAt(nLen + 1) >= '0') {
                    nLen++;
                }
            }
            if (nLen != si) {
                for (int k=nLen; k >= si; k--)
                    newString.append(text.charAt(k) );
                i = nLen ;
            } else {
                newString.append(text.charAt(i));
            }

        }
        
        int[] glyphIndices = toGlyphIndices(newString.toString());
        
        int cx = x;

        int[] metrics;
        
        if (fontType == 2) {
            metrics = largeCharMetrics;
        } else {
            metrics = smallCharMetrics;
        }
        byte height = (byte) (fontType == 2 ? 23 : 18);

        // Glyphs go from last to first while moving right, so the text reads right to left and a
        // reversed digit run shows in its original order. Source y is 0 because each sheet is one
        // row.
        if ((anchor & Graphics.LEFT) == Graphics.LEFT) {
            for (int i = glyphIndices.length - 1; i >= 0; i--) {
                g.drawRegion(currentImage, metrics[glyphIndices[i]], 0,
                        metrics[glyphIndices[i] + 1], height, 0, cx, y,
                        Graphics.TOP | Graphics.LEFT);
                cx += metrics[glyphIndices[i] + 1];
            }
        } else if ((anchor & Graphics.RIGHT) == Graphics.RIGHT) {
            // x is the right edge here: each glyph ends at cx, then cx moves left by its width, so
            // the first character is rightmost.
            for (int i = 0; i < glyphIndices.length; i++) {
                g.drawRegion(currentImage, metrics[glyphIndices[i]], 0,
                        metrics[glyphIndices[i] + 1], height, 0, cx - metrics[glyphIndices[i] + 1], y,
                        Graphics.TOP | Graphics.LEFT);
                cx -= metrics[glyphIndices[i] + 1];
            }
        } else if ((anchor & Graphics.HCENTER) == Graphics.HCENTER) {
            int tw = getTextWidth(text);
            x -= tw / 2;
            for (int i = glyphIndices.length - 1; i >= 0; i--) {
                g.drawRegion(currentImage, metrics[glyphIndices[i]], 0,
                        metrics[glyphIndices[i] + 1], height, 0, x , y,
                        Graphics.TOP | Graphics.LEFT);
                x += metrics[glyphIndices[i] + 1];
            }
        }

    }

    /**
     * Splits text like drawMultiLineText and returns how far y would advance. Each CRLF or wrap
     * adds the sheet height plus 3, so text fitting on one line gives 0.
     */
    public final int getMultiLineHeight(String string, int width) {

        System.out.println("getMultiLineHeight() width is " + width);
        int h = 0;
        // trim drops trailing control characters, so a CR is never last and charAt(i + 1) stays in
        // range.
        string = string.trim();
        int lastWordEndIdx = 0;
        Vector words = new Vector();
        for (int i = 0; i < string.length(); i++) {
            // Each space ends a word, so two spaces in a row give an empty word. A CRLF also adds
            // a newline marker and skips both characters.
            if (string.charAt(i) == ' ' || (string.charAt(i) == '\r' && string.charAt(i + 1) == '\n')) {
                words.addElement(string.substring(lastWordEndIdx, i));
                if (string.charAt(i) == '\r') {
                    words.addElement("\n");
                    lastWordEndIdx = i + 2;
                } else {
                    lastWordEndIdx = i + 1;
                }
            }
        }
        if (lastWordEndIdx < string.length()) {
            words.addElement(string.substring(lastWordEndIdx));
        }
        String currLine = "";
        for (int i = 0; i < words.size(); i++) {
            String nextWord = (String) words.elementAt(i);
            if (nextWord.equals("\n")) {
                currLine = "";
                h += currentImage.getHeight() + 3;
            } else if (this.getTextWidth(currLine + " " + nextWord) >= width) {
                currLine = nextWord;
                h += currentImage.getHeight() + 3;
            } else {
                currLine += " " + nextWord;
            }
        }
        System.out.println("Height of the text calculated as " + h);
        return h;
    }

    /**
     * Returns -1 when the character is absent, whereas toGlyphIndices substitutes index 34.
     */
    public static int indexOfChar(char c) {
        int index = -1;
        for (byte i = 0; i < charTable.length; i++) {
            if (charTable[i] == c) {
                index = i;
                break;
            }
        }
        return index;
    }

    /**
     * Whole sheet height, which the multi-line methods use for spacing instead of the fixed 23 or
     * 18 row height used in drawText.
     */
    public final int getFontHeight() {
        return currentImage.getHeight();
    }

    /**
     * Sheet choice tests for 1 while metric choice tests for 2, so only those two values keep them
     * matched.
     */
    public final void setFontType(byte fontType) {
        this.fontType = fontType;
        if (fontType == 1) {
            currentImage = smallFontImage;
        } else {
            currentImage = fontImage;
        }
    }

    /**
     * Each finished line is drawn right-anchored at x, so x is the right edge, and y then moves by
     * sheet height plus 3. A line begun at the start or after a CRLF carries a leading space,
     * which lands at the right edge.
     */
    public final void drawMultiLineText(String string, int x, int y, int width, int charsToEat, Graphics g) {

        System.out.println("drawMultiLineString() width is " + width);
        int startY = y;
        string = string.trim();
        int lastWordEndIdx = 0;
        Vector words = new Vector();
        for (int i = 0; i < string.length(); i++) {
            if (string.charAt(i) == ' ' || (string.charAt(i) == '\r' && string.charAt(i + 1) == '\n')) {
                words.addElement(string.substring(lastWordEndIdx, i));
                if (string.charAt(i) == '\r') {
                    words.addElement("\n");
                    lastWordEndIdx = i + 2;
                } else {
                    lastWordEndIdx = i + 1;
                }
            }
        }
        if (lastWordEndIdx < string.length()) {
            words.addElement(string.substring(lastWordEndIdx));
        }
        String currLine = "";
        for (int i = 0; i < words.size(); i++) {
            String nextWord = (String) words.elementAt(i);
            if (nextWord.equals("\n")) {
                this.drawText(currLine, x, y, Graphics.TOP | Graphics.RIGHT, g);
                currLine = "";
                y += currentImage.getHeight() + 3;
            } else if (this.getTextWidth(currLine + " " + nextWord) >= width) {
                this.drawText(currLine, x, y, Graphics.TOP | Graphics.RIGHT, g);
                currLine = nextWord;
                y += currentImage.getHeight() + 3;
            } else {
                currLine += " " + nextWord;
            }
        }

        System.out.println("Height of the text becomes : " + (y - startY));
        // The remaining words form the last line, which the loop never draws.
        this.drawText(currLine, x, y, Graphics.TOP | Graphics.RIGHT, g);
    }
}
