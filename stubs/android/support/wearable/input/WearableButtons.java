/* Stand-in for the Wearable Support Library's WearableButtons (not served by any registry):
 * tells how many hardware buttons the watch has, from the stem keys the device reports
 * (KeyEvent.KEYCODE_STEM_1..3). The count includes the primary (power) button. The real library
 * names a button by its place on the case; this stand-in has no placement data and names stem n
 * "Button n". */
package android.support.wearable.input;

import android.content.Context;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;

public class WearableButtons {

    private static final int[] STEM_KEYS = {
            KeyEvent.KEYCODE_STEM_1, KeyEvent.KEYCODE_STEM_2, KeyEvent.KEYCODE_STEM_3};

    private WearableButtons() {
    }

    public static int getButtonCount(Context context) {
        int count = 1;
        for (int keyCode : STEM_KEYS) {
            if (KeyCharacterMap.deviceHasKey(keyCode)) {
                count++;
            }
        }
        return count;
    }

    /** Returns null when the device has no such stem key. */
    public static CharSequence getButtonLabel(Context context, int keyCode) {
        for (int i = 0; i < STEM_KEYS.length; i++) {
            if (STEM_KEYS[i] == keyCode && KeyCharacterMap.deviceHasKey(keyCode)) {
                return "Button " + (i + 1);
            }
        }
        return null;
    }
}
