/*
 * Runs a bytecode event script one frame at a time and shows its state on the canvas. run() sleeps
 * for the interpreter's delay, then calls frame(). Each frame masks the pressed keys by the
 * interpreter's wait flags and closes an open menu on confirm. It then steps a mode switch that
 * either runs the script or loads map and scene bytes from resources, keeps the camera on the
 * player, advances idle frame pairs, the moving point and the particles, and asks for a repaint.
 * The interpreter reads and sets this runner's public fields and calls its methods for menus,
 * audio, the party, the camera and screen effects, and paint draws all of it as labelled boxes.
 * frame() and processEvent() share the runner's lock, so key bits set between frames are seen by
 * exactly the next frame, which clears them at its end.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import com.nttdocomo.ui.AudioPresenter;
import com.nttdocomo.ui.Canvas;
import com.nttdocomo.ui.Display;
import com.nttdocomo.ui.Graphics;
import com.nttdocomo.ui.MediaManager;
import com.nttdocomo.ui.MediaSound;

/**
 * The game screen. It owns the event script interpreter and runs it one frame at a time on its own
 * thread: keys, menus, the mode, what moves by itself, then the screen.
 */
public class ApplicationRunner extends Canvas implements Runnable
{
    /**
     * frame() calls terminate() on it when mode 4 meets a nonzero exitMode, so it has to be set
     * before a script can leave.
     */
    public static MainApplication owner = null;
    
    /**
     * Copied into settings by restoreDefaults: volume 64 and every other setting 0.
     */
    private static final int[] DEFAULT_SETTINGS = { 64, 0, 0, 0 };
    private static final int WHITE = Graphics.getColorOfRGB( 255, 255, 255 );
    private static final int BLACK = Graphics.getColorOfRGB( 0, 0, 0 );
    /**
     * Dark blue fill of the message window.
     */
    private static final int WINDOW = Graphics.getColorOfRGB( 0, 0, 128 );
    
    public ScriptInterpreter script;
    
    /**
     * Set by anything that changes the picture; frame() turns it into one repaint() call and
     * clears it, unless a palette change is under way.
     */
    public boolean repaint;
    public boolean spritesDirty;
    /**
     * While set, frame() adds the select bit 16 whenever the current opcode is a skip opcode, so
     * such steps pass without a key.
     */
    public boolean autoAdvance;
    /**
     * Chooses in paint between the message window and free-standing text lines.
     */
    public boolean windowOpen;
    /**
     * Set once mode 6 has loaded a map; Play runs frames until it is true.
     */
    public boolean mapReady;
    
    /**
     * Bits from processEvent; they are masked by the interpreter's wait flags at the start of a
     * frame and cleared at its end.
     */
    public int keyState;
    /**
     * World coordinates of the screen's top left corner; paint subtracts them from every world
     * position.
     */
    public int cameraX;
    public int cameraY;
    public int playerX;
    public int playerY;
    public int playerFrame;
    public int playerSprite;
    /**
     * Opening step of the message window: paint draws 76 * windowFrame / 5 pixels of it, and its
     * contents only from 5 on.
     */
    public int windowFrame;
    /**
     * Map number that mode 6 loads from /map<n>.bin.
     */
    public int nextMap;
    /**
     * Scene number that mode 8 loads from /scene<n>.bin.
     */
    public int sceneArg;
    public int pendingEvent;
    /**
     * Read in mode 4: nonzero ends the application, zero goes back to the field.
     */
    public int exitMode;
    /**
     * 2 hides map objects, zones and ticks in paint; only 0 draws the player.
     */
    public int layerMode;
    /**
     * Added to every world position in paint, together with the negated camera.
     */
    public int layerOffsetX;
    public int layerOffsetY;
    /**
     * 1 draws the moving point, 2 the letterbox, 0 neither.
     */
    public int effectType;
    /**
     * 1 runs the ten particles for eight frames, after which frame() sets it back to 0.
     */
    public int particleMode;
    public int partySlot;
    
    /**
     * Element 0 is the answer row that paint marks with ">" during a question.
     */
    public int[] menuCursor = new int[1];
    /**
     * For the point, elements 2 and 3 hold its position; for the letterbox, element 0 is the top
     * bar's height and element 1 the row where the bottom bar starts.
     */
    public int[] effectParams = new int[4];
    /**
     * For the point: the end point in 0 and 1, the step per frame in 2 and 3, and the steps taken
     * so far in 4.
     */
    public int[] effectTargets = new int[5];
    public int[][] particlePositions = new int[10][2];
    public int[][] savedParty = new int[4][2];
    
    /**
     * 0: volume, 2: 1 makes text finish at once.
     */
    public int[] settings = new int[4];
    
    // 0 the field, 4 the field left, 6 load a map, 7 a scene, 8 load a scene
    private int mode;
    // The open menu; its state is 1 while open, 3 for the frame after it closes, then 0
    private int menu;
    private int menuState;
    // 65535 frees the camera; anything else keeps it centred on the player
    private int focus;
    
    // The party: character ids in four slots (255 empty), and each character's parameters
    private int[] party = { 255, 255, 255, 255 };
    /**
     * Indexed by character id 0..3, not by slot; a larger id throws
     * ArrayIndexOutOfBoundsException.
     */
    private int[][] memberParams = new int[4][21];
    
    // The music that is playing, -1 none
    private int music = -1;
    /**
     * Two presenters let a sound effect play without stopping the music.
     */
    private AudioPresenter musicPlayer = AudioPresenter.getAudioPresenter();
    private AudioPresenter soundPlayer = AudioPresenter.getAudioPresenter();
    
    int background = BLACK;
    /**
     * While true, frame() holds back repaints but keeps the flags, so the picture is drawn once
     * after endPaletteChange.
     */
    private boolean paletteChanging;
    /**
     * From 6 up, paint clips a fading actor's height; below 6 it clips the width.
     */
    private int fadeType;
    /**
     * Frames the particles have run; it goes back to 0 when they stop at 8.
     */
    private int particleTime;
    /**
     * Picture number drawn by paint, -1 for none; overlay below works the same way.
     */
    int image = -1;
    int overlay = -1;
    boolean statusShown;
    /**
     * Source for random(); tests swap in a Random with a fixed result.
     */
    Random generator = new Random();
    
    // Set once the application has been terminated; no frame runs after it
    boolean ended;
    
    public ApplicationRunner()
    {
        script = new ScriptInterpreter( this );
        // No opcode sets layerIndex, and the per-layer opcodes need it below 64.
        script.layerIndex = 0;
        // Volume starts at 64, so isAudioEnabled() is true before any setting changes.
        restoreDefaults();
        // The first frame loads map 0, which resets the interpreter before its first run.
        mode = 6;
        nextMap = 0;
    }
    
    /**
     * Big-endian and signed.
     */
    public static short readShort(byte[] data, int offset)
    {
        // The high byte keeps its sign when widened and the low byte is masked. For example, bytes
        // 0xFF, 0x38 give 0xFFFFFF38, which the cast reads as -200.
        return (short) ( ( data[offset] << 8 ) | ( data[offset + 1] & 0xff ) );
    }
    
    /**
     * Sets the application's resumed flag, then runs frames until ended, sleeping script.delay
     * milliseconds before each one; an interrupt only cuts the sleep short.
     */
    public void run()
    {
        MainApplication.resumed = true;
        while ( !ended )
        {
            try
            {
                Thread.sleep( script.delay );
            }
            catch ( InterruptedException e )
            {
            }
            frame();
        }
    }
    
    /**
     * Holds the same lock as processEvent, so a key cannot be added halfway through a frame.
     */
    synchronized void frame()
    {
        if ( ended )
            return;
        
        // Only keys the interpreter is waiting for survive.
        keyState &= script.waitFlags;
        if ( autoAdvance && script.isSkipOp() )
            keyState |= 16;
        
        // State 3 is set in the frame the confirm arrives and dropped at the start of the next, so
        // an opcode waiting for it sees it exactly once.
        if ( menuState == 3 )
            menuState = 0;
        else if ( menuState == 1 && ( keyState & 4112 ) != 0 )
        {
            // -4113 is ~4112, which clears bits 16 and 4096, so the confirm that closes the menu
            // never reaches the script.
            keyState &= -4113;
            menuState = 3;
            playSound( 0 );
            repaint = true;
        }
        
        switch ( mode )
        {
            case 0:
            case 7:
                if ( script.isRunning() )
                    script.run();
                // A halted scene returns to the field, which resumes after the scene's opcode.
                if ( mode == 7 && !script.isRunning() )
                {
                    mode = 0;
                    script.resetState();
                }
                break;
            case 4:
                // Mode 4 lasts one frame; a zero exitMode returns to the field with the
                // interpreter state reset.
                if ( exitMode != 0 )
                {
                    owner.terminate();
                    // Once set, the guard at the top of frame() and the loop in run() stop all
                    // later frames.
                    ended = true;
                }
                else
                {
                    mode = 0;
                    script.resetState();
                }
                break;
            case 6:
                // A map load replaces the code and resets the interpreter, then marks the map
                // ready before the field resumes.
                script.code = load( "/map" + nextMap + ".bin" );
                script.resetState();
                mapReady = true;
                mode = 0;
                break;
            case 8:
                script.altCode = load( "/scene" + sceneArg + ".bin" );
                // The field's pc is kept in resumePc before restart(0), and mode 7 makes the next
                // frame run the scene.
                script.resumePc = script.pc;
                script.restart( 0 );
                mode = 7;
                break;
        }
        
        // This runs after the script, so while focus is not 65535 any scrollTo from this frame's
        // script is replaced here. For example, on a 240 by 240 canvas a player at (56, 48) puts
        // the camera at (-56, -64), centring the 16 pixel box.
        if ( focus != 65535 )
        {
            cameraX = playerX - ( getWidth() - 16 ) / 2;
            cameraY = playerY - ( getHeight() - 16 ) / 2;
        }
        
        // Idle frame pairs: extras holds the two frames, the period and the frames left
        for ( int v = 0; v < script.actorCount; v++ )
        {
            int[] extra = script.extras[v];
            // A first frame of 0xffff means no pair. Otherwise the count drops each frame and, on
            // reaching 0, is reloaded with the period while the target flips, so with period 2 and
            // frames 10 and 11 the shown frame changes every second frame. A target matching
            // neither frame becomes the first one.
            if ( extra[0] != 0xffff && --extra[3] <= 0 )
            {
                extra[3] = extra[2];
                script.targets[v] = ( script.targets[v] == extra[0] ) ? extra[1] : extra[0];
                spritesDirty = true;
            }
        }
        
        // The moving point takes five steps and lands on its end point on the last
        if ( effectType == 1 && effectTargets[4] < 5 )
        {
            effectParams[2] += effectTargets[2];
            effectParams[3] += effectTargets[3];
            // The fifth step overwrites the sum with the end point, so steps that do not divide
            // the distance evenly still land on it. With steps 4 and 2 toward (23, 10), the point
            // reads (16, 8) after four steps and (23, 10) after the fifth.
            if ( ++effectTargets[4] == 5 )
            {
                effectParams[2] = effectTargets[0];
                effectParams[3] = effectTargets[1];
            }
            repaint = true;
        }
        
        if ( particleMode == 1 )
        {
            for ( int i = 0; i < 10; i++ )
            {
                // Particle i moves by i % 5 * 2 - 4 across, from -4 to 4, and by -2 for i 0..4 or
                // +2 for i 5..9; particle 7, for example, moves (0, 2) each frame.
                particlePositions[i][0] += i % 5 * 2 - 4;
                particlePositions[i][1] += i / 5 * 4 - 2;
            }
            if ( ++particleTime >= 8 )
            {
                particleTime = 0;
                particleMode = 0;
            }
            repaint = true;
        }
        
        // Skipped while a palette change is under way; the flags stay set, so the repaint happens
        // on a later frame.
        if ( ( repaint || spritesDirty ) && !paletteChanging )
        {
            repaint();
            repaint = false;
            spritesDirty = false;
        }
        // A key press counts in one frame only.
        keyState = 0;
    }
    
    /**
     * Up, down, select and key 5 set the bits 1, 2, 16 and 4096 that the interpreter tests.
     */
    public synchronized void processEvent(int type, int param)
    {
        // Only presses count; releases and other events leave keyState as it is.
        if ( type != Display.KEY_PRESSED_EVENT )
            return;
        if ( param == Display.KEY_UP )
            keyState |= 1;
        else if ( param == Display.KEY_DOWN )
            keyState |= 2;
        else if ( param == Display.KEY_SELECT )
            keyState |= 16;
        else if ( param == Display.KEY_5 )
            keyState |= 4096;
    }
    
    public synchronized void onResume()
    {
        // Replays the track recorded in music; -1 means nothing is replayed.
        if ( music >= 0 )
            playMusic( music );
        repaint = true;
    }
    
    private byte[] load(String name)
    {
        try
        {
            // Reads in 256-byte chunks until read returns 0 or -1.
            InputStream in = getClass().getResourceAsStream( name );
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[256];
            for ( int n = in.read( buffer ); n > 0; n = in.read( buffer ) )
                out.write( buffer, 0, n );
            in.close();
            return out.toByteArray();
        }
        catch ( IOException e )
        {
            // An I/O failure becomes an unchecked RuntimeException carrying only the message text.
            throw new RuntimeException( e.toString() );
        }
    }
    
    public int getMode()
    {
        return mode;
    }
    
    /**
     * Sets the mode directly, using the values listed on mode; frame()'s switch acts on the new
     * value from the next frame.
     */
    public void changeState(int state)
    {
        mode = state;
    }
    
    /**
     * Same as changeState.
     */
    public void switchScene(int state)
    {
        mode = state;
    }
    
    /**
     * The menus' own contents are not in this program: an open menu is a box naming it, closed by
     * the confirm key.
     */
    public void openMenu(int id)
    {
        menu = id;
        // State 1 makes paint draw the menu box and lets frame() close it on confirm.
        menuState = 1;
    }
    
    public int getMenuState()
    {
        return menuState;
    }
    
    public void clearKeys()
    {
        keyState = 0;
    }
    
    public int getSetting(int i)
    {
        return settings[i];
    }
    
    public void setParam(int i, int value)
    {
        settings[i] = value;
    }
    
    /**
     * Same as setParam.
     */
    public void setToggle(int i, int value)
    {
        setParam( i, value );
    }
    
    public void restoreDefaults()
    {
        System.arraycopy( DEFAULT_SETTINGS, 0, settings, 0, 4 );
    }
    
    public void playMusic(int m)
    {
        // The volume is taken from settings[0] before each start, so a changed volume applies from
        // the next track.
        musicPlayer.setAttribute( AudioPresenter.ATTR_VOLUME, settings[0] );
        play( musicPlayer, "bgm" + m );
        // Recorded after play(), so onResume and isMusicPlaying know the track.
        music = m;
    }
    
    public void stopMusic()
    {
        // stop() is only called when a track is recorded.
        if ( music >= 0 )
            musicPlayer.stop();
        music = -1;
    }
    
    public boolean isMusicPlaying(int m)
    {
        return ( music == m );
    }
    
    public void playSound(int n)
    {
        play( soundPlayer, "se" + n );
    }
    
    private void play(AudioPresenter player, String name)
    {
        MediaSound sound = MediaManager.getSound( "resource:///" + name + ".mld" );
        sound.use();
        player.setSound( sound );
        player.play();
    }
    
    public boolean isAudioEnabled()
    {
        return ( settings[0] > 0 );
    }
    
    public void silence()
    {
        // Only the music presenter is muted, and music stays recorded, so onResume replays the
        // track at the settings[0] volume.
        musicPlayer.setAttribute( AudioPresenter.ATTR_VOLUME, 0 );
    }
    
    public void setMember(int slot, int id)
    {
        party[slot] = id;
    }
    
    public int getMember(int slot)
    {
        return party[slot];
    }
    
    public void setMemberParam(int id, int param, int value)
    {
        // id picks the character, and param (0..20) picks its value.
        memberParams[id][param] = value;
    }
    
    public int getMemberParam(int id, int param)
    {
        return memberParams[id][param];
    }
    
    /**
     * Makes character c (0..3) the lead; its sprites start at c * 14. Any other value, such as an
     * empty slot's 255, leaves the lead as it is.
     */
    public void selectLead(int c)
    {
        if ( c >= 0 && c <= 3 )
            playerSprite = c * 14;
        repaint = true;
    }
    
    public void scrollTo(int x, int y)
    {
        cameraX = x;
        cameraY = y;
    }
    
    public void setFocus(int value)
    {
        // 65535 frees the camera for scrollTo; any other value makes frame() centre it on the
        // player.
        focus = value;
    }
    
    public void resetView()
    {
        // 0 makes the camera follow the player again.
        focus = 0;
        repaint = true;
    }
    
    public void clearScreen()
    {
        windowOpen = false;
        windowFrame = 0;
        image = -1;
        overlay = -1;
        statusShown = false;
        // Hides the window, its opening step, the picture, the overlay and the status bar in one
        // go.
        repaint = true;
    }
    
    public void refreshScreen()
    {
        repaint = true;
        // Both flags make the next frame repaint.
        spritesDirty = true;
    }
    
    public void beginPaletteChange()
    {
        paletteChanging = true;
    }
    
    public void endPaletteChange()
    {
        paletteChanging = false;
        // Lowering the flag and requesting a repaint draws any change that was held back.
        repaint = true;
    }
    
    /**
     * There are no palettes: palette n is the grey of level n.
     */
    public void loadPalette(int n)
    {
        // Only the low eight bits count, so 259 gives the same grey as 3, (3, 3, 3).
        background = Graphics.getColorOfRGB( n & 255, n & 255, n & 255 );
    }
    
    public void blendPalette(int r, int g)
    {
        // Blue is always 0; blendPalette(16, 32) gives (16, 32, 0).
        background = Graphics.getColorOfRGB( r & 255, g & 255, 0 );
    }
    
    public void resetEffect()
    {
        // effectType 0 stops both the point and the letterbox, and zeroing effectTargets[4] resets
        // the point's step count.
        effectType = 0;
        for ( int i = 0; i < 4; i++ )
            effectParams[i] = 0;
        for ( int i = 0; i < 5; i++ )
            effectTargets[i] = 0;
        repaint = true;
    }
    
    public void beginFade(int type)
    {
        // Only paint reads it, to choose which side of a fading actor shrinks.
        fadeType = type;
    }
    
    public void finishFade()
    {
        fadeType = 0;
    }
    
    /**
     * There is no art: every frame is a blank 16 x 16 placeholder.
     */
    public int getSpriteWidth(int frame)
    {
        return 16;
    }
    
    public int getSpriteHeight(int frame)
    {
        return 16;
    }
    
    /**
     * 1 when one of the map objects 0..n-1 lies within 16 pixels of (x, y) on both axes.
     */
    public int checkCollision(int x, int y, int n)
    {
        // Tests the first n map objects. The distance must be under 16 on both axes, so (40, 40)
        // hits an object at (50, 30) but not one at (56, 40).
        for ( int i = 0; i < n; i++ )
        {
            if ( Math.abs( script.rects[i][0] - x ) < 16 && Math.abs( script.rects[i][1] - y ) < 16 )
                return 1;
        }
        return 0;
    }
    
    /**
     * Both bounds are included.
     */
    public int random(int low, int high)
    {
        // The bound is high - low + 1: random(1, 6) draws nextInt(6), which gives 0..5, and
        // returns 1..6. A high below low gives a bound of 0 or less, which nextInt rejects with
        // IllegalArgumentException.
        return low + generator.nextInt( high - low + 1 );
    }
    
    /**
     * A negative n hides the picture.
     */
    public void showImage(int n)
    {
        image = n;
        repaint = true;
    }
    
    public void showOverlay(int n)
    {
        overlay = n;
        repaint = true;
    }
    
    /**
     * Shows the party's four slots in a bar until clearScreen.
     */
    public void showStatus()
    {
        statusShown = true;
        repaint = true;
    }
    
    public void paint(Graphics g)
    {
        // Later drawing covers earlier drawing, in this order: background, map objects, actors by
        // level, player, point, particles, letterbox, picture, overlay, window or text, menu,
        // status bar.
        ScriptInterpreter s = script;
        int width = getWidth();
        int height = getHeight();
        // World to screen: add the layer offset and subtract the camera.
        int dx = layerOffsetX - cameraX;
        int dy = layerOffsetY - cameraY;
        
        g.setColor( background );
        g.fillRect( 0, 0, width, height );
        
        if ( layerMode != 2 )
        {
            for ( int i = 0; i < s.listCount; i++ )
                box( g, s.rects[i][0] + dx, s.rects[i][1] + dy, 16, 16, "" + s.spans[i][0] );
            for ( int i = 0; i < s.zoneCount; i++ )
            {
                // 255 marks a zone with no value, and such a zone is not drawn.
                if ( s.zoneValues[i] != 255 )
                    box( g, s.zones[i][0] + dx, s.zones[i][1] + dy, 16, 16, "" + s.zoneValues[i] );
            }
            for ( int i = 0; i < s.tickCount; i++ )
                box( g, s.tickRanges[i][0] + dx, s.tickRanges[i][1] + dy, 16, 16, "" + s.tickValues[i] );
        }
        
        // Actors in order of level; a fading one is clipped to ranges[v][1] pixels
        int[] order = new int[s.actorCount];
        for ( int i = 0; i < s.actorCount; i++ )
        {
            int j = i;
            // An insertion sort that only moves past strictly higher levels, so actors of equal
            // level keep index order and lower levels are drawn first, under higher ones.
            for ( ; j > 0 && s.levels[order[j - 1]] > s.levels[i]; j-- )
                order[j] = order[j - 1];
            order[j] = i;
        }
        for ( int k = 0; k < s.actorCount; k++ )
        {
            int v = order[k];
            // Disabled actors and those with target 255 are not drawn.
            if ( !s.enabled[v] || s.targets[v] == 255 )
                continue;
            int x = s.currentValues[v][0] + dx;
            int y = s.currentValues[v][1] + dy;
            int w = 16;
            int h = 16;
            // Bit 65536 marks a fading actor; the label drops it and keeps the low 16 bits.
            if ( ( s.targets[v] & 65536 ) != 0 )
            {
                if ( fadeType >= 6 )
                    h = s.ranges[v][1];
                else
                    w = s.ranges[v][1];
            }
            box( g, x, y, w, h, "" + ( s.targets[v] & 0xffff ) );
            if ( s.marks[v] != 0 )
                g.drawString( "!", x + 6, y - 2 );
        }
        
        if ( layerMode == 0 )
            box( g, playerX + dx, playerY + dy, 16, 16, "" + ( playerSprite + playerFrame ) );
        
        g.setColor( WHITE );
        if ( effectType == 1 )
            g.fillRect( effectParams[2] - 2, effectParams[3] - 2, 4, 4 );
        for ( int i = 0; particleMode == 1 && i < 10; i++ )
            g.fillRect( particlePositions[i][0], particlePositions[i][1], 2, 2 );
        // With effectParams 20 and 200 on a 240-pixel screen, the top bar covers rows 0..19 and
        // the bottom bar rows 200..239.
        if ( effectType == 2 )
        {
            g.setColor( BLACK );
            g.fillRect( 0, 0, width, effectParams[0] );
            g.fillRect( 0, effectParams[1], width, height - effectParams[1] );
        }
        if ( image >= 0 )
            box( g, 40, 40, 160, 100, "picture " + image );
        if ( overlay >= 0 )
            box( g, 60, 60, 120, 60, "overlay " + overlay );
        
        if ( windowOpen )
        {
            int top = s.windowY;
            // windowFrame 3 opens 76 * 3 / 5 = 45 pixels; 5 gives the full 76.
            int opened = 76 * windowFrame / 5;
            g.setColor( WINDOW );
            g.fillRect( 0, top, width, opened );
            box( g, 0, top, width, opened, "" );
            if ( windowFrame >= 5 )
            {
                int x = 4;
                // 255 means no face; with a face, the text moves right to x 48 to clear its
                // 40-pixel box.
                if ( s.face != 255 )
                {
                    box( g, 4, top + 20, 40, 40, "" + s.face );
                    x = 48;
                }
                g.drawString( s.label, 4, top + 14 );
                if ( s.windowMark >= 0 )
                    box( g, width - 24, top + 2, 20, 16, "" + s.windowMark );
                // The gauge bar is 2 pixels wide per unit.
                g.fillRect( width - 76, top + 6, s.gauge * 2, 6 );
                int first = Math.max( 0, s.entryCount - 3 );
                for ( int i = first; i < s.entryCount; i++ )
                    g.drawString( line( i ), x + 10, top + 32 + ( i - first ) * 16 );
                if ( s.isQuestionOp() )
                    g.drawString( ">", x, top + 32 + ( s.entryCount - 2 + menuCursor[0] - first ) * 16 );
                if ( s.isPromptOp() || s.isClearPromptOp() )
                    g.drawString( "v", width - 12, top + 72 );
            }
        }
        else
        {
            // Without the window, each line sits at the x in entryValues and 16 pixels below the
            // one before.
            for ( int i = 0; i < s.entryCount; i++ )
                g.drawString( line( i ), s.entryValues[i], 20 + i * 16 );
        }
        
        if ( menuState == 1 )
            box( g, 60, 80, 120, 60, "menu " + menu );
        // 60 pixels per slot across the top, with "-" for an empty slot's 255.
        for ( int i = 0; statusShown && i < 4; i++ )
            box( g, i * 60, 0, 60, 16, ( party[i] == 255 ) ? "-" : "" + party[i] );
    }
    
    /**
     * Text line i; the newest shows only its revealed characters while its opcode is unfinished.
     */
    private String line(int i)
    {
        String text = script.textLines[i];
        // Math.min keeps a count past the end from throwing: with counters[2] at 3, "Hello." shows
        // "Hel".
        if ( i == script.entryCount - 1 && !script.running &&
            ( script.isTextOp() || script.isNarrationOp() ) )
            text = text.substring( 0, Math.min( script.counters[2], text.length() ) );
        return text;
    }
    
    /**
     * A placeholder: a white frame with a label.
     */
    private void box(Graphics g, int x, int y, int w, int h, String label)
    {
        g.setColor( WHITE );
        // w - 1 and h - 1 make the frame cover exactly w by h pixels; the label's baseline sits 3
        // pixels above the bottom.
        g.drawRect( x, y, w - 1, h - 1 );
        g.drawString( label, x + 2, y + h - 3 );
    }
}
