package com.ks.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;

public class KeyboardTest extends Host {
    void keys(String... labels) {
        for (String label : labels) tap(label);
    }

    @Test
    public void typesShiftsLocksDeletesAndHides() {
        tap("Device name");
        assertEquals(View.VISIBLE, activity.keyboard.getVisibility());
        keys("Delete", "Shift", "K", "s", "Shift", "Shift", "H", "A", "Shift", "r", "e", "space", "1", "x", "Delete");
        assertEquals("KsHAre 1", find("KsHAre 1").getText().toString());
        assertTrue(screen().contains("\nq\nw\n"));
        tap("Hide");
        assertEquals(View.GONE, activity.keyboard.getVisibility());
        tap("Receiver address");
        keys("1", "0", ".", "8", ":");
        assertEquals("10.8:", activity.addressField.getText().toString());
        assertFalse(screen().contains("KsHAre 1:"));
    }
}
