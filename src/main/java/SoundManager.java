/*
 * Plays sounds from GameCanvas data blocks through up to 30 MMAPI Player slots and a separate
 * 30-entry cache of byte streams, each filled round robin. startPlayer either reuses a live player
 * already holding the sound id or calls createPlayer. createPlayer takes its stream from
 * getStream, chooses a MIME type from the stream's first byte and closes whatever player held the
 * reused slot. Player slots are kept in parallel arrays indexed by slot. stopAll, closeAll and
 * releaseSound tear players down, and every playback or teardown method returns at once while
 * enabled is false.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class SoundManager {

 public static boolean enabled;
 /**
  * Slot i plays sound playerIds[i] with MIME index playerTypes[i]. An id or type of -1 marks the
  * slot as empty.
  */
 private static Player[]   players;
 private static short[]    playerIds;
 private static byte[]     playerTypes;
 private static byte[]     playerFlags;
 /**
  * Advanced only after a player is created, wrapping from 29 to 0. The 31st player therefore
  * reuses slot 0.
  */
 private static byte       nextPlayerSlot;
 private static ByteArrayInputStream[] streamCache;
 private static short[]     streamCacheIds;
 private static byte         nextStreamSlot;

 static {
  // Allocates every array once before any static method runs. Calling the constructor again would
  // replace all arrays and drop every player and cached stream.
  new SoundManager();
 }

 public SoundManager() {
  players        = new Player[30];
  playerIds      = new short[30];
  playerTypes    = new byte[30];
  playerFlags    = new byte[30];
  streamCache    = new ByteArrayInputStream[30];
  streamCacheIds = new short[30];
  nextStreamSlot = 0;

  for (int i = 0; i < 30; i++) {
   streamCacheIds[i] = -1;
  }

  // reset clears ids, types and the slot pointer but leaves the players array alone, so old
  // players stay until createPlayer closes them on reuse.
  reset();
 }
 
 public static final void reset() {
  int i;

  for (i = 0; i < 30; i++) {
   playerIds[i]   = -1;
   playerTypes[i] = -1;
  }

  nextPlayerSlot = 0;
 }
 
 /*
  * Get a stream for a sound id if it is buffered
  * @param soundId
  * @return Cached ByteArrayInputStream or null if not cached
  */
 private static ByteArrayInputStream findCachedStream(int soundId)
 {
  for(int i = 0; i < 30; i++)
  {
   if(streamCacheIds[i] == soundId)
   {
    return streamCache[i];
   }
  }
  return null;
 }

 /*
  * Load file data as a stream and store in a round-robin cache for future use
  * @param soundId
  * @return ByteArrayInputStream from cache or new stream
  */
 public static ByteArrayInputStream getStream(int soundId)
 {
  ByteArrayInputStream stream = findCachedStream(soundId);

  if(stream == null)
  {
   // On a miss, the stream replaces the entry at nextStreamSlot. After 30 distinct loads, the 31st
   // goes back to slot 0.
   stream = new ByteArrayInputStream(GameCanvas.readBlock(soundId));
   
   streamCache[nextStreamSlot] = stream;
   streamCacheIds[nextStreamSlot] = (short)soundId;

   nextStreamSlot++;

   if(nextStreamSlot > 29)
    nextStreamSlot = 0;
  }

  return stream;
 }

 /*
  * Creates a player for an audio file
  * @param soundId
  * @return Slot of the created player, or -1
  */
 private static int createPlayer(int soundId)
 {
  ByteArrayInputStream stream;

  // cacheStreams starts true, so streams are normally cached. When it is false, only an existing
  // cache entry is reused, and otherwise an uncached stream is made below.
  if(cacheStreams)
   stream = getStream(soundId);
  else
   stream = findCachedStream(soundId);

  if(stream == null)
   stream = new ByteArrayInputStream(GameCanvas.readBlock(soundId));

  byte slot = nextPlayerSlot;
  
  // Rewinds first because a cached stream may have been read before. The loop keeps the last
  // signature index equal to the first byte, and that index picks the mime type.
  stream.reset();
  int firstByte = stream.read();
  int type = -1;

  for(int j = 0; j < headerSignatures.length; j++)
   if(firstByte == headerSignatures[j])
    type = j;
   
  if(type != -1)
  {
   stream.reset();

   try
   {
    // The player left in the reused slot is closed, so its resources are released.
    if(players[slot] != null)
     players[slot].close();

    // The slot pointer advances only after creation succeeds, so a failure leaves the same slot to
    // be tried next time.
    players[slot] = Manager.createPlayer(stream, mimeTypes[type]);

    playerIds[slot] = (short)soundId;
    playerTypes[slot] = (byte)type;

    nextPlayerSlot++;

    if(nextPlayerSlot > 29)
     nextPlayerSlot = 0;
   }
   catch(Exception exc)
   {
    slot = -1;
   }
  }
  else
  {
   slot = -1;
  }

  return slot;
 }

 public static final void play(int soundId, int loopCount)
 {
  startPlayer(soundId, loopCount, 1);
 }
 
 public static final void playIndexed(int soundId)
 {
  if(enabled)
  {
   if((soundId >= 0) && (soundId < GameCanvas.blockBanks.length))
   {
	// Plays once, and only for ids inside GameCanvas.blockBanks.
	startPlayer(soundId, 1, 1);
   }
  }
 }

 private static void startPlayer(int soundId, int loopCount, int flags)
 {
  if(!enabled) 
          return;

  try
  {      
   int slot = -1;
   int prefetchedCount = 1;
   int realizedCount   = 1;
              
   // One pass finds a non-closed player for this id and trims the others. Closed slots are
   // cleared. Prefetched players over the count are deallocated and then counted as realized.
   // Realized players over the count are closed and cleared. Unrealized and started players are
   // left alone.
   for(int i = 0; i < 30; i++)
   {
    if(players[i] != null)
    {
     int state = players[i].getState();

     if(playerIds[i] == soundId && state != Player.CLOSED)
     {
      slot = i;

      if(state == Player.STARTED)
      {
       // Returns without restarting and without changing the loop count.
       return;  // already playing
      }
     }
     else
     {
      switch(state)
      {
       case Player.CLOSED:
        break;

       case Player.REALIZED:
       case Player.PREFETCHED:
        if(state == Player.PREFETCHED)
        {
         if(++prefetchedCount > 30)
          players[i].deallocate();
         else
          continue;
        }

        if(++realizedCount > 30)
        {
         players[i].close();
         break;
        }
        continue;

       default:
        continue;
      }

      players[i] = null;
      playerIds[i] = -1;
      playerTypes[i] = -1;
     }
    }
   }

   if(slot == -1)
    slot = createPlayer(soundId);

   if(slot > -1)
   {
    // Any exception from the loop count, the start or the scan is swallowed, so a failed play is
    // silent.
    players[slot].setLoopCount(loopCount);
    playerFlags[slot] = (byte)flags;

    players[slot].start();
   }
  }
  catch(Exception exc) { }
 }

 public static final void stopAll()
 {
  if(!enabled) return;

  try
  {
   for(int i = 0; (i < 30) && enabled; i++)
   {
    try
    {
     if(players[i] != null)
     {
      int state = players[i].getState();

      if(state != Player.UNREALIZED)
       if(state != Player.CLOSED)
       {
        // Players of type 0 (audio/midi) release their resources after stopping. Every other type
        // is only rewound to time 0, so it can start again quickly.
        players[i].stop();
        if(playerTypes[i] == 0)
         players[i].deallocate();
        else
         players[i].setMediaTime(0);
       }
     }
    }
    catch (Exception exc) {}
   }
  }
  catch (Exception exc) {}
 }

 public static final void closeAll()
 {
  if(!enabled) return;
 
  try
  {
   for(int i = 0; i < 30; i++)
   {
    if(players[i] != null)
    {
     // Ids and types are kept, but startPlayer skips null slots and createPlayer overwrites them.
     players[i].close();
     players[i] = null;
    }
   }
  }
  catch(Exception exc) { }
 }

 /**
  * Unloads cached streams and player instances for a sound id
  * @param soundId Id of sound to unload
  */
 public static final void releaseSound(int soundId) {
  if(!enabled) return;

  try
  {
   for(int i = 0; i < 30; i++)
   {
    // A single catch wraps the whole loop, so an exception while closing stops the clearing of
    // later slots.
    if(streamCacheIds[i] == soundId)
    {
     streamCache[i].close();
     streamCache[i] = null;
     streamCacheIds[i] = -1;
    }

    if(playerIds[i] == soundId && players[i] != null)
    {
     players[i].close();
     players[i] = null;
     playerIds[i] = -1;
     playerTypes[i] = -1;
     playerFlags[i] = -1;
    }
   }
  }
  catch(Exception exc) { }
 }


 static boolean isMusicPlaying(int unused) {
  if(!enabled) return false;

  for(int i = 0; i < 30; i++)
  {
   // The argument is ignored. Only the first slot holding id 71 is checked, and the result is
   // whether that player is started.
   if(players[i] != null && playerIds[i] == 71)
   {
    return players[i].getState() == Player.STARTED;		
   }
  }

  return false;
 }

 /**
  * Entry j of headerSignatures pairs with mimeTypes[j], and createPlayer stores j in playerTypes.
  */
 private static byte[]  headerSignatures = { 77, 82, 35, 73 };
 private static String[] mimeTypes       = { "audio/midi", "audio/x-wav", "audio/amr", "audio/mp3" };

 private static int     startIndex       = 0;
 
 private static int     defaultLoopCount = 1;
 private static int     maxLoops         = 1 + defaultLoopCount;
 private static boolean cacheStreams     = true;

 private static int lastStatus;

}
