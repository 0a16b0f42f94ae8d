/*
 * Test helper: starts the packaged MIDlet in MicroEmulator's headless device the way
 * org.microemu.app.Headless does, then presses keys on the current Displayable through the
 * emulator's DisplayAccess and reads the MIDlet's state by reflection, since the MIDlet's classes
 * live in the emulator's own class loader.
 */
package com.welsano.mobile.map;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.util.MemoryRecordStoreManager;

final class Phone {

    /** Everything written to standard output and error since the last start, SMS lines included. */
    static final ByteArrayOutputStream out = new ByteArrayOutputStream();

    /** The MenuScreen of the last start. */
    static Object menu;

    /** Starts the MIDlet on a new emulator; rms keeps the record stores of an earlier start. */
    static void start(RecordStoreManager rms) throws Exception {
        start(rms, new String[0]);
    }

    /** As start, on a resizable device of the given width and height where screen names them. */
    static void start(RecordStoreManager rms, String[] screen) throws Exception {
        out.reset();
        System.setOut(new PrintStream(out, true, "UTF-8"));
        System.setErr(System.out);
        Headless headless = new Headless();
        Common common = (Common) field(headless, "emulator");
        ArrayList params = new ArrayList(Arrays.asList(new String[] {"--rms", "memory",
                new File("target/mobile-map.jar").getAbsolutePath()}));
        // The emulator keeps the device of an earlier start unless it is named again.
        params.addAll(0, Arrays.asList(screen.length == 2
                ? new String[] {"--resizableDevice", screen[0], screen[1]}
                : new String[] {"--device", "org/microemu/device/default/device.xml"}));
        common.initParams(params,
                new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
                J2SEDevice.class);
        common.setRecordStoreManager(rms != null ? rms : new MemoryRecordStoreManager());
        common.initMIDlet(true);
        final Object before = menu;
        until(new Callable() {
            public Object call() {
                return Boolean.valueOf(MIDletBridge.getMIDletAccess() != null && current() != null
                        && current() != before);
            }
        });
        menu = current();
    }

    /** Starts on fresh record stores and waits past the splash, accepting the registration. */
    static void startOnMap() throws Exception {
        startOnMap(new String[0]);
    }

    static void startOnMap(String[] screen) throws Exception {
        start(null, screen);
        await("screen", 64);
        press(softKey("rightSoftKey"));
        await("screen", 2);
    }

    static RecordStoreManager rms() {
        return MIDletBridge.getRecordStoreManager();
    }

    static String output() throws Exception {
        return out.toString("UTF-8");
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    static Object current() {
        return display().getCurrent();
    }

    /**
     * Presses a key and waits until the event queue has delivered it and, on the map canvas, until
     * its loop has taken the pending action; no release follows, as a release clears that action.
     */
    static void press(int keyCode) throws Exception {
        display().keyPressed(keyCode);
        delivered();
        if (current() == menu) {
            await("pendingAction", 0);
        }
    }

    /** Taps the current canvas at x, y and waits until the event queue has delivered the tap. */
    static void tap(int x, int y) throws Exception {
        display().pointerPressed(x, y);
        display().pointerReleased(x, y);
        delivered();
    }

    private static void delivered() throws Exception {
        final boolean[] delivered = new boolean[1];
        display().getDisplay().callSerially(new Runnable() {
            public void run() {
                delivered[0] = true;
            }
        });
        until(new Callable() {
            public Object call() {
                return Boolean.valueOf(delivered[0]);
            }
        });
    }

    /** Holds a key until the named state field of the current canvas leaves its value. */
    static void hold(int keyCode, final String name) throws Exception {
        final Object target = current();
        final Object before = field(target, name);
        display().keyPressed(keyCode);
        until(new Callable() {
            public Object call() throws Exception {
                return Boolean.valueOf(!before.equals(field(target, name)));
            }
        });
        display().keyReleased(keyCode);
    }

    /**
     * Holds a key until the named state field of the menu screen has kept its value over four
     * steps of the MIDlet's loop, counted by the layer box's timer, which every step moves while
     * the box shows, as it does from the start.
     */
    static void holdToEnd(int keyCode, final String name) throws Exception {
        display().keyPressed(keyCode);
        delivered();
        final int[] last = {intField(name), intField("layerTimer"), 0};
        until(new Callable() {
            public Object call() throws Exception {
                int value = intField(name);
                int timer = intField("layerTimer");
                if (value != last[0]) {
                    last[0] = value;
                    last[2] = 0;
                } else if (timer != last[1]) {
                    last[2]++;
                }
                last[1] = timer;
                return Boolean.valueOf(last[2] >= 4);
            }
        });
        display().keyReleased(keyCode);
    }

    static int gameKey(int action) {
        return ((Canvas) current()).getKeyCode(action);
    }

    static int fire() {
        return gameKey(Canvas.FIRE);
    }

    static int softKey(String name) throws Exception {
        return ((Number) field(field(menu, "keyMapper"), name)).intValue();
    }

    /** Waits until the menu screen's field holds the value, as the MIDlet's loop steps along. */
    static void await(final String name, final int value) throws Exception {
        until(new Callable() {
            public Object call() throws Exception {
                return Boolean.valueOf(((Number) field(menu, name)).intValue() == value);
            }
        });
    }

    static void until(Callable condition) throws Exception {
        for (int i = 0; i < 400; i++) {
            if (((Boolean) condition.call()).booleanValue()) {
                return;
            }
            Thread.sleep(25);
        }
        throw new AssertionError("condition not met");
    }

    static int intField(String name) throws Exception {
        return intField(menu, name);
    }

    static int intField(Object target, String name) throws Exception {
        return ((Number) field(target, name)).intValue();
    }

    static Object field(Object target, String name) throws Exception {
        for (Class c = target.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(target);
            } catch (NoSuchFieldException e) {
            }
        }
        throw new NoSuchFieldException(name);
    }

    static void set(Object target, String name, Object value) throws Exception {
        Field f = target.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.set(target, value);
    }

    static Object call(Object target, String name) throws Exception {
        Method m = target.getClass().getDeclaredMethod(name, new Class[0]);
        m.setAccessible(true);
        return m.invoke(target, new Object[0]);
    }

    /** Records of a store as the MIDlet wrote them. */
    static byte[][] records(String store) throws Exception {
        RecordStore rs = RecordStore.openRecordStore(store, true);
        byte[][] all = new byte[rs.getNumRecords()][];
        int k = 0;
        for (int id = 1; k < all.length; id++) {
            try {
                all[k] = rs.getRecord(id);
                k++;
            } catch (Exception e) {
            }
        }
        rs.closeRecordStore();
        return all;
    }
}
