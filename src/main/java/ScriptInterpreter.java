/**
 * Interpreter for the event script bytecode.
 */
public class ScriptInterpreter
{
    /**
     * Static, so every interpreter shares one host, and each constructor call replaces it. All
     * opcode handlers read and write host state through it, so it must be set before run or any
     * read method is used.
     */
    public static ApplicationRunner host = null;
    /**
     * Bytecode buffer read in place of code whenever host.getMode() returns 7. readByte, readShort
     * and peekByte make this choice on every access, so a mode change switches buffers between two
     * reads.
     */
    public byte[] altCode = null;
    /**
     * Offset of the next byte in the selected buffer. readByte and readShort advance it; jumps,
     * callOp, returnOp and questionOp overwrite it.
     */
    public int pc;
    /**
     * Single return address for callOp and returnOp. A call made from inside a called routine
     * overwrites it, so only one level of return is kept.
     */
    public int savedPc;
    /**
     * 65535 means no resume point. emitCommand stores the offset after its operand here, and
     * resetState starts from it once and then puts 65535 back.
     */
    public int resumePc;
    /**
     * False while a multi-frame opcode is in progress. run then skips fetching and dispatches the
     * same opcode again on each call until the handler sets this back to true.
     */
    public boolean running;
    public boolean dirty;
    /**
     * Set only by haltOp; isRunning reports its negation.
     */
    public boolean halted;
    /**
     * The opcode being executed. It survives between run calls so a paused handler is re-entered,
     * and several handlers branch on it to tell paired opcodes apart.
     */
    public int opcode;
    public int phase;
    /**
     * Eight scratch values for the opcode in progress. counters[0] is its step number, 0 meaning
     * not started, and the others hold operands and timers. Handlers call resetCounters when they
     * finish so the next opcode starts at step 0.
     */
    public int[] counters;
    /**
     * Up to 24 decoded text lines; entryCount is the slot the next line goes into.
     */
    public String[] textLines;
    public String label;
    public int entryCount;
    /**
     * One entry per open conditional block, true once a branch of that block has been taken. depth
     * indexes the innermost one, so at most five blocks can be open.
     */
    public boolean[] conditionStack;
    public boolean[] flagsSet;
    public byte depth;
    public byte lastValue;
    /**
     * Set when a confirm key or setting 2 is seen at a text opcode. While true, text handlers skip
     * the per-frame reveal and run keeps executing in the same call; the wait opcodes clear it.
     */
    public boolean pending;
    /**
     * Set by setInputMask and reset to 65535 by resetState.
     */
    public int waitFlags;
    /**
     * 80 script flags tested by evalCondition and the wait opcodes. Indices come straight from
     * signed operand bytes, so only 0 to 79 are usable.
     */
    public int[] flags;
    /**
     * Face shown with the text window, 255 meaning none; setFace maps the operand byte -1 to 255.
     */
    public int face;
    public byte[] code = null;
    /**
     * Value read by readNarration for each text line, stored at the same index as the line in
     * textLines.
     */
    public int[] entryValues;
    public int gauge;
    public int windowMark;
    public int delay;
    public int windowY;
    /**
     * Raw bytes of the string being decoded. It holds 60 bytes, so a longer string throws
     * ArrayIndexOutOfBoundsException.
     */
    public byte[] textBuffer;
    /**
     * Rect list shared by addPerson and addRegion, up to 48 entries counted by listCount. Both
     * corners of a new entry start at the same point.
     */
    public int[][] rects;
    public int[][] spans;
    public int[] heights;
    public int[] widths;
    public int listCount;
    /**
     * Row of the rect list that setObjectFrames writes.
     */
    public int curSlot;
    public int[][] borders;
    /**
     * Per-actor position in pixels, [0] x and [1] y, for up to 64 actors indexed like the other
     * actor arrays.
     */
    public int[][] currentValues;
    /**
     * Per-actor sprite frame, 255 meaning no sprite. Negative operands are stored as unsigned
     * 16-bit numbers, so the 0x8000 bit can be set, and fade adds the 65536 bit while it runs.
     */
    public int[] targets;
    public int[] speeds;
    public int[] marks;
    public int[] levelFlags;
    public int[][] extras;
    public int[] levels;
    public boolean[] enabled;
    /**
     * Per-actor scratch for the movement and effect opcodes. A first value of 0xffff means no
     * motion is in progress, so the next such opcode reads its operands; resetRange returns the
     * row to that state when the motion ends.
     */
    public int[][] ranges;
    public int actorCount;
    /**
     * Actor row that the movement, frame and fade opcodes act on. It starts at 255, outside the
     * 64-row actor arrays, so it has to hold an index below 64 before any of those opcodes run.
     */
    public int layerIndex;
    public int[][] zones;
    public int[] zoneTypes;
    public int[] zoneParams;
    public int[] zoneValues;
    public int zoneCount;
    /**
     * Zone row that setZoneValue writes.
     */
    public int zoneIndex;
    public int[] zoneFlags;
    public int[][] tickRanges;
    public int[] tickValues;
    public int tickCount;
    /**
     * Set by opcode 113 and cleared only by the constructor.
     */
    public boolean hasStarted;
    
    protected ScriptInterpreter ( ApplicationRunner app )
    {
        host = app;
        
        // Initialize all fields
        flags = new int[80];
        // Called after the array exists, since clearFlags indexes it directly.
        clearFlags();
        
        counters = new int[8];
        resetCounters();
        
        face = 255;
        
        textBuffer = new byte[60];
        textLines = new String[24];
        entryValues = new int[24];
        entryCount = 0;
        
        conditionStack = new boolean[5];
        flagsSet = new boolean[5];
        // -1 means no conditional block is open.
        depth = -1;
        lastValue = -1;
        for ( int i = 0; i < 5; i++ )
            conditionStack[i] = false;
        
        pending = false;
        // 65535 is the no-resume marker that resetState tests.
        resumePc = 65535;
        
        rects = new int[48][4];
        spans = new int[48][2];
        heights = new int[48];
        widths = new int[48];
        borders = new int[48][4];
        
        listCount = 0;
        
        zones = new int[28][2];
        zoneTypes = new int[28];
        zoneParams = new int[28];
        zoneValues = new int[28];
        zoneFlags = new int[28];
        zoneCount = 0;
        
        currentValues = new int[64][2];
        ranges = new int[64][4];
        targets = new int[64];
        speeds = new int[64];
        marks = new int[64];
        levelFlags = new int[64];
        extras = new int[64][4];
        enabled = new boolean[64];
        levels = new int[64];
        actorCount = 0;
        
        layerIndex = 255;
        
        tickRanges = new int[69][2];
        tickValues = new int[69];
        tickCount = 0;
        
        hasStarted = false;
    }
    
    public void clearFlags()
    {
        for ( int i = 0; i < 80; i++ )
            flags[i] = 0;
    }
    
    public void resetCounters()
    {
        // Putting counters[0] back to 0 returns the current opcode to its first step.
        for ( int i = 0; i < 8; i++ )
            counters[i] = 0;
    }
    
    public void resetRange() {
        // Returns the selected actor's scratch row to the idle state, so the next movement opcode
        // on this actor reads fresh operands instead of continuing an old motion.
        for (int i = 0; i < 4; ++i)
            ranges[layerIndex][i] = 0xff_ff;
    }
    
    public byte readByte()
    {
        // Mode 7 selects altCode and every other mode reads code; pc advances by one either way.
        byte value = ( host.getMode() == 7 ) ? altCode[pc] : code[pc];
        pc++;
        return value;
    }
    
    public short readShort()
    {
        // Reads two bytes at pc and moves pc past both. The value is signed, so operands of 0x8000
        // and above come back negative, which is why several handlers convert them back to
        // unsigned.
        short value = ( host.getMode() == 7 ) ? ApplicationRunner.readShort(altCode, pc) :
            ApplicationRunner.readShort(code, pc);
        pc += 2;
        return value;
    }
    
    public byte peekByte(int offset)
    {
        // Reads at an absolute offset without moving pc; the string readers use it to follow a
        // string pointer while pc stays after the operand.
        return ( host.getMode() == 7 ) ? altCode[offset] : code[offset];
    }
    
    public void addPerson(int x, int y, int scale, int height, int width)
    {
        // The rect list holds 48 entries; further calls are ignored without changing anything.
        if (listCount >= 48)
            return;
        
        rects[listCount][0] = rects[listCount][2] = x;
        rects[listCount][1] = rects[listCount][3] = y;
        spans[listCount][0] = spans[listCount][1] = scale;
        heights[listCount] = height;
        widths[listCount] = width;
        for (int i = 0; i < 4; ++i)
            borders[listCount][i] = 0xff_ff;
        // Only the first border value is set to 16; the other three keep the 0xffff unset value.
        borders[listCount][0] = 16;
        // Shift right until the position is free
        int offset = 0;
        // The host is asked about each candidate x together with the new entry's index, and each
        // nonzero answer moves one pixel right. For x = 40 with 40 and 41 occupied, the loop stops
        // at offset 2 and the entry is stored at 42.
        while (host.checkCollision(x + offset, y, listCount) != 0)
            ++offset;
        rects[listCount][0] = rects[listCount][2] = x + offset;
        ++listCount;
    }
    
    public void addRegion(int x, int y, int width, int height, int value)
    {
        if (listCount >= 48)
            return;
        
        rects[listCount][0] = rects[listCount][2] = x;
        rects[listCount][1] = rects[listCount][3] = y;
        // Here the spans hold width and height, where addPerson stores the scale in both.
        spans[listCount][0] = width;
        spans[listCount][1] = height;
        // heights is 0 and widths carries the value, unlike addPerson where both come from
        // operands.
        heights[listCount] = 0;
        widths[listCount] = value;
        for (int i = 0; i < 4; ++i)
            borders[listCount][i] = 0xff_ff;
        ++listCount;
    }
    
    /**
     * A new actor starts enabled, with no target sprite (255) and with ranges and extras unset
     * (0xffff). Beyond 64 actors the call is ignored.
     */
    public void addActor(int x, int y, int attr)
    {
        if (actorCount >= 64)
            return;
        
        currentValues[actorCount][0] = x;
        currentValues[actorCount][1] = y;
        for (int i = 0; i < 4; ++i)
            ranges[actorCount][i] = 0xff_ff;
        targets[actorCount] = 255;
        speeds[actorCount] = attr;
        marks[actorCount] = 0;
        levelFlags[actorCount] = 255;
        enabled[actorCount] = true;
        levels[actorCount] = 0;
        for (int i = 0; i < 4; ++i)
            extras[actorCount][i] = 0xff_ff;
        ++actorCount;
    }
    
    public void addZone(int x, int y, int type, int low, int high)
    {
        if (zoneCount >= 28)
            return;
        
        zones[zoneCount][0] = x;
        zones[zoneCount][1] = y;
        // The stored order differs from the parameter order: type goes to zoneValues, low to
        // zoneParams and high to zoneTypes.
        zoneValues[zoneCount] = type;
        zoneParams[zoneCount] = low;
        zoneTypes[zoneCount] = high;
        // 255 is the default flag; addZoneWithFlag overwrites it right after adding.
        zoneFlags[zoneCount] = 255;
        ++zoneCount;
    }
    
    public void addTick(int position, int offset, int value)
    {
        // The tick table holds 69 entries; extra calls are dropped.
        if (tickCount >= 69)
            return;
        
        tickRanges[tickCount][0] = position;
        tickRanges[tickCount][1] = offset;
        tickValues[tickCount] = value;
        ++tickCount;
    }
    
    public boolean isQuestionOp()
    {
        // 0x3b is 59, the opcode run sends to questionOp.
        return ( opcode == 0x3b );
    }
    
    public boolean isSkipOp()
    {
        // True for opcodes 21, 31, 34, 36, 95, 102, 104 and 105, and for text opcode 4 only before
        // its record has been read, while counters[0] is still 0.
        return ( opcode == 0x15 || opcode == 0x1f || opcode == 0x22 ||
            opcode == 0x24 || opcode == 0x5f || opcode == 0x66 ||
            opcode == 0x68 || opcode == 0x69 ||
            ( opcode == 4 && counters[0] == 0 ) );
    }
    
    public boolean isJumpOp()
    {
        // The middle test is true for any opcode other than 0x1a and 7. So the whole expression is
        // false only when the opcode is 0x1a or 7 and counters[0] is nonzero, that is, while a
        // narration line is in progress.
        return ( opcode == 0x15 || opcode == 0x1b ||
            ( opcode != 0x1a && opcode != 7 ) ||
            counters[0] == 0 );
    }
    
    public boolean isPromptOp()
    {
        // For 0x5f, counters[0] of 2 or more means waitFlag has seen its flag and is waiting for
        // the key or closing the window.
        return ( opcode == 0x15 || opcode == 0x1f ||
            ( opcode == 0x5f && counters[0] >= 2 ) );
    }
    
    public boolean isClearPromptOp()
    {
        // 0x54 is 84, the opcode run sends to resetEntries.
        return ( opcode == 0x54 );
    }
    
    public boolean isTextOp()
    {
        return ( opcode == 4 );
    }
    
    public boolean isNarrationOp()
    {
        // 0x1a is 26, which run also sends to readNarration.
        return ( opcode == 0x1a || opcode == 7 );
    }
    
    public String mapCharset(String s)
    {
        // Replaces the three Roman numeral characters with the private-use code points U+E6E2 to
        // U+E6E4. Every text line goes through this after decoding.
        return s.replace( 'Ⅰ', '\ue6e2' ).replace( 'Ⅱ', '\ue6e3' )
            .replace( 'Ⅲ', '\ue6e4' );
    }
    
    /**
     * Clears actors, zones and ticks; resetState clears the rect list separately.
     */
    public void resetTables()
    {
        // enabled, levelFlags and zoneValues are not cleared here; addActor and addZone set them
        // when a row is reused.
        actorCount = 0;
        
        for ( int i = 0; i < 64; i++ )
        {
            for ( int j = 0; j < 2; j++ )
                currentValues[i][j] = 0;
            for ( int j = 0; j < 4; j++ )
                ranges[i][j] = 0xffff;
            
            targets[i] = 255;
            speeds[i] = 0;
            marks[i] = 0;
            levels[i] = 0;
            
            for ( int j = 0; j < 4; j++ )
                extras[i][j] = 0xffff;
        }
        
        zoneCount = 0;
        
        for ( int i = 0; i < 28; i++ )
        {
            for ( int j = 0; j < 2; j++ )
                zones[i][j] = 0;
            zoneTypes[i] = 0;
            zoneParams[i] = 0;
            zoneFlags[i] = 255;
        }
        
        tickCount = 0;
        
        for ( int i = 0; i < 69; i++ )
        {
            for ( int j = 0; j < 2; j++ )
                tickRanges[i][j] = 0;
            tickValues[i] = 0;
        }
    }
    
    public void resetState()
    {
        // A resume point left by emitCommand is used once. Then 65535 is restored, so a later
        // reset starts from offset 0.
        if ( resumePc != 65535 )
            pc = resumePc;
        else
            pc = 0;
        resumePc = 65535;
        running = true;
        halted = false;
        savedPc = 0;
        waitFlags = 65535;
        resetCounters();
        
        for ( int i = 0; i < 24; i++ )
            textLines[i] = "";
        entryCount = 0;
        depth = -1;
        for ( int i = 0; i < 5; i++ )
            conditionStack[i] = false;
        
        // Border rows are not cleared here; addPerson and addRegion write all four values when an
        // entry is reused.
        listCount = 0;
        
        for ( int i = 0; i < 48; i++ )
        {
            for ( int j = 0; j < 4; j++ )
                rects[i][j] = 0;
            spans[i][0] = 0;
            spans[i][1] = 0;
            heights[i] = 0;
            widths[i] = 0;
        }
        
        resetTables();
        
        // 0xa4 is 164, the same ceiling setWindowY clamps to.
        delay = 0x45;
        windowMark = -1;
        windowY = 0xa4;
        label = "";
        
        // Only flags 48 to 79 are cleared; flags 0 to 47 survive a reset.
        for ( int i = 48; i < 80; i++ )
            flags[i] = 0;
    }
    
    public void restart(int startPc)
    {
        // Unlike resetState, restart keeps the actor, zone, tick and rect tables, the flags,
        // entryValues and resumePc.
        pc = startPc;
        running = true;
        halted = false;
        savedPc = 0;
        // windowY becomes 0 when playerY - cameraY is at least 160, and 164 otherwise.
        if ( host.playerY - host.cameraY >= 160 )
            windowY = 0;
        else
            windowY = 164;
        resetCounters();
        
        for ( int i = 0; i < 24; i++ )
            textLines[i] = "";
        entryCount = 0;
        depth = -1;
        for ( int i = 0; i < 5; i++ )
            conditionStack[i] = false;
        label = "";
    }
    
    public void seek(int newPc)
    {
        // Only the position and the conditional blocks change. Counters, savedPc and the running
        // state stay as they are, so seeking during a paused opcode re-enters that opcode at its
        // current step.
        pc = newPc;
        depth = -1;
        for ( int i = 0; i < 5; i++ )
            conditionStack[i] = false;
    }
    
    public boolean isRunning()
    {
        // True until haltOp runs; restart and resetState clear the halt.
        return !halted;
    }
    
    public void run()
    {
        // One call runs opcodes until a handler sets keepRunning to false. Handlers that finish at
        // once leave it true, so a series of instant opcodes executes in a single call, while
        // timed and waiting handlers end the call on every step.
        boolean keepRunning = true;
        
        do {
            // When running is false, the previous opcode is dispatched again without a fetch; this
            // is how a paused handler gets its next step.
            if (running)
                opcode = readByte();
            
            switch (opcode) {
                case 0:
                    addPersonOp();
                    break;
                case 1:
                    addActorOp();
                    break;
                case 2:
                    haltOp();
                    keepRunning = false;
                    break;
                case 3:
                    openMenuOp();
                    // Continues in the same call only after the menu has closed and the handler
                    // has set running back to true.
                    keepRunning = running;
                    break;
                case 4:
                    // ANDing with -4113, which is ~4112, clears exactly the key bits just tested,
                    // so the same press does not also act on the following text.
                    if ((host.keyState & 4112) != 0 || host.getSetting(2) == 1) {
                        host.keyState &= -4113;
                        pending = true;
                    }
                    readTextRecord();
                    // With pending set, the loop re-enters readTextRecord in this same call and
                    // steps it through to the end; otherwise the reveal runs one step per call.
                    keepRunning = pending;
                    break;
                case 5:
                    enableFlag();
                    break;
                case 6:
                    disableFlag();
                    break;
                case 7:
                    if ((host.keyState & 4112) != 0 || host.getSetting(2) == 1) {
                        host.keyState &= -4113;
                        pending = true;
                    }
                    readNarration();
                    keepRunning = pending;
                    break;
                case 11:
                    ifOp();
                    break;
                case 12:
                    ifElseOp();
                    break;
                case 13:
                    elseOp();
                    break;
                case 14:
                    endOp();
                    break;
                case 15:
                    emitCommand();
                    keepRunning = false;
                    break;
                case 16:
                    runSceneOp();
                    keepRunning = false;
                    break;
                case 17:
                    jumpAbsolute();
                    break;
                case 18:
                    callOp();
                    break;
                case 19:
                    returnOp();
                    break;
                case 20:
                    readLabel();
                    break;
                case 21:
                    waitKeyNewPage();
                    // Clearing pending makes the next text record reveal normally instead of
                    // appearing whole.
                    pending = false;
                    keepRunning = false;
                    break;
                case 23:
                    setMark();
                    break;
                case 24:
                    setGauge();
                    break;
                case 25:
                    incGauge();
                    break;
                case 26:
                    // Opcodes 26 and 27 differ only inside readNarration, where 27 skips the
                    // character reveal.
                    readNarration();
                    keepRunning = false;
                    break;
                case 27:
                    readNarration();
                    keepRunning = false;
                    break;
                case 28:
                    clearText();
                    pending = false;
                    // Stops after this call unless clearText finished, in which case the next
                    // opcode runs at once.
                    keepRunning = running;
                    break;
                case 29:
                    waitFrames();
                    keepRunning = false;
                    break;
                case 30:
                    setDelay();
                    break;
                case 31:
                    waitKeyCloseWindow();
                    pending = false;
                    keepRunning = false;
                    break;
                case 32:
                    setFace();
                    break;
                case 33:
                    setWindowY();
                    break;
                case 0x22:
                case 0x66:
                    // 0x22 is 34 and 0x66 is 102; timedWait branches on the opcode for its final
                    // step.
                    timedWait();
                    pending = false;
                    keepRunning = running;
                    break;
                case 35:
                    scrollToOp();
                    break;
                case 36:
                    readPopup();
                    keepRunning = false;
                    break;
                case 37:
                    moveGaugeTo();
                    keepRunning = false;
                    break;
                case 38:
                    // Opcode 38 reads no operand and only ends the call.
                    keepRunning = false;
                    break;
                case 39:
                    setFrame();
                    break;
                case 40:
                    animateX();
                    keepRunning = false;
                    break;
                case 41:
                    animateY();
                    keepRunning = false;
                    break;
                case 42:
                    // addActorHereOp finishes at once; running is forced true so the next opcode
                    // is fetched.
                    addActorHereOp();
                    keepRunning = true;
                    running = true;
                    break;
                case 43:
                    markOp();
                    keepRunning = false;
                    break;
                case 44:
                    animateWait();
                    keepRunning = false;
                    break;
                case 45:
                    // Opcode 45 reads no operand and parks the script. Each later call dispatches
                    // 45 again without fetching, until restart or resetState sets running back to
                    // true.
                    running = false;
                    keepRunning = false;
                    break;
                case 46:
                    walkX();
                    keepRunning = false;
                    break;
                case 47:
                    walkY();
                    keepRunning = false;
                    break;
                case 48:
                    placePlayer();
                    break;
                case 49:
                    panX();
                    keepRunning = false;
                    break;
                case 50:
                    panY();
                    keepRunning = false;
                    break;
                case 51:
                    setIdleFrames();
                    break;
                case 52:
                    loadMap();
                    keepRunning = false;
                    break;
                case 53:
                    addActorAtOp();
                    break;
                case 54:
                    walkToX();
                    keepRunning = false;
                    break;
                case 55:
                    walkToY();
                    keepRunning = false;
                    break;
                case 56:
                    placePlayerAt();
                    break;
                case 57:
                    resetAll();
                    break;
                case 58:
                    addRegionOp();
                    break;
                case 59:
                    questionOp();
                    keepRunning = false;
                    break;
                case 60:
                    showStatusOp();
                    break;
                case 61:
                    setPlayerFrame();
                    break;
                case 62:
                    addZoneOp();
                    break;
                case 63:
                    setLevel();
                    break;
                case 64:
                    loadPaletteOp();
                    break;
                case 65:
                    refresh();
                    break;
                case 66:
                    selectLeadOp();
                    break;
                case 67:
                    addMemberOp();
                    break;
                case 68:
                    enableSetting();
                    break;
                case 69:
                    setZoneValue();
                    break;
                case 70:
                    addZoneOp2();
                    break;
                case 71:
                    setLayerMode2();
                    keepRunning = false;
                    break;
                case 72:
                    setPath();
                    keepRunning = false;
                    break;
                case 73:
                    fade();
                    keepRunning = false;
                    break;
                case 74:
                    setPalette();
                    break;
                case 75:
                    glide();
                    keepRunning = false;
                    break;
                case 76:
                    freeCamera();
                    break;
                case 77:
                    resetViewOp();
                    break;
                case 78:
                    letterboxOn();
                    break;
                case 79:
                    letterboxOff();
                    break;
                case 80:
                    setLayer();
                    break;
                case 81:
                    resetLayer();
                    break;
                case 82:
                    setInputMask();
                    break;
                case 83:
                    clearParty();
                    break;
                case 84:
                    resetEntries();
                    pending = false;
                    keepRunning = false;
                    break;
                case 85:
                    setObjectFrames();
                    break;
                case 86:
                    animateTo();
                    keepRunning = false;
                    break;
                case 87:
                    animateToY();
                    keepRunning = false;
                    break;
                case 88:
                    playSoundOp();
                    break;
                case 89:
                    playMusicOp();
                    break;
                case 90:
                    stopMusicOp();
                    break;
                case 91:
                    clearKeysOp();
                    break;
                case 92:
                    restoreDefaultsOp();
                    break;
                case 93:
                    saveParty();
                    break;
                case 94:
                    restoreParty();
                    break;
                case 95:
                    waitFlag();
                    pending = false;
                    keepRunning = running;
                    break;
                case 96:
                case 112:
                    showPicture();
                    break;
                case 99:
                    addTickOp();
                    break;
                case 100:
                    addZoneWithFlag();
                    break;
                case 103:
                    placeParticles();
                    break;
                case 104:
                case 105:
                    waitFlag2();
                    pending = false;
                    keepRunning = running;
                    break;
                case 108:
                    host.autoAdvance = true;
                    break;
                case 109:
                    host.autoAdvance = false;
                    break;
                case 110:
                    panLayerX();
                    keepRunning = false;
                    break;
                case 111:
                    panLayerY();
                    keepRunning = false;
                    break;
                case 113:
                    hasStarted = true;
                    break;
                case 119:
                    addZoneOp3();
                    break;
                case 120:
                    setFrameFromLead();
                    break;
                // Unknown opcodes read no operands, so the bytes after them are fetched as
                // opcodes.
                default:
                    break;
            }
        } while (keepRunning);
    }
    
    private void addPersonOp() {
        // Operand bytes are signed tile coordinates: tile 3 gives x = 8 + 48 = 56 and y = 24 + 48
        // = 72. A byte of 128 or more turns negative.
        int x = 8 + readByte() * 16;
        int y = 24 + readByte() * 16;
        // Java evaluates arguments left to right, so the remaining operands are read in order:
        // scale short, height byte, width short.
        addPerson(x, y, readShort(), readByte(), readShort());
    }
    
    private void addActorOp() {
        // x tile, y tile and a short attribute, with no pixel offset, unlike addPersonOp.
        addActor(readByte() * 16, readByte() * 16, readShort());
    }
    
    private void haltOp() {
        // The operand byte is read and discarded so that pc moves past it.
        readByte();
        halted = true;
    }
    
    private void openMenuOp() {
        running = false;
        host.repaint = true;
        // Step 0 reads the action, opens the matching menu and chooses the step to wait in. Step 1
        // ends when getMenuState returns 0, and step 2 ends when it returns 3.
        if (counters[0] == 0) {
            byte action = readByte();
            switch (action) {
                case 0:
                    host.openMenu(0);
                    counters[0] = 1;
                    break;
                case 1:
                    host.openMenu(1);
                    counters[0] = 2;
                    break;
                case 2:
                    host.openMenu(2);
                    counters[0] = 2;
                    break;
                case 3:
                    host.openMenu(3);
                    counters[0] = 1;
                    break;
                case 4:
                    host.openMenu(4);
                    counters[0] = 2;
                    break;
                case 5:
                    host.openMenu(5);
                    counters[0] = 2;
                    break;
                case 6:
                    host.openMenu(6);
                    counters[0] = 1;
                    break;
                // Actions 7 and 8 leave counters[0] at 0, as does any action above 11, so if run
                // is called again the handler reads another action byte.
                case 7:
                    host.exitMode = 1;
                    host.clearScreen();
                    host.changeState(4);
                    break;
                case 8:
                    host.exitMode = 2;
                    host.setParam(0, 64);
                    host.clearScreen();
                    host.changeState(4);
                    break;
                case 9:
                    host.openMenu(7);
                    counters[0] = 2;
                    break;
                case 10:
                    host.openMenu(8);
                    counters[0] = 1;
                    break;
                case 11:
                    host.openMenu(9);
                    counters[0] = 2;
                    break;
            }
        } else if (counters[0] == 1) {
            if (host.getMenuState() == 0) {
                resetCounters();
                running = true;
            }
        } else if (counters[0] == 2) {
            if (host.getMenuState() == 3) {
                resetCounters();
                running = true;
            }
        }
    }
    
    private void readTextRecord() {
        // Step 0 decodes the whole string and stores it. Steps 1 and 2 then open the window and
        // reveal the text one character per call.
        if (counters[0] == 0) {
            for (int i = 0; i < 60; ++i)
                textBuffer[i] = 0;
            resetCounters();
            counters[2] = 0;
            // The operand is the offset of the string in the code buffer; pc stays after the
            // operand while peekByte walks the string.
            int offset = readShort();
            boolean hasNext = true;
            int len = 0;
            int total = 0;
            // Zero-terminated text; bytes outside 0..127 start a two-byte character
            do {
                byte tmp = peekByte(offset);
                ++offset;
                // Two zero bytes end the string, while a zero followed by a nonzero byte is kept
                // as a pair. total counts displayed characters: for the bytes 'A', 0x82, 0xA0, 0,
                // 0 the buffer gets three bytes and total is 2.
                if (tmp == 0) {
                    byte tmp1 = peekByte(offset);
                    ++offset;
                    if (tmp1 == 0) {
                        hasNext = false;
                    } else {
                        textBuffer[len] += tmp;
                        ++len;
                        ++total;
                        textBuffer[len] += tmp1;
                        ++len;
                        ++total;
                    }
                } else if (128 <= tmp || tmp <= -1) {
                    textBuffer[len] += tmp;
                    ++len;
                    byte tmp2 = peekByte(offset);
                    ++offset;
                    textBuffer[len] += tmp2;
                    ++len;
                    ++total;
                } else {
                    textBuffer[len] += tmp;
                    ++len;
                    ++total;
                }
            } while (hasNext);
            if (entryCount >= 23) {
                for (int i = 0; i < 22; ++i)
                    textLines[i] = textLines[i + 1];
                // new String decodes all 60 bytes with the platform default charset, so the unused
                // zero bytes become trailing U+0000 characters.
                textLines[entryCount] = new String(textBuffer);
                textLines[entryCount] = mapCharset(textLines[entryCount]);
                counters[3] = total;
            } else {
                textLines[entryCount] = new String(textBuffer);
                textLines[entryCount] = mapCharset(textLines[entryCount]);
                counters[3] = total;
                ++entryCount;
            }
            running = false;
            // A closed window is opened from frame 0 and grown in step 1; an already open window
            // goes straight to the reveal in step 2.
            if (!host.windowOpen) {
                host.windowOpen = true;
                host.windowFrame = 0;
                counters[0] = 1;
            } else
                counters[0] = 2;
            // Under this combination of map and flags, the reveal starts four characters in.
            if (host.nextMap == 0 && flags[0] != 1 && flags[69] == 1 && flags[70] != 1)
                counters[2] = 4;
            host.repaint = true;
        } else if (counters[0] == 1) {
            // windowFrame grows by one per call; after five calls the handler moves to step 2.
            ++host.windowFrame;
            if (host.windowFrame >= 5)
                ++counters[0];
            host.repaint = true;
        } else if (counters[0] == 2) {
            // pending shows the rest at once. Otherwise counters[2] grows by one per call until it
            // reaches the character total, so a 10-character line takes 10 calls, or 6 when the
            // reveal started at 4.
            if (pending) {
                resetCounters();
                running = true;
                host.repaint = true;
            } else {
                host.repaint = true;
                ++counters[2];
                if (counters[2] >= counters[3]) {
                    resetCounters();
                    running = true;
                }
            }
        }
    }
    
    private void enableFlag() {
        byte tmp = readByte();
        // The index is a signed byte, so operands from 80 to 127, and any byte of 128 or more,
        // throw ArrayIndexOutOfBoundsException.
        flags[tmp] = 1;
    }
    
    private void disableFlag() {
        byte tmp = readByte();
        flags[tmp] = 0;
    }
    
    /**
     * Always consumes eight bytes, four single-byte fields and two jump targets, whatever the
     * outcome, so pc ends after the operands. out[0] is the target used when the test fails, and
     * out[1] is the one ifElseOp uses when an earlier branch was taken.
     */
    private boolean evalCondition(int[] out) {
        byte type = readByte();
        byte param = readByte();
        byte test = readByte();
        byte expected = readByte();
        out[0] = readShort();
        out[1] = readShort();
        boolean result = false;
        if (type == 0) {
            // i is 1 when expected is 0, and 0 otherwise; test 0 checks the flag for equality with
            // i. For expected 1 and test 0 the result is true when the flag is 0, and test 1 gives
            // the opposite.
            int i = (expected == 0) ? 1 : 0;
            if (test == 0) {
                if (flags[param] == i)
                    result = true;
            } else {
                if (flags[param] != i)
                    result = true;
            }
        } else if (type == 1) {
            int state = 0;
            // Only param 0 reads the player sprite, mapping pairs of sprite values to states 0 to
            // 3. Any other sprite value or param leaves state 0.
            if (param == 0) {
                switch (host.playerSprite) {
                    case 0:
                    case 7:
                        state = 0;
                        break;
                    case 14:
                    case 21:
                        state = 1;
                        break;
                    case 28:
                    case 35:
                        state = 2;
                        break;
                    case 42:
                        state = 3;
                        break;
                }
            }
            // Test values other than 0 and 1 give false, as do condition types other than 0 and 1.
            if (test == 0) {
                if (state == expected)
                    result = true;
            } else if (test == 1) {
                if (state != expected)
                    result = true;
            }
        }
        return result;
    }
    
    private void ifOp() {
        // Local array for the two jump targets; it shadows the actor targets field.
        int[] targets = new int[2];
        boolean cond = evalCondition(targets);
        // A true condition opens a block marked as taken, and execution continues into its body. A
        // false one marks the current block as not taken and jumps to the first target without
        // opening a block. A sixth nested true condition throws ArrayIndexOutOfBoundsException.
        if (cond) {
            ++depth;
            conditionStack[depth] = true;
        } else {
            if (depth != -1)
                conditionStack[depth] = false;
            pc = targets[0];
        }
    }
    
    private void ifElseOp() {
        int[] targets = new int[2];
        boolean cond = evalCondition(targets);
        // With no block open, or when the current block has no branch taken yet, the condition is
        // tested as in ifOp. When a branch was already taken, it jumps to the second target
        // without testing, though evalCondition has still consumed the operands.
        if (depth == -1) {
            if (cond) {
                ++depth;
                conditionStack[depth] = true;
            } else {
                if (depth != -1)
                    conditionStack[depth] = false;
                pc = targets[0];
            }
        } else if (!conditionStack[depth])
            if (cond) {
                ++depth;
                conditionStack[depth] = true;
            } else {
                if (depth != -1)
                    conditionStack[depth] = false;
                pc = targets[0];
            }
        else
            pc = targets[1];
    }
    
    private void elseOp() {
        // The target is read first, so pc is past the operand in every case.
        short target = readShort();
        // With no block open or no branch taken, a new block is opened as taken and the else body
        // runs. When a branch was taken, the else body is skipped by jumping to the target.
        if (depth == -1) {
            ++depth;
            conditionStack[depth] = true;
        } else if (!conditionStack[depth]) {
            ++depth;
            conditionStack[depth] = true;
        } else
            pc = target;
    }
    
    private void endOp() {
        // Closes the innermost block; with none open it does nothing.
        if (depth != -1) {
            conditionStack[depth] = false;
            --depth;
        }
    }
    
    private void emitCommand() {
        byte cmd = readByte();
        // Command 2 proceeds only when host.random(0, 99) returns a value below 20; otherwise
        // nothing else happens. run ends the call either way.
        if (cmd == 2) {
            int roll = host.random(0, 99);
            if (roll < 20) {
                // pc now points after the operand, so resetState later resumes at the next opcode.
                resumePc = pc;
                host.pendingEvent = cmd;
                host.stopMusic();
                host.playSound(3);
                host.clearScreen();
                host.changeState(4);
            }
        } else {
            resumePc = pc;
            host.pendingEvent = cmd;
            host.stopMusic();
            host.playSound(3);
            host.clearScreen();
            host.changeState(4);
        }
    }
    
    private void runSceneOp() {
        host.sceneArg = readByte();
        host.switchScene(8);
    }
    
    private void jumpAbsolute() {
        pc = readShort();
        // Conditional blocks do not survive an absolute jump, so all five entries are cleared.
        depth = -1;
        for (int i = 0; i < 5; ++i)
            conditionStack[i] = false;
    }
    
    private void callOp() {
        // The target is read before savedPc is taken, so the return address is the byte after the
        // operand.
        short target = readShort();
        savedPc = pc;
        pc = target;
    }
    
    private void returnOp() {
        // The conditional stack is left as it was.
        pc = savedPc;
    }
    
    /**
     * Decodes a string the same way as readTextRecord, but in one step, without counting
     * characters or touching the window; the result goes to label, not to the text lines.
     */
    private void readLabel() {
        for (int i = 0; i < 60; ++i)
            textBuffer[i] = 0;
        label = "";
        int offset = readShort();
        boolean hasNext = true;
        int len = 0;
        do {
            byte tmp = peekByte(offset);
            ++offset;
            if (tmp == 0) {
                byte tmp1 = peekByte(offset);
                ++offset;
                if (tmp1 == 0) {
                    hasNext = false;
                } else {
                    textBuffer[len] += tmp;
                    ++len;
                    textBuffer[len] += tmp1;
                    ++len;
                }
            } else if (128 <= tmp || tmp <= -1) {
                textBuffer[len] += tmp;
                ++len;
                byte tmp2 = peekByte(offset);
                ++offset;
                textBuffer[len] += tmp2;
                ++len;
            } else {
                textBuffer[len] += tmp;
                ++len;
            }
        } while (hasNext);
        // As in the text records, all 60 buffer bytes are decoded, trailing zero bytes included.
        label = new String(textBuffer);
    }
    
    private void waitKeyNewPage() {
        // Step 0 waits for any of the 4112 key bits. Step 1 runs on a later call and only resets
        // entryCount, so the next line is written from slot 0 while old lines stay until
        // overwritten.
        running = false;
        if (counters[0] == 0) {
            host.repaint = true;
            if ((host.keyState & 4112) != 0) {
                ++counters[0];
            }
        } else if (counters[0] == 1) {
            resetCounters();
            entryCount = 0;
            running = true;
        }
    }
    
    private void setMark() {
        // Signed byte, so the stored mark can be negative.
        windowMark = readByte();
        host.repaint = true;
    }
    
    private void setGauge() {
        // Sets the gauge at once; moveGaugeTo moves it one step per call instead.
        gauge = readByte();
        host.repaint = true;
    }
    
    private void incGauge() {
        ++gauge;
        host.repaint = true;
    }
    
    private void readNarration() {
        // Same decoding and line storage as readTextRecord, but with no window handling and an
        // extra value stored for each line.
        if (counters[0] == 0) {
            for (int i = 0; i < 60; ++i)
                textBuffer[i] = 0;
            resetCounters();
            // Operand order is the line value first, then the string offset.
            counters[1] = readShort();
            counters[2] = 0;
            int offset = readShort();
            boolean hasNext = true;
            int len = 0;
            int total = 0;
            do {
                byte tmp = peekByte(offset);
                ++offset;
                if (tmp == 0) {
                    byte tmp1 = peekByte(offset);
                    ++offset;
                    if (tmp1 == 0) {
                        hasNext = false;
                    } else {
                        textBuffer[len] += tmp;
                        ++len;
                        ++total;
                        textBuffer[len] += tmp1;
                        ++len;
                        ++total;
                    }
                } else if (128 <= tmp || tmp <= -1) {
                    textBuffer[len] += tmp;
                    ++len;
                    byte tmp2 = peekByte(offset);
                    ++offset;
                    textBuffer[len] += tmp2;
                    ++len;
                    ++total;
                } else {
                    textBuffer[len] += tmp;
                    ++len;
                    ++total;
                }
            } while (hasNext);
            // Same 23-line scroll as readTextRecord; entryValues is written at the same slot as
            // the line.
            if (entryCount >= 23) {
                for (int i = 0; i < 22; ++i)
                    textLines[i] = textLines[i + 1];
                textLines[entryCount] = new String(textBuffer);
                textLines[entryCount] = mapCharset(textLines[entryCount]);
                entryValues[entryCount] = counters[1];
                counters[3] = total;
            } else {
                textLines[entryCount] = new String(textBuffer);
                textLines[entryCount] = mapCharset(textLines[entryCount]);
                entryValues[entryCount] = counters[1];
                counters[3] = total;
                ++entryCount;
            }
            host.repaint = true;
            running = false;
            // Narration goes straight to the reveal step and leaves the window as it is.
            counters[0] = 1;
        } else if (counters[0] == 1) {
            host.repaint = true;
            // Opcode 27 and a pending skip finish on the first reveal call. Otherwise one
            // character is revealed per call, as in readTextRecord.
            if (pending || opcode == 27) {
                resetCounters();
                running = true;
            } else {
                ++counters[2];
                if (counters[2] >= counters[3]) {
                    resetCounters();
                    running = true;
                }
            }
        }
    }
    
    private void clearText() {
        // With setting 2 on and sceneArg 0 or 1, the clear is delayed: one call sets a count of
        // 60, 60 more calls count it down to 0, and the next call clears, 62 calls in all. In
        // every other case the text clears and execution continues at once.
        if (host.getSetting(2) == 1 && (host.sceneArg == 0 || host.sceneArg == 1)) {
            running = false;
            if (counters[0] == 0) {
                counters[0] = 1;
                counters[1] = 60;
            } else if (counters[0] == 1) {
                --counters[1];
                if (counters[1] <= 0) {
                    counters[0] = 2;
                    counters[1] = 0;
                }
            } else if (counters[0] == 2) {
                resetCounters();
                for (int i = 0; i < 24; ++i) {
                    textLines[i] = "";
                    entryCount = 0;
                    entryValues[i] = 0;
                }
                host.repaint = true;
                running = true;
            }
        } else {
            for (int i = 0; i < 24; ++i) {
                textLines[i] = "";
                entryCount = 0;
                entryValues[i] = 0;
            }
            host.repaint = true;
            running = true;
        }
    }
    
    private void waitFrames() {
        // Step 0 reads the frame count, and each later call adds one. For 3, the fourth call
        // overall resumes the script; for 0 or a negative count, the second call does.
        if (counters[0] == 0) {
            counters[0] = 1;
            counters[1] = 0;
            counters[2] = readShort();
            running = false;
        } else if (counters[0] == 1) {
            ++counters[1];
            if (counters[1] >= counters[2]) {
                resetCounters();
                running = true;
            }
        }
    }
    
    private void setDelay() {
        // Stored signed, with no range check.
        delay = readShort();
    }
    
    /**
     * Waits for the 4112 key bits, then closes the window by counting windowFrame down one per
     * frame. At 0 it resets the face, entries and label.
     */
    private void waitKeyCloseWindow() {
        running = false;
        if (counters[0] == 0) {
            host.repaint = true;
            if ((host.keyState & 4112) != 0) {
                ++counters[0];
            }
        } else if (counters[0] == 1) {
            host.repaint = true;
            // windowFrame counts down from where the opening left it; reaching 0 closes the
            // window.
            --host.windowFrame;
            if (host.windowFrame <= 0) {
                resetCounters();
                host.windowFrame = 0;
                host.windowOpen = false;
                face = 255;
                entryCount = 0;
                running = true;
                label = "";
            }
        }
    }
    
    private void setFace() {
        byte value = readByte();
        // -1 is the byte 0xFF, stored as the no-face value 255.
        if (value == -1)
            face = 255;
        else
            face = value;
    }
    
    private void setWindowY() {
        // Only the upper end is clamped to 164; negative values from the signed short are stored
        // unchanged.
        windowY = readShort();
        if (windowY >= 164)
            windowY = 164;
    }
    
    private void timedWait() {
        // Step 0 reads the duration, step 1 counts it down one per call, and step 2 finishes
        // according to the opcode.
        running = false;
        if (counters[0] == 0) {
            counters[0] = 1;
            counters[1] = readShort();
            // With setting 2 on, a nonzero wait gains 60 calls: 30 becomes 90, while 0 stays 0 and
            // ends the countdown on the next call.
            if (host.getSetting(2) == 1 && counters[1] != 0) {
                counters[1] += 60;
            }
        } else if (counters[0] == 1) {
            --counters[1];
            if (counters[1] <= 0) {
                counters[0] = 2;
                counters[1] = 0;
            }
        } else if (counters[0] == 2) {
            host.repaint = true;
            // 0x22 leaves the window open and only resets entryCount. 0x66 also closes the window
            // by counting windowFrame down one per call.
            if (opcode == 0x22) {
                resetCounters();
                entryCount = 0;
                running = true;
            } else if (opcode == 0x66) {
                --host.windowFrame;
                if (host.windowFrame <= 0) {
                    resetCounters();
                    host.windowFrame = 0;
                    host.windowOpen = false;
                    face = 255;
                    entryCount = 0;
                    running = true;
                    label = "";
                }
            }
        }
    }
    
    private void scrollToOp() {
        // Both operands are signed tile coordinates multiplied by 16, with x read first.
        host.scrollTo(readByte() * 16, readByte() * 16);
        host.repaint = true;
    }
    
    private void readPopup() {
        // Same decoding as readTextRecord but without the reveal count: once the window is open,
        // step 2 resumes at once. run ends the call after every step.
        if (counters[0] == 0) {
            for (int i = 0; i < 60; ++i)
                textBuffer[i] = 0;
            resetCounters();
            int offset = readShort();
            boolean hasNext = true;
            int len = 0;
            int total = 0;
            do {
                byte tmp = peekByte(offset);
                ++offset;
                if (tmp == 0) {
                    byte tmp1 = peekByte(offset);
                    ++offset;
                    if (tmp1 == 0) {
                        hasNext = false;
                    } else {
                        textBuffer[len] += tmp;
                        ++len;
                        ++total;
                        textBuffer[len] += tmp1;
                        ++len;
                        ++total;
                    }
                } else if (128 <= tmp || tmp <= -1) {
                    textBuffer[len] += tmp;
                    ++len;
                    byte tmp2 = peekByte(offset);
                    ++offset;
                    textBuffer[len] += tmp2;
                    ++len;
                    ++total;
                } else {
                    textBuffer[len] += tmp;
                    ++len;
                    ++total;
                }
            } while (hasNext);
            if (entryCount >= 23) {
                for (int i = 0; i < 22; ++i)
                    textLines[i] = textLines[i + 1];
                textLines[entryCount] = new String(textBuffer);
                textLines[entryCount] = mapCharset(textLines[entryCount]);
                counters[3] = total;
            } else {
                textLines[entryCount] = new String(textBuffer);
                textLines[entryCount] = mapCharset(textLines[entryCount]);
                counters[3] = total;
                ++entryCount;
            }
            running = false;
            if (!host.windowOpen) {
                host.windowOpen = true;
                host.windowFrame = 0;
                counters[0] = 1;
            } else
                counters[0] = 2;
            host.repaint = true;
        } else if (counters[0] == 1) {
            // Grows the window over five calls, as readTextRecord does.
            ++host.windowFrame;
            if (host.windowFrame >= 5)
                ++counters[0];
            host.repaint = true;
        } else if (counters[0] == 2) {
            resetCounters();
            running = true;
        }
    }
    
    /**
     * Steps gauge by 1 per frame toward the target. From 3 to 6 it takes three steps and
     * finishes on the call after.
     */
    private void moveGaugeTo() {
        running = false;
        if (counters[0] == 0) {
            counters[0] = 1;
            counters[1] = readShort();
        } else if (counters[0] == 1) {
            if (gauge == counters[1]) {
                resetCounters();
                running = true;
            } else if (gauge < counters[1])
                ++gauge;
            else if (gauge > counters[1])
                --gauge;
            host.repaint = true;
        }
    }
    
    private void setFrame() {
        short tmp1 = readShort();
        // Negative values keep their low 15 bits with the 0x8000 flag set
        if (tmp1 < 0) {
            // Example: -32767, the bits 0x8001, gives 32768 - 32767 = 1, then 1 | 0x8000 = 32769,
            // the same value as tmp1 & 0xFFFF.
            targets[layerIndex] = 32768 + tmp1;
            targets[layerIndex] |= 0x8000;
        } else
            targets[layerIndex] = tmp1;
        host.repaint = true;
        // spritesDirty is set together with repaint whenever a frame value changes.
        host.spritesDirty = true;
    }
    
    private void animateX() {
        // The first call reads the target tile and the step. Each later call moves x by the step
        // toward target*16 and snaps on overshoot: from x 0 to tile 2 at step 5, x goes 5, 10 and
        // so on to 30, then 35 is clamped to 32.
        running = false;
        host.repaint = true;
        host.spritesDirty = true;
        if (ranges[layerIndex][0] == 0xff_ff) {
            ranges[layerIndex][0] = readByte();
            ranges[layerIndex][1] = readByte();
            ranges[layerIndex][0] *= 16;
        } else {
            host.repaint = true;
            if (currentValues[layerIndex][0] == ranges[layerIndex][0]) {
                resetRange();
                running = true;
            } else if (currentValues[layerIndex][0] < ranges[layerIndex][0]) {
                currentValues[layerIndex][0] += ranges[layerIndex][1];
                // Only overshoot is caught here; a step that lands exactly on the target finishes
                // on the next call through the equality test. animateY uses >= and finishes in the
                // same call.
                if (currentValues[layerIndex][0] > ranges[layerIndex][0]) {
                    currentValues[layerIndex][0] = ranges[layerIndex][0];
                    resetRange();
                    running = true;
                }
            } else if (currentValues[layerIndex][0] > ranges[layerIndex][0]) {
                currentValues[layerIndex][0] -= ranges[layerIndex][1];
                if (currentValues[layerIndex][0] < ranges[layerIndex][0]) {
                    currentValues[layerIndex][0] = ranges[layerIndex][0];
                    resetRange();
                    running = true;
                }
            }
        }
    }
    
    private void animateY() {
        running = false;
        host.repaint = true;
        host.spritesDirty = true;
        if (ranges[layerIndex][0] == 0xff_ff) {
            ranges[layerIndex][0] = readByte();
            ranges[layerIndex][1] = readByte();
            ranges[layerIndex][0] *= 16;
        } else {
            host.repaint = true;
            if (currentValues[layerIndex][1] == ranges[layerIndex][0]) {
                resetRange();
                running = true;
            } else if (currentValues[layerIndex][1] < ranges[layerIndex][0]) {
                currentValues[layerIndex][1] += ranges[layerIndex][1];
                if (currentValues[layerIndex][1] >= ranges[layerIndex][0]) {
                    currentValues[layerIndex][1] = ranges[layerIndex][0];
                    resetRange();
                    running = true;
                }
            } else if (currentValues[layerIndex][1] > ranges[layerIndex][0]) {
                currentValues[layerIndex][1] -= ranges[layerIndex][1];
                if (currentValues[layerIndex][1] <= ranges[layerIndex][0]) {
                    currentValues[layerIndex][1] = ranges[layerIndex][0];
                    resetRange();
                    running = true;
                }
            }
        }
    }
    
    /**
     * Copies the current layer's position, so the new actor appears where the layer is now.
     */
    private void addActorHereOp() {
        short tmp1 = readShort();
        addActor(currentValues[layerIndex][0], currentValues[layerIndex][1],
            tmp1);
    }
    
    private void markOp() {
        marks[layerIndex] = 1;
        host.repaint = true;
    }
    
    private void animateWait() {
        running = false;
        // ranges[0] becomes 0 only to leave the idle marker, and ranges[1] is the countdown. A
        // wait of 3 resumes on the fourth call overall, and a wait of 0 or less on the second.
        if (ranges[layerIndex][0] == 0xff_ff) {
            ranges[layerIndex][0] = 0;
            ranges[layerIndex][1] = readShort();
        } else {
            --ranges[layerIndex][1];
            if (ranges[layerIndex][1] <= 0) {
                resetRange();
                running = true;
            }
        }
    }
    
    private void walkX() {
        int idx = layerIndex;
        host.spritesDirty = true;
        running = false;
        // The first call reads the base frame, the target tile and the speed; the target becomes
        // pixels and ranges[3] becomes the frame timer.
        if (ranges[idx][0] == 0xff_ff) {
            ranges[idx][2] = readShort();
            ranges[idx][0] = readByte();
            ranges[idx][1] = readByte();
            ranges[idx][3] = 0;
            ranges[idx][0] *= 16;
        } else {
            host.repaint = true;
            // Arriving at the target, or starting on it, shows base + 2 whichever way the actor
            // was moving.
            if (currentValues[idx][0] == ranges[idx][0]) {
                targets[idx] = ranges[idx][2] + 2;
                resetRange();
                running = true;
            } else if (currentValues[idx][0] < ranges[idx][0]) {
                // Moving right alternates base + 3 and base + 4. Any other current frame restarts
                // the cycle on base + 3 with the timer at 0.
                if (targets[idx] == ranges[idx][2] + 3) {
                    ++ranges[idx][3];
                    // Walk frames alternate every 16 / speed frames. Speed 2 switches every 8
                    // frames and speed 4 every 4. A speed above 16 gives 0, so the frame changes
                    // on every call. A speed of 0 throws ArithmeticException here; walkY,
                    // walkToX and walkToY divide the same way.
                    if (ranges[idx][3] >= 16 / ranges[idx][1]) {
                        ranges[idx][3] = 0;
                        targets[idx] = ranges[idx][2] + 4;
                    }
                } else if (targets[idx] == ranges[idx][2] + 4) {
                    ++ranges[idx][3];
                    if (ranges[idx][3] >= 16 / ranges[idx][1]) {
                        ranges[idx][3] = 0;
                        targets[idx] = ranges[idx][2] + 3;
                    }
                } else {
                    ranges[idx][3] = 0;
                    targets[idx] = ranges[idx][2] + 3;
                }
                currentValues[idx][0] += ranges[idx][1];
                if (currentValues[idx][0] >= ranges[idx][0]) {
                    targets[idx] = ranges[idx][2] + 2;
                    currentValues[idx][0] = ranges[idx][0];
                    resetRange();
                    running = true;
                }
            } else if (currentValues[idx][0] > ranges[idx][0]) {
                // Moving left uses the same offsets with 0x8000 added: 32771 and 32772 alternate,
                // and 32770 is shown on arrival.
                if (targets[idx] == ranges[idx][2] + 32771) {
                    ++ranges[idx][3];
                    if (ranges[idx][3] >= 16 / ranges[idx][1]) {
                        ranges[idx][3] = 0;
                        targets[idx] = ranges[idx][2] + 32772;
                    }
                } else if (targets[idx] == ranges[idx][2] + 32772) {
                    ++ranges[idx][3];
                    if (ranges[idx][3] >= 16 / ranges[idx][1]) {
                        ranges[idx][3] = 0;
                        targets[idx] = ranges[idx][2] + 32771;
                    }
                } else {
                    ranges[idx][3] = 0;
                    targets[idx] = ranges[idx][2] + 32771;
                }
                currentValues[idx][0] -= ranges[idx][1];
                if (currentValues[idx][0] <= ranges[idx][0]) {
                    targets[idx] = ranges[idx][2] + 32770;
                    currentValues[idx][0] = ranges[idx][0];
                    resetRange();
                    running = true;
                }
            }
        }
    }
    
    private void walkY() {
        int idx = layerIndex;
        host.spritesDirty = true;
        running = false;
        if (ranges[idx][0] == 0xff_ff) {
            ranges[idx][2] = readShort();
            ranges[idx][0] = readByte();
            ranges[idx][1] = readByte();
            ranges[idx][3] = 0;
            ranges[idx][0] *= 16;
        } else {
            host.repaint = true;
            // walkY rests on the base frame itself when it is already at the target or arrives
            // moving down.
            if (currentValues[idx][1] == ranges[idx][0]) {
                targets[idx] = ranges[idx][2];
                resetRange();
                running = true;
            } else if (currentValues[idx][1] < ranges[idx][0]) {
                // Moving down alternates base + 1 and base + 32769 and rests on base. Moving up
                // alternates base + 6 and base + 32774 and rests on base + 5.
                if (targets[idx] == ranges[idx][2] + 1) {
                    ++ranges[idx][3];
                    if (ranges[idx][3] >= 16 / ranges[idx][1]) {
                        ranges[idx][3] = 0;
                        targets[idx] = ranges[idx][2] + 32769;
                    }
                } else if (targets[idx] == ranges[idx][2] + 32769) {
                    ++ranges[idx][3];
                    if (ranges[idx][3] >= 16 / ranges[idx][1]) {
                        ranges[idx][3] = 0;
                        targets[idx] = ranges[idx][2] + 1;
                    }
                } else {
                    ranges[idx][3] = 0;
                    targets[idx] = ranges[idx][2] + 1;
                }
                currentValues[idx][1] += ranges[idx][1];
                if (currentValues[idx][1] >= ranges[idx][0]) {
                    targets[idx] = ranges[idx][2];
                    currentValues[idx][1] = ranges[idx][0];
                    resetRange();
                    running = true;
                }
            } else if (currentValues[idx][1] > ranges[idx][0]) {
                if (targets[idx] == ranges[idx][2] + 6) {
                    ++ranges[idx][3];
                    if (ranges[idx][3] >= 16 / ranges[idx][1]) {
                        ranges[idx][3] = 0;
                        targets[idx] = ranges[idx][2] + 32774;
                    }
                } else if (targets[idx] == ranges[idx][2] + 32774) {
                    ++ranges[idx][3];
                    if (ranges[idx][3] >= 16 / ranges[idx][1]) {
                        ranges[idx][3] = 0;
                        targets[idx] = ranges[idx][2] + 6;
                    }
                } else {
                    ranges[idx][3] = 0;
                    targets[idx] = ranges[idx][2] + 6;
                }
                currentValues[idx][1] -= ranges[idx][1];
                if (currentValues[idx][1] <= ranges[idx][0]) {
                    targets[idx] = ranges[idx][2] + 5;
                    currentValues[idx][1] = ranges[idx][0];
                    resetRange();
                    running = true;
                }
            }
        }
    }
    
    private void placePlayer() {
        // Tile coordinates with offsets 8 and 16; placePlayerAt adds 24 to y instead.
        host.playerX = 8 + readByte() * 16;
        host.playerY = 16 + readByte() * 16;
    }
    
    /**
     * Scrolls cameraX toward column*16 at counters[2] pixels per frame and snaps on overshoot.
     * Unlike panLayerX, it keeps its state in counters rather than in the layer's ranges row.
     */
    private void panX() {
        host.repaint = true;
        running = false;
        if (counters[0] == 0) {
            counters[0] = 1;
            counters[1] = readByte();
            counters[2] = readByte();
            counters[1] *= 16;
        } else if (host.cameraX == counters[1]) {
            resetCounters();
            running = true;
        } else if (host.cameraX < counters[1]) {
            host.cameraX += counters[2];
            if (host.cameraX >= counters[1]) {
                host.cameraX = counters[1];
                resetCounters();
                running = true;
            }
        } else if (host.cameraX > counters[1]) {
            host.cameraX -= counters[2];
            if (host.cameraX <= counters[1]) {
                host.cameraX = counters[1];
                resetCounters();
                running = true;
            }
        }
    }
    
    /**
     * Same as panX, but on cameraY.
     */
    private void panY() {
        host.repaint = true;
        running = false;
        if (counters[0] == 0) {
            counters[0] = 1;
            counters[1] = readByte();
            counters[2] = readByte();
            counters[1] *= 16;
        } else if (host.cameraY == counters[1]) {
            resetCounters();
            running = true;
        } else if (host.cameraY < counters[1]) {
            host.cameraY += counters[2];
            if (host.cameraY >= counters[1]) {
                host.cameraY = counters[1];
                resetCounters();
                running = true;
            }
        } else if (host.cameraY > counters[1]) {
            host.cameraY -= counters[2];
            if (host.cameraY <= counters[1]) {
                host.cameraY = counters[1];
                resetCounters();
                running = true;
            }
        }
    }
    
    private void panLayerX() {
        // Same camera move as panX, but the state lives in the selected actor's ranges row:
        // ranges[0] = 1 marks it started, ranges[1] holds the target pixel and ranges[2] the
        // speed.
        int idx = layerIndex;
        host.spritesDirty = true;
        running = false;
        if (ranges[idx][0] == 0xff_ff) {
            ranges[idx][0] = 1;
            ranges[idx][1] = readByte();
            ranges[idx][2] = readByte();
            ranges[idx][1] *= 16;
        } else {
            host.repaint = true;
            if (host.cameraX == ranges[idx][1]) {
                resetRange();
                running = true;
            } else if (host.cameraX < ranges[idx][1]) {
                host.cameraX += ranges[idx][2];
                if (host.cameraX >= ranges[idx][1]) {
                    host.cameraX = ranges[idx][1];
                    resetRange();
                    running = true;
                }
            } else if (host.cameraX > ranges[idx][1]) {
                host.cameraX -= ranges[idx][2];
                if (host.cameraX <= ranges[idx][1]) {
                    host.cameraX = ranges[idx][1];
                    resetRange();
                    running = true;
                }
            }
        }
    }
    
    private void panLayerY() {
        // Vertical counterpart of panLayerX, on cameraY.
        int idx = layerIndex;
        host.spritesDirty = true;
        running = false;
        if (ranges[idx][0] == 0xff_ff) {
            ranges[idx][0] = 1;
            ranges[idx][1] = readByte();
            ranges[idx][2] = readByte();
            ranges[idx][1] *= 16;
        } else {
            host.repaint = true;
            if (host.cameraY == ranges[idx][1]) {
                resetRange();
                running = true;
            } else if (host.cameraY < ranges[idx][1]) {
                host.cameraY += ranges[idx][2];
                if (host.cameraY >= ranges[idx][1]) {
                    host.cameraY = ranges[idx][1];
                    resetRange();
                    running = true;
                }
            } else if (host.cameraY > ranges[idx][1]) {
                host.cameraY -= ranges[idx][2];
                if (host.cameraY <= ranges[idx][1]) {
                    host.cameraY = ranges[idx][1];
                    resetRange();
                    running = true;
                }
            }
        }
    }
    
    /**
     * Both shorts go through the same unsigned conversion as setFrame. The byte is stored twice,
     * and the layer's sprite is set to the first value.
     */
    private void setIdleFrames() {
        short tmp1 = readShort();
        if (tmp1 < 0) {
            extras[layerIndex][0] = 32768 + tmp1;
            extras[layerIndex][0] |= 0x8000;
        } else
            extras[layerIndex][0] = tmp1;
        
        short tmp2 = readShort();
        if (tmp2 < 0) {
            extras[layerIndex][1] = 32768 + tmp2;
            extras[layerIndex][1] |= 0x8000;
        } else
            extras[layerIndex][1] = tmp2;
        
        extras[layerIndex][2] = readByte();
        extras[layerIndex][3] = extras[layerIndex][2];
        targets[layerIndex] = extras[layerIndex][0];
    }
    
    private void loadMap() {
        // mapReady is cleared before the new map number is set; run ends the call after the
        // switch.
        host.mapReady = false;
        host.nextMap = readByte();
        host.switchScene(6);
    }
    
    private void addActorAtOp() {
        // Each coordinate is tile*16 plus a pixel offset, read in that order: tile 2 and offset 5
        // give 37. No fixed offset is added.
        int x = readByte() * 16 + readByte();
        int y = readByte() * 16 + readByte();
        addActor(x, y, readShort());
    }
    
    private void walkToX() {
        int idx = layerIndex;
        host.spritesDirty = true;
        running = false;
        // Same walk as walkX, but the target is col*16 + sub; column 4, sub 6 gives 70. The base
        // frame still comes first.
        if (ranges[idx][0] == 0xff_ff) {
            ranges[idx][2] = readShort();
            ranges[idx][0] = readByte();
            ranges[idx][0] *= 16;
            ranges[idx][0] += readByte();
            ranges[idx][1] = readByte();
            ranges[idx][3] = 0;
        } else {
            host.repaint = true;
            if (currentValues[idx][0] == ranges[idx][0]) {
                targets[idx] = ranges[idx][2] + 2;
                resetRange();
                running = true;
            } else if (currentValues[idx][0] < ranges[idx][0]) {
                if (targets[idx] == ranges[idx][2] + 3) {
                    ++ranges[idx][3];
                    if (ranges[idx][3] >= 16 / ranges[idx][1]) {
                        ranges[idx][3] = 0;
                        targets[idx] = ranges[idx][2] + 4;
                    }
                } else if (targets[idx] == ranges[idx][2] + 4) {
                    ++ranges[idx][3];
                    if (ranges[idx][3] >= 16 / ranges[idx][1]) {
                        ranges[idx][3] = 0;
                        targets[idx] = ranges[idx][2] + 3;
                    }
                } else {
                    ranges[idx][3] = 0;
                    targets[idx] = ranges[idx][2] + 3;
                }
                currentValues[idx][0] += ranges[idx][1];
                if (currentValues[idx][0] >= ranges[idx][0]) {
                    targets[idx] = ranges[idx][2] + 2;
                    currentValues[idx][0] = ranges[idx][0];
                    resetRange();
                    running = true;
                }
            } else if (currentValues[idx][0] > ranges[idx][0]) {
                if (targets[idx] == ranges[idx][2] + 32771) {
                    ++ranges[idx][3];
                    if (ranges[idx][3] >= 16 / ranges[idx][1]) {
                        ranges[idx][3] = 0;
                        targets[idx] = ranges[idx][2] + 32772;
                    }
                } else if (targets[idx] == ranges[idx][2] + 32772) {
                    ++ranges[idx][3];
                    if (ranges[idx][3] >= 16 / ranges[idx][1]) {
                        ranges[idx][3] = 0;
                        targets[idx] = ranges[idx][2] + 32771;
                    }
                } else {
                    ranges[idx][3] = 0;
                    targets[idx] = ranges[idx][2] + 32771;
                }
                currentValues[idx][0] -= ranges[idx][1];
                if (currentValues[idx][0] <= ranges[idx][0]) {
                    targets[idx] = ranges[idx][2] + 32770;
                    currentValues[idx][0] = ranges[idx][0];
                    resetRange();
                    running = true;
                }
            }
        }
    }
    
    private void walkToY() {
        int idx = layerIndex;
        host.spritesDirty = true;
        running = false;
        if (ranges[idx][0] == 0xff_ff) {
            // Same as walkY, except that the target is tile*16 plus a pixel offset read after the
            // tile.
            ranges[idx][2] = readShort();
            ranges[idx][0] = readByte();
            ranges[idx][0] *= 16;
            ranges[idx][0] += readByte();
            ranges[idx][1] = readByte();
            ranges[idx][3] = 0;
        } else {
            host.repaint = true;
            if (currentValues[idx][1] == ranges[idx][0]) {
                targets[idx] = ranges[idx][2];
                resetRange();
                running = true;
            } else if (currentValues[idx][1] < ranges[idx][0]) {
                if (targets[idx] == ranges[idx][2] + 1) {
                    ++ranges[idx][3];
                    if (ranges[idx][3] >= 16 / ranges[idx][1]) {
                        ranges[idx][3] = 0;
                        targets[idx] = ranges[idx][2] + 32769;
                    }
                } else if (targets[idx] == ranges[idx][2] + 32769) {
                    ++ranges[idx][3];
                    if (ranges[idx][3] >= 16 / ranges[idx][1]) {
                        ranges[idx][3] = 0;
                        targets[idx] = ranges[idx][2] + 1;
                    }
                } else {
                    ranges[idx][3] = 0;
                    targets[idx] = ranges[idx][2] + 1;
                }
                currentValues[idx][1] += ranges[idx][1];
                if (currentValues[idx][1] >= ranges[idx][0]) {
                    targets[idx] = ranges[idx][2];
                    currentValues[idx][1] = ranges[idx][0];
                    resetRange();
                    running = true;
                }
            } else if (currentValues[idx][1] > ranges[idx][0]) {
                if (targets[idx] == ranges[idx][2] + 6) {
                    ++ranges[idx][3];
                    if (ranges[idx][3] >= 16 / ranges[idx][1]) {
                        ranges[idx][3] = 0;
                        targets[idx] = ranges[idx][2] + 32774;
                    }
                } else if (targets[idx] == ranges[idx][2] + 32774) {
                    ++ranges[idx][3];
                    if (ranges[idx][3] >= 16 / ranges[idx][1]) {
                        ranges[idx][3] = 0;
                        targets[idx] = ranges[idx][2] + 6;
                    }
                } else {
                    ranges[idx][3] = 0;
                    targets[idx] = ranges[idx][2] + 6;
                }
                currentValues[idx][1] -= ranges[idx][1];
                if (currentValues[idx][1] <= ranges[idx][0]) {
                    targets[idx] = ranges[idx][2] + 5;
                    currentValues[idx][1] = ranges[idx][0];
                    resetRange();
                    running = true;
                }
            }
        }
    }
    
    private void placePlayerAt() {
        // Tile plus pixel offset: x adds 8 and y adds 24, where placePlayer adds 16 to y.
        host.playerX = 8 + readByte() * 16 + readByte();
        host.playerY = 24 + readByte() * 16 + readByte();
    }
    
    private void resetAll() {
        // Clears the actor, zone and tick tables but not the rect list, the flags or the text.
        resetTables();
    }
    
    /**
     * Sub-tile position with the same +8 and +24 offsets as addPersonOp; both shorts are read as
     * unsigned 16-bit values.
     */
    private void addRegionOp() {
        byte x1 = readByte();
        int offsetX = x1 * 16 + readByte();
        offsetX += 8;
        byte y1 = readByte();
        int offsetY = y1 * 16 + readByte();
        offsetY += 24;
        int param1 = readShort();
        int param2;
        if (param1 < 0) {
            // + binds before |, so this is (32768 + param1) | 32768: -2 gives 32766 | 32768 =
            // 65534, the unsigned value of the short.
            param1 = 32768 + param1 | 32768;
        }
        param2 = readShort();
        if (param2 < 0) {
            param2 = 32768 + param2 | 32768;
        }
        // The third short is passed on signed.
        short param3 = readShort();
        addRegion(offsetX, offsetY, param1, param2, param3);
    }
    
    private void questionOp() {
        // Shows a two-choice prompt. Step 0 reads two jump targets and opens the window, step 1
        // grows it over five calls, step 2 handles input, and step 3 closes it and jumps.
        running = false;
        if (counters[0] == 0) {
            counters[0] = 1;
            counters[1] = readShort();
            counters[2] = readShort();
            // The cursor starts on the first choice every time.
            host.menuCursor[0] = 0;
            if (!host.windowOpen) {
                host.windowOpen = true;
                host.windowFrame = 0;
                counters[0] = 1;
            } else {
                counters[0] = 2;
            }
            host.repaint = true;
        } else if (counters[0] == 1) {
            ++host.windowFrame;
            if (host.windowFrame >= 5) {
                ++counters[0];
            }
            host.repaint = true;
        } else if (counters[0] == 2) {
            // Key bits 1 or 2 flip the cursor between 0 and 1 with sound 2, and a move wins over a
            // confirm pressed in the same call. A confirm moves to step 3 with sound 0.
            if ((host.keyState & 1) != 0 || (host.keyState & 2) != 0) {
                host.menuCursor[0] = (host.menuCursor[0] + 1) % 2;
                host.playSound(2);
            } else if ((host.keyState & 4112) != 0) {
                counters[0] = 3;
                host.playSound(0);
            }
            host.repaint = true;
        } else if (counters[0] == 3) {
            host.repaint = true;
            --host.windowFrame;
            if (host.windowFrame <= 0) {
                // Cursor 0 jumps to the first target and cursor 1 to the second; the conditional
                // stack is not cleared.
                pc = counters[1 + host.menuCursor[0]];
                resetCounters();
                host.windowFrame = 0;
                host.windowOpen = false;
                face = 255;
                entryCount = 0;
                running = true;
                label = "";
            }
        }
    }
    
    private void showStatusOp() {
        host.showStatus();
    }
    
    private void setPlayerFrame() {
        short tmp1 = readShort();
        // Same unsigned conversion as setFrame, applied to the player's frame.
        if (tmp1 < 0) {
            host.playerFrame = 32768 + tmp1;
            host.playerFrame |= 0x8000;
        } else
            host.playerFrame = tmp1;
    }
    
    private void addZoneOp() {
        // A tile position, a parameter byte and a short. addZone stores 255 in zoneValues, the
        // byte in zoneParams and the short in zoneTypes.
        byte tmp1 = readByte();
        int tmp2 = tmp1 * 16;
        byte tmp3 = readByte();
        int tmp4 = tmp3 * 16;
        byte tmp5 = readByte();
        short tmp6 = readShort();
        addZone(tmp2, tmp4, 255, tmp5, tmp6);
    }
    
    private void setLevel() {
        // Stored for the selected actor; addActor starts it at 0.
        levels[layerIndex] = readByte();
    }
    
    private void loadPaletteOp() {
        byte param = readByte();
        // The palette load is bracketed by begin and end calls, as in setPalette.
        host.beginPaletteChange();
        host.loadPalette(param);
        host.endPaletteChange();
    }
    
    private void refresh() {
        host.refreshScreen();
    }
    
    private void selectLeadOp() {
        byte option = readByte();
        host.selectLead(option);
    }
    
    /**
     * Puts a character in the current party slot and advances partySlot, wrapping after 4. Slot 0
     * also selects it; slot 3 gets parameter 20 set to 1 instead of 0.
     */
    private void addMemberOp() {
        byte id = readByte();
        host.setMember(host.partySlot, id);
        host.setMemberParam(id, 20, 0);
        if (host.partySlot == 0) {
            host.selectLead(id);
        } else if (host.partySlot == 3) {
            host.setMemberParam(id, 20, 1);
        }
        ++host.partySlot;
        if (host.partySlot >= 4) {
            host.partySlot = 0;
        }
    }
    
    private void enableSetting() {
        byte param = readByte();
        host.setToggle(param, 1);
    }
    
    /**
     * Writes the zone selected by zoneIndex, converting the value to unsigned 16 bits like
     * setFrame.
     */
    private void setZoneValue() {
        short tmp1 = readShort();
        if (tmp1 < 0) {
            zoneValues[zoneIndex] = 32768 + tmp1;
            zoneValues[zoneIndex] |= 0x8000;
        } else
            zoneValues[zoneIndex] = tmp1;
        host.repaint = true;
        host.spritesDirty = true;
    }
    
    private void addZoneOp2() {
        // Full form: the first short goes to zoneValues, the byte to zoneParams and the second
        // short to zoneTypes.
        byte tmp1 = readByte();
        int tmp2 = tmp1 * 16;
        byte tmp3 = readByte();
        int tmp4 = tmp3 * 16;
        short tmp5 = readShort();
        byte tmp6 = readByte();
        short tmp7 = readShort();
        addZone(tmp2, tmp4, tmp5, tmp6, tmp7);
    }
    
    private void setLayerMode2() {
        host.layerMode = 2;
        // Focus 65535, the same value freeCamera and setLayer pass.
        host.setFocus(65535);
    }
    
    private void setPath() {
        // The start point goes in effectParams 0 and 1 and is copied to 2 and 3 as the current
        // point; the end point goes in effectTargets 0 and 1.
        host.effectParams[0] = readShort();
        host.effectParams[1] = readShort();
        host.effectParams[2] = host.effectParams[0];
        host.effectParams[3] = host.effectParams[1];
        host.effectTargets[0] = readShort();
        host.effectTargets[1] = readShort();
        // The per-step delta is a fifth of the distance, truncated toward zero: from 10 to 33 it
        // is 23 / 5 = 4.
        host.effectTargets[2] = (host.effectTargets[0] - host.effectParams[0]) / 5;
        host.effectTargets[3] = (host.effectTargets[1] - host.effectParams[1]) / 5;
        host.effectTargets[4] = 0;
        host.effectType = 1;
        host.playSound(10);
    }
    
    private void fade() {
        // Runs a staged effect on the selected actor's sprite: ranges[0] is idle at first, 1 while
        // ranges[1] moves toward its end value, and 2 during an eight-call hold. ranges[2] keeps
        // the mode.
        int idx = layerIndex;
        host.repaint = true;
        host.spritesDirty = true;
        running = false;
        if (ranges[idx][0] == 0xff_ff) {
            // With no sprite (255), the mode byte is still read to keep pc in step, and the fade
            // finishes in the same call.
            if (targets[idx] == 255) {
                readByte();
                host.finishFade();
                resetRange();
                running = true;
                return;
            }
            ranges[idx][0] = 1;
            ranges[idx][1] = host.getSpriteWidth(targets[idx]);
            ranges[idx][3] = host.getSpriteHeight(targets[idx]);
            // The 65536 bit is set at the start; modes that keep the sprite clear it again after
            // the hold.
            targets[idx] |= 65536;
            byte tmp1 = readByte();
            host.beginFade(tmp1);
            // Start values: modes 2, 3 and 5 count up from 0 to the width, 6 and 8 up from 0 to
            // the height, 7 and 9 down from the height, and 1 and 4 down from the width.
            if (tmp1 == 2 || tmp1 == 3 || tmp1 == 5) {
                ranges[idx][3] = ranges[idx][1];
                ranges[idx][1] = 0;
            } else if (tmp1 == 6 || tmp1 == 7 || tmp1 == 8 || tmp1 == 9) {
                if (tmp1 == 6 || tmp1 == 8) {
                    ranges[idx][1] = 0;
                } else {
                    ranges[idx][1] = ranges[idx][3];
                }
            }
            ranges[idx][2] = tmp1;
        } else if (ranges[idx][0] == 1) {
            // Modes 1, 7 and 9 shrink by 2 per call, 2, 6 and 8 grow by 2, 3 and 5 grow by 1, and
            // 4 shrinks by 1. Mode 1 on a width of 10 reaches 0 after five calls.
            if (ranges[idx][2] == 1 || ranges[idx][2] == 7 || ranges[idx][2] == 9) {
                ranges[idx][1] -= 2;
                if (ranges[idx][1] <= 0) {
                    ranges[idx][0] = 2;
                    ranges[idx][1] = 0;
                    ranges[idx][3] = 0;
                }
            } else if (ranges[idx][2] == 2 || ranges[idx][2] == 6 || ranges[idx][2] == 8) {
                ranges[idx][1] += 2;
                if (ranges[idx][1] >= ranges[idx][3]) {
                    ranges[idx][0] = 2;
                    ranges[idx][1] = ranges[idx][3];
                    ranges[idx][3] = 0;
                }
            } else if (ranges[idx][2] == 3) {
                ++ranges[idx][1];
                if (ranges[idx][1] >= ranges[idx][3]) {
                    ranges[idx][0] = 2;
                    ranges[idx][1] = ranges[idx][3];
                    ranges[idx][3] = 0;
                }
            } else if (ranges[idx][2] == 4) {
                --ranges[idx][1];
                if (ranges[idx][1] <= 0) {
                    ranges[idx][0] = 2;
                    ranges[idx][1] = 0;
                    ranges[idx][3] = 0;
                }
            } else if (ranges[idx][2] == 5) {
                ++ranges[idx][1];
                if (ranges[idx][1] >= ranges[idx][3]) {
                    ranges[idx][0] = 2;
                    ranges[idx][1] = ranges[idx][3];
                    ranges[idx][3] = 0;
                }
            } else if (ranges[idx][2] == 0) {
                // Mode 0 clears the sprite and ends at once, without calling finishFade.
                targets[idx] = 255;
                resetRange();
                running = true;
                return;
            }
        } else if (ranges[idx][0] == 2) {
            // ranges[3] was reset to 0 at the end of the first stage and now counts the hold, so
            // the effect finishes on the eighth call here.
            ++ranges[idx][3];
            if (ranges[idx][3] < 8) {
                return;
            }
            // Modes 1, 3, 6 and 8 remove the sprite. The others keep it and clear the 65536 bit,
            // since -65537 is ~65536.
            if (ranges[idx][2] == 1 || ranges[idx][2] == 3 || ranges[idx][2] == 6 || ranges[idx][2] == 8) {
                targets[idx] = 255;
            } else if (ranges[idx][2] == 2 || ranges[idx][2] == 4 || ranges[idx][2] == 5 || ranges[idx][2] == 7 || ranges[idx][2] == 9) {
                targets[idx] &= -65537;
            }
            host.finishFade();
            resetRange();
            running = true;
        }
    }
    
    private void setPalette() {
        // Two operand bytes, passed on signed.
        byte r = readByte();
        byte g = readByte();
        host.beginPaletteChange();
        host.blendPalette(r, g);
        host.endPaletteChange();
    }
    
    private void glide() {
        int idx = layerIndex;
        host.repaint = true;
        host.spritesDirty = true;
        running = false;
        // Operands are the x tile and offset, the y tile and offset, then a duration in calls.
        if (ranges[idx][0] == 0xff_ff) {
            ranges[idx][0] = 1;
            byte x1 = readByte();
            byte x2 = readByte();
            int end1 = x1 * 16 + x2;
            byte y1 = readByte();
            byte y2 = readByte();
            int end2 = y1 * 16 + y2;
            byte duration = readByte();
            ranges[idx][1] = end1;
            ranges[idx][2] = end2;
            ranges[idx][3] = duration;
        } else if (ranges[idx][0] == 1) {
            // Each call moves by the remaining distance divided by the remaining calls, so the
            // steps add up to the distance: from 0 to 10 over 3 calls, x goes 3, 6, then 10. The
            // last call snaps both axes. A duration of 0 throws ArithmeticException on the second
            // call.
            int diffX = (ranges[idx][1] - currentValues[idx][0]) / ranges[idx][3];
            int diffY = (ranges[idx][2] - currentValues[idx][1]) / ranges[idx][3];
            --ranges[idx][3];
            currentValues[idx][0] += diffX;
            currentValues[idx][1] += diffY;
            if (ranges[idx][3] <= 0) {
                currentValues[idx][0] = ranges[idx][1];
                currentValues[idx][1] = ranges[idx][2];
                resetRange();
                running = true;
            }
        }
    }
    
    private void freeCamera() {
        host.setFocus(65535);
    }
    
    private void resetViewOp() {
        host.resetView();
    }
    
    private void letterboxOn() {
        // Clears any running effect first, then sets type 2 with two shorts; effectParams[2]
        // starts at 0.
        host.resetEffect();
        host.effectType = 2;
        host.effectParams[0] = readShort();
        host.effectParams[1] = readShort();
        host.effectParams[2] = 0;
    }
    
    private void letterboxOff() {
        host.resetEffect();
        host.effectType = 0;
        // Type 0, with all three parameters zeroed.
        host.effectParams[0] = host.effectParams[1] = host.effectParams[2] = 0;
    }
    
    private void setLayer() {
        // Mode 1 with free focus; resetLayer goes back to mode 0 and also resets the offsets and
        // the view.
        host.layerMode = 1;
        host.setFocus(65535);
    }
    
    private void resetLayer() {
        host.layerMode = 0;
        host.layerOffsetX = 0;
        host.layerOffsetY = 0;
        host.resetView();
    }
    
    private void setInputMask() {
        // Only stored here; resetState puts 65535 back.
        waitFlags = readShort();
    }
    
    /**
     * Empties the four party slots (255) and sets partySlot to 0, so addMemberOp fills slot 0 next.
     */
    private void clearParty() {
        host.partySlot = 0;
        for (int i = 0; i < 4; ++i) {
            host.setMember(i, 255);
            host.setMemberParam(i, 20, 2);
        }
    }
    
    private void resetEntries() {
        // Waits for one of the 4112 key bits, then on a later call clears all text lines and their
        // values.
        running = false;
        if (counters[0] == 0) {
            host.repaint = true;
            if ((host.keyState & 4112) != 0) {
                counters[0] = 1;
            }
        } else if (counters[0] == 1) {
            for (int i = 0; i < 24; ++i) {
                textLines[i] = "";
                entryCount = 0;
                entryValues[i] = 0;
            }
            resetCounters();
            entryCount = 0;
            running = true;
        }
    }
    
    private void setObjectFrames() {
        // Both shorts are converted to unsigned 16-bit values, as in addRegionOp, and replace the
        // spans of the row chosen by curSlot.
        int tmp1 = readShort();
        if (tmp1 < 0) {
            tmp1 = 32768 + tmp1 | 32768;
        }
        int tmp2 = readShort();
        if (tmp2 < 0) {
            tmp2 = 32768 + tmp2 | 32768;
        }
        spans[curSlot][0] = tmp1;
        spans[curSlot][1] = tmp2;
    }
    
    private void animateTo() {
        running = false;
        host.repaint = true;
        host.spritesDirty = true;
        // Same motion as animateX, but the target is tile*16 plus a pixel offset.
        if (ranges[layerIndex][0] == 0xff_ff) {
            ranges[layerIndex][0] = readByte();
            ranges[layerIndex][0] *= 16;
            ranges[layerIndex][0] += readByte();
            ranges[layerIndex][1] = readByte();
        } else {
            host.repaint = true;
            if (currentValues[layerIndex][0] == ranges[layerIndex][0]) {
                resetRange();
                running = true;
            } else if (currentValues[layerIndex][0] < ranges[layerIndex][0]) {
                currentValues[layerIndex][0] += ranges[layerIndex][1];
                if (currentValues[layerIndex][0] > ranges[layerIndex][0]) {
                    currentValues[layerIndex][0] = ranges[layerIndex][0];
                    resetRange();
                    running = true;
                }
            } else if (currentValues[layerIndex][0] > ranges[layerIndex][0]) {
                currentValues[layerIndex][0] -= ranges[layerIndex][1];
                if (currentValues[layerIndex][0] < ranges[layerIndex][0]) {
                    currentValues[layerIndex][0] = ranges[layerIndex][0];
                    resetRange();
                    running = true;
                }
            }
        }
    }
    
    private void animateToY() {
        running = false;
        host.repaint = true;
        host.spritesDirty = true;
        // Same as animateY, with a tile plus pixel-offset target.
        if (ranges[layerIndex][0] == 0xff_ff) {
            ranges[layerIndex][0] = readByte();
            ranges[layerIndex][0] *= 16;
            ranges[layerIndex][0] += readByte();
            ranges[layerIndex][1] = readByte();
        } else {
            host.repaint = true;
            if (currentValues[layerIndex][1] == ranges[layerIndex][0]) {
                resetRange();
                running = true;
            } else if (currentValues[layerIndex][1] < ranges[layerIndex][0]) {
                currentValues[layerIndex][1] += ranges[layerIndex][1];
                if (currentValues[layerIndex][1] >= ranges[layerIndex][0]) {
                    currentValues[layerIndex][1] = ranges[layerIndex][0];
                    resetRange();
                    running = true;
                }
            } else if (currentValues[layerIndex][1] > ranges[layerIndex][0]) {
                currentValues[layerIndex][1] -= ranges[layerIndex][1];
                if (currentValues[layerIndex][1] <= ranges[layerIndex][0]) {
                    currentValues[layerIndex][1] = ranges[layerIndex][0];
                    resetRange();
                    running = true;
                }
            }
        }
    }
    
    private void playSoundOp() {
        byte offset = readByte();
        host.playSound(offset);
    }
    
    private void playMusicOp() {
        byte mode = readByte();
        
        // A track that is already playing is left alone; otherwise the current track is stopped
        // before the new one starts.
        if (!host.isMusicPlaying(mode)) {
            host.stopMusic();
            host.playMusic(mode);
        }
        
        // Runs every time, even when the track was already playing.
        if (!host.isAudioEnabled()) {
            host.silence();
        }
    }
    
    private void stopMusicOp() {
        host.stopMusic();
    }
    
    private void clearKeysOp() {
        host.clearKeys();
    }
    
    private void restoreDefaultsOp() {
        host.restoreDefaults();
    }
    
    /**
     * Snapshots the four party slots; restoreParty writes them back and reselects slot 0's value.
     */
    private void saveParty() {
        int i = 0;
        do {
            host.savedParty[i][0] = host.getMember(i);
            host.savedParty[i][1] = host.getMemberParam(i, 20);
            ++i;
        } while (i < 4);
    }
    
    private void restoreParty() {
        int i = 0;
        do {
            host.setMember(i, host.savedParty[i][0]);
            host.setMemberParam(i, 20, host.savedParty[i][1]);
            ++i;
        } while (i < 4);
        host.selectLead(host.savedParty[0][0]);
    }
    
    private void waitFlag() {
        // Step 0 reads the flag index; a flag that is already set skips to step 2, otherwise step
        // 1 checks it again on each call. Step 2 waits for a key, and step 3 closes the window one
        // windowFrame per call.
        running = false;
        if (counters[0] == 0) {
            byte flag = readByte();
            counters[1] = flag;
            host.repaint = true;
            if (flags[flag] != 0) {
                counters[0] = 2;
            } else {
                counters[0] = 1;
            }
        } else if (counters[0] == 1) {
            host.repaint = true;
            int flag = counters[1];
            if (flags[flag] != 0) {
                counters[0] = 2;
            }
        } else if (counters[0] == 2) {
            host.repaint = true;
            if ((host.keyState & 4112) != 0) {
                counters[0] = 3;
            }
        } else if (counters[0] == 3) {
            host.repaint = true;
            --host.windowFrame;
            if (host.windowFrame <= 0) {
                resetCounters();
                host.windowFrame = 0;
                host.windowOpen = false;
                face = 255;
                entryCount = 0;
                running = true;
                label = "";
            }
        }
    }
    
    private void showPicture() {
        byte target = readByte();
        // Opcode 96 shows an image and opcode 112 an overlay, with the same byte operand.
        if (opcode == 0x60) {
            host.showImage(target);
        } else if (opcode == 0x70) {
            host.showOverlay(target);
        }
    }
    
    private void addTickOp() {
        // x and y are tile coordinates; the value is a signed byte.
        addTick(readByte() * 16, readByte() * 16, readByte());
    }
    
    private void addZoneWithFlag() {
        byte tmp1 = readByte();
        int tmp2 = tmp1 * 16;
        byte tmp3 = readByte();
        int tmp4 = tmp3 * 16;
        short tmp5 = readShort();
        byte tmp6 = readByte();
        short tmp7 = readShort();
        addZone(tmp2, tmp4, tmp5, tmp6, tmp7);
        // The flag byte follows the zone operands and is stored on the row just added.
        zoneFlags[zoneCount - 1] = readByte();
    }
    
    private void placeParticles() {
        // The position is tile*16 plus an offset, shifted by -4 in x and +8 in y, then made
        // relative to the screen by subtracting the camera. All ten particles start on the same
        // point.
        int x = readByte() * 16 + readByte() - 4 - host.cameraX;
        int y = readByte() * 16 + readByte() + 8 - host.cameraY;
        for (int i = 0; i < 10; ++i) {
            host.particlePositions[i][0] = x;
            host.particlePositions[i][1] = y;
        }
        host.particleMode = 1;
    }
    
    private void waitFlag2() {
        // Same flag wait as waitFlag, but without the key step: once the flag is set, 0x69 resumes
        // at once and 0x68 closes the window first.
        running = false;
        if (counters[0] == 0) {
            byte flag = readByte();
            counters[1] = flag;
            host.repaint = true;
            if (flags[flag] != 0) {
                counters[0] = 2;
            } else {
                counters[0] = 1;
            }
        } else if (counters[0] == 1) {
            host.repaint = true;
            int flag = counters[1];
            if (flags[flag] != 0) {
                counters[0] = 2;
            }
        } else if (counters[0] == 2) {
            host.repaint = true;
            if (opcode == 0x69) {
                resetCounters();
                entryCount = 0;
                running = true;
            } else {
                --host.windowFrame;
                if (host.windowFrame <= 0) {
                    resetCounters();
                    host.windowFrame = 0;
                    host.windowOpen = false;
                    face = 255;
                    entryCount = 0;
                    running = true;
                    label = "";
                }
            }
        }
    }
    
    private void addZoneOp3() {
        byte tmp1 = readByte();
        // Sub-tile variant of addZoneOp: each coordinate is tile*16 plus a pixel offset.
        int tmp2 = tmp1 * 16 + readByte();
        byte tmp3 = readByte();
        int tmp4 = tmp3 * 16 + readByte();
        byte tmp5 = readByte();
        short tmp6 = readShort();
        addZone(tmp2, tmp4, 255, tmp5, tmp6);
    }
    
    private void setFrameFromLead() {
        // The operand is signed and widened to int, so only the exact value 255 triggers the
        // lookup.
        int localLevel = readShort();
        // 255 means: derive the base frame from the player's current frame
        if (localLevel == 255) {
            localLevel = host.playerFrame;
            // Each group holds the frames walkX and walkY assign for one direction, and maps
            // them to that direction's resting frame: 1 and 32769 go to 0, 3 and 4 to 2, 6 and
            // 32774 to 5, and 32771 and 32772 to 32770. A frame outside every group is used
            // unchanged.
            if (localLevel == 32769 || localLevel == 1 || localLevel == 0) {
                localLevel = 0;
            } else if (localLevel == 4 || localLevel == 3 || localLevel == 2) {
                localLevel = 2;
            } else if (localLevel == 32774 || localLevel == 6 || localLevel == 5) {
                localLevel = 5;
            } else if (localLevel == 32772 || localLevel == 32771 || localLevel == 32770) {
                localLevel = 32770;
            }
        }
        // Example: playerSprite 14 and playerFrame 32771 give a base of 32770, so the stored frame
        // is 32784.
        int result = host.playerSprite + localLevel;
        if (result < 0) {
            targets[layerIndex] = 32768 + result;
            targets[layerIndex] |= 0x8000;
        } else
            targets[layerIndex] = result;
        host.repaint = true;
        host.spritesDirty = true;
    }
}
