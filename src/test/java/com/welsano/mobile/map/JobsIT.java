/*
 * Tests of the jobs in shared/JOBS.md, through the packaged MIDlet running in MicroEmulator's
 * headless device.
 */
package com.welsano.mobile.map;

import static com.welsano.mobile.map.Phone.*;
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.ByteArrayInputStream;
import java.io.DataOutputStream;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class JobsIT {

    @Test
    public void startShowsSplashThenMap() throws Exception {
        start(null);
        assertEquals(1, intField("screen"));
        assertTrue(output().indexOf("could not be found") < 0);
        await("screen", 64);
        press(softKey("rightSoftKey"));
        await("screen", 2);
        assertTrue(output().indexOf("Exception") < 0);
    }

    @Test
    public void confirmingThePromptSendsTheRegistrationSmsOnce() throws Exception {
        startOnMap();
        until(new Callable() {
            public Object call() throws Exception {
                return Boolean.valueOf(records("setting").length == 1);
            }
        });
        // The payload is four fields joined by "@@": two without spaces or "@", two of digits,
        // then the literal 1.0.0.
        assertTrue(output(), output().matches(
                "(?s).*SMS to sms://30000000: [^@\\s]+@@[^@\\s]+@@\\d+@@\\d+@@1\\.0\\.0\\s.*"));
        // output() is reset by start, so the later check for "SMS to" covers only this second run.
        start(rms());
        await("messageTimer", 0);
        // With the setting kept, the right soft key on the map opens the side menu (screen 4)
        // rather than a prompt.
        press(softKey("rightSoftKey"));
        assertEquals(4, intField("screen"));
        assertTrue(output().indexOf("SMS to") < 0);
    }

    @Test
    public void promptComesBackWhileSettingIsEmpty() throws Exception {
        // The prompt is never answered here, so the next start on the same stores must show screen
        // 64 again and leave "setting" empty.
        start(null);
        await("screen", 64);
        start(rms());
        await("screen", 64);
        assertEquals(0, records("setting").length);
    }

    @Test
    public void arrowKeysPanTheMapByScrollStep() throws Exception {
        startOnMap();
        // hold keeps the key down until offsetX changes once, so the change is one step; x % 10 ==
        // 0 checks that the step comes in tens.
        hold(gameKey(Canvas.RIGHT), "offsetX");
        int x = intField("offsetX");
        assertTrue(x < 0 && x % 10 == 0);
        hold(gameKey(Canvas.LEFT), "offsetX");
        assertTrue(intField("offsetX") > x);
    }

    @Test
    public void zoomKeysStopAtTheirBounds() throws Exception {
        startOnMap();
        // At level 0 the '1' key leaves zoomLevel at 0, and five presses of '3' reach 5, where
        // messageTimer starts and a sixth press changes nothing.
        press('1');
        assertEquals(0, intField("zoomLevel"));
        for (int i = 1; i <= 5; i++) {
            press('3');
            assertEquals(i, intField("zoomLevel"));
        }
        assertTrue(intField("messageTimer") > 0);
        press('3');
        assertEquals(5, intField("zoomLevel"));
        press('1');
        assertEquals(4, intField("zoomLevel"));
    }

    @Test
    public void layerBoxStepsThroughLayerNamesAndWraps() throws Exception {
        startOnMap();
        // The first '4' leaves layerIndex at -1 and the second makes it 0.
        press('4');
        assertEquals(-1, intField("layerIndex"));
        press('4');
        assertEquals(0, intField("layerIndex"));
        set(menu, "layerTimer", new Integer(1));
        await("layerIndex", 1);
        set(menu, "layerIndex", new Byte((byte) 5));
        set(menu, "layerTimer", new Integer(1));
        await("layerIndex", 0);
    }

    @Test
    public void sideMenuWrapsAndReturns() throws Exception {
        startOnMap();
        press(softKey("rightSoftKey"));
        assertEquals(4, intField("screen"));
        // UP on entry 0 wraps to 3 and DOWN wraps back to 0, so the side menu has four entries.
        press(gameKey(Canvas.UP));
        assertEquals(3, intField("submenuIndex"));
        press(gameKey(Canvas.DOWN));
        assertEquals(0, intField("submenuIndex"));
        press(softKey("leftSoftKey"));
        assertEquals(2, intField("screen"));
    }

    @Test
    public void placeSearchOnThisScreenListsOnlyPlacesInside() throws Exception {
        // Place search on this screen: "35" gives two names, and later steps show that key code -8
        // takes the count back to that of "35".
        Object search = openSearch(0, 0);
        type("35");
        assertEquals("استادیوم شمالی,استادیوم غربی", names(search));
        type("0");
        press(-8);
        assertEquals(2, intField(search, "resultCount"));
        press(-8);
        type("5");
        assertEquals(2, intField(search, "resultCount"));
        // A second '5' straight after the first cycles that key's letter, turning the query into
        // "اش", which matches nothing, so resultCursor is -1.
        type("5");
        assertEquals("اش", field(search, "query").toString());
        assertEquals(-1, intField(search, "resultCursor"));
        press(-8);
        press(-8);
        type("35");
        // Fire on the restored "35" query returns to the menu at screen 32 with one result, whose
        // x is 520000.
        press(fire());
        assertSame(menu, current());
        assertEquals(32, intField("screen"));
        Object[] results = (Object[]) field(menu, "searchResults");
        assertEquals(1, results.length);
        assertEquals(520000, ((Number) call(results[0], "getX")).intValue());
    }

    @Test
    public void streetSearchInWholeCityAndTheShowAllRecord() throws Exception {
        Object search = openSearch(1, 1);
        // "336666" in whole-city street search gives four names, the last being the bare
        // street-type entry.
        type("336666");
        assertEquals("آزادراه شمالی,آزادراه جنوبی,آزادراه غربی,آزادراه", names(search));
        // UP moves the cursor to the last row; taking it with the right soft key puts all four
        // streets into searchResults.
        press(gameKey(Canvas.UP));
        press(softKey("rightSoftKey"));
        assertEquals(32, intField("screen"));
        Object[] results = (Object[]) field(menu, "searchResults");
        assertEquals(4, results.length);
        int x = ((Number) call(results[0], "getX")).intValue();
        int y = ((Number) call(results[0], "getY")).intValue();
        assertTrue(x != 0 && y != 0);
        // The map must centre on the first result: screen x is (x - origin x) / scale + offsetX,
        // and screen y is flipped against the grid height, tileSize times rowsPerZoom at this
        // zoom.
        float scale = ((float[]) field(menu, "zoomScales"))[intField("zoomLevel")];
        int[] origin = (int[]) field(menu, "originOffsets");
        int gridHeight = intField("tileSize")
                * ((int[]) field(menu, "rowsPerZoom"))[intField("zoomLevel")];
        assertEquals(((Canvas) menu).getWidth() / 2,
                (int) ((x - origin[0]) / scale) + intField("offsetX"));
        assertEquals(((Canvas) menu).getHeight() / 2,
                gridHeight - (int) ((y - origin[1]) / scale) + intField("offsetY"));
    }

    @Test
    public void searchListsAndKeypadOnATallWideScreen() throws Exception {
        // 16 rows: as many as the categories, more than the 7 street types.
        startOnMap(new String[] {"270", "530"});
        // On this 270 by 530 screen the list shows 16 rows.
        Object search = openList(0, 1);
        assertEquals(16, intField(search, "visibleRows"));
        press(softKey("leftSoftKey"));
        await("screen", 2);
        openList(1, 1);
        // UP from the first of the 7 street types wraps to index 6; scrollOffset stays 0 because
        // all of them fit.
        press(gameKey(Canvas.UP));
        assertEquals(6, intField(search, "selectedIndex"));
        assertEquals(0, intField(search, "scrollOffset"));
        int row = intField(search, "rowHeight");
        int top = row + intField(search, "verticalPadding");
        // Row 10 lies below the seven street rows, so the tap selects nothing and the canvas stays
        // in screenMode 1.
        tap(100, top + 10 * row + 5);
        assertEquals(1, intField(search, "screenMode"));
        press(fire());
        // "8877" gives the query "می" with four results, which the taps below must not change.
        type("8877");
        assertEquals(4, intField(search, "resultCount"));
        // Below the last result, then left of and just below the keypad, then on a list with no
        // results.
        tap(100, top + 5 * row + 5);
        assertSame(search, current());
        press('#');
        int keypadTop = intField(search, "keypadTop");
        // keypadTop is read only after '#', and the two taps fall left of the keypad and one pixel
        // under its fourth row.
        tap(5, keypadTop + 5);
        tap(100, keypadTop + 4 * intField(search, "keyCellSize") + 1);
        assertEquals("می", field(search, "query").toString());
        type("0");
        // After "0" the list is empty, so a tap on the first row must stay on the search canvas
        // without an exception.
        tap(100, top + 5);
        assertSame(search, current());
        assertTrue(output(), output().indexOf("Exception") < 0);
        press(-8);
        // Once -8 brings back the results, the same tap picks the first row and hands the display
        // back to the menu at screen 32.
        tap(100, top + 5);
        assertSame(menu, current());
        await("screen", 32);
    }

    @Test
    public void searchQueryRules() throws Exception {
        Object search = openSearch(0, 1);
        // Four presses of '9' land on "گ"; a fifth '9' wraps that key's cycle and '8' adds a
        // letter, giving "فل" with no results.
        type("9999");
        assertEquals("گ", field(search, "query").toString());
        type("98");
        assertEquals("فل", field(search, "query").toString());
        assertEquals(-1, intField(search, "resultCursor"));
        // Key code 13 leaves the search canvas current.
        press(13);
        assertSame(search, current());
        press(-8);
        press(-8);
        type("35");
        assertEquals(4, intField(search, "resultCount"));
        // A trailing '0' empties the results and clears the cursor; -8 brings back the four
        // results of "35".
        type("0");
        assertEquals(0, intField(search, "resultCount"));
        assertEquals(-1, intField(search, "resultCursor"));
        press(-8);
        assertEquals(4, intField(search, "resultCount"));
        // The first left soft key leaves query mode for the list (screenMode 1); the second
        // returns to the map.
        press(softKey("leftSoftKey"));
        assertEquals(1, intField(search, "screenMode"));
        press(softKey("leftSoftKey"));
        assertSame(menu, current());
        await("screen", 2);
    }

    @Test
    public void searchBoundsAreStrictOnEveryEdge() throws Exception {
        Object search = openSearch(0, 1);
        // The two boxes differ by one unit on every edge, and the counts 1 and 0 fix on which side
        // of each edge the comparison falls.
        assertEquals(1, boundedCount(search, new int[] {512000, 3949999, 550000, 3960001}));
        assertEquals(0, boundedCount(search, new int[] {511999, 3950000, 550001, 3960000}));
    }

    @Test
    public void savingAPlaceWritesItsNameAndTarget() throws Exception {
        startOnMap();
        openRegister();
        press(fire());
        assertEquals(2, intField("panelMode"));
        // '1' enters no letter into the name, and "9999" then "98" give "فل", as in the search
        // query.
        type("11");
        assertEquals("", field(menu, "searchText").toString());
        assertTrue(output(), output().indexOf("Exception") < 0);
        type("9999");
        assertEquals("گ", field(menu, "searchText").toString());
        type("98");
        press(fire());
        assertEquals(0, intField("panelMode"));
        // The record holds the name length as an int, the name as chars, then the target x, which
        // must lie between the two bounds shown.
        byte[][] saved = records("myplaces");
        assertEquals(1, saved.length);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(saved[0]));
        assertEquals(2, in.readInt());
        assertEquals("فل", "" + in.readChar() + in.readChar());
        int x = in.readInt();
        assertTrue(x > 505922 && x < 555586);
    }

    @Test
    public void nameEditorKeyboardOnAWideScreen() throws Exception {
        startOnMap(new String[] {"270", "530"});
        openRegister();
        press(fire());
        // The key icon stands at 15, 207 in the 250 px wide box centred on this screen.
        tap(33, 530 / 2 - 100 + 45);
        assertEquals(2, intField("keyboardVisible"));
        int keyboardTop = intField("keyboardTop");
        int cell = intField("keyCellSize");
        // A tap left of the keyboard types nothing, while the cell in the sixth column and third
        // row types "ا".
        tap(5, keyboardTop + 5);
        assertEquals("", field(menu, "searchText").toString());
        tap(intField("keyboardLeft") + 5 * cell + 5, keyboardTop + 2 * cell + 5);
        assertEquals("ا", field(menu, "searchText").toString());
        assertTrue(output(), output().indexOf("Exception") < 0);
    }

    @Test
    public void previousCancelsTheEditorAndScrollSpeedToggles() throws Exception {
        startOnMap();
        openRegister();
        // The right soft key opens the register menu; fire on its second item sets scrollStep to 2
        // and renames that item.
        press(softKey("rightSoftKey"));
        press(gameKey(Canvas.DOWN));
        press(fire());
        assertEquals(2, intField("scrollStep"));
        assertEquals("حرکت سریع", ((String[]) field(menu, "registerMenuItems"))[1]);
        press(fire());
        type("3");
        // After one letter is typed in the editor, the left soft key drops back to panelMode 1 and
        // writes no record.
        press(softKey("leftSoftKey"));
        assertEquals(1, intField("panelMode"));
        assertEquals(0, records("myplaces").length);
    }

    @Test
    public void myPlacesShowsAndDeletesSavedPlaces() throws Exception {
        startOnMap();
        // Two places are written in the MIDlet's record layout: name length, name chars, x, then
        // y; x is 530000 plus the loop index.
        RecordStore rs = RecordStore.openRecordStore("myplaces", true);
        for (int i = 0; i < 2; i++) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(2);
            out.writeChars(i == 0 ? "فل" : "دل");
            out.writeInt(530000 + i);
            out.writeInt(3955000);
            rs.addRecord(bytes.toByteArray(), 0, bytes.size());
        }
        rs.closeRecordStore();
        press('5');
        assertEquals(8, intField("screen"));
        Object list = showPlaceList();
        press(fire());
        await("screen", 256);
        // Record id 1 holds x 530000, so the first row's place must have x 529999 plus its record
        // id; with id 2 it would be 530001.
        assertEquals(529999 + ((int[]) field(list, "recordIds"))[0],
                ((Number) call(field(menu, "selectedPlace"), "getX")).intValue());
        press(softKey("leftSoftKey"));
        press(softKey("rightSoftKey"));
        press(softKey("leftSoftKey"));
        assertEquals(2, intField("screen"));
        press('5');
        list = showPlaceList();
        // The right soft key, DOWN and fire delete one place, leaving one record and the list in
        // mode 1.
        press(softKey("rightSoftKey"));
        press(gameKey(Canvas.DOWN));
        press(fire());
        assertEquals(1, intField(list, "mode"));
        assertEquals(1, records("myplaces").length);
        press(softKey("leftSoftKey"));
        assertSame(menu, current());
    }

    @Test
    public void mainMenuEntriesShowTheirTexts() throws Exception {
        startOnMap();
        Object font = field(menu, "textRenderer");
        // The width of "ب-" must equal the two widths summed.
        assertEquals(width(font, "ب") + width(font, "-"), width(font, "ب-"));
        for (int entry = 1; entry <= 9; entry++) {
            press('5');
            assertEquals(8, intField("screen"));
            // RIGHT must give menuIndex equal to entry, so the main menu keeps its index between
            // openings and starts at 0.
            press(gameKey(Canvas.RIGHT));
            assertEquals(entry, intField("menuIndex"));
            press(fire());
            assertEquals(2, intField("screen"));
            assertTrue(((String) field(menu, "message")).length() > 0);
            if (entry == 4) {
                // Entry 4's text is long enough to scroll: holding DOWN to its end leaves
                // messageScroll below zero.
                holdToEnd(gameKey(Canvas.DOWN), "messageScroll");
                assertTrue(intField("messageScroll") < 0);
                assertTrue(output(), output().indexOf("Exception") < 0);
            }
            // The right soft key clears the message and returns to the map.
            press(softKey("rightSoftKey"));
            assertEquals("", field(menu, "message"));
            assertEquals(2, intField("screen"));
        }
    }

    @Test
    public void previousOnThePlainMapEndsTheMidlet() throws Exception {
        startOnMap();
        press(softKey("leftSoftKey"));
        // Ending the MIDlet hands the emulator's context back to its launcher.
        until(new Callable() {
            public Object call() {
                return Boolean.valueOf(MIDletBridge.getMIDletContext().isLauncher());
            }
        });
    }

    /** Opens the search canvas from the side menu on the first category or street type's query. */
    private static Object openSearch(int entry, int option) throws Exception {
        startOnMap();
        Object search = openList(entry, option);
        press(fire());
        assertEquals(2, intField(search, "screenMode"));
        return search;
    }

    /** Side menu, place (entry 0) or street (1) search, this screen (option 0) or whole city (1). */
    private static Object openList(int entry, int option) throws Exception {
        // The right soft key opens the side menu; DOWN selects the street entry and a second DOWN
        // the whole-city option.
        press(softKey("rightSoftKey"));
        if (entry == 1) {
            press(gameKey(Canvas.DOWN));
        }
        press(fire());
        if (option == 1) {
            press(gameKey(Canvas.DOWN));
        }
        return leaveMenu(fire());
    }

    /** Side menu, register a place: the target shows with the register menu. */
    private static void openRegister() throws Exception {
        press(softKey("rightSoftKey"));
        press(gameKey(Canvas.DOWN));
        press(gameKey(Canvas.DOWN));
        press(fire());
        assertEquals(1, intField("panelMode"));
    }

    private static Object showPlaceList() throws Exception {
        set(menu, "menuIndex", new Byte((byte) 0));
        return leaveMenu(fire());
    }

    /** Presses a key that hands the display from the menu screen to another canvas; returns it. */
    private static Object leaveMenu(int keyCode) throws Exception {
        press(keyCode);
        // The new canvas appears only after the display changes, so the wait polls for a Canvas
        // other than the menu screen.
        until(new Callable() {
            public Object call() {
                return Boolean.valueOf(current() instanceof Canvas && current() != menu);
            }
        });
        return current();
    }

    /** Searches "اس" in the first category again within left, bottom, right and top bounds. */
    private static int boundedCount(Object search, int[] bounds) throws Exception {
        // The left soft key leaves query mode so that setDataSet, with data set 1 and the bounds,
        // can take effect before fire reopens the query.
        press(softKey("leftSoftKey"));
        search.getClass().getMethod("setDataSet", new Class[] {byte.class, int[].class})
                .invoke(search, new Object[] {new Byte((byte) 1), bounds});
        press(fire());
        type("35");
        return intField(search, "resultCount");
    }

    private static int width(Object font, String text) throws Exception {
        return ((Number) font.getClass().getMethod("getTextWidth", new Class[] {String.class})
                .invoke(font, new Object[] {text})).intValue();
    }

    private static void type(String digits) throws Exception {
        for (int i = 0; i < digits.length(); i++) {
            // Each char widens to its key code, so '3' presses the key whose code is 51.
            press(digits.charAt(i));
        }
    }

    private static String names(Object search) throws Exception {
        Object[] places = (Object[]) field(search, "filteredPlaces");
        StringBuffer all = new StringBuffer();
        // filteredPlaces can be longer than the result list, so the loop stops at the first null.
        for (int i = 0; i < places.length && places[i] != null; i++) {
            all.append(i > 0 ? "," : "").append(call(places[i], "getName"));
        }
        return all.toString();
    }
}
