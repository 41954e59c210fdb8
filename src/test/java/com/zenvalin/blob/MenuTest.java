/*
 * Checks the menus as Main wires them, pressing keys on the canvas of the shared MIDlet through
 * StartTest. One test flips options and shows they are read back from storage, one continues a
 * saved slot and quits, and one opens the error log, deletes it and returns to the canvas.
 */
package com.zenvalin.blob;

import static com.zenvalin.blob.StartTest.await;
import static com.zenvalin.blob.StartTest.get;
import static com.zenvalin.blob.StartTest.key;
import static com.zenvalin.blob.StartTest.number;
import static com.zenvalin.blob.StartTest.start;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.Test;

/** The menus as Main joins them, driven with the keys on the canvas. */
public class MenuTest {

  static final int UP = -1, DOWN = -2, RIGHT = -4, FIRE = -5, BACK = -7;

  @Test
  public void cursorWrapsAndAChangedOptionIsReadBackAtTheNextStart() throws Exception {
    Object main = start();
    await(0, "menu", "menuState");
    key(UP);
    // UP from the first entry wraps to the last, cursor 4.
    assertEquals(4, number(main, "menu", "cursor"));
    key(DOWN);
    key(DOWN);
    key(FIRE);
    // From 4 the two DOWNs wrap round to the entry that opens menuState 3, the options.
    await(3, "menu", "menuState");
    boolean sound = (Boolean) get(main, "game", "view", "soundOn");
    boolean hints = (Boolean) get(main, "game", "view", "showHints");
    key(RIGHT);
    for (int row = 0; row < 3; row++) {
      key(DOWN);
    }
    // RIGHT toggles the option under the cursor: the first row is sound, and three rows further
    // down lie the hints.
    key(RIGHT);
    key(BACK);
    await(0, "menu", "menuState");
    assertEquals(!sound, get(main, "game", "view", "soundOn"));
    Object view = get(main, "game", "view");
    view.getClass().getField("soundOn").setBoolean(view, sound);
    view.getClass().getField("showHints").setBoolean(view, hints);
    Object menu = get(main, "menu");
    // The in-memory flags were just set back to their old values, so seeing them flipped after
    // loadSettings shows the changes were stored.
    menu.getClass().getMethod("loadSettings").invoke(menu);
    assertEquals(!sound, get(main, "game", "view", "soundOn"));
    assertEquals(!hints, get(main, "game", "view", "showHints"));
    key(UP);
  }

  @Test
  public void continueStartsTheSavedLevelAndQuitReturnsToTheMenu() throws Exception {
    LevelTest.play(3);
    LevelTest.quit();
    assertEquals(0, number(start(), "menu", "menuState"));
  }

  @Test
  public void theErrorLogListsALoggedErrorAndIsEmptyAfterDelete() throws Exception {
    Object main = start();
    await(0, "menu", "menuState");
    // logError and readLog are called with a null target, so they are static on Main.
    main.getClass().getMethod("logError", String.class).invoke(null, "Test:probe");
    key(35);
    Object display = get(main, "display");
    Object form = get(main, "menu", "errorForm");
    assertSame(form, display.getClass().getMethod("getCurrent").invoke(display));
    String[] log = (String[]) main.getClass().getMethod("readLog").invoke(null);
    assertTrue(log[log.length - 1].startsWith("Test:probe"));
    Object menu = get(main, "menu");
    Method action = null;
    // commandAction is found by name, since its parameter types belong to the emulator's class
    // loader.
    for (Method method : menu.getClass().getMethods()) {
      if (method.getName().equals("commandAction")) {
        action = method;
      }
    }
    action.invoke(menu, get(menu, "deleteCommand"), form);
    assertArrayEquals(new String[] { "Empty" }, (String[]) main.getClass().getMethod("readLog").invoke(null));
    // The form gives way to the canvas after the delete; the loop waits up to 2 s for that.
    for (int i = 0; i < 20 && display.getClass().getMethod("getCurrent").invoke(display) == form; i++) {
      Thread.sleep(100);
    }
    assertSame(get(main, "canvas"), display.getClass().getMethod("getCurrent").invoke(display));
  }
}
