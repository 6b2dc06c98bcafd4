/**
 * Holds one scene object decoded from a binary record. read fills eight 16-bit attributes and
 * 32-bit extras, looks up kind, sprite set and render type in GameCanvas.objectDefData through
 * attributes[0], and registers 3D actors in GameCanvas lists. The flags in attributes[6] drive
 * freezing and activation of the object's animation through setAttribute. findTargetedEntity
 * starts the script of the first enabled hotspot that has flag 16 set. getScreenX and getScreenY
 * turn stored coordinates into screen positions, using interpolate against the camera for some
 * kinds.
 */
public final class Sprite2 {
    public Sprite sprite;
    public int slot;
    /**
     * Taken from definition offset +2. Kinds 1 to 4 change how screen coordinates are computed,
     * and kinds 1 and 2 also get 3 or 2 extra unread slots at the end of extras.
     */
    public byte kind;
    public short spriteSet;
    /**
     * Taken from definition offset +3. Value 1 maps coordinates straight through world-to-screen,
     * while 2 and 3 register the object as a fake or a real 3D actor.
     */
    public byte renderType;
    public boolean hidden;
    public boolean locked = false;
    public int[] extras;
    public int[] attributes;
    public short animationId = -1;
    public boolean dirty = false;
    // Cleared when the object is unloaded; only live objects are updated and drawn.
    public boolean alive = true;

    /**
     * Values are stored truncated to 16 bits. For index 6, bit 2 chooses unfreeze or
     * freeze, and bit 4 chooses activate or deactivate. Each call does nothing while
     * animationId is -1.
     */
    final void setAttribute(int index, int value) {
        // The value is kept in 16 bits, so 0x12345 is stored as 0x2345. For index 6, a value of 6
        // unfreezes and then activates, and a value of 0 freezes and then deactivates.
        attributes[index] = (short) value;

        if (index == 6) {
            if ((attributes[index] & 2) != 0) {
                unfreeze();
            } else {
                freeze();
            }

            if ((attributes[index] & 4) != 0) {
                activate();
            } else {
                deactivate();
            }
        }
    }

    /**
     * objectDefOffsets maps attributes[0] to an offset in objectDefData. A value of -1 at that offset
     * means the object has no sprite set.
     */
    final boolean hasSpriteSet() {
        return GameCanvas.objectDefData[GameCanvas.objectDefOffsets[(short) attributes[0]]] != -1;
    }

    final boolean isEnabled() {
        return ((short) attributes[6] & 2) != 0;
    }

    public static final boolean findTargetedEntity(int unused) {
        // The argument is unused. The first hotspot with flags 16 and 2 set and a script id in
        // extras[8] other than -1 becomes the focus, its script starts, and the method returns
        // true.
        if (GameCanvas.hotspots == null)
            return false;
        for (int i = 0; i < GameCanvas.hotspots.length; i++) {
            if (((short) GameCanvas.hotspots[i].attributes[6] & 16) != 0) {
                if (GameCanvas.hotspots[i].isEnabled()) { //flag 2 is set
                    if (GameCanvas.hotspots[i].extras[8] != -1) {
                        GameCanvas.focusIndex = i;
                        GameCanvas.startScript(GameCanvas.hotspots[(GameCanvas.focusIndex)].extras[8]);
                        return true;
                    }
                }
            }
        }
        return false;
    }

    final int read(byte[] buf, int offset) {
        int pos = offset;

        if (attributes == null)
            attributes = new int[8];

        // the record length byte follows the first four attributes
        short extraCount = (byte) (4 + (buf[pos + 8] & 255));

        // Record layout: four little-endian 16-bit attributes, one length byte at offset 8, four
        // more attributes, then 32-bit extras. Values read are sign-extended, so the bytes FF FF
        // give -1.
        for (int i = 0; i < 8; i++) {
            attributes[i] = (short) ((buf[pos++] & 255) + ((buf[pos++] & 255) << 8));
            if (i == 3)
                pos++;
        }

        // This leaves the number of extras as the length byte minus 4, so a length byte of 12
        // reads 8 extras. The earlier byte cast keeps this true only for length bytes up to 123.
        extraCount -= 8;

        kind = (byte) GameCanvas.objectDefData[GameCanvas.objectDefOffsets[(short) attributes[0]] + 2];
        spriteSet = (short) GameCanvas.objectDefData[GameCanvas.objectDefOffsets[(short) attributes[0]]];
        renderType = (byte) GameCanvas.objectDefData[GameCanvas.objectDefOffsets[(short) attributes[0]] + 3];

        // Allocated only on the first read, so a later read into the same object must not carry
        // more extras than the first one.
        if (extras == null)
            extras = new int[extraCount + (kind == 1 ? 3 : (kind == 2 ? 2 : 0))];

        for (int i = 0; i < extraCount; i++) {
            extras[i] = ((buf[pos + 3] & 255) << 24) + ((buf[pos + 2] & 255) << 16) + ((buf[pos + 1] & 255) << 8) +
                    (buf[pos] & 255);
            pos += 4;
        }

        if (renderType == 2) {
            // The check needs count+1 below the array length, so the last entry is never filled.
            // An overflow is logged and the object is not registered.
            if (GameCanvas.fake3dActorCount + 1 >= GameCanvas.fake3dActors.length)
                System.out.println("Too many fake 3D actor, increase max or reduce count");
            else
                GameCanvas.fake3dActors[GameCanvas.fake3dActorCount++] = this;
        }

        if (renderType == 3) {
            if (GameCanvas.real3dActorCount + 1 >= GameCanvas.real3dActors.length)
                System.out.println("Too many real 3D actor, increase max or reduce count");
            else
                GameCanvas.real3dActors[GameCanvas.real3dActorCount++] = this;
        }

        // Bytes consumed are 17 plus 4 per extra, so 8 extras give 49.
        return pos - offset;
    }

    public final void activate() {
        if (animationId != -1)
            GameCanvas.setAnimationFlag(animationId, true);
    }

    public final void deactivate() {
        if (animationId != -1)
            GameCanvas.setAnimationFlag(animationId, false);
    }

    public final void freeze() {
        if (animationId != -1)
            GameCanvas.freeze(animationId);
    }

    public final void unfreeze() {
        if (animationId != -1)
            GameCanvas.unfreeze(animationId);
    }

    // fixed-point (8 bit) interpolation between start and end by the position inside the span
    private static int interpolate(int start, int end, int span, int size, int position) {
        // Works in 8-bit fixed point. An end of 0 means the value stays at start. The fraction is
        // (position - size/2) / (span - size). Example: start 10, end 30, span 400, size 200,
        // position 200 gives a fraction of 128/256, so the result is 20. When span is not larger
        // than size, the result is start.
        int from = start << 8;
        int to;

        if ((to = end << 8) == 0)
            to = from;

        int delta = to - from;
        int percentage = 0;
        int range;

        if ((range = span - size << 8) > 0)
            percentage = (int) (((long) (position - (size >> 1) << 8) << 16) / range >> 8);

        return from + (int) ((long) delta * percentage >> 8) >> 8;
    }

    public final int getScreenX() {
        int result = (short) attributes[2];

        // Kinds 1 to 3 interpolate toward extras[0] across locationObject.extras[13] unless
        // renderType is 1. Kind 4 interpolates and then converts world to screen. Any other kind
        // returns the raw attribute.
        if (kind == 3 || kind == 1 || kind == 2) {
            if (renderType != 1) {
                result = interpolate((short) attributes[2], extras[0], GameCanvas.locationObject.extras[13], GameCanvas.getCameraWidth(), GameCanvas.getCameraX());
            } else {
                result = GameCanvas.worldToScreenX(result);
            }
        } else if (kind == 4) {
            result = interpolate((short) attributes[2], extras[0], GameCanvas.locationObject.extras[13], GameCanvas.getCameraWidth(),
                    GameCanvas.getCameraX());
            result = GameCanvas.worldToScreenX(result);
        }

        return result;
    }

    public final int getScreenY() {
        int result = (short) attributes[3];

        // Mirrors getScreenX, using extras[1], locationObject.extras[14] and the camera height and
        // Y.
        if (kind == 3 || kind == 1 || kind == 2) {
            if (renderType != 1) {
                result = interpolate((short) attributes[3], extras[1], GameCanvas.locationObject.extras[14], GameCanvas.getCameraHeight(),
                        GameCanvas.getCameraY());
            } else {
                result = GameCanvas.worldToScreenY(result);
            }
        } else if (kind == 4) {
            result = interpolate((short) attributes[3], extras[1], GameCanvas.locationObject.extras[14], GameCanvas.getCameraHeight(),
                    GameCanvas.getCameraY());
            result = GameCanvas.worldToScreenY(result);
        }

        return result;
    }
}
