import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas
	implements Runnable
{
    public static boolean running = true;

    // passed to advanceScripts() while tasks are being drained
    private static int current = 0;
    private static int[] counters = new int[10];
    private static int[] colors;
    private static int[] tempBuffer;
    private static boolean visible = false;
    private static boolean paused;
    private static byte mode2;
    private static byte frameData[];
    private static byte AnimBytes[];
    private static boolean targetDirty = false;
    private static byte buttonBytes[];
    private static short shortTable[];
	public static int offsetY;
	public static int viewHeight;
    private static int bufferLimit;
	private static int mode;
    private static int buff;
    private static int activeIndex;
    private static int activeCount2;
    private static short activeIds[];
    public static Actor actors[];
    private static byte animIndex[];
    private static short posX[];
    private static short posY[];
    private static byte frameIndex[];
    private static byte frameIndex2[];
    private static short animTimer2[];
    private static short animFrames2[];
    private static short animOffsetX[];
    private static short animOffsetY[];
    private static short animScale[];
    private static short altData[];
    private static byte animFlags[];
    private static byte animLayer[];
    private static byte dustType[];
    private static int animTargetA[];
    private static int animTargetB[];
    private static int animTargetC[];
    private static int animTargetD[];
    private static int collisionBuf[];
    // stack of up to five queued task ids, filled from index 4 downwards
    private static int shakeTimers[];
    private static int currentIndex;
    private static int activeEvent;
    private static byte ambientMap[][][];
    private static short damageTable[];
    private static short enemyStats[];
    private static int entityPositions[][];
    private static int entityVelocities[][];
    private static int flagState;
    private static int pendingCommand[];
    private static int phase2;
	public static Sprite2 sprites[];
    private static long timeline[][];

	
    private static void drawLabel(Graphics g, int entityIndex, boolean isMainFrame)
    {
        Actor sprite;
        // Hidden or missing actors get zeroed bounds, so no stale box from an earlier frame
        // remains.
        if( (sprite = actors[entityIndex]) == null || (animFlags[entityIndex] & 8) != 0 || (animFlags[entityIndex] & 64) == 0)
        {
            animOffsetX[entityIndex] = 0;
            animOffsetY[entityIndex] = 0;
            animScale[entityIndex] = 0;
            altData[entityIndex] = 0;
            return;
        }
		
        byte byte0 = animIndex[entityIndex];
        int k = sprite.getAnimation();
		
        sprite.setAnimation(byte0);
        if(isMainFrame)
            setClipMode(g, dustType[entityIndex]);
        sprite.draw(g, frameIndex[entityIndex], frameIndex2[entityIndex], posX[entityIndex], posY[entityIndex], animLayer[entityIndex]);
        // Restores the actor's own animation only when it was changed for this draw.
        if(byte0 != k)
            sprite.setAnimation(k);
        animTimer2[entityIndex] = posX[entityIndex];
        animFrames2[entityIndex] = posY[entityIndex];
        sprite.getFrameBounds(collisionBuf, frameIndex[entityIndex], frameIndex2[entityIndex], 0, 0, 0);
        // Bounds come in 8.8 fixed point; a left edge of -1280 puts the box 5 pixels left of posX.
        animOffsetX[entityIndex] = (short)(posX[entityIndex] + (collisionBuf[0] >> 8));
        animOffsetY[entityIndex] = (short)(posY[entityIndex] + (collisionBuf[1] >> 8));
        // The subtraction happens before the shift, so left -1280 and right 2560 give a width of
        // 15.
        animScale[entityIndex] = (short)(collisionBuf[2] - collisionBuf[0] >> 8);
        altData[entityIndex] = (short)(collisionBuf[3] - collisionBuf[1] >> 8);
		
	}

    private static short findSprite(Actor sprite, int channelIndex)
    {
		
        // A channelIndex of -1 matches any channel; the first match in activeIds order wins.
        for(int k = 0; k < activeCount2; k++)
        {
            short word0 = activeIds[k];
            if(actors[word0] == sprite && (frameIndex[word0] == channelIndex || channelIndex == -1))
                return word0;
        }
        return -1;
    }

    public static final void applyItem(short targetIndex, int flags)
    {
        if(targetIndex < 0)
            return;
        dustType[targetIndex] = (byte)flags;
    }

    public static final void moveItem(short index, int startX, int startY)
    {
        if(index < 0)
            return;
        // -1 means unset, so the previous target is kept only when one was actually set.
        if(animTargetB[index] != -1)
            animTargetA[index] = animTargetB[index];
        animTargetB[index] = startX;
        if(animTargetD[index] != -1)
            animTargetC[index] = animTargetD[index];
        animTargetD[index] = startY;
    }

    private static boolean isStackEmpty()
    {
        // currentIndex counts down as ids are pushed, so 5 means nothing is queued.
        if(currentIndex == 5)
            return true;
        return false;
    }

    private static void clearStack()
    {
        if(shakeTimers == null)
            shakeTimers = new int[5];
        for(int i = 0; i < 5; i++)
            shakeTimers[i] = -1;

        currentIndex = 5;
		activeEvent = -1;
    }

    /**
     * Pushes index onto the stack of queued task ids. Returns false for a negative id, for an id
     * already queued, or when all five slots are used (currentIndex 0).
     */
    private static boolean canUse(int index)
    {
        if(index < 0)
            return false;
        boolean found = false;
        for(int i = 4; i >= currentIndex; i--)
            if(shakeTimers[i] == index)
            {
                found = true;
                break;
            }

        if(found || currentIndex == 0)
            return false;
        shakeTimers[--currentIndex] = index;
        return true;
    }

    // each entry ends with a little-endian 16-bit value
    private static void readFrameSizes(int i)
    {
        byte byte0[][] = ambientMap[i];
        for(int j = 0; j < byte0.length; j++)
        {
            byte byte1[] = byte0[j];
            // For example, final bytes 0x34, 0x12 give 0x1234 = 4660. Each entry needs at least
            // two bytes.
            entityPositions[i][j] = (byte1[byte1.length - 2] & 0xff) + ((byte1[byte1.length - 1] & 0xff) << 8);
        }

    }

    private static void processQueue()
    {
        // Bit 8 is set before the first check and again after every advanceScripts call, so it
        // stays set for the whole drain.
        for(flagState |= 8; hasActiveTasks(); advanceScripts(current))
			flagState |= 8;

        handleFire();
    }

    private static boolean startNextTask()
    {
        if(hasActiveTasks() || isStackEmpty())
        {
            checkConditions(timeline, -1L, -1);
            return false;
        }
        // Index 4 holds the earliest pushed id, so tasks start in the order they were queued.
        activeEvent = currentIndex < 0 || currentIndex >= 5 ? -1 : shakeTimers[4];
        if(activeEvent < 0)
        {
            checkConditions(timeline, -1L, -1);
            return false;
        }
        readFrameSizes(activeEvent);
        // Read before flagState is overwritten below, so the drain runs only if bit 8 was already
        // set.
        boolean hasTarget = isRepeating();
        int event = activeEvent;
        if(event >= 0)
        {
            // Saves bufferLimit so cancelTask can rebuild sections with the value in force when
            // this task started.
            mode = bufferLimit;
            // Zero marks the task active, since every check treats a value of zero or more as
            // running.
            enemyStats[event] = 0;
            flagState = 1;
			phase2 = 83;
        }
        if(hasTarget)
            processQueue();
        return true;
    }

    private static void cancelTask(int index)
    {
        if(!finishCommands(false))
            return;
        for(int i = 4; i >= currentIndex; i--)
            if(shakeTimers[i] == index)
            {
                // Shifts the newer entries one slot toward index 4 to close the gap, keeping the
                // earliest id at index 4.
                for(int j = i; j >= currentIndex; j--)
                    if(j == 0)
                        shakeTimers[0] = -1;
                    else
                        shakeTimers[j] = shakeTimers[j - 1];

                currentIndex++;
                break;
            }

        // Read before flagState is cleared so bit 8 can be restored while more tasks are still
        // queued.
        boolean hasTarget = isRepeating();
        // Any negative value counts as inactive; -2 marks a cancelled task.
        enemyStats[index] = -2;
        for(int j = 0; j < entityVelocities[index].length; j++)
            entityVelocities[index][j] = 0;

        flagState = 0;
        if(hasTarget && !isStackEmpty())
            flagState |= 8;
        resetTargets();
        if(sprites != null)
        {
            // Swaps in the saved mode only for writeSectionsForMode, then puts the current
            // bufferLimit back.
            int j = bufferLimit;
            bufferLimit = mode;
            writeSectionsForMode();
            bufferLimit = j;
        }
    }

    private static void flagPending()
    {
        if(hasInput())
            flagState |= 2;
    }

    private static void clearPendingFlag()
    {
        if(pendingCommand[0] == -1)
            flagState &= 0xfffffffd;
    }

    private static boolean hasTarget()
    {
        if((flagState & 2) != 0)
            return true;
        return false;
    }

    private static boolean isRepeating()
    {
        if((flagState & 8) != 0)
            return true;
        return false;
    }

    private static int findSlotIndex(int id)
    {
        for(int i = 0; i < damageTable.length; i++)
            if(damageTable[i] == id)
                return i;

        return -1;
    }

    private static boolean hasActiveTasks()
    {
        if(enemyStats != null)
        {
            for(int i = 0; i < enemyStats.length; i++)
                if(enemyStats[i] >= 0)
                    return true;

        }
        return false;
    }

    private static boolean isActive(int targetIndex)
    {
        if(targetIndex <= -1)
            return false;
        if(enemyStats != null && targetIndex < enemyStats.length && enemyStats[targetIndex] >= 0)
            return true;
        return false;
    }

    private static boolean hasInput()
    {
        // Bit 2 is set only while tasks are active and it was not already set.
        if(hasTarget())
            return false;
        return hasActiveTasks();
    }

    private static void setTargets(int u0, int u1)
    {
        flagPending();
        pendingCommand[0] = u0;
        pendingCommand[1] = u1;
    }

    private static void resetTargets()
    {
        for(int i = 0; i < 2; i++)
            pendingCommand[i] = -1;

		clearPendingFlag();
        activeIndex = -1;
    }

    private static void handleFire()
    {
        if(!isStackEmpty())
            clearStack();
        if(ambientMap == null)
            return;
        for(int i = 0; i < damageTable.length; i++)
            if(enemyStats[i] >= 0)
                cancelTask(i);

    }

    private static boolean isFrozen()
    {
        if((flagState & 4) != 0)
            return true;
        return false;
    }

}
