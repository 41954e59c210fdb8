/*
 * Runs the game's front-end menus as a state machine. changeState maps a menu state number to
 * either an option list, built by setupMenu from a MENU_IDS row or from itemLabels, or a text
 * message built by showMessage, and then shrinks and centres the menu box around that content. Key
 * presses only move the cursor, change an option value or set a pending flag; the next tick runs
 * those flags through handleBack and activateItem, which move to another state, start the game or
 * hand control back to it. pushCursor and popCursor keep a bounded stack of cursor rows so that
 * returning to a list restores the earlier selection. paint draws the background, the visible rows
 * with sliding long labels and option arrows, or the message frame, and settings are written to
 * and read from the "settings" store in one fixed field order.
 */
package unnamed;

import com.zenvalin.blob.Main;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game menu system handling menu navigation, settings, and the error log viewer.
 */
public final class Menu implements CommandListener
{
    /**
     * These references are copied from the Main object once, in the constructor, and are never
     * reassigned afterwards.
     */
    private Main			main;
    private Game			gameState;
    private GameCanvas		canvas;
    private Renderer		renderer;

    /** Current menu screen. */
    private byte			menuState;

    /** 0 = option list, 1 = text message. */
    public byte			mode;
    /**
     * Capacity of the cursor history vector and the starting value of historyLimit; pushCursor
     * drops the oldest entry once more than this many rows are stored.
     */
    private static final int	kBackStackSize	= 10;
    /**
     * Width available to a row, which is menuWidth minus 2 at setup time; labels wider than this
     * slide, and every row is clipped to it around centerX.
     */
    private int			contentWidth;
    /**
     * Per-item slide state sized to itemCount in setupMenu: slideOffset is the current shift in
     * pixels, slideLimit is the largest shift (label width minus contentWidth), and slideDirection
     * is 1 moving forward, -1 moving back and 0 for labels that fit.
     */
    private short[]		slideOffset;
    private short[]		slideLimit;
    private byte[]		slideDirection;
    /**
     * Number of rows that fit, workingHeight divided by rowHeight; scrollTop is the first drawn
     * row and is kept so that the cursor stays between scrollTop and scrollTop+visibleCount-1.
     */
    private int			visibleCount;
    private int			scrollTop;
    private int			rowHeight;
    /**
     * One byte per item of a MENU_IDS row; for an option row it is an index into that row's
     * OPTION_IDS entry, or the number itself for a range row. It stays null for lists built from
     * itemLabels.
     */
    private byte[]		optionValues;
    /**
     * Set by any left/right change to an option; setupMenu clears it, and applySettings does
     * nothing unless it is set.
     */
    private boolean		optionsDirty;
    /**
     * Encoded labels for lists whose MENU_IDS row is null; they must be filled before setupMenu
     * runs, because itemCount and the row widths read them.
     */
    private byte[][]	itemLabels;
    /**
     * In list mode this flag gates both the right soft-key icon and whether the select key sets
     * pendingSelect.
     */
    private boolean		showSoftKeys;
    /**
     * Message-mode flags: showBackKey lets the back key set pendingBack and draws the left icon,
     * while showConfirm lets select set pendingSelect and draws the right icon.
     */
    private boolean		showBackKey;
    private boolean		showConfirm;
    private Image		rightKeyImage;
    private Image		leftKeyImage;
    /**
     * Deferred key actions: keyPressed sets them, and the next tick consumes both and clears them
     * together.
     */
    private boolean		pendingBack;
    private boolean		pendingSelect;
    /**
     * layout sets this for screens at least 300 px tall; drawBackground draws its header image
     * only when it is true.
     */
    private boolean			largeScreen		= true;
    /**
     * Menu box in screen pixels. layout resets it and changeState then shrinks it to fit the
     * content, so these values match the current screen only after a changeState.
     */
    public int			menuWidth;
    public int			menuHeight;
    public int			offsetX;
    public int			offsetY;
    /**
     * Incremented once per paint; the bobbing option arrows are driven by it.
     */
    private int			frameCounter	= 0;
    private byte[]		keyBytes;

    /**
     * Form that shows the error log; its two commands are handled by commandAction, which empties
     * it and returns to the canvas.
     */
    Form	errorForm;

    private Command okCommand;
    private Command deleteCommand;

    // ── Menu item ID tables ──
    //
    // Each menu gets a row of string ids used for its labels and fonts; a null row
    // lists itemLabels instead. Option tables hold the label ids of each setting value.


    private static short[][] MENU_IDS = new short[][]
    {
        new short[] { 124,11,10,29, 5 },
        new short[] { 12,6,11,10,29,30 },
        /* OPTIONS */ new short[] { 82,62,65,35 },
        null,
        new short[] { 21,20	},
        null,
        new short[] { 27,28,74 },
        new short[] { 106,27,28,74 },
        new short[] { 12,6,46,11,10,29,30 },
        new short[] { 27,43,44,45,94,74 },
        new short[] { 106,27,43,44,45,94,74 },
        null,
        null,
        null,
        new short[] { 12,10,29,30 },
        null,
        null,
        null,
        null,
        null,
        null,
        null
    };


    /**
     * Indexed like MENU_IDS, then by item; a null entry marks a plain item. When the first value
     * is not negative, the entry lists label ids and optionValues holds the index of the chosen
     * one. The OPTIONS row matches the four values copied in setupMenu and applySettings;
     * two-entry lists wrap on left/right, while longer ones stop at either end.
     */
    private static short[][][] OPTION_IDS = new short[][][]
    {	null,
        null,
        /*OPTIONS*/ new short[][]
        	{
            /*SOUND*/ new short[] { 8,9 },
            /*DIFFICULTY*/ new short[] { 64,67,63 },
            /*LEVEL*/  new short[] { 64,67,63,68 },
            /*HINTS*/ new short[] { 8,9 },
        	},
		null, null, null, null,
        null, null, null, null,
        null, null, null, null,
        null, null, null, null,
        null, null, null
    };


    /**
     * Resets the list state for one menu: menu selects the MENU_IDS row or the itemLabels list,
     * enableSoftKeys gates select and the right icon, and the sizes come from changeState before
     * the box is shrunk.
     */
    private void setupMenu( byte menu, boolean enableSoftKeys, int workingWidth, int workingHeight)
    {
        mode= 0;
        menuId= menu;
        cursor= 0;

        showSoftKeys= enableSoftKeys;
        optionsDirty= false;
        // Only MENU_IDS lists get optionValues, so an itemLabels list keeps the null left by
        // clearData.
        if (MENU_IDS[menuId] != null)
        {
            optionValues= new byte[ MENU_IDS[menuId].length];

            rowHeight= Renderer.fontHeight( renderer.getFontId( MENU_IDS[menuId][0]));
        }
        else
            rowHeight= Renderer.fontHeight( 0);
        // Example: a font height of 14 gives rowHeight 12, and with workingHeight 170 visibleCount
        // becomes 170/12 = 14.
        rowHeight -= 2;
        scrollTop= 0;
        visibleCount= workingHeight/ rowHeight;
        contentWidth= workingWidth;

        // For a null MENU_IDS row itemCount is itemLabels.length, so itemLabels must already be
        // set before the slide arrays can be sized.
        int itemCount= itemCount();
        slideDirection= new byte[itemCount];
        slideOffset= new short[itemCount];
        slideLimit= new short[itemCount];

        switch (menuId)
        {
        /*OPTIONS*/	case 2:
            // Index 0 means on and 1 means off, matching the two-entry sound and hints tables;
            // difficulty and level are stored directly as indexes into their label lists.
            optionValues[0]= (byte)(gameState.view.soundOn ? 0 : 1);
            optionValues[1]= (byte)gameState.view.difficulty;
            optionValues[2]= (byte)main.level;
            optionValues[3]= (byte)(gameState.view.showHints ? 0 : 1);
            break;
        }
        // Row widths read optionValues, so slide limits are computed only after the current
        // settings have been copied in.
        updateSlide();
    }


    /**
     * Copies the OPTIONS values back into the game and Main, then saves them; handleBack calls it
     * when leaving state 3 or state 15.
     */
    private void applySettings()
    {
        if (! optionsDirty) return;
        switch (menuId)
        {
        /*OPTIONS*/	case 2:
            // This is the inverse of the mapping in setupMenu: a value of 0 turns sound, and hints
            // below, on.
            gameState.view.soundOn= optionValues[0] == 0;
            gameState.view.difficulty= optionValues[1];
            main.level= optionValues[2];
            gameState.view.showHints= optionValues[3] == 0;
            main.updateSpeed();
            // Input is held off while the canvas refreshes and the settings store is written, and
            // is released afterwards.
            canvas.suspendInput= true;
            canvas.refresh();
            saveSettings();
            canvas.suspendInput= false;
            break;
        }
    }


    /**
     * Acts on the selected row for the current menuState; most list rows push the cursor and
     * switch to another state. Cases that break instead of return finish with changeState(0).
     * Nothing happens while cursor is -1.
     */
    private void activateItem()
    {
        if (cursor == -1) return;
        switch (menuState)
        {
        case 0:
            // Dispatch uses the string id of the selected row rather than its position, so
            // reordering a MENU_IDS row keeps each action with its label.
            switch (MENU_IDS[menuId][cursor])
            {
            case  5:	pushCursor();
                changeState( (byte) 49);		break;
            case 10:	pushCursor();
                changeState( (byte) 2);		return;
            case 11:	pushCursor();
                changeState( (byte) 3);		return;
            case 13:
            case 124:	pushCursor();
                changeState( (byte) 5);		return;
            case 29:	pushCursor();
                changeState( (byte) 12);		return;
            }
            return;

        case 1:
            switch (MENU_IDS[menuId][cursor])
            {
            case 6:		pushCursor();
                changeState( (byte) 13);		return;
            case 10:	pushCursor();
                changeState( (byte) 18);		return;
            case 11:	pushCursor();
                changeState( (byte) 15);		return;
            // Id 12 acts as back here and goes through handleBack's state 1 branch, which returns
            // to the game.
            case 12:	handleBack();			return;
            case 29:	pushCursor();
                changeState( (byte) 19);		return;
            case 30:	pushCursor();
                changeState( (byte) 14);		break;
            }
            return;

        case 3:
        case 15:
            return;

        case 4:
        {
            // The slot is the 1-based position in the 35-label list built for state 4, so cursor 0
            // gives slot 1.
            gameState.slot= 1+ cursor;
            clearData();
            // The history is emptied before the game starts, so no stale cursor rows remain for
            // the next visit to the menus.
            history.removeAllElements();
            gameState.init( (byte) 1, (byte) 1);
            return;
        }

        case 5:
            switch (MENU_IDS[menuId][cursor])
            {
            case 27:	pushCursor();
                // No save yet: start a new game straight away
                if (!Main.hasStore("save"))
                {
                    // Setting menuState to 16 and calling activateItem again runs the state 16
                    // branch directly, which deletes the save, resets the stats and starts a new
                    // game without showing the state 16 confirmation message.
                    menuState = 16;
                    activateItem();
                    return;
                }
                changeState( (byte) 16);
                return;
            case 28:	pushCursor();
                changeState( (byte) 4);
                return;
            case 74:
                pushCursor();
                changeState( (byte) 44);		break;
            case 106:
                try
                {
                    // Reads the save as four ints in this order: slot, statA, statB, statC. On any
                    // failure the error is logged and the game still starts with whatever values
                    // were read before it.
                    main.openInput("save");
                    gameState.slot= main.inStream.readInt();
                    gameState.statA= main.inStream.readInt();
                    gameState.statB= main.inStream.readInt();
                    gameState.statC= main.inStream.readInt();
                    main.closeStreams( false);
                }
                catch (Exception error)
                {
                    Main.logError( "loadGame:"+ error.getClass() +
                            ":"+ error.getMessage());
                }

                gameState.init( (byte) 1, (byte) 0);
                return;
            }
            return;

        case 13:
            clearData();
            // Sets the game's next state and hands control back to the game by setting main.state
            // to 0.
            gameState.nextState= 2;
            main.state= 0;
            return;

        case 14:
        case 25:
            // The break below ends in changeState(0).
            gameState.finish();
            break;

        case 16:
        {
            main.deleteStore("save");
            gameState.slot= 0;
            gameState.statA=	0;
            gameState.statB=	0;
            gameState.statC=	0;

            clearData();
            history.removeAllElements();
            gameState.init( (byte) 1, (byte) 0);
            return;
        }

        case 40:
            // Turns logging on with a limit of 5 records if it was off; going back from state 40
            // in handleBack sets the limit to 0 again.
            if (Main.maxLogRecords == 0)
                Main.maxLogRecords = 5;
            break;

        case 44:
        {
            // Slots from 36 upward match the labels 36..40 built for states 44 and 45, so cursor 0
            // gives slot 36.
            gameState.slot= 36+ cursor;
            clearData();
            history.removeAllElements();
            gameState.init( (byte) 1, (byte) 1);
            return;
        }

        case 49:
            main.quitting = true;
            return;

        default: return;
        }
        changeState( (byte) 0);
    }


    /**
     * Leaves the current state. State 1 returns to the game, listed states go back to the menu
     * they came from and restore its cursor, and cases that break go to state 0 and pop the
     * cursor.
     */
    private void handleBack()
    {
        switch (menuState)
        {
        // Resuming from state 1 drops the menu arrays, gives the game a resumeDelay of 10 and
        // restores its view before main.state goes to 0.
        case 1:
            clearData();
            gameState.resumeDelay= 10;
            gameState.view.restore();
            main.state= 0;
            return;

        case 2:
        case 5:
        case 6:
        case 12:
        case 49:
            break;

        case 3:
            // Settings changed in state 3 are applied before returning to state 0.
            applySettings();	break;

        case 4:
        case 16:
        case 44:
        case 46:
            // changeState has to run before popCursor, because setupMenu resets cursor and
            // scrollTop to 0 and popCursor then restores the saved row and scroll.
            changeState( (byte) 5);
            popCursor();
            return;

        case 15:
            // Settings from state 15 are applied first, then it takes the same return to state 1
            // as the cases below.
            applySettings();
            // falls through
        case 13:
        case 14:
        case 18:
        case 19:
        case 24:
        case 48:
            changeState( (byte) 1);
            popCursor();
            return;

        case 27:
            changeState( (byte) 28);
            return;

        case 28:
            changeState( (byte) 0);
            popCursor();
            return;

        case 29:
            changeState( (byte) 17);
            return;

        case 32:
            changeState( (byte) 0);
            popCursor();
            return;

        case 33:
        case 34:
        case 35:
            changeState( (byte) 28);
            return;

        case 40:
            // Going back from the log prompt turns logging off with a limit of 0; no cursor is
            // popped here.
            Main.maxLogRecords = 0;
            changeState( (byte) 0);
            return;

        default: return;
        }
        changeState( (byte) 0);
        popCursor();
    }


    // ── Asset loading ──

    /** Loads soft-key hint icons once; images are shared across menu transitions. */
    public final void loadIcons()
    {

        // Both images are fetched together, so a null right image means that neither has been
        // loaded yet.
        if (rightKeyImage == null)
        {
            rightKeyImage= canvas.getImage( 1);
            leftKeyImage= canvas.getImage( 0);
        }
    }


    // ── Screen transitions ──

    /** Tears down current screen data, lays out, and builds the new state. */
    public final void changeState( byte state)
    {
        try
        {
            // Every transition starts with input enabled, no per-list arrays and a freshly
            // laid-out box; without the layout call, the shrink below would keep shrinking the
            // previous box.
            canvas.suspendInput= false;
            clearData();
            layout();

            // Lists get 2 pixels less than the box width, and visibleCount comes from the full
            // height here, before the shrink.
            int workingWidth= menuWidth- 2;
            int workingHeight= menuHeight;

            menuState= state;
            switch (menuState)
            {
            case 0:
                // The first entry to state 0 while Main.noSettings is set writes the current
                // settings once and then clears the flag.
                if (Main.noSettings) {
                    saveSettings();
                    Main.noSettings = false;
                }
                setupMenu( (byte) 0, false, workingWidth, workingHeight);
                break;

            case 1:
                setupMenu( (byte) 1, true, workingWidth, workingHeight);
                break;

            case 2:
            case 18:
                showMessage( 1, false, true);
                break;

            case 3:
            case 15:
                setupMenu( (byte) 2, true, workingWidth, workingHeight);
                break;

            case 4:
            {
                // Labels come from getLabelBytes(1) to getLabelBytes(35), one per slot chosen in
                // activateItem state 4, and they must be in place before setupMenu reads
                // itemCount.
                itemLabels = new byte[35][];
                for(int itemIndex=0; itemIndex<itemLabels.length; itemIndex++)
                {
                    itemLabels[itemIndex] = renderer.getLabelBytes( itemIndex+1);
                }
                setupMenu( (byte) 3, true, workingWidth, workingHeight);
            }
            break;

            case 5:
                // Row 7 puts id 106, which loads the save in activateItem, ahead of the row 6
                // items; it is used only when a save store exists.
                setupMenu( Main.hasStore("save") ? (byte) 7 : (byte) 6, true, workingWidth, workingHeight);
                break;

            case 12:
            case 19:
                showMessage( 0, false, true);
                break;

            case 13:
                showMessage( 125, true, true);
                break;

            case 14:
                showMessage( 31, true, true);
                break;

            case 16:
                showMessage( 32, true, true);
                break;

            case 30:
                showMessage( 59, false, true);
                break;

            case 31:
                showMessage( 58, false, true);
                break;

            case 32:
                showMessage( 61, false, true);
                break;

            case 40:
                showMessage( 19, true, true);
                break;

            case 44:
            case 45:
            {
                itemLabels = new byte[5][];
                for(int itemIndex=0; itemIndex<itemLabels.length; itemIndex++)
                {
                    itemLabels[itemIndex] = renderer.getLabelBytes( itemIndex+36);
                }
                setupMenu( (byte) 17, true, workingWidth, workingHeight);
            }
            break;

            case 49:
                showMessage( 103, true, true);
                break;
            }

            // Shrink the box to fit its content
            int height= menuHeight;
            int width= menuWidth;
            // A message is one font-1 line plus 1 pixel per text line held by the canvas; a list
            // is its visible rows times rowHeight high and as wide as its widest item.
            if (mode == 1)
                height= canvas.items.length* (Renderer.fontHeight( renderer.getFontId( 1))+ 1);
            else
                if (mode == 0)
                {
                    int itemCount= itemCount();
                    height= itemCount < visibleCount ? itemCount : visibleCount;
                    height*= rowHeight;
                    width= 0;
                    for (int itemIndex= 0; itemIndex < itemCount; itemIndex++)
                    {
                        int itemWidth= itemWidthAt( menuId, itemIndex);
                        if (itemWidth > width)
                            width= itemWidth;
                    }
                }
            int excess;
            // Spare width or height is split evenly around the content. Example: menuWidth 200
            // with a widest item of 120 gives an excess of 80, so offsetX moves right by 40 and
            // menuWidth becomes 120.
            if ((excess= menuWidth- width) > 0)
            {
                offsetX += excess >> 1;
                menuWidth -= excess;
            }
            if ((excess= menuHeight- height) > 0)
            {
                offsetY += excess >> 1;
                menuHeight -= excess;
            }
        }
        catch (Exception error)
        {
            // A failure is logged, and the partly built state is left as it is.
            Main.logError( "Menu.changeState:"+ error.getClass());
        }
    }


    /**
     * Switches to message mode and passes the string to the canvas, which lays it out from (3,3)
     * in the given colour within menuHeight. The confirm icon and the select key are always
     * enabled for messages.
     */
    private void showMessage( int stringId, boolean showBack, boolean showNext)
    {
        mode= 1;
        showBackKey= showBack;
        showConfirm= true;
        canvas.drawText(	renderer.getString( stringId),
                3,3,
                0xFF4F4F4F,
                menuHeight);
        canvas.repaint();
    }


    // ── Menu item metrics ──

    private int itemCount()
    {
        // A MENU_IDS row fixes the count when present; otherwise itemLabels must be non-null.
        if (MENU_IDS[menuId] != null)
            return MENU_IDS[menuId].length;
        return itemLabels.length;
    }


    /** OPTION entries append their current setting; plain labels report text width only. */
    private int itemWidthAt( int menu, int itemIndex)
    {
        int width= 0;
        if (MENU_IDS[menu] != null)
        {
            byte fontId= renderer.getFontId( MENU_IDS[menu][itemIndex]);
            width= renderer.getWidth( MENU_IDS[menu][itemIndex]);
            if (OPTION_IDS[menu] != null && OPTION_IDS[menu][itemIndex] != null)
            {
                // A negative first entry prints the value as a number; otherwise the value indexes
                // the label list. Example: a difficulty value of 1 adds the width of the label
                // with id 67.
                if (OPTION_IDS[menu][itemIndex][0] < 0)
                    width += Renderer.textWidth( fontId, Renderer.encodeText(
                            fontId, String.valueOf( optionValues[itemIndex])));
                else
                    width += Renderer.textWidth( fontId, renderer.getLabel( OPTION_IDS[menu][itemIndex][ optionValues[itemIndex]]));
            }
        }
        else
            width= Renderer.textWidth( 0, itemLabels[itemIndex]);
        return width;
    }


    /** Labels wider than the content rect slide horizontally to reveal hidden text. */
    private void updateSlide()
    {
        int itemIndex;
        int itemCount= slideOffset.length;
        for (itemIndex= 0; itemIndex < itemCount; itemIndex++)
        {
            int labelWidth= itemWidthAt( menuId, itemIndex);
            // Example: a label 130 px wide in a 118 px content area gets direction 1 and limit 12.
            // A label that fits gets direction 0, and its zero or negative limit is never read,
            // because paint only moves rows with a nonzero direction.
            if (labelWidth > contentWidth)
                slideDirection[itemIndex]= 1;
            else
                slideDirection[itemIndex]= 0;
            slideLimit[itemIndex]= (short)(labelWidth- contentWidth);
        }
    }


    // ── Cursor history (back navigation) ──

    private void popCursor()
    {
        int size;
        if ((size= history.size()) > 0)
        {
            // Entries are the one-element int arrays pushed by pushCursor. The popped row is
            // clamped to the new list and falls back to 0 when it is negative or past the end.
            cursor= ((int[]) history.elementAt( size-1))[0];
            history.removeElementAt( size-1);
            if (cursor < 0)
                cursor= 0;
            int itemCount= itemCount();
            if (cursor > itemCount-1)
                cursor= 0;
            // Scroll is adjusted so that the restored row is visible. Example: visibleCount 4,
            // scrollTop 0 and cursor 6 give scrollTop 3, which shows rows 3 to 6.
            if (cursor < scrollTop)
                scrollTop= cursor;
            else
                if (cursor >= scrollTop+ visibleCount)
                    scrollTop= (cursor- visibleCount)+ 1;
        }
    }


    private void pushCursor()
    {
        // At most historyLimit rows are kept, so pushing an eleventh drops the oldest and the
        // earliest return row in a deep chain is lost.
        history.addElement( new int[] { cursor});
        if (history.size() > historyLimit)
            history.removeElementAt(0);
    }


    // ── Construction ──

    public Menu( Main system)
    {
        // Caches the Main's game, canvas and renderer, so Main must have created them before
        // building the Menu.
        main= system;
        gameState= main.game;
        canvas= main.canvas;
        renderer= main.renderer;

        // A menuState of -1 matches no case until the first changeState.
        menuState= -1;
        history= new Vector( kBackStackSize);

        // OK is added with type BACK and DELETE with type OK; commandAction tells the two apart by
        // reference, not by type.
        okCommand= new Command("OK", Command.BACK, 0);
        deleteCommand= new Command("DELETE", Command.OK, 1);
        errorForm= new Form("ErrorLog");
        errorForm.addCommand( okCommand);
        errorForm.addCommand( deleteCommand);
        errorForm.setCommandListener( this);

        keyBytes= Renderer.encodeText( 0, "keyplaceholder");
        for(int b=0;b<keyBytes.length;b++) keyBytes[b]++;
    }


    // ── Layout ──

    /** Sets the centered box; tall screens move it down and shrink it. */
    public final void layout()
    {
        // Example: a 240x320 screen gives a 200x270 box at (20,25); because it is at least 300
        // tall, the box moves down to y 115 and shrinks to 170 high.
        menuWidth= GameCanvas.screenWidth-40;
        menuHeight= GameCanvas.screenHeight-50;
        offsetX= 20;
        offsetY= 25;

        if (GameCanvas.screenHeight >= 300)
        {
            largeScreen = true;
            offsetY+= 90;
            menuHeight-= 100;
        }
        else
        	largeScreen= false;
    }


    // ── Drawing ──

    public final void drawBackground( Graphics g)
    {
        // The screen is cleared to black first. The scattered 242/243 images are skipped only when
        // main.state is 0 and the game is in state 7, while the four corner images are always
        // drawn.
        g.setColor( 0);
        g.fillRect( 0,0,GameCanvas.screenWidth,GameCanvas.screenHeight);

        if (main.state != 0 || gameState.state != 7)
        {
            g.drawImage( canvas.getImage(242),10,50,Graphics.LEFT+ Graphics.TOP);
            g.drawImage( canvas.getImage(242),50,100,Graphics.LEFT+ Graphics.TOP);
            g.drawImage( canvas.getImage(242),GameCanvas.screenWidth-40,70,Graphics.RIGHT+ Graphics.TOP);
            g.drawImage( canvas.getImage(242),GameCanvas.screenWidth-100,130,Graphics.RIGHT+ Graphics.TOP);
            g.drawImage( canvas.getImage(242),GameCanvas.screenWidth-20,GameCanvas.screenHeight-40,Graphics.RIGHT+ Graphics.BOTTOM);
            g.drawImage( canvas.getImage(242),30,GameCanvas.screenHeight-40,Graphics.LEFT+ Graphics.BOTTOM);
            g.drawImage( canvas.getImage(243),GameCanvas.screenWidth-40,GameCanvas.screenHeight-10,Graphics.RIGHT+ Graphics.BOTTOM);
            g.drawImage( canvas.getImage(243),70,70,Graphics.RIGHT+ Graphics.TOP);
        }

        g.drawImage( canvas.getImage(238),0,0,Graphics.LEFT+ Graphics.TOP);
        g.drawImage( canvas.getImage(239),GameCanvas.screenWidth,0,Graphics.RIGHT+ Graphics.TOP);
        g.drawImage( canvas.getImage(240),GameCanvas.screenWidth,GameCanvas.screenHeight,Graphics.RIGHT+ Graphics.BOTTOM);
        g.drawImage( canvas.getImage(241),0,GameCanvas.screenHeight,Graphics.LEFT+ Graphics.BOTTOM);

        // The header also needs a large screen. When main.state is 0 it shows exactly when the
        // scattered images above do not, and when main.state is not 0 both appear.
        if (largeScreen && (main.state != 0 || (main.game.state == 7)))
            g.drawImage( canvas.getImage(244),GameCanvas.centerX,20,Graphics.HCENTER+ Graphics.TOP);
    }


    /**
     * Drops all per-list arrays; changeState calls this before building the next state, and
     * activateItem and handleBack call it before handing control to the game.
     */
    private void clearData()
    {
        optionValues= null;
        itemLabels= null;
        slideDirection= null;
        slideOffset= null;
        slideLimit= null;
    }


    // ── Tick ──

    /** Runs deferred key actions; returns false only while a message screen is shown. */
    public final boolean tick()
    {
        try
        {
            // The select flag runs handleBack and the back flag runs activateItem. If both are
            // set, only the select flag's action runs, and both flags are cleared either way.
            if (pendingSelect)
                handleBack();
            else
                if (pendingBack)
                    activateItem();
            if (pendingSelect || pendingBack)
            {
                pendingSelect= false;
                pendingBack= false;
                return true;
            }

            // List mode always returns true; message mode lets the canvas flush its pending work
            // and then returns false.
            if (mode != 1) return true;
            canvas.flushPending();
            return false;
        }
        catch (Exception error)
        {
            Main.logError("Menu.tick:"+ error.getClass());
            return true;
        }
    }


    /** Renders the current mode (option list or text message). */
    public final void paint( Graphics g)
    {
        try
        {
            frameCounter++;

            drawBackground( g);
            switch (mode)
            {
                case 0:
                {
                    int itemCount= itemCount();
                    // Only up to visibleCount rows are drawn, starting at scrollTop; a short list
                    // draws all of its items.
                    int visibleRows= itemCount < visibleCount ? itemCount : visibleCount;
                    int rowX,rowY;
                    if (itemLabels != null)
                    {
                        // Rows are centred vertically in the box. Example: offsetY 115, menuHeight
                        // 48 and four 12 px rows give a first rowY of 1+115+24-24 = 116.
                        rowY= 1+ offsetY+ (menuHeight>>1)-(visibleRows* rowHeight>>1);
                        for (int itemIndex= scrollTop; itemIndex < (scrollTop+ visibleRows); itemIndex++,rowY+= rowHeight)
                        {
                            // A label that fits is centred on centerX; a sliding label starts at
                            // the left edge of the content area, shifted left by slideOffset, and
                            // every row is clipped to contentWidth around centerX.
                            rowX= GameCanvas.centerX-(Renderer.textWidth( 0, itemLabels[itemIndex])>>1);
                            if (slideDirection[itemIndex] != 0)
                                rowX= GameCanvas.centerX-(contentWidth>>1)- slideOffset[itemIndex];
                            int clipLeft= GameCanvas.centerX-(contentWidth>>1), clipRight=GameCanvas.centerX+(contentWidth>>1);
                            // The selected row is drawn with style 0 and the others with style 2.
                            Renderer.drawLabel( g, (itemIndex == cursor) ? 0 : 2, itemLabels[itemIndex], rowX, rowY, clipLeft, clipRight, 0);
                        }
                    }
                    else
                    {
                        rowY= 1+ offsetY+ (menuHeight>>1)-(visibleRows* rowHeight>>1);
                        for (int itemIndex= scrollTop; itemIndex < (scrollTop+ visibleRows); itemIndex++,rowY+= rowHeight)
                        {
                            byte fontId= renderer.getFontId( MENU_IDS[menuId][itemIndex]);
                            int labelWidth= renderer.getWidth( MENU_IDS[menuId][itemIndex]);
                            byte[] optionLabel= null;
                            // Option rows append the current value text, and labelWidth then
                            // covers both parts so that centring uses the full row.
                            if (OPTION_IDS[menuId] != null && OPTION_IDS[menuId][itemIndex] != null)
                            {
                                if (OPTION_IDS[menuId][itemIndex][0] < 0)
                                    optionLabel= Renderer.encodeText( fontId, String.valueOf( optionValues[itemIndex]));
                                else
                                    optionLabel= renderer.getLabel( OPTION_IDS[menuId][itemIndex][optionValues[itemIndex]]);
                                labelWidth += Renderer.textWidth( fontId, optionLabel);
                            }
                            rowX= GameCanvas.centerX-(labelWidth>>1);
                            if (slideDirection[itemIndex] != 0)
                                rowX= GameCanvas.centerX-(contentWidth>>1)- slideOffset[itemIndex];
                            int clipLeft= GameCanvas.centerX-(contentWidth>>1), clipRight=GameCanvas.centerX+(contentWidth>>1);
                            int labelStyle= (itemIndex == cursor) ? 0 : 2;
                            Renderer.drawLabel( g, labelStyle, renderer.getLabel( MENU_IDS[menuId][itemIndex]), rowX, rowY, clipLeft, clipRight, 0);
                            if (optionLabel != null)
                            {
                                // The value is anchored by its right edge at rowX plus the
                                // combined width, so it ends where the full row ends.
                                Renderer.drawLabel(	g, labelStyle, optionLabel, rowX+ labelWidth,
                                        rowY,  clipLeft, clipRight,
                                        Graphics.RIGHT);
                                if (itemIndex == cursor)
                                {
                                    // Arrows show which way the value can move. A range row shows
                                    // left while above its minimum and right while below its
                                    // maximum; a label row shows left unless at the first entry
                                    // and right unless at the last, and two-entry rows, which
                                    // wrap, always show both.
                                    boolean arrowLeft= (OPTION_IDS[menuId][itemIndex][0] < 0 &&
                                            (optionValues[cursor] > OPTION_IDS[menuId][itemIndex][1])) ||
                                            ((OPTION_IDS[menuId][itemIndex][0] > 0) &&
                                                    (optionValues[itemIndex] > 0 || OPTION_IDS[menuId][itemIndex].length == 2));
                                    boolean arrowRight= (OPTION_IDS[menuId][itemIndex][0] < 0 &&
                                            (optionValues[cursor] < OPTION_IDS[menuId][itemIndex][2])) ||
                                            ((OPTION_IDS[menuId][itemIndex][0] > 0) &&
                                                    (optionValues[itemIndex] < (OPTION_IDS[menuId][itemIndex].length-1) || OPTION_IDS[menuId][itemIndex].length == 2));
                                    if (arrowLeft || arrowRight)
                                    {
                                        int arrowY= rowY+ 1;
                                        int halfRowHeight= rowHeight>>1;
                                        // Arrows bob back and forth over a six-frame cycle
                                        int xFrame= frameCounter%6;
                                        // xFrame runs 0,1,2,3,2,1, moving the left arrow right and
                                        // the right arrow left by up to 3 px.
                                        if (xFrame > 3) xFrame= 6-xFrame;
                                        if (arrowLeft)
                                            g.drawImage( canvas.getImage(231),1+ xFrame,
                                                    arrowY+ halfRowHeight,
                                                    Graphics.LEFT+ Graphics.VCENTER);
                                        if (arrowRight)
                                            g.drawImage( canvas.getImage(232),GameCanvas.screenWidth-1- xFrame,
                                                    arrowY+ halfRowHeight,
                                                    Graphics.RIGHT+ Graphics.VCENTER);
                                    }
                                }
                            }
                        }
                    }
                    /*UPDATE SLIDE LIST*/
                    for (int itemIndex= scrollTop; itemIndex < (scrollTop+ visibleRows); itemIndex++)
                    {
                        // Only visible rows advance, at 2 px per frame. With limit 12 the offset
                        // goes 0,2,...,12, where a would-be 14 is clamped to 12 and the direction
                        // turns back; at 0 it turns forward again.
                        if (slideDirection[itemIndex] != 0)
                        {
                            if (slideDirection[itemIndex] > 0)
                            {
                                slideOffset[itemIndex] += 2;
                                if (slideOffset[itemIndex] > slideLimit[itemIndex])
                                {
                                    slideOffset[itemIndex]= slideLimit[itemIndex];
                                    slideDirection[itemIndex]= -1;
                                }
                            }
                            else
                            {
                                slideOffset[itemIndex] -= 2;
                                if (slideOffset[itemIndex] < 0)
                                {
                                    slideOffset[itemIndex]= 0;
                                    slideDirection[itemIndex]= 1;
                                }
                            }
                        }
                    }
                    // The left icon is hidden on option rows, where left and right change the
                    // value instead.
                    if (	cursor != -1	&&
                            (OPTION_IDS[menuId] == null	||
                                    OPTION_IDS[menuId][cursor] == null))
                        g.drawImage( leftKeyImage, 0,		GameCanvas.screenHeight, Graphics.LEFT	+ Graphics.BOTTOM);
                    if (showSoftKeys)
                        g.drawImage( rightKeyImage, GameCanvas.screenWidth,GameCanvas.screenHeight, Graphics.RIGHT	+ Graphics.BOTTOM);
                    // The image at the bottom centre is drawn only when there are more items than
                    // fit.
                    if (itemCount > visibleCount)
                        g.drawImage( canvas.getImage(233),	GameCanvas.centerX,GameCanvas.screenHeight, Graphics.HCENTER+ Graphics.BOTTOM);
                }
                break;

                case 1:
                    canvas.drawFrame( g, offsetX, offsetY, menuHeight, offsetX+ menuWidth-2);
                    // In message mode the left icon is not drawn for states 28 and 29, even when
                    // showBackKey is set.
                    if (showBackKey && (menuState != 28) && (menuState != 29))
                        g.drawImage( leftKeyImage, 0, GameCanvas.screenHeight, Graphics.LEFT	+ Graphics.BOTTOM);
                    if (showConfirm)
                        g.drawImage( rightKeyImage, GameCanvas.screenWidth, GameCanvas.screenHeight, Graphics.RIGHT	+ Graphics.BOTTOM);
                    break;
            }
        }
        catch (Exception error)
        {
            Main.logError( "Menu.draw:"+ error.getClass()+ ":"+ error.getMessage());
        }
    }


    // ── Input ──

    public final void commandAction( Command button, Displayable displayable)
    {
        // Commands come only from the error log form
        try
        {
            if (button == okCommand || button == deleteCommand)
            {
                // For both commands, items are deleted from the end until the form is empty.
                while	(errorForm.size() > 0)
                {
                    errorForm.delete( errorForm.size()-1);
                }
                // The canvas is put back on screen, and only DELETE also clears the stored log.
                main.display.setCurrent( canvas);
                if (button == deleteCommand)
                    Main.clearLog();
            }
        }
        catch (Exception error)
        {
            Main.logError("Menu.comAction:"+ error.getClass());
        }
    }


    public final void keyPressed( int keycode)
    {
        try
        {
            switch (mode)
            {
                case 0:
                    // The select key is consumed even when soft keys are off, so it never reaches
                    // the navigation switch below.
                    if (GameCanvas.isSelectKey( keycode))
                    {
                        if (showSoftKeys) pendingSelect= true;
                        return;
                    }
                    // Game action 8 counts as back as well as the dedicated back key.
                    if ( (GameCanvas.isBackKey( keycode)) || (GameCanvas.gameAction( keycode) == 8))
                    {
                        pendingBack= true;
                        return;
                    }
                    if (keycode == -8 || keycode == 35)
                    {
                        // These keys do nothing in a list
                    }
                    else
                    {
                        int action;
                        switch (action= GameCanvas.gameAction( keycode))
                        {
                            // Moving up from row 0 wraps to the last row and scrolls so that it
                            // becomes the bottom visible row. Example: with 6 items and
                            // visibleCount 4, cursor 0 becomes 5 with scrollTop 2.
                            case 0:
                                cursor--;
                                if (cursor < 0)
                                {
                                    int itemCount= itemCount();
                                    cursor= itemCount-1;
                                    scrollTop= itemCount- visibleCount;
                                    if (scrollTop < 0)
                                    {
                                        scrollTop= 0;
                                        return;
                                    }
                                }
                                else
                                {
                                    if (cursor < scrollTop)
                                        scrollTop= cursor;
                                    else
                                        if ((cursor- scrollTop) >= visibleCount)
                                            scrollTop= (cursor- visibleCount)+ 1;
                                }
                                return;

                            case 1:
                            {
                                // Moving down past the last row wraps to row 0 at the top of the
                                // list; otherwise the view scrolls just enough to keep the cursor
                                // visible.
                                cursor++;
                                int itemCount= itemCount();
                                if (cursor > itemCount-1)
                                {
                                    cursor= 0;
                                    scrollTop= 0;
                                }
                                if ((cursor- scrollTop) >= visibleCount)
                                    scrollTop= (cursor- visibleCount)+ 1;
                                else
                                    if (cursor < scrollTop)
                                        scrollTop= cursor;
                                return;
                            }

                            case 2:
                            case 3:
                            {
                                // Left and right only change settings on MENU_IDS lists with an
                                // option row under the cursor; elsewhere they do nothing.
                                boolean decreaseSetting= action == 2;
                                if (itemLabels == null &&
                                        OPTION_IDS[menuId] != null &&
                                        OPTION_IDS[menuId][cursor] != null)
                                {
                                    // A negative first entry marks a numeric range: step, minimum, maximum
                                    if (OPTION_IDS[menuId][cursor][0] < 0)
                                    {
                                        if (	decreaseSetting &&
                                                (optionValues[cursor] >
                                                        OPTION_IDS[menuId][cursor][1]))
                                        {
                                            // The step is negative, so left adds it and right
                                            // subtracts it. Example: for a row {-1, 0, 9} with
                                            // value 5, left gives max(0, 4) = 4.
                                            optionValues[cursor]= (byte)Math.max(	OPTION_IDS[menuId][cursor][1], optionValues[cursor]+ OPTION_IDS[menuId][cursor][0]);
                                            // Every change marks the settings dirty and recomputes
                                            // the slide limits, since the width of the value text
                                            // may change.
                                            optionsDirty= true;
                                            updateSlide();
                                            return;
                                        }
                                        if (	(! decreaseSetting) &&
                                                (optionValues[cursor] <
                                                        OPTION_IDS[menuId][cursor][2]))
                                        {
                                            // With the same example, right gives min(9, 5+1) = 6,
                                            // and the clamp stops at 9.
                                            optionValues[cursor]= (byte)Math.min( OPTION_IDS[menuId][cursor][2], optionValues[cursor]- OPTION_IDS[menuId][cursor][0]);
                                            optionsDirty= true;
                                            updateSlide();
                                            return;
                                        }
                                        return;
                                    }
                                    // For label rows, left is allowed unless the value is at index
                                    // 0, except on two-entry rows, which wrap; decrementing from 0
                                    // happens only there and gives length-1, that is 1.
                                    if (	decreaseSetting &&
                                            (optionValues[cursor] > 0 || OPTION_IDS[menuId][cursor].length == 2))
                                    {
                                        optionValues[cursor]--;
                                        if (optionValues[cursor] < 0)
                                            optionValues[cursor]= (byte)(OPTION_IDS[menuId][cursor].length-1);
                                        optionsDirty= true;
                                        updateSlide();
                                        return;
                                    }
                                    if (	(! decreaseSetting) &&
                                            (	optionValues[cursor] < (OPTION_IDS[menuId][cursor].length-1) ||
                                                    OPTION_IDS[menuId][cursor].length == 2))
                                    {
                                        // Incrementing wraps modulo the length, which only matters
                                        // for two-entry rows. Example: sound at 1 becomes 2 % 2 =
                                        // 0, back to on, while difficulty at 2 was already blocked
                                        // above because 2 is its last index.
                                        optionValues[cursor]++;
                                        optionValues[cursor] %= OPTION_IDS[menuId][cursor].length;
                                        optionsDirty= true;
                                        updateSlide();
                                        return;
                                    }
                                }
                                return;
                            }

                            default: return;
                        }
                    }
                    break;

                case 1:
                    // In message mode, select needs showConfirm, back needs showBackKey, and left
                    // and right are forwarded to the canvas.
                    if (GameCanvas.isSelectKey( keycode))
                    {
                        if (showConfirm) pendingSelect= true;
                        return;
                    }
                    if (showBackKey)
                        if (GameCanvas.isBackKey( keycode) || GameCanvas.gameAction( keycode) == 8)
                        {
                            pendingBack= true;
                            return;
                        }
                    switch (GameCanvas.gameAction( keycode))
                    {
                        case 0:
                            canvas.onLeftKey();
                            return;

                        case 1:
                            canvas.onRightKey();
                            return;

                        default: return;
                    }
            }
        }
        catch (Exception error)
        {
            Main.logError("Menu.keyPress:"+ error.getClass());
        }
    }


    public final void keyReleased( int keyCode)
    {
        // Only releases of left and right in message mode matter; they reset canvas.keyLatch to 0.
        switch (mode)
        {
        case 1:
            switch (GameCanvas.gameAction( keyCode))
            {
            case 0:
            case 1:
                canvas.keyLatch= 0;
                return;

                default: return;
            }
        }
    }


    /** Selected row of the current list. */
    private int cursor;

    /** Save area for stacked menu calls - stores cursor position. */
    private Vector history;

    /** Maximum number of saved cursor positions. */
    private int historyLimit = kBackStackSize;

    /** Active menu being displayed. */
    private int menuId;

    /**
     * Writes the settings record in a fixed order that loadSettings reads back field by field, so
     * adding or moving a field needs the same change in both methods.
     */
    private void saveSettings()
    {
        try
        {
            main.openOutput( "settings");
            main.outStream.writeByte(	Main.maxLogRecords);
            main.outStream.writeBoolean( 	main.throttled);
            main.outStream.writeByte(	gameState.view.difficulty);
            main.outStream.writeByte(	main.level);
            main.outStream.writeBoolean( 	gameState.view.invertY);
            main.outStream.writeByte(	Renderer.fontStyle);
            main.outStream.writeBoolean( 	gameState.view.soundOn);
            // The zero byte, the two false booleans and the empty string fill fixed positions;
            // loadSettings reads and discards them, so showHints stays last.
            main.outStream.writeByte(	0);
            main.outStream.writeBoolean( 	false);
            main.outStream.writeBoolean( 	false);
            main.outStream.writeUTF(		"");
            main.outStream.writeBoolean( 	gameState.view.showHints);
            main.closeStreams( true);
        }
        catch (Exception error)
        {
            Main.logError( "Menu.rmsSaveSettings:"+ error.getClass());
        }
    }


    /**
     * Reads the same sequence that saveSettings writes; the font style byte is read past without
     * being applied. A failure is logged, leaving fields read before it with their new values and
     * later ones unchanged.
     */
    public final void loadSettings()
    {
        try
        {
            main.openInput( "settings");
            Main.maxLogRecords = main.inStream.readByte();
            main.throttled = main.inStream.readBoolean();
            gameState.view.difficulty = main.inStream.readByte();
            main.level = main.inStream.readByte();
            gameState.view.invertY = main.inStream.readBoolean();
            main.inStream.readByte();
            gameState.view.soundOn = main.inStream.readBoolean();
            main.inStream.readByte();
            main.inStream.readBoolean();
            main.inStream.readBoolean();
            main.inStream.readUTF();
            gameState.view.showHints = main.inStream.readBoolean();
            main.closeStreams( false);
        }
        catch (Exception error)
        {
            Main.logError( "Menu.rmsLoadSettings:"+ error.getClass());
        }
    }

}
