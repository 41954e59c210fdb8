/*
 * Plays whole levels in the one running MIDlet, reaching game objects by reflection through the
 * StartTest helpers. play and quit bracket each test: play writes a save naming a slot and
 * continues it from the main menu, and quit leaves through the pause menu until the slot reads -1
 * again. Between them a test freezes the game loop with hold, shifts the player's points with
 * move, and polls fields until the game reaches the awaited state. Every test ends back at the
 * main menu, so the next one can start from it.
 */
package com.zenvalin.blob;

import static com.zenvalin.blob.StartTest.await;
import static com.zenvalin.blob.StartTest.get;
import static com.zenvalin.blob.StartTest.key;
import static com.zenvalin.blob.StartTest.number;
import static com.zenvalin.blob.StartTest.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.io.DataOutputStream;

import org.junit.Test;

/** A story level played in the running game: won and handed on, died and restarted, a creature killed. */
public class LevelTest {

  /** Continues a saved story at the slot, from the main menu. */
  static Object play(int slot) throws Exception {
    Object main = start();
    await(0, "menu", "menuState");
    // The save holds the slot followed by three zero ints, written through Main's own stream so
    // the game reads it back as it would its own save.
    main.getClass().getMethod("openOutput", String.class).invoke(main, "save");
    DataOutputStream out = (DataOutputStream) get(main, "outStream");
    for (int value : new int[] { slot, 0, 0, 0 }) {
      out.writeInt(value);
    }
    main.getClass().getMethod("closeStreams", boolean.class).invoke(main, true);
    key(MenuTest.FIRE);
    // The first FIRE on the main menu leads to menuState 5, and the second continues the saved
    // slot.
    await(5, "menu", "menuState");
    key(MenuTest.FIRE);
    await(0, "game", "state");
    // The game must have taken the slot from the save just written, not from an earlier one.
    assertEquals(slot, number(main, "game", "slot"));
    return main;
  }

  /** Back to the main menu through the pause menu. */
  static void quit() throws Exception {
    key(MenuTest.BACK);
    await(1, "state");
    // Five DOWNs move the pause menu's cursor to the entry whose FIRE leads to menuState 14, and
    // the next FIRE confirms it.
    for (int i = 0; i < 5; i++) {
      key(MenuTest.DOWN);
    }
    key(MenuTest.FIRE);
    await(14, "menu", "menuState");
    key(MenuTest.FIRE);
    // The slot returns to -1, the value StartTest sees at the main menu.
    await(-1, "game", "slot");
    await(1, "state");
  }

  /** Moves a body's points or a particle's entity by (dx, dy) while the game loop is held. */
  static void move(Object[] entities, int dx, int dy) throws Exception {
    for (Object entity : entities) {
      // Both pos and oldPos shift by the same amount, so their difference stays as it was and the
      // move adds no motion of its own.
      for (String name : new String[] { "pos", "oldPos" }) {
        Object point = get(entity, name);
        point.getClass().getField("x").setInt(point, (Integer) get(point, "x") + dx);
        point.getClass().getField("y").setInt(point, (Integer) get(point, "y") + dy);
      }
    }
  }

  static Object[] points(Object main) throws Exception {
    // The player's points are the first rider's player body points, the ones move shifts.
    return (Object[]) get(((Object[]) get(main, "game", "riders"))[0], "player", "points");
  }

  static int[] center(Object main) throws Exception {
    Object rider = ((Object[]) get(main, "game", "riders"))[0];
    Object collider = get(rider, "player");
    Object center = collider.getClass().getMethod("center").invoke(collider);
    return new int[] { (Integer) get(center, "x"), (Integer) get(center, "y") };
  }

  static void hold(Object main, boolean held) throws Exception {
    Object canvas = get(main, "canvas");
    canvas.getClass().getField("paused").setBoolean(canvas, held);
    // The sleep gives the game loop time to see the flag before positions are read or changed.
    Thread.sleep(200);
  }

  /** Takes the player to every gem of the level. */
  static void collectGems(Object main) throws Exception {
    byte[][] gems = ((byte[][][]) get(main, "game", "layers"))[1];
    for (int x = 0; x < gems.length; x++) {
      for (int y = 0; y < gems[x].length; y++) {
        // For tile x = 3, (3 << 15) + 16384 = 114688: one tile spans 32768 units, so adding half
        // of it targets the tile's center.
        if (gems[x][y] == 43) {
          hold(main, true);
          int[] c = center(main);
          // The delta is the tile center minus the player's center, so every point moves together
          // and the body keeps its shape.
          move(points(main), (x << 15) + 16384 - c[0], (y << 15) + 16384 - c[1]);
          hold(main, false);
        }
      }
    }
  }

  @Test
  public void collectingEveryGemWinsSavesAndStartsTheNextLevel() throws Exception {
    Object main = play(1);
    collectGems(main);
    // Collecting the last gem saves, hands on to slot 2 and starts it.
    await(2, "game", "slot");
    await(0, "game", "state");
    main.getClass().getMethod("openInput", String.class).invoke(main, "save");
    assertEquals(2, ((java.io.DataInputStream) get(main, "inStream")).readInt());
    main.getClass().getMethod("closeStreams", boolean.class).invoke(main, false);
    quit();
  }

  @Test
  public void aCreatureHitHardDiesAndTheDeadPlayerRestartsTheLevel() throws Exception {
    Object main = play(1);
    Object unit = ((Object[]) get(main, "game", "units"))[0];
    Object rider = ((Object[]) get(main, "game", "riders"))[0];
    hold(main, true);
    int[] c = center(main);
    Object head = get(get(unit, "partner"), "entity");
    // The player is placed 56 << 10 units above the head of the creature's partner; y grows
    // downward here.
    move(points(main), (Integer) get(head, "pos", "x") - c[0], (Integer) get(head, "pos", "y") - (56 << 10) - c[1]);
    Object collider = get(rider, "player");
    Class<?> point = Class.forName("unnamed.Point", true, collider.getClass().getClassLoader());
    // The push of (0, 12000) drives the player down onto the creature.
    collider.getClass().getMethod("push", point).invoke(collider, point.getConstructor(int.class, int.class).newInstance(0, 12000));
    hold(main, false);
    // The loop polls for up to 4 s; the assertion after it fails if the creature is still alive.
    for (int i = 0; i < 40 && !(Boolean) unit.getClass().getMethod("isDead").invoke(unit); i++) {
      Thread.sleep(100);
    }
    assertTrue((Boolean) unit.getClass().getMethod("isDead").invoke(unit));
    assertTrue(((int[]) get(main, "game", "scores"))[0] >= 30);
    // 102400 is the hp a rider starts a level with, as the last assertion checks, so this one hit
    // kills the rider.
    rider.getClass().getMethod("takeDamage", int.class).invoke(rider, 102400);
    assertTrue((Boolean) rider.getClass().getMethod("isDead").invoke(rider));
    // A restarted level makes a new rider object, so the test waits up to 30 s for the first rider
    // to be replaced.
    for (int i = 0; i < 300 && ((Object[]) get(main, "game", "riders"))[0] == rider; i++) {
      Thread.sleep(100);
    }
    assertNotSame(rider, ((Object[]) get(main, "game", "riders"))[0]);
    await(0, "game", "state");
    assertEquals(1, number(main, "game", "slot"));
    assertEquals(102400, number(((Object[]) get(main, "game", "riders"))[0], "hp"));
    quit();
  }

  @Test
  public void level34TakesTheKeysAfterTheWaitAtItsStart() throws Exception {
    Object main = play(34);
    int x = center(main)[0];
    Object canvas = get(main, "canvas");
    java.lang.reflect.Method press = canvas.getClass().getDeclaredMethod("keyPressed", int.class);
    press.setAccessible(true);
    // Only keyPressed is sent, so RIGHT stays held while the level waits at its start.
    press.invoke(canvas, MenuTest.RIGHT);
    // 32768 units is one tile; the loop stops once the player has moved that far right, or after
    // 20 s.
    for (int i = 0; i < 200 && center(main)[0] < x + 32768; i++) {
      Thread.sleep(100);
    }
    // The press and release end the held RIGHT.
    key(MenuTest.RIGHT);
    assertTrue(center(main)[0] >= x + 32768);
    quit();
  }

  @Test
  public void winningTheLastLevelReturnsToTheMainMenu() throws Exception {
    Object main = play(35);
    collectGems(main);
    await(1, "state");
    await(0, "menu", "menuState");
  }

  @Test
  public void theHostsPauseBringsUpThePauseMenuWhenTheGameResumes() throws Exception {
    Object main = play(1);
    // the pause menu opens once the level has run a few ticks (Main.saveOnError)
    for (int i = 0; i < 100 && !(Boolean) get(main, "saveOnError"); i++) {
      Thread.sleep(100);
    }
    for (String name : new String[] { "pauseApp", "startApp" }) {
      java.lang.reflect.Method method = main.getClass().getDeclaredMethod(name);
      method.setAccessible(true);
      // pauseApp and then startApp, in that order, as the host calls them around a pause.
      method.invoke(main);
    }
    await(1, "state");
    assertEquals(1, number(main, "menu", "menuState"));
    key(MenuTest.FIRE);
    await(0, "state");
    // A positive resumeDelay shows play does not resume on the very tick the menu closes.
    assertTrue(number(main, "game", "resumeDelay") > 0);
    quit();
  }
}
