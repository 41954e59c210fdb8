package com.zenvalin.blob;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet in MicroEmulator with no window, as the emulator loads it (through its own class loader,
 * so the game is reached by reflection), and waits for the main menu.
 */
public class StartTest {

  /**
   * Shared by all test classes, because the emulator can run only one MIDlet per JVM.
   */
  static Object midlet;
  /** Main.state, the game's slot, the menu's state and the error log once the game had started. */
  static Object[] started;

  /** Starts the game once for every test in this JVM and waits for its main menu. */
  static Object start() throws Exception {
    if (midlet == null) {
      System.setProperty("java.awt.headless", "true");
      Headless.main(new String[] { "com.zenvalin.blob.Main" });
      midlet = MIDletBridge.getCurrentMIDlet();
      // Waits up to 60 s for Main.state to reach 1, the main menu.
      for (int i = 0; i < 600 && ((Number) get(midlet, "state")).intValue() != 1; i++) {
        Thread.sleep(100);
      }
      // Taken right after start, since later tests change these values.
      started = new Object[] { get(midlet, "state"), get(midlet, "game", "slot"), get(midlet, "menu", "menuState"),
          midlet.getClass().getMethod("readLog").invoke(null) };
    }
    return midlet;
  }

  /**
   * Follows a chain of field names, with each field looked up through the superclasses as well.
   */
  static Object get(Object object, String... path) throws Exception {
    for (String name : path) {
      Class<?> type = object.getClass();
      Field field = null;
      while (field == null) {
        try {
          field = type.getDeclaredField(name);
        } catch (NoSuchFieldException e) {
          // A name that no class in the chain declares ends in a NullPointerException once the
          // search goes past Object.
          type = type.getSuperclass();
        }
      }
      field.setAccessible(true);
      object = field.get(object);
    }
    return object;
  }

  /** Presses and releases a key on the game's canvas, as the emulator hands it on, and lets a few frames run. */
  static void key(int code) throws Exception {
    // Calls the canvas handlers directly, the way the emulator hands keys on, and then waits 300
    // ms for frames to run.
    Object canvas = get(start(), "canvas");
    for (String name : new String[] { "keyPressed", "keyReleased" }) {
      java.lang.reflect.Method method = canvas.getClass().getDeclaredMethod(name, int.class);
      method.setAccessible(true);
      method.invoke(canvas, code);
    }
    Thread.sleep(300);
  }

  static int number(Object object, String... path) throws Exception {
    return ((Number) get(object, path)).intValue();
  }

  /** Waits up to 20 s for a field of the game to reach a value. */
  static void await(int value, String... path) throws Exception {
    for (int i = 0; i < 200 && number(start(), path) != value; i++) {
      Thread.sleep(100);
    }
    // Reads the field once more, so a timeout fails with the value last seen.
    assertEquals(value, number(start(), path));
  }

  @Test
  public void startsToTheMainMenuOverTheDemoWithNoError() throws Exception {
    start();
    assertEquals(1, ((Number) started[0]).intValue());
    assertEquals(-1, ((Number) started[1]).intValue());
    assertEquals(0, ((Number) started[2]).intValue());
    assertArrayEquals(new String[] { "Empty" }, (String[]) started[3]);
  }
}
