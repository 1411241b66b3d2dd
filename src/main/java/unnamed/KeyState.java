/*
 * Holds key input as two public static bit masks, pressed and held; keyToMask maps each listed key
 * code to one bit and any other code to 0, so one mask can test several keys.
 */
package unnamed;

/**
 * Static key state manager. Tracks pressed and held keys.
 */
public final class KeyState {

	public static int heldKeys = 0;
	public static int pressedKeys = 0;

	public static boolean isTouchInRect(int touchX, int touchY, int rectX, int rectY) {
        return false;
    }

	public static int keyToMask(int keyCode) {
        return switch (keyCode) {
            case -7 -> 65536;
            case -6 -> 32768;
            case 1 -> 1024;
            case 2 -> 4096;
            case 5 -> 8192;
            case 6 -> 2048;
            case 8 -> 16384;
            case 10 -> 1048576;
            case 11 -> 2097152;
            case 35 -> 524288;
            case 42 -> 262144;
            case 98 -> 256;
            case 102 -> 16;
            case 103 -> 32;
            case 104 -> 64;
            case 109 -> 1;
            case 110 -> 512;
            case 114 -> 2;
            case 116 -> 4;
            case 118 -> 128;
            case 121 -> 8;
            default -> 0;
        };
    }

	/**
	 * True if any bit of key is in either mask, but only pressed bits are cleared, so a held key
	 * answers true on every call.
	 */
	public static boolean wasKeyPressed(int key) {
		if ((pressedKeys & key) != 0) {
			pressedKeys &= ~key;
			return true;
		}
		if ((heldKeys & key) != 0) {
			return true;
		}
		return false;
    }

	/**
	 * Fires only on a pressed bit, then clears it from both masks, so one press acts once.
	 */
	public static boolean consumeKey(int key) {
		if ((pressedKeys & key) != 0) {
			pressedKeys &= ~key;
			heldKeys &= ~key;
			return true;
		}
		return false;
    }

	public static final void reset() {
		heldKeys = pressedKeys = 0;
    }
}
