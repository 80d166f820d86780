package com.ks.share;

import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Binds one input field and its state to a key view. The arrays and list are held by reference, so
 * changes made while handling one touch are seen by the next.
 */
public final class TextKeyboardTouchListener implements View.OnTouchListener {
    public final MainActivity activity;
    public final EditText input;
    public final boolean flagged;
    public final boolean shown;
    public final boolean[] checked;
    public final boolean[] enabled;
    public final ArrayList selected;
    public final TextView[] labels;
    public final boolean hidden;
    public final long[] timestamps;

    public TextKeyboardTouchListener(MainActivity activity, EditText input, boolean flag, boolean show, 
                             boolean[] check, boolean[] enable, ArrayList select, TextView[] labels, 
                             boolean hide, long[] times) {
        this.activity = activity;
        this.input = input;
        this.flagged = flag;
        this.shown = show;
        this.checked = check;
        this.enabled = enable;
        this.selected = select;
        this.labels = labels;
        this.hidden = hide;
        this.timestamps = times;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // The returned boolean tells Android whether this touch was consumed. Returning false lets
        // the view's own handling run.
        return activity._lambda$textKeyboardKey$13$com_ks_share_MainActivity(input, flagged, shown, checked, enabled, selected, labels, hidden, timestamps, view, event);
    }
}
