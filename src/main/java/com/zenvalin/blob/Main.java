/*
 * Boots and drives a MIDlet game. Startup loads splash, icon and indexed images plus settings and
 * tables, then builds the game objects. After that, one background thread runs a fixed-delay frame
 * loop that ticks the game or the menu by state and renders. It also keeps a rolling error log in
 * a record store and offers "gigo"-prefixed record stores that hold a single record, written
 * through openOutput, outStream and closeStreams(true) and read through openInput, inStream and
 * closeStreams(false). Levels load in two calls: openLevel reads the header and loadMapData reads
 * the rest. updateTile classifies cells into tile ids from those layers.
 */
package com.zenvalin.blob;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

import unnamed.Actor;
import unnamed.Collider;
import unnamed.Constraint;
import unnamed.Entity;
import unnamed.Game;
import unnamed.GameCanvas;
import unnamed.Geometry;
import unnamed.Joint;
import unnamed.Menu;
import unnamed.Point;
import unnamed.Renderer;
import unnamed.Rider;
import unnamed.Tables;
import unnamed.Trigger;
import unnamed.Unit;

/**
 * The same object is the MIDlet lifecycle target and the Runnable for the loop thread started in
 * startApp, so several fields are written by system lifecycle calls and read by that thread.
 */
public class Main extends MIDlet implements Runnable {


  /**
   * frameDelay is the target frame time in milliseconds that getDelay returns. It is 0 until
   * updateSpeed runs. speedStep is set alongside it; both are static.
   */
  public static int  frameDelay, speedStep = 1;
  public Game        game;
  public Menu        menu;
  public GameCanvas  canvas;
  /**
   * Two Renderer instances: renderer is prepared during loading, while assets is reset there and
   * later tracks usedTypes for hint loading.
   */
  public Renderer    renderer, assets;
  public Display     display;
  /**
   * run treats 2 and 3 as the loading phase, ticks the game in 0 and the menu in 1; any other
   * value only renders.
   */
  public byte        state;
  /**
   * Volatile because pauseGame, resumeGame and startApp set these on the system thread while
   * handlePause polls them on the loop thread.
   */
  private volatile boolean pendingPause = false, resumed = false, started = false;
  /**
   * interruptOnPause gates whether pauseGame queues a pause; saveOnError decides whether
   * handlePause sends key -7 to the view; noSettings is set from hasStore("settings") during
   * loading.
   */
  public static boolean  interruptOnPause = true, saveOnError = true, noSettings = false;
  public volatile boolean quitting;
  /**
   * Gates checkTimer; while false, lastTick never moves.
   */
  public boolean     throttled = true;
  private int        frameCount;
  private long       lastTick;
  /**
   * Speed index read by updateSpeed, from 0 (slowest) to 3; the default 2 gives a 70 ms frame.
   */
  public int         level = 2;
  public int         endState;
  /**
   * The single store shared by openInput, openOutput, deleteStore and closeStreams; each of them
   * closes whatever is open here before opening another, so only one stream pair is in use at a
   * time.
   */
  private RecordStore      store = null;
  private ByteArrayOutputStream outBuffer;
  public DataOutputStream      outStream;
  private ByteArrayInputStream inBuffer;
  public DataInputStream       inStream;
  /**
   * Record id of the oldest kept error log entry; logError deletes upward from it and readLog
   * reads upward from it.
   */
  private static int           logStart;
  public static int            maxLogRecords = 10;
  
  
  
  /**
   * Called on first launch and again after each pause; only the first call loads anything, later
   * calls just signal resumeGame.
   */
  protected void startApp() {
		
    if (started) {
			
      resumeGame();
					
    } else {
		    
      started = true;
      
            
      try { // Find the first record id of the error log
              
        RecordStore logStore = RecordStore.openRecordStore("errorlog", false);
							
        // The log keeps at most 20 records, so the oldest live id is the next id minus 20, clamped
        // to 1. For example, next id 57 gives 37 and next id 5 gives 1.
        logStart = Math.max(1, logStore.getNextRecordID() - 20);
                
        logStore.closeRecordStore();
              
      } catch (RecordStoreNotFoundException err) { // Error log does not exist.
              
        logStart = 1;
              
      } catch (Exception e) {
      }
            
      // State 2 sends run into its loading branch before the frame loop starts.
      state = 2;
      renderer = new Renderer(this);
      assets = new Renderer(this);
      canvas = new GameCanvas(this);
      game = new Game(this);
      menu = new Menu(this);
      
            
      // Load the splash and icon images.

      canvas.progress = 0;
      // The pack is read in order: three splash images, then four icon images, then the indexed
      // images from position 7 in run. The number of readImage calls here must match that layout.
      canvas.openImagePack("/images.img");
      canvas.splashImages = new Image[4];
            
      for (int j = 0; j < 3; j++) {
              
        canvas.splashImages[j] = canvas.readImage();
        
      }
      
      canvas.iconImages = new Image[4];
            
      for (int k = 0; k < canvas.iconImages.length; k++) {
              
        canvas.iconImages[k] = canvas.readImage();
        
      }
            
      // Bar width is the screen width minus two icon widths, times 9/10. For example, a 240 pixel
      // screen and a 16 pixel icon give (240 - 32) * 9 / 10 = 187.
      canvas.progressBarWidth = (GameCanvas.screenWidth - (canvas.iconImages[1].getWidth() << 1)) * 9 / 10;
      display = Display.getDisplay(this);
      // The canvas is shown before the loader thread starts, so the splash frames are visible
      // while loading.
      display.setCurrent(canvas);
      canvas.repaint();
      (new Thread(this)).start();
    
    }
  }
  
  
  /**
   * Maps level to a frame delay in milliseconds and a speedStep: 0 gives 160/4, 1 gives 115/3, 2
   * gives 70/2, 3 gives 31/1. Any other level leaves both values as they were.
   */
  public final void updateSpeed() {
		
    
      switch (level) {
					
        case 0:
          frameDelay = 160;
          speedStep = 4;
        break;
        case 1:
          frameDelay = 115;
          speedStep = 3;
        break;
        case 2:
          frameDelay = 70;
          speedStep = 2;
        break;
        case 3:
          frameDelay = 31;
          speedStep = 1;
        
      }
		
    
  }
  
  
  /**
   * Runs on the thread started by startApp. On the first pass (state 2 or 3) it shows the splash
   * frames, loads images, settings, tables and classes, initialises the game and switches to state
   * 0. It then enters the frame loop until quitting is set, and calls destroyApp itself when the
   * loop ends.
   */
  public void run() {
		
    if (state == 2 || state == 3) {
			
      // Each splash frame is rendered once and then dropped, so the large images can be collected
      // before the indexed images load.
      for (int i = 0; i < 3; i++) {
              
        canvas.splashIndex = i;
        canvas.render();
              
        canvas.splashImages[i] = null;
        
      }
			      
			
            
      try {
	              
        // State 3 marks the progress-bar phase for render; the gc call frees the dropped splash
        // images first.
        state = 3;
        canvas.render();
        System.gc();
        
        
        // Only a "gigosettings" store with at least one record counts; without it
        // menu.loadSettings is skipped further down.
        if (Main.hasStore("settings")) {
              
          Main.noSettings = false;
                
        } else { // Settings haven't been found.
              
          Main.noSettings = true;
                
        }
        
              
				
        try {
	      				
          // imageIndex maps an image id from 0 to 1023 to its slot in canvas.images; -1 means the
          // id has no image.
          canvas.imageIndex = new int[1024];
	      				
          short baseImageCount = 0, extraImageCount = 0;
	      				
          for (int k = 0; k < 1024; k++) {
	          
            canvas.imageIndex[k] = -1;
						
          }
	      				
          DataInputStream mapLoader = null;
          
          try {
	      					
            // The map file holds a short count followed by that many short ids; the id at position
            // i gets slot i. On a read failure the count stays 0, or it keeps the entries read so
            // far.
            baseImageCount = (mapLoader = new DataInputStream(Main.openResource("/images.map")))
                .readShort();
	 					
            for (int index = 0; index < baseImageCount; index++) {
	      							
              canvas.imageIndex[mapLoader.readShort()] = index;
		 						
            }
						
          } catch (Exception e) {
	      					
            ;
						
          }
					
          // A separate try, so that a failing close (including one on a stream that never opened)
          // does not skip the second map.
          try {
	      					
            mapLoader.close();
						
          } catch (Exception e) {
	      					
            ;
						
          }
					
          try {
	      					
            extraImageCount = (mapLoader = new DataInputStream(Main.openResource("/images2.map"))).readShort();
	 					
            for (int index = 0; index < extraImageCount; index++) {
	      							
              // Ids in the second map are offset by 256, and their slots follow the base images.
              // For example, id 5 at position 2 with 100 base images sets imageIndex[261] = 102.
              canvas.imageIndex[mapLoader.readShort() + 256] = baseImageCount + index;
		 						
            }
						
          } catch (Exception e) {
	      					
            ;
						
          }
					
          try {
	      					
            mapLoader.close();
						
          } catch (Exception e) {
	      					
            ;
						
          }
					
          // The array has room for both sets, but only base images from slot 7 up are read here.
          // The first seven pack entries went into the splash and icon arrays, and the extra
          // images are left for later, tracked by extraImageLoaded.
          canvas.images = new Image[baseImageCount + extraImageCount];
	      				
          for (int index = 7; index < baseImageCount; index++) {
	      					
            canvas.images[index] = canvas.readImage();
		 					
            canvas.addProgress(1);
						
          }
					
          canvas.closeImagePack();
          // One flag per image from the second map, all false until that image is loaded.
          canvas.baseImageCount = baseImageCount; 
	      				
          canvas.extraImageLoaded = new boolean[extraImageCount];
					      				
        } catch (Exception e) {
	      				
          Main.logError(("loadImages:" + e.getClass()) + ":"
              + e.getMessage());
					
        }
        
              
        canvas.addProgress(1);
        
              
        // Settings load before updateSpeed runs below, so a stored level decides the frame delay.
        if (!Main.noSettings) {
	              
          menu.loadSettings();
                
        }
              
        // Each loading step is followed by addProgress, so the bar advances as work completes; the
        // amounts are fixed per step.
        canvas.addProgress(4);
        Renderer.loadTables();
        Renderer.loadFonts();
        renderer.prepare();
        assets.reset();
	      		
        canvas.addProgress(10);
        Actor.loadTypes();
        canvas.addProgress(4);
        Rider.loadImages(canvas);
        canvas.addProgress(10);
                game.view.cursor = canvas
                    .getImage(145);
                canvas.addProgress(4);

        // Create one instance of each class while the loading screen is shown.
        new Rider(game, (byte) 0, (byte) 0, 0, 0);
	      		
        canvas.addProgress(4);
        new Actor(game, (byte) 0, 0, 0);
        canvas.addProgress(4);
        new Unit(game);
        canvas.addProgress(4);
        new Trigger(game,	(byte) 0,
                        new Joint(game, (byte) 0,
                                new Point(), new Point(), 1),
                        0, 0);
	      		
        canvas.addProgress(4);
              
        canvas.addProgress(1);
        
              
        menu.loadIcons();
        canvas.finishLoading();
        System.gc();
        
      } catch (Exception e) {
	      			
        Main.logError((("initApp:" + e.getClass()) + ":"
            + e.getMessage()));
		
      }
			
      // frameDelay is 0 until this call, so it must come before the frame loop begins.
      updateSpeed();
	      			
      // slot -1 makes loadMapData skip assets.loadUsedTypes.
      game.slot = -1;
      game.init((byte) 1, (byte) 1);
			
      // From here on the loop ticks the game instead of showing loading screens.
      state = 0;
			
      try {
	      			
        Thread.sleep(10L);
		
      } catch (InterruptedException e) {
	      			
        ;
		
      }
		
    }
		
    frameCount = 0;
    quitting = false;
		
    // The outer loop sleeps between frames; the inner loop runs frames back to back while each
    // took at least the delay. For example, with a 70 ms delay, an 85 ms frame runs the next one
    // at once, while a 40 ms frame sleeps 30 ms.
    do {
      long elapsed = 0L;
      
            
      do {
	      		
        try {
	      			
          // A queued pause is serviced before the tick, so no game step runs between pauseGame and
          // the pause screen.
          handlePause();
                  
          long start = System.currentTimeMillis();
                  
          boolean canPaint = true;
                  
          // While canvas.paused is set the tick is skipped but the frame is still rendered.
          if (!canvas.paused) {
            switch (state) {
          					
              case 0:
                  
                game.tick();
                  
              break;
              case 1:
                  
                // menu.tick returns whether this frame needs a repaint.
                canPaint = menu.tick();
                  
              break;
              
            }
          }
                  
          // No render once quitting is set, because destroyApp may already have cleared the
          // display.
          if (!quitting && canPaint) {
            canvas.render();
          }
		 			
          elapsed = System.currentTimeMillis() - start;
          frameCount++;
        		
        } catch (Exception ex) {
	      		
          logError(("Main.run:" + ex.getClass()));
		
        }
      
      } while (elapsed >= getDelay() && !quitting);
      
            
      // The inner loop only exits on a short frame or on quitting. The 1 ms floor still yields the
      // thread when quitting or when the delay is 0.
      long sleepTime = getDelay() - elapsed;
		
      if (sleepTime < 1L) {
		
        sleepTime = 1L;
		
      }
		
      try {
		
        Thread.sleep(sleepTime);
		
      } catch (InterruptedException e) {
	      			
        ;
		
      }
		
    } while (!quitting);
		
    // Called from the loop thread after quitting is seen; destroyApp sets quitting again and
    // notifies the platform.
    destroyApp(true);
	
  }
  
  
  /**
   * Runs on the loop thread. If pauseGame queued a pause, it blocks in 1 ms sleeps until
   * resumeGame or quitting. It then renders one paused frame and steers the game: key -7 goes to
   * the view in game state 0 when saveOnError is set, and game state 6 has view.data reset.
   */
  private void handlePause() {
		
    if (pendingPause) {
	      		
      // Both flags are volatile, so the loop thread sees the change made by resumeGame or
      // destroyApp on the system thread.
      while (resumed == false && !quitting) {
		
        try {
		
          Thread.sleep(1L);
		
        } catch (Exception e) {
		
          ;
		
        }
		 		
      }
		
      // Cleared before the quitting check, so a quit during the wait does not leave the pause
      // queued.
      pendingPause = false;
		
      if (quitting) {
	      			
        return;
		
      }
		 		
      // paused is raised only for this render so the canvas draws its paused frame, then lowered
      // so the loop ticks again.
      canvas.paused = true;
		
      canvas.render();
		
      Main.logError("handling");
	      		
      canvas.paused = false;
		 		
      if (state == 0 && game.state == 0 && Main.saveOnError == true) {
	      			
        game.view.keyPressed(-7);
		
      } else if (state == 0 && game.state == 6) {
	      			
        game.view.data = 0;
		
      }
		 		
      // An extra render follows, except when the menu is active in mode 0.
      if (state != 1 || menu.mode != 0) {
	      			
        canvas.render();
		
      }
		 		
      pendingPause = false;
		 		
      Main.logError("handled");
	
    }
	
  }
  
  
  /**
   * Returns frameDelay whatever the state.
   */
  private int getDelay() {
		
    if (state == 0) {
	      		
      return frameDelay;
	
    } else {
    
      return frameDelay;
	
    }
	
  }
  
  
  /**
   * Called through pauseApp on the system thread. resumed is cleared first, so handlePause waits
   * for a fresh resumeGame. The pause is queued and "interrupt" logged only once per pause, and
   * only when interruptOnPause is set. canvas.interrupted is raised in every case.
   */
  public final void pauseGame() {
		
    System.out.println("pauseApplication");
	  	
    resumed = false;
	  	
    if (interruptOnPause == true && pendingPause == false) {
		
      pendingPause = true;
		 		
      logError("interrupt");
		
    }
	  	
    canvas.interrupted = true;
	
  }
  
  
  /**
   * Does nothing unless a pause is queued, so the resume call startApp makes after a pause without
   * interruptOnPause has no effect.
   */
  public final void resumeGame() {
		
    System.out.println("resumeApplication");
	  	
    if (pendingPause) {
		
      resumed = true;
		
    }
	
  }
  
  
  /**
   * Vibrates only while the view's soundOn flag is set.
   */
  public final void vibrate(int duration) {
    
    if (game.view.soundOn) {
      
      display.vibrate(duration);
      
    }
    
  }
  
  
  /**
   * Prints the message, then appends it to the "errorlog" store, creating the store if needed.
   * Before adding, it deletes from logStart upward while 20 or more records remain. For example,
   * with 20 records and logStart 37 it deletes 37, logStart becomes 38, and the new record is
   * added. All failures are swallowed, so callers never see an exception from logging.
   */
  public static void logError(String message) {
		
    System.out.println(message);
	
            
    try {
	    	
      RecordStore logStore = RecordStore.openRecordStore("errorlog", true);
	    	
      try {
	      	
        // logStart is advanced even when a delete fails; the inner catch ends trimming, but the
        // message is still added.
        while (logStore.getNumRecords() >= 20)
          logStore.deleteRecord(logStart++);
		
      } catch (Exception e) {
	      	
        ;
		
      }
	      	
      // getBytes uses the platform default encoding; readLog decodes with the same default.
      byte[] data = message.getBytes();
	      	
      logStore.addRecord(data, 0, data.length);
	      	
      logStore.closeRecordStore();
		
    } catch (Exception e) {
    }
	  	
  }
  
  
  /**
   * Deleting the whole store and resetting logStart to 1 matches a recreated store, which numbers
   * records from 1.
   */
  public static void clearLog() {
		
    try {
	    	
      RecordStore.deleteRecordStore("errorlog");
	    	
      logStart = 1;
	    	
    } catch (Exception exception) {
    }
	  	
  }
  
  
  /**
   * Reads as many records as the store holds, as consecutive ids from logStart, each followed by a
   * newline. A missing store or any read failure returns the single entry "Empty".
   */
  public static String[] readLog() {
		
    String[] logs = null;
    RecordStore logStore = null;
	        
    try {
	    	
      logStore = RecordStore.openRecordStore("errorlog", false);
            
      
      logs = new String[logStore.getNumRecords()];
	    	
      for (int i = 0; i < logs.length; i++) {
	      	
        // This relies on the kept records having consecutive ids starting at logStart, which the
        // delete-oldest trimming in logError produces.
        logs[i] = (new String(logStore.getRecord(i + logStart))) + '\n';
		
      }
		
    } catch (Exception err) {
	    	
      logs = (new String[] { "Empty" });
	    	
    } finally {
	    	
      // If the store never opened, logStore is null and the failed close is caught here.
      try {
	      	
        logStore.closeRecordStore();
		
      } catch (Exception err) {
		
        ;
		
      }
	      	
    }
    
	    
    return logs;
	  	
  }
  
  
  /**
   * Prefixes the name with "gigo", closes the shared store and opens the existing one without
   * creating it. Record 1 is wrapped as inStream for the caller to read, and closeStreams(false)
   * must follow. On failure it logs, and inStream keeps its previous value.
   */
  public final void openInput(String storeName) {
		
    storeName = "gigo" + storeName;
	  	
    try {
	    	
      // A null or already closed store only throws here, and that is ignored.
      store.closeRecordStore();
        
    } catch (Exception e) {
      
      ;
    
    }
	  	
    try {
	    	
      store = RecordStore.openRecordStore(storeName, false);
	    	
      // Record 1 is the first record of a store that openOutput recreated and closeStreams(true)
      // filled.
      inBuffer = new ByteArrayInputStream(store.getRecord(1));
	    	
      inStream = new DataInputStream(inBuffer);
		
    } catch (Exception e) {
	    	
      logError(("openRMS:" + e.getClass()) + ":" + e.getMessage());
	    	
    }
	  	
  }
  
  
  /**
   * Deletes any existing store of that name and recreates it, so the record closeStreams(true)
   * adds is record 1. Writes go to outStream and stay in memory until closeStreams(true). Record
   * store errors other than not-found propagate to the caller.
   */
  public final void openOutput(String storeName) throws RecordStoreException {
		
    storeName = "gigo" + storeName;
	  	
    try {
	    	
      store.closeRecordStore();
	    	
    } catch (Exception e) {
    }
	  	
    try {
	    	
      RecordStore.deleteRecordStore(storeName);
	    	
    } catch (RecordStoreNotFoundException notFound) {
    }
	  	
    try {
	    	
      store = RecordStore.openRecordStore(storeName, true);
	      	
      outBuffer = new ByteArrayOutputStream();
	      	
      outStream = new DataOutputStream(outBuffer);
	    	
    } catch (RecordStoreNotFoundException e) {
	    	
      ;
	    	
    }
	  	
  }
  
  
  /**
   * Closes the shared store first, because a store can only be deleted once it is closed; all
   * failures, including a missing store, are ignored.
   */
  public final void deleteStore(String storeName) {
		
    storeName = "gigo" + storeName;
	  	
    try {
	    	
      store.closeRecordStore();
	    	
    } catch (Exception e) {
    }
	  	
    try {
	    	
      RecordStore.deleteRecordStore(storeName);
	    	
    } catch (Exception exception) {
    }
	  	
  }
  
  
  /**
   * With output set, it flushes outStream and stores the buffered bytes as a new record, then
   * closes both streams. Otherwise it closes the input streams. The shared store is closed in both
   * cases, even when the first step fails; that failure is logged as "closeRMS".
   */
  public final void closeStreams(boolean output) {
		
    try {
	    	
      if (output) {
	      	
        byte buffer[];
        
        outStream.flush();
        buffer = outBuffer.toByteArray();
        
        // The whole buffer becomes one record; after openOutput recreated the store this is record
        // 1, the one openInput reads.
        store.addRecord(buffer, 0, buffer.length);
        
	      	
        outStream.close();
	      	
        outBuffer.close();
		
      } else {
	      	
        inStream.close();
	      	
        inBuffer.close();
		
      }
		
    } catch (Exception e) {
	    	
      logError(("closeRMS:" + e.getClass()) + ":" + e.getMessage());
	    	
    }
	  	
    try {
	    	
      store.closeRecordStore();
	    	
    } catch (Exception e) {
    }
	  	
  }
  
  
  /**
   * True only when the "gigo"-prefixed store exists and holds at least one record; a missing store
   * or any record store error gives false.
   */
  public static boolean hasStore(String storeName) {
		
    storeName = "gigo" + storeName;
	  	
    try {
	    	
      RecordStore recordStore = RecordStore.openRecordStore(storeName, false);
	    	
      int count = recordStore.getNumRecords();
	    	
      recordStore.closeRecordStore();
	    	
      if (count > 0) {
        return true;
      } else {
        return false;
      }
	    	
    } catch (RecordStoreNotFoundException e) {
	    	
      ;
	    	
    } catch (RecordStoreException err) {
	    	
      ;
	    	
    }
	    
    return false;
	  
  }
  
  
  protected void pauseApp() {
		
    pauseGame();
	
  }
  
  
  /**
   * Setting quitting stops the frame loop and any wait in handlePause before the display is
   * cleared and the platform is told the app has ended.
   */
  protected void destroyApp(boolean unconditional) {
		
    quitting = true;
	  	
    Display.getDisplay(this).setCurrent(null);
	  	
    notifyDestroyed();
	
  }
  
  
  /**
   * Moves lastTick to the current time when throttled and more than interval milliseconds have
   * passed since the last move. lastTick starts at 0, so the first throttled call always moves it.
   */
  public final void checkTimer(int interval) {
		
    long now = System.currentTimeMillis();
	  	
    if (throttled && now - lastTick > interval) {
		
      lastTick = now;
	    
    }
	
  }
  
  
  /**
   * Builds the shared table of point lists for tile shapes and stores it in game.tileShapes. It
   * then sizes tileIds to the map and classifies every cell with updateTile, so game.layers and
   * the map size must already be loaded.
   */
  public final void initTileMaps() {
		
    // Coordinates are relative to one cell of 32768 units, the same scale as the shift by 15
    // loadMapData uses for cell positions.
    Point topLeft = new Point(-512, -512);
    Point topRight = new Point(32768, -512);
    Point bottomLeft = new Point(-512, 32768);
    Point bottomRight = new Point(32768, 32768);
    Point innerTopLeft = new Point(512, -512);
    Point innerTopRight = new Point(32256, -512);
    Point innerBottomLeft = new Point(-512, 32256);
    Point innerBottomRight = new Point(33280, 32256);
    Point stepRight = new Point(1024, 1024);
    Point stepLeft = new Point(-1024, 1024);

    // 29 entries in order: four two-point edges, four three-point corners, seven longer outlines
    // (two with a null entry inside), four inner diagonals, four straight lines through the cell,
    // four inner triangles and two closed outlines. That gives indices 0 to 28, the range of
    // non-negative values updateTile writes.
    Point shapes[][] = {
            { topLeft, topRight },
            { topRight, bottomRight },
            { bottomRight, bottomLeft },
            { bottomLeft, topLeft },
            
            { topLeft, topRight, bottomRight },
            { topRight, bottomRight, bottomLeft },
            { bottomRight, bottomLeft, topLeft },
            { bottomLeft, topLeft, topRight },
            
            { topLeft, topRight, null, bottomRight, bottomLeft },
            { topRight, bottomRight, null, bottomLeft, topLeft },
            { topLeft, topRight, bottomRight, bottomLeft },
            { topRight, bottomRight, bottomLeft, topLeft },
            { bottomRight, bottomLeft, topLeft, topRight },
            { bottomLeft, topLeft, topRight, bottomRight },
            { topLeft, topRight, bottomRight, bottomLeft, topLeft },
            
            { innerTopLeft, innerBottomRight },
            { innerBottomLeft, innerTopRight },
            { innerBottomRight.plus(stepLeft), innerTopLeft.plus(stepLeft) },
            { innerTopRight.plus(stepRight), innerBottomLeft.plus(stepRight) },
            
            { new Point(bottomLeft.x, 15360), new Point(bottomRight.x, 15360) },
            { new Point(15360, bottomRight.y), new Point(15360, topRight.y) },
            { new Point(topRight.x, 17408), new Point(topLeft.x, 17408) },
            { new Point(17408, topLeft.y), new Point(17408, bottomLeft.y) },
                    
            { innerTopLeft, innerBottomRight, innerBottomLeft },
            { innerBottomRight, innerBottomLeft, innerTopRight },
            { innerBottomRight.plus(stepLeft), innerTopLeft.plus(stepLeft),
                    innerTopRight.plus(stepRight) },
            { innerTopLeft.plus(stepLeft), innerTopRight.plus(stepRight),
                    innerBottomLeft.plus(stepRight) },
            
            { new Point(topLeft.x, 15360), topLeft, topRight,
                    new Point(topRight.x, 15360), new Point(topLeft.x, 15360) },
            { new Point(8192, topLeft.y), new Point(24576, topLeft.y),
                    new Point(24576, bottomRight.y), new Point(8192, bottomRight.y),
                    new Point(8192, topLeft.y) } };
	    
    // The table is rebuilt and replaced on each call.
    game.tileShapes = shapes;
    game.tileIds = new byte[game.mapWidth][game.mapHeight];
	  	
    for (int x = 0; x < game.mapWidth; x++) {
		
      for (int y = 0; y < game.mapHeight; y++) {
		
        updateTile(x, y);
		
      }
		
    }
	
  }
  
  
  /**
   * Does two things for one cell. It first adjusts the background layer 0 from the cell's class,
   * then picks a tile id into tileIds from the tileAt class of the cell and its neighbours. For
   * class 0 cells the four side neighbours and the corner cells decide the shape.
   */
  public final void updateTile(int x, int y) {
		
    byte tiles[][] = game.tileIds;
	  	
    byte tileClass;
	  	
    // tileClass is assigned in this test before anything else, so the switch below always sees it.
    // Non-zero classes and layer-1 value 69 take this branch; only class 0 cells fall to the
    // background clearing.
    if ((tileClass = tileAt(x, y)) != 0 || game.layers[1][x][y] == 69) {
        
      // An empty background under such a cell is filled with 11, except when game.slot is 0.
      if (game.layers[0][x][y] == -1 && game.slot != 0) {
		
        game.layers[0][x][y] = 11;
		
      }
      
      // With any theme other than 0, background 11 is swapped for 51, including a value just
      // written above.
      if (game.view.theme != 0) {
		
        if (game.layers[0][x][y] == 11) {
		
          game.layers[0][x][y] = 51;
		
        }
        
      }
      
    } else if (!Game.hasBackground[game.layers[1][x][y]]) {
		
      // A class 0 cell whose layer-1 value has no background flag gets its background cleared to
      // -1.
      game.layers[0][x][y] = -1;
		
    }
	  	
    switch (tileClass) {
        
      // Class -1 cells get no shape.
      case -1:
        
      tiles[x][y] = -1;
        
      return;
        
      case 0:
        
      // Counts side neighbours that are also class 0. tileAt reports off-map cells as 0, so cells
      // on the map edge count their outside sides as matching.
      byte solidNeighbors = 0;
      byte left = tileAt(x - 1, y);
      byte right = tileAt(x + 1, y);
      byte top = tileAt(x, y - 1);
      byte bottom = tileAt(x, y + 1);
      
      if (left == 0)
        solidNeighbors++;
      if (right == 0)
        solidNeighbors++;
      if (top == 0)
        solidNeighbors++;
      if (bottom == 0)
        solidNeighbors++;
      
      switch (solidNeighbors) {
          
        // No matching side: break leaves the switch, and the cell gets id 14 after it.
        case 0:
            
        break;
        
        
        // With one matching side, the id names its direction: left 10, top 11, right 12, bottom
        // 13.
        case 1:
            
        if (left == 0) {
          tiles[x][y] = 10;
        } else if (top == 0) {
          tiles[x][y] = 11;
        } else if (right == 0) {
          tiles[x][y] = 12;
        } else if (bottom == 0) {
          tiles[x][y] = 13;
        }

            
        return;
        
        
        // Two adjacent matching sides give a corner id 4 to 7. It becomes 14 when the diagonal
        // cell between them is class -1. For example, matching left and bottom checks the
        // lower-left diagonal: -1 gives 14, anything else gives 4. Opposite pairs give 8 for top
        // and bottom, 9 for left and right.
        case 2:

        if (top != 0 && right != 0) {
          tiles[x][y] = (byte) (tileAt(x - 1, y + 1) == -1 ? 14 : 4);
        } else if (right != 0 && bottom != 0) {
          tiles[x][y] = (byte) (tileAt(x - 1, y - 1) == -1 ? 14 : 5);
        } else if (bottom != 0 && left != 0) {
          tiles[x][y] = (byte) (tileAt(x + 1, y - 1) == -1 ? 14 : 6);
        } else if (left != 0 && top != 0) {
          tiles[x][y] = (byte) (tileAt(x + 1, y + 1) == -1 ? 14 : 7);
        } else if (top != 0 && bottom != 0) {
          tiles[x][y] = 8;
        } else if (left != 0 && right != 0) {
          tiles[x][y] = 9;
        }
            
        return;
        
        
        
        // Three matching sides: the one non-matching side picks which two diagonals are checked.
        // For example, top not matching checks lower-left and lower-right: only lower-left -1
        // gives 12, only lower-right -1 gives 10, neither gives 0.
        case 3:
        
        // Both diagonal neighbours empty leaves the tile unset and falls through to 14.
        if (top != 0) {
          byte bottomRight = tileAt(x + 1, y + 1);
          if (tileAt(x - 1, y + 1) != -1 || bottomRight != -1) {
            if (tileAt(x - 1, y + 1) == -1) {
              tiles[x][y] = 12;
            } else if (bottomRight == -1) {
              tiles[x][y] = 10;
            } else {
              tiles[x][y] = 0;
            }
            return;
          }
        } else if (right != 0) {
          byte topLeft = tileAt(x - 1, y - 1);
          byte bottomLeft = tileAt(x - 1, y + 1);
          if (topLeft != -1 || bottomLeft != -1) {
            if (topLeft == -1) {
              tiles[x][y] = 13;
            } else if (bottomLeft == -1) {
              tiles[x][y] = 11;
            } else {
              tiles[x][y] = 1;
            }
            return;
          }
        } else if (bottom != 0) {
          byte topRight = tileAt(x + 1, y - 1);
          if (tileAt(x - 1, y - 1) != -1 || topRight != -1) {
            if (topRight == -1) {
              tiles[x][y] = 10;
            } else if (tileAt(x - 1, y - 1) == -1) {
              tiles[x][y] = 12;
            } else {
              tiles[x][y] = 2;
            }
            return;
          }
        } else if (left != 0) {
          byte topRight = tileAt(x + 1, y - 1);
          byte bottomRight = tileAt(x + 1, y + 1);
          if (topRight != -1 || bottomRight != -1) {
            if (topRight == -1) {
              tiles[x][y] = 13;
            } else if (bottomRight == -1) {
              tiles[x][y] = 11;
            } else {
              tiles[x][y] = 3;
            }
            return;
          }
        } else {
          return;
        }
            
        break;
        
        
        
        // All four sides match, so the corner cells decide. Three or four class -1 corners give
        // 14. Two on the same side give an edge id 10 to 13, and two opposite give 14. A single
        // one gives a concave corner 4 to 7, and none gives -1.
        case 4:
        
        byte topLeft = tileAt(x - 1, y - 1);
        byte topRight = tileAt(x + 1, y - 1);
        byte bottomRight = tileAt(x + 1, y + 1);
        byte bottomLeft = tileAt(x - 1, y + 1);
        byte emptyCorners = 0;
        
        if (topLeft == -1)
          emptyCorners++;
        if (topRight == -1)
          emptyCorners++;
        if (bottomRight == -1)
          emptyCorners++;
        if (bottomLeft == -1)
          emptyCorners++;
        
        if (emptyCorners >= 3) {
          tiles[x][y] = 14;
        } else {
          if (topLeft == -1 && topRight == -1) {
            tiles[x][y] = 13;
          } else if (topRight == -1 && bottomRight == -1) {
            tiles[x][y] = 10;
          } else if (bottomRight == -1 && bottomLeft == -1) {
            tiles[x][y] = 11;
          } else if (bottomLeft == -1 && topLeft == -1) {
            tiles[x][y] = 12;
          } else
          if ((topLeft == -1 && bottomRight == -1)
              || (topRight == -1 && bottomLeft == -1)) {
            tiles[x][y] = 14;
          } // Concave corners
                    
          else if (topLeft == -1) {
            tiles[x][y] = 7;
          } else if (topRight == -1) {
            tiles[x][y] = 4;
          } else if (bottomRight == -1) {
            tiles[x][y] = 5;
          } else if (bottomLeft == -1) {
            tiles[x][y] = 6;
          } else {
            tiles[x][y] = -1;
          }
        }
            
        return;
        
        
        default:
        
        return;
        
      }
        
      // Reached after the zero-neighbour case and after a three-neighbour case whose checked
      // diagonals are both class -1.
      tiles[x][y] = 14;
        
      return;
        
      // Class 1 cells take their id from the layer-1 value itself, with groups of values sharing
      // one result.
      case 1:
        
      byte result;
      
      switch (game.layers[1][x][y]) {
          
        case 1:
        case 16:
        case 37:
        case 65:

        // In the first four groups the cell below (or above, for the third and fourth) picks
        // between two ids. For example, value 16 with a non-zero-class cell below gives 23; with a
        // class 0 cell below, or the map edge, it gives 15.
        result = (byte) (tileAt(x, y + 1) != 0 ? 23 : 15);
            
        break;
        
        case 2:
        case 17:
        case 38:
        case 64:
            
        result = (byte) (tileAt(x, y + 1) != 0 ? 24 : 16);
            
        break;
        
        case 3:
        case 39:
        case 66:
            
        result = (byte) (tileAt(x, y - 1) != 0 ? 25 : 17);
            
        break;
        
        case 4:
        case 40:
        case 67:
            
        result = (byte) (tileAt(x, y - 1) != 0 ? 26 : 18);
            
        break;
        
        case 69:
            
        result = 28;
            
        break;
        case 71:
            
        tiles[x][y] = 20;
            
        return;
        
        case 72:
            
        tiles[x][y] = 22;
            
        return;
              
        case 7:
        case 68:
            
        result = 19;
            
        break;
        
        case 10:
        case 11:
        case 12:
            
        // Values 10, 11 and 12 map to 20, 21 and 22.
        result = (byte) (10 + game.layers[1][x][y]);
            
        break;
        
        default:
            
        return;
        
      }
	    	
      tiles[x][y] = result;
	    	
      return;
        
      default:
        break;
    }
  }
  
  
  /**
   * Sorts a cell by its layer-1 value into three classes: 1, -1 or 0. Any value not listed, and
   * any position outside the map, counts as 0.
   */
  public final byte tileAt(int x, int y) {
		
    if (x < 0 || y < 0 || x >= game.mapWidth
        || y >= game.mapHeight) {
	    	
      return 0;
	    	
    } else {
	    	
      switch (game.layers[1][x][y]) {
          
        case 1:
        case 2:
        case 3:
        case 4:
        case 7:
        case 10:
        case 11:
        case 12:
        case 16:
        case 17:
        case 37:
        case 38:
        case 39:
        case 40:
        case 64:
        case 65:
        case 66:
        case 67:
        case 68:
        case 71:
        case 72:
		
          return 1;
		
        case 8:
        case 9:
        case 43:
        case 13:
        case 70:
        case -1:
		
          return -1;
		
        default:
		
          return 0;
		
      }
    }
	
  }
  
  
  /**
   * Returns the collider node nearest to nearTo among those within a squared distance of 8192
   * (about 90.5 units), or null if none is that close. On equal distances the earlier node in the
   * array wins.
   */
  private static Entity findNearestNode(Collider collider, Point nearTo) {
		
    long nearest = 0x7fffffffffffffffL;
    int nearestNode = -1;
	        
    for (int i = 0; i < collider.nodes.length; i++) {
	    	
      long distSq;
	    	
      // The strict less-than test keeps the first of equally near nodes.
      if ((distSq = nearTo.minus(collider.nodes[i].pos)
          .lengthSquared()) < nearest && distSq <= 8192L) {
	    		
        nearestNode = i;
        nearest = distSq;
		
      }
	    	
    }
	        
	    
    if (nearestNode == -1) {
	    	
      return null;
	    	
    } else {
	    	
      return collider.nodes[nearestNode];
	    	
    }
	 	
  }
  
  
  /**
   * First half of a level load. It opens the level file, resets level images, and reads the
   * header: width and height as unsigned bytes, then the theme byte. The previous theme is saved
   * into loadedGroup. It returns the stream positioned for loadMapData, or null if the file is
   * missing or the header fails to read.
   */
  public final DataInputStream openLevel(String levelName, byte unused[]) {
		
    DataInputStream levelStream = null;
	  	
    try {
	    	
      String fileName = ("/levels/" + levelName + ".lvl");
      InputStream resource = Main.openResource(fileName);
	    	
      if (resource == null) {
	    		
        logError(("Map not found: " + fileName));
	    		
        return null;
	    		
      } else {
	    		
        levelStream = new DataInputStream(resource);
		
        canvas.resetLevelImages();
        // Masking with 255 reads the size bytes unsigned, so sizes of 128 to 255 stay positive.
        game.mapWidth = levelStream.readByte() & 255;
        game.mapHeight = levelStream.readByte() & 255;
        game.view.loadedGroup = game.view.theme;
        game.view.theme = levelStream.readByte();
        
		
        return levelStream;
	    		
      }
		
    } catch (Exception e) {
	    	
      logError(("preLoadMap:" + e.getClass()) + ":" + e.getMessage());
	    	
    }
	    
    return null;
	 	
  }
  
  
  /**
   * Second half of a level load, reading the stream from openLevel in a fixed order: riders and
   * units, actors, joints and triggers, spring chains, three tile layers, hints and messages. Any
   * exception logs and stops parsing. The stream is closed in every case, and the queued images
   * are then loaded.
   */
  public final void loadMapData(DataInputStream levelStream) {
		
    try {
	      	
      // requestImage only queues an id; loadRequestedImages at the end loads all queued images
      // together.
      canvas.requestImage(468 + game.view.theme);
		
      if (game.slot == 23) {
	      			
        for (int i = 0; i < 4; i++) {
		
          canvas.requestImage(i + 531);
		
        }
		
      }
        
		        
      byte riderCount = levelStream.readByte();
      int unitCount = levelStream.readByte();
	      	
      int entryCount = riderCount + unitCount;
      int playerStartCount = 0;
		 		
      int data[][] = new int[entryCount][3];
	      	
      // Each entry is three bytes: column, row and type. Types 4 and 7 (unit types 2 and 5)
      // reserve 3 and 10 extra unit slots, and type 1 counts player starts. For example, unitCount
      // 2 plus one type 4 entry gives 5 slots.
      for (int i = 0; i < entryCount; i++) {
	      			
        data[i][0] = (levelStream.readByte()) & 255;
		  	
        data[i][1] = (levelStream.readByte()) & 255;
		  	
        data[i][2] = (levelStream.readByte()) & 255;
		 		
        if (data[i][2] - 2 == 2) {
	      				
          unitCount += 3;
		
        } else if (data[i][2] - 2 == 5) {
	      				
          unitCount += 10;
		
        } else if (data[i][2] == 1) {
	      				
          playerStartCount++;
		
        }
		
      }
	      	
      // In selectedMode 1 only one player start is kept. For example, 3 rider entries with 2
      // player starts give 2 riders in mode 1 and 3 otherwise.
      game.riders = new Rider[(game.selectedMode == 1 ? 1 : playerStartCount)
                  + riderCount - playerStartCount];
	      	
      game.units = new Unit[unitCount];
		 		
      int nextUnit = 0;
	      	
      int reservedUnits = 0;
	      	
      int nextRider = 0;
	      	
      int playerCount = 0;
	      	
      for (int i = 0; i < entryCount; i++) {
		  	
        switch (data[i][2]) {
	      				
          case 1:
		  		
            // Later player starts in mode 1 are skipped without using a rider slot, which matches
            // the sizing above.
            if (game.selectedMode == 1 && playerCount != 0) {
              break;
            }
					  	
            // The first player rider is created with 0, later ones with 1. The row is flipped
            // against mapHeight and scaled by 32 to the centre of the cell. For example, mapHeight
            // 20, column 3 and row 5 give (80, 496).
            game.riders[nextRider] = new Rider(game,
                (playerCount == 0 ? (byte) 0 : (byte) 1),
                (byte) 0,
                (data[i][0] << 5) - 16,
                (game.mapHeight - data[i][1] << 5) + 16);
		    
            game.riders[nextRider].playerIndex = nextRider;
		    
            nextRider++;
		    
            playerCount++;
	      					
            break;
	      				
          // Other riders get a byte chosen by slot: 1 for slot 14, 3 for slot 34, otherwise 2.
          case 5:
		  		
            game.riders[nextRider] = new Rider(
		      							game,
		      							(byte) 1,
		      							(game.slot == 14 ? (byte) 1
		      									: game.slot == 34 ? (byte) 3
		      															: (byte) 2),
		      							(data[i][0] << 5) - 16,
		      							(game.mapHeight - data[i][1] << 5) + 16);
		  		
            game.riders[nextRider].playerIndex = nextRider;
		  		
            nextRider++;
		  		
            break;
	      				
          default: {
		  		
            // Unit type is the entry type minus 2; the position uses the 32768-per-cell scale with
            // a half-cell offset of 16384.
            byte typeId = (byte) (data[i][2] - 2);
            int unitIndex;

            // Types 2 and 5 are placed from the end of the unit array.
            if (typeId != 2 && typeId != 5) {
              unitIndex = nextUnit++;
            } else {
              // Types 2 and 5 fill the array from the end, so their slots do not collide with the
              // units placed from the front. For example, in an 8-slot array the first goes to 7
              // and the next to 6.
              unitIndex = game.units.length - 1 - reservedUnits++;
            }
		  		
            game.units[unitIndex] = new Unit(game);
		  		
            game.units[unitIndex].spawn(
		      								typeId,
		      								new Point((data[i][0] << 15) - 16384,
		      										(game.mapHeight - data[i][1] << 15) + 16384),
		      								true);

            // Type 2 also requests type 0 images and type 5 also requests type 6 images; the break
            // only skips the type 5 check.
            Unit.requestImages(canvas, Unit.typeIndex[typeId]);
	      					
            if (typeId == 2) {
	      						
              Unit.requestImages(canvas, Unit.typeIndex[0]);

              break;
		    
            }
	      					
            if (typeId == 5) {
	      						
              Unit.requestImages(canvas, Unit.typeIndex[6]);
		    
            }
	      					
            break;
          }
		  		
        }
	      			
      }
	      	
      // Fills every still-empty slot from nextUnit on with a kind 0 unit. Slots below nextUnit and
      // reserved slots were filled above, so every slot ends up holding a Unit.
      for (int i = nextUnit; i < game.units.length; i++) {
	      			
        if (game.units[i] == null) {
		
          game.units[i] = new Unit(game);
		
          game.units[i].kind = 0;
		
        }
	      			
      }
        
		        
      // Each actor is three bytes: column minus 1, row flipped against mapHeight, and type minus
      // 1.
      int actorCount = levelStream.readByte() & 255;
	      	
      game.actors = new Actor[actorCount];
	      	
      // Maps every cell an actor's body covers to that body, so chain ends can find the body near
      // a cell.
      Collider cellColliders[][] = new Collider[game.mapWidth][game.mapHeight];
	        
      for (int a = 0; a < actorCount; a++) {
		
        int x = (levelStream.readByte() & 255) - 1;
	      			
        int y = game.mapHeight - (levelStream.readByte() & 255);
	      			
        int actorType = (levelStream.readByte() & 255) - 1;
	        
        game.actors[a] = new Actor(game, (byte) actorType, x, y);
		 		
        game.actors[a].createBody();

        Collider collider = game.actors[a].body;
		 		
        // Footprints by type: 0 and 5 cover one cell, 7 two cells to the right, 1 and 2 three, 8
        // four, 4 a 2x2 block to the right and at y-1, and 3 and 6 three cells at y, y-1 and y-2.
        switch (actorType) {
		  		
          case 0:
		  		
          case 5:
		 				
            cellColliders[x][y] = collider;
	      						
            break;
	      					
          case 8:
		  		
            cellColliders[x][y] = collider;

            cellColliders[x + 1][y] = collider;
	      						
            cellColliders[x + 2][y] = collider;

            cellColliders[x + 3][y] = collider;
		 				
            break;
	      					
          case 7:
		  		
            cellColliders[x][y] = collider;

            cellColliders[x + 1][y] = collider;
	      						
            break;
	      					
          case 4:
		  		
            cellColliders[x][y] = collider;
	      						
            cellColliders[x][y - 1] = collider;
		 				
            cellColliders[x + 1][y] = collider;

            cellColliders[x + 1][y - 1] = collider;
	      						
            break;
	      					
          case 1:
          case 2:
		  		
            cellColliders[x][y] = collider;

            cellColliders[x + 1][y] = collider;

            cellColliders[x + 2][y] = collider;
	      						
            break;
		  		
          case 3:
	      					
          case 6:
		  		
            cellColliders[x][y] = collider;
		 				
            cellColliders[x][y - 1] = collider;

            cellColliders[x][y - 2] = collider;
            break;

          default:
            break;
	      					
        }
	      			
      }
	        
      // colFlags and rowFlags mark each column and row that holds a trigger cell.
      game.colFlags = new boolean[game.mapWidth];
	      	
      game.rowFlags = new boolean[game.mapHeight];
	      	
      int triggerCount = levelStream.readByte() & 255;

      game.triggers = new Trigger[triggerCount];
	        
      int nextTrigger = 0;
	        
      // Each joint is seven bytes: route, hide, trigger type and two end cells. Trigger types
      // other than 0 and 5 carry two more bytes for the trigger cell. Node points use 32768 units
      // per cell. For example, cell (4, 3) with mapHeight 20 gives (98304, 557056).
      int jointCount = levelStream.readByte() & 255;

      game.joints = new Joint[jointCount];
	        
      for (int i = 0; i < jointCount; i++) {
		  	
        int routeId = levelStream.readByte() - 1;
		  	
        byte hide = levelStream.readByte();
		  	
        byte triggerType = levelStream.readByte();
		  	
        int nodeAX = levelStream.readByte() & 255;
		  	
        int nodeAY = levelStream.readByte() & 255;

        Point nodeA = new Point((nodeAX - 1) << 15,
                game.mapHeight - nodeAY << 15);
		 		
        int nodeBX = levelStream.readByte() & 255;
		  	
        int nodeBY = levelStream.readByte() & 255;

        Point nodeB = new Point((nodeBX - 1) << 15,
                game.mapHeight - nodeBY << 15);
		  	
        game.joints[i] = new Joint(game, (byte) routeId, nodeA, nodeB, hide);
	      			
        // Types 0 and 5 only set the joint's initial state to 0 or 1. Any other type creates a
        // Trigger, so triggerCount in the file must equal the number of such joints.
        if (triggerType == 0) {
	      				
          game.joints[i].setState((byte) 0, 0);
	      				
        } else if (triggerType == 5) {
	      				
          game.joints[i].setState((byte) 1, 0);
	      				
        } else {
	      				
          game.triggers[nextTrigger] = new Trigger(game,
              triggerType,
              game.joints[i],
              (levelStream.readByte() & 255) - 1,
              game.mapHeight
                  - (levelStream.readByte() & 255));
		
          game.colFlags[game.triggers[nextTrigger].tileX] = true;
		
          game.rowFlags[game.triggers[nextTrigger].tileY] = true;
		
          nextTrigger++;
        }
	      			
      }
	        
      int chainCount = levelStream.readByte() & 255;
	      	
      Vector springs = new Vector();

      Point current = new Point();

      Point previous = new Point();
	        
      // Offsets to the neighbouring cells that share each corner.
      int cornerOffsets[][] = {
              { -1, -1 },
              { 1, -1 },
              { 1, 1 },
              { -1, 1 },
              { 0, 0 } };

      Collider collider = null;
	        
      for (int i = 0; i < chainCount; i++) {
	      			
        // The high four bits choose the spring kind and the low four give the node count. For
        // example, 0x15 means kind 1 with 5 nodes.
        int springMeta = levelStream.readByte() & 255;

        int springKind = springMeta >> 4;

        int nodeCount = springMeta & 15;
          
        Entity previousNode = null;

        int[][] chainNodes = new int[nodeCount][3]; // corner, x, y
	      	
        // All nodes are read first because the first node's owner may come from the last node's
        // cell.
        for (int n = 0; n < nodeCount; n++) {
	      			
          chainNodes[n][1] = (levelStream.readByte() & 255) - 1;
		  	
          chainNodes[n][2] = game.mapHeight - (levelStream.readByte() & 255);
		  	
          chainNodes[n][0] = levelStream.readByte();
		  	
        }
	      	
        for (int n = 0; n < nodeCount; n++) {

          Entity currentNode = null;
	      			
          int corner = chainNodes[n][0];
		  	
          int x = chainNodes[n][1];
		  	
          int y = chainNodes[n][2];
		  	
          // Cell coordinates times 32 plus a corner offset of 0, 16 or 32, then shifted by 10 into
          // 32768-per-cell units. For example, cell (2, 3) with corner 4 gives (81920, 114688).
          current.x = x << 5;
		  	
          current.y = y << 5;
		 		
          int offX = cornerOffsets[corner][0];
		 		
          int offY = cornerOffsets[corner][1];
		  	
          switch (corner) {
		  		
            case 1:
		  		
              current.x += 32;
		  		
              break;
		  		
            case 2:
		  		
              current.x += 32;
		  		
              current.y += 32;
		  		
              break;
		  		
            case 3:
		  		
              current.y += 32;
		  		
              break;
		  		
            case 4:
		  		
              current.x += 16;
		  		
              current.y += 16;
		  		
              break;

            default:

              break;
		  		
          }
	      			
          current.x <<= 10;
		 		
          current.y <<= 10;

          // Only the two chain ends try to snap to an existing body node. The search checks the
          // node's cell, then its horizontal, diagonal and vertical neighbours toward the corner,
          // and the first match wins.
          if (n == 0 || n == nodeCount - 1) {
	      				
            Collider owner = null;

            if (cellColliders[x][y] != null
                && (currentNode = findNearestNode(cellColliders[x][y], current)) != null) {
	      					
              owner = cellColliders[x][y];
		  			
            }
		 				
            if (currentNode == null && cellColliders[x + offX][y] != null
                && (currentNode = findNearestNode(cellColliders[x + offX][y], current)) != null) {
	      					
              owner = cellColliders[x + offX][y];
		  			
            }
		 				
            if (currentNode == null && cellColliders[x + offX][y + offY] != null
                && (currentNode = findNearestNode(cellColliders[x + offX][y + offY], current)) != null) {
	      					
              owner = cellColliders[x + offX][y + offY];
		  			
            }
		 				
            if (currentNode == null && cellColliders[x][y + offY] != null
                && (currentNode = findNearestNode(cellColliders[x][y + offY], current)) != null) {
	      					
              owner = cellColliders[x][y + offY];
		  			
            }
		 				
            // The first node sets the chain's collider. If no body node was near, the first body
            // found in the last node's cell or its corner neighbours owns the chain, with no
            // distance test.
            if (n == 0) {
	      					
              if (owner == null) {
	      						
                x = chainNodes[nodeCount - 1][1];
		      
                y = chainNodes[nodeCount - 1][2];
		      
                int lastOffX = cornerOffsets[chainNodes[nodeCount - 1][0]][0];
		      
                int lastOffY = cornerOffsets[chainNodes[nodeCount - 1][0]][1];
		      
                if (cellColliders[x][y] != null) {
	      							
                  owner = cellColliders[x][y];
			  
                } else if (cellColliders[x + lastOffX][y] != null) {
	      							
                  owner = cellColliders[x + lastOffX][y];
			  
                } else if (cellColliders[x + lastOffX][y + lastOffY] != null) {
	      							
                  owner = cellColliders[x + lastOffX][y + lastOffY];
			  
                } else if (cellColliders[x][y + lastOffY] != null) {
	      							
                  owner = cellColliders[x][y + lastOffY];
			  
                }
		      
              }
		 					
              collider = owner;
	      					
              // The owner is linked to the bodies in the row at y-1, in columns x-1, x and x+1,
              // where those columns are inside the map.
              if (y - 1 >= 0) {
	      						
                collider.link(cellColliders[x][y - 1]);
		      
                if (x - 1 >= 0) {
	      							
                  collider.link(cellColliders[x - 1][y - 1]);
			  
                }
		      
                if (x + 1 < game.mapWidth) {
	      							
                  collider.link(cellColliders[x + 1][y - 1]);
			  
                }
		      
              }
		 					
            } else if (owner != null && owner != collider) {
	      						
              // A last node that snapped onto a different body links the two bodies both ways.
              owner.link(collider);
		    
              collider.link(owner);
		  			
            }
		 				
          }
	      			
          // From the second node on, each step adds one spring between the previous and current
          // positions. Ends that found no body node become either a new free node or a fixed
          // point.
          if (n >= 1) {
	      				
            if (collider == null) {
		  			
              logError("Spring owner null.");
					
            }
		 				
            Constraint spring = null;
		  			
            if (previousNode == null && currentNode == null) {
	      					
              if (n == 1) {
	      						
                // Copied because current and previous are reused for every node; the new node is
                // added to the chain's collider.
                currentNode = new Entity(new Point(current), 1024);
		  			
                currentNode.flags |= 0x20;
		  			
                collider.addNode(currentNode);
		  			
                spring = new Constraint(
		      								currentNode,
		      								new Point(previous),
		      								Game.springStiffness[springKind],
		      								Game.springDamping[springKind],
		      								Game.springLength[springKind]);
					
              } else {
	      						
                // Two unsnapped ends in a row past the second node get no spring.
                logError("Spring error 1.");
		      
              }
		  			
            } else if (currentNode == null) {
	      					
              if (n == nodeCount - 1) {
			  			
                // The free last end becomes a fixed point, copied from current for the same reason
                // as above.
                Point p = new Point(current);
					  	
                spring = new Constraint(
		      									previousNode,
		      									p,
		      									Game.springStiffness[springKind],
		      									Game.springDamping[springKind],
		      									Game.springLength[springKind]);
					  	
                // Attach the free end to a joint that ends at the same point.
                for (int j = 0; j < game.joints.length; j++) {
		      								
                  if (Geometry.samePosition(game.joints[j].path.origin, p)) {
							  		
                    game.joints[j].path.addChild(p);
						  		
                    break;
						  		
                  }
					  	
                }
					  	
              } else {
			  			
                // A middle node always becomes a new free node on the collider.
                currentNode = new Entity(new Point(current), 1024);
			  			
                currentNode.flags |= 0x20;
			  			
                collider.addNode(currentNode);
			  			
                spring = new Constraint(
		      									previousNode,
		      									currentNode,
		      									Game.springStiffness[springKind],
		      									Game.springDamping[springKind],
		      									Game.springLength[springKind]);
		      						
              }
		  			
            } else if (previousNode == null) {
	      					
              spring = new Constraint(
		      								currentNode,
		      								new Point(previous),
		      								Game.springStiffness[springKind],
		      								Game.springDamping[springKind],
		      								Game.springLength[springKind]);
	      					
            } else {
	      					
              spring = new Constraint(
		      								previousNode,
		      								currentNode,
		      								Game.springStiffness[springKind],
		      								Game.springDamping[springKind],
		      								Game.springLength[springKind]);
					
            }
		 				
            // Stiffness, damping and length come from per-kind tables indexed by springKind; kind
            // 1 springs are also marked type 1.
            if (springKind == 1) {
	      					
              spring.type = 1;
		      
            }
	      				
            // Each spring is kept in both the global list and the owning collider's list.
            springs.addElement(spring);
		  			
            collider.springs.addElement(spring);
		 				
          }
		 				
          previousNode = currentNode;

          previous.set(current);
	      			
        }
      }
		 		
      // The collected springs are copied into a fixed array and the Vector is emptied.
      int springCount = springs.size();

      game.springs = new Constraint[springCount];
	      	
      for (int i = 0; i < springCount; i++) {
	      			
        game.springs[i] = ((Constraint) springs
            .elementAt(i));
		
      }
	      	
      springs.removeAllElements();
		 		
      // Body links are built only after every chain has added its nodes and springs.
      for (int i = 0; i < game.actors.length; i++) {
	      			
        game.actors[i].body.buildLinks();
		
      }
		 		
      System.gc();
		 		
      game.gemTotal = 0;
        
      // Layers are reallocated after the chains, then read as three bytes per cell: columns left
      // to right, and within a column from the last row down to row 0. A byte is stored as its
      // unsigned value minus 1, so 0 in the file becomes -1, meaning empty. updateTile reads these
      // layers, so they must be in place first.
      game.layers = (new byte[3][game.mapWidth][game.mapHeight]);
		 		
      for (int x = 0; x < game.mapWidth; x++) {
	      			
        for (int y = game.mapHeight - 1; y >= 0; y--) {
	      				
          for (byte layer = 0; layer < 3; layer++) {
		
            byte tileType = levelStream.readByte();
		  				
            // Each non-empty value queues the image at layerBase for its layer plus the value.
            game.layers[layer][x][y] = (byte) ((tileType
                & 255) - 1);
		  				
            if ((tileType = game.layers[layer][x][y]) != -1) {
	      					
              canvas.requestImage(Tables.layerBase[layer]
                  + tileType);
		  				
            }
		 				
          }
		  			
          // Value 43 is removed outside mode 1 and value 70 always, so gemTotal only counts 43s in
          // mode 1. Their images were already queued above.
          if ((game.layers[1][x][y] == 43 && game.selectedMode != 1)
                  || game.layers[1][x][y] == 70) {
		  				
            game.layers[1][x][y] = -1;
		 					
          }
		  			
          if (game.layers[1][x][y] == 43) {
		  				
            game.gemTotal++;
		 					
          }
		  			
          if (game.layers[1][x][y] == 70) {
		  				
            game.layers[1][x][y] = -1;
		  				
          }
	      				
        }
		
      }
		 		
      // usedTypes is cleared so only the types named by this level's hints are marked.
      for (int i = 0; i < assets.usedTypes.length; i++) {
		
        assets.usedTypes[i] = false;
		
      }
	        
      game.hintColumns = (new boolean[game.mapWidth]);
	      	
      game.hintRows = (new boolean[game.mapHeight]);
	      	
      // Each hint is three bytes: column minus 1, flipped row, and type minus 1. It marks
      // hintColumns, hintRows and usedTypes for that type.
      game.hintCount = levelStream.readByte() & 255;

      game.hints = new short[game.hintCount][3];
	      	
      for (int i = 0; i < game.hintCount; i++) {
	      			
        game.hints[i][0] = (short) ((levelStream
            .readByte() & 255) - 1);
		
        game.hints[i][1] = (short) (game.mapHeight - (levelStream
            .readByte() & 255));
		
        game.hints[i][2] = (short) ((levelStream
            .readByte() & 255) - 1);
		
        game.hintColumns[game.hints[i][0]] = true;
		 		
        game.hintRows[game.hints[i][1]] = true;
		 		
        assets.usedTypes[game.hints[i][2]] = true;
		 		
        // Each of the low 12 bits set in the type's group mask queues an image from the second
        // map, whose ids start at 256.
        short groupMask = Tables.groupMasks[game.hints[i][2]];

        for (int bit = 0; bit <= 11; bit++) {
	      				
          if ((groupMask & 1 << bit) != 0) {
	      					
            canvas.requestImage(256 + Tables.maskImages[bit]);
	      					
          }
	      				
        }
		 				
      }
	      	
      try {
		        
        // Messages are a count and then, for each, a two-byte little-endian length and that many
        // bytes. For example, length bytes 0x2C 0x01 give 300.
        game.messages = new String[levelStream.readByte() & 255];
		  	
        for (int i = 0; i < game.messages.length; i++) {
		  		
          // An end of file here ends reading quietly, leaving later message entries null, or
          // leaving game.messages unchanged if even the count was missing.
          byte[] bytes = new byte[(levelStream.readByte() & 255) + ((levelStream
              .readByte() & 255) << 8)];
					
          levelStream.readFully(bytes);

          game.messages[i] = new String(bytes);
		  		
        }
		  	
      } catch (EOFException err) {
	      			
        ;
		
      }
	   
    } catch (Exception e) {
		
      logError("Error in loading map: " + e.getClass());
	 		
    } finally {
		
      try {
	      			
        // If levelStream is null the failed close is caught.
        levelStream.close();
		
      } catch (Exception err) {
	      			
        ;
		
      }
		
    }
	      	
    // Slot 20 queues one more image before the batch load.
    if (game.slot == 20) {
	      			
      canvas.requestImage(471);
		 		
    }
	      	
    // Queued images load in one pass, followed by unit and rider images.
    canvas.loadRequestedImages();
		 		
    Unit.loadImages(canvas);
	      	
    Rider.loadImages(canvas);
	      	
    // Used types load only for a real slot, not for the -1 that run sets before the first
    // game.init.
    if (game.slot != -1) {
	      			
      assets.loadUsedTypes();
		 		
    }
	 	
  }
  
  
  public static InputStream openResource(String resourceName) {
		
    // Resolves the path through the String class; absolute paths starting with "/" are read from
    // the application jar root, and null is returned when the resource is absent, which openLevel
    // checks.
    return resourceName.getClass().getResourceAsStream(resourceName);
	
  }

}
