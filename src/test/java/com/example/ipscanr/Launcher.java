/*
 * Drives MainActivity by hand from standard input under Robolectric. A reader thread feeds typed
 * lines into a blocking queue, and the main loop polls that queue every 100 ms, so the main looper
 * keeps idling even when nothing is typed. Each command taps a row, clicks refresh or runs a pause
 * and resume cycle. After each command the rows are printed again, but only when their text has
 * changed.
 */
package com.example.ipscanr;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Objects;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** The start, not a test: plays the phone's part for MainActivity under Robolectric. */
@RunWith(RobolectricTestRunner.class)
public class Launcher
{
    @Test
    public void run() throws Exception
    {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        ListView list = activity.findViewById(R.id.IPList);
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        // The thread adds "q" once standard input ends, so closing the input also ends the loop.
        new Thread(() -> {
            new BufferedReader(new InputStreamReader(System.in)).lines().forEach(lines::add);
            lines.add("q");
        }).start();
        System.out.println("Type a row number to tap it; r refresh, p pause and resume, q quit.");
        String shown = "";
        // A poll that times out gives "", which matches no command but still runs the idle and
        // reprint steps below.
        for (String line = ""; !line.equals("q"); line = Objects.requireNonNullElse(lines.poll(100, TimeUnit.MILLISECONDS), "").trim()) {
            if (line.equals("r")) activity.findViewById(R.id.imageButtonRefresh).performClick();
            if (line.equals("p")) controller.pause().stop().restart().start().resume();
            // The pattern allows at most six digits, so parseInt cannot overflow. With 5 rows, "3"
            // taps position 2, while "0" or "7" is ignored.
            if (line.matches("[1-9][0-9]{0,5}") && Integer.parseInt(line) <= list.getCount()) {
                list.performItemClick(null, Integer.parseInt(line) - 1, 0);
                // The Robolectric shadow records the started intent instead of launching anything.
                Intent intent = shadowOf(activity).getNextStartedActivity();
                System.out.println("Started " + intent.getAction() + " " + intent.getData());
            }
            // Runs work posted to the main looper, so updates to the list show before the rows are
            // read.
            shadowOf(Looper.getMainLooper()).idle();
            StringBuilder rows = new StringBuilder();
            for (int row = 0; row < list.getCount(); row++) rows.append(row + 1).append(". ").append(list.getItemAtPosition(row)).append('\n');
            if (!rows.toString().equals(shown)) {
                shown = rows.toString();
                System.out.print(list.getCount() + " rows:\n" + shown);
            }
        }
    }
}
