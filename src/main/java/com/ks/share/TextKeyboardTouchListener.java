/*
 * Passes each touch on a keyboard key view to one MainActivity method, along with the target
 * EditText, key-type flags, the letter keys and shared shift state. The shift, capsLock and
 * lastShift arrays are kept by reference, so whatever that method writes into them lasts across
 * touches and is shared with every listener built from the same arrays.
 */
package com.ks.share;

import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;

public final class TextKeyboardTouchListener implements View.OnTouchListener {
    public final MainActivity activity;
    public final EditText input;
    public final boolean shiftKey;
    public final boolean typingKey;
    public final boolean[] shift;
    public final boolean[] capsLock;
    public final ArrayList letters;
    public final TextView[] letterKeys;
    public final boolean hideKey;
    public final long[] lastShift;

    public TextKeyboardTouchListener(MainActivity activity, EditText input, boolean shiftKey, boolean typingKey, 
                             boolean[] shift, boolean[] capsLock, ArrayList letters, TextView[] letterKeys, 
                             boolean hideKey, long[] lastShift) {
        this.activity = activity;
        this.input = input;
        this.shiftKey = shiftKey;
        this.typingKey = typingKey;
        this.shift = shift;
        this.capsLock = capsLock;
        this.letters = letters;
        this.letterKeys = letterKeys;
        this.hideKey = hideKey;
        this.lastShift = lastShift;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // The returned boolean goes back to Android, where true marks the touch as consumed.
        return activity._lambda$textKeyboardKey$13$com_ks_share_MainActivity(input, shiftKey, typingKey, shift, capsLock, letters, letterKeys, hideKey, lastShift, view, event);
    }
}
