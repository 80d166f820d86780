package com.ks.share;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

/** Starts the app (README): mvn -q test -Dtest=AppRun -Dsteps=FILE, or with no steps file keeps it running for -Dseconds. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppRun extends Host {
    @Test
    public void run() throws Exception {
        String steps = System.getProperty("steps", "");
        if (steps.isEmpty()) {
            System.out.print(screen());
            idle(1000L * Integer.getInteger("seconds", 60));
            return;
        }
        for (String line : Files.readAllLines(Paths.get(steps))) {
            String[] w = line.trim().split(" ", 2);
            String rest = w.length > 1 ? w[1] : "";
            System.out.println("> " + line.trim());
            if ("tap".equals(w[0])) tap(rest);
            else if ("type".equals(w[0])) typeStep(rest);
            else if ("pick".equals(w[0])) pick(rest.split(" "));
            else if ("wait".equals(w[0])) idle((long) (1000 * Double.parseDouble(rest)));
            else if ("screen".equals(w[0])) System.out.print(screen());
            else if ("shot".equals(w[0])) shot(rest);
            else if ("notification".equals(w[0])) System.out.println(notification());
            else if (!w[0].isEmpty()) throw new IllegalArgumentException("Unknown step: " + line + " (steps: tap, type, pick, wait, screen, shot, notification)");
        }
    }

    // The hint may have spaces: the longest hint that starts the rest of the line is the field.
    void typeStep(String rest) {
        String hint = "";
        for (android.widget.TextView t : texts()) {
            String h = t.getHint() == null ? "" : t.getHint().toString();
            if (t instanceof android.widget.EditText && h.length() > hint.length() && (rest + " ").startsWith(h + " ")) hint = h;
        }
        type(hint, rest.substring(Math.min(rest.length(), hint.length() + 1)));
    }
}
