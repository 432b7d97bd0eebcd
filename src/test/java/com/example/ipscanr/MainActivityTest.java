/*
 * Tests MainActivity's listing of UDP datagrams sent over loopback to port 3333, under
 * Robolectric. Each test gets a fresh activity that has already been set up through the
 * controller. Datagrams go out from a throwaway socket. awaitRow resends its text and idles the
 * main looper until the activity's ar holds that text. Teardown first checks that the listener
 * still answers, then destroys the activity and binds 3333 itself, so a port still held there
 * fails the run.
 */
package com.example.ipscanr;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
    private final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    private final MainActivity activity = controller.get();
    private final ListView list = activity.findViewById(R.id.IPList);

    private static void send(String text) throws Exception
    {
        try (DatagramSocket socket = new DatagramSocket()) {
            // The length is counted in chars, which equals the byte count for the ASCII strings
            // these tests send.
            socket.send(new DatagramPacket(text.getBytes(), text.length(), InetAddress.getLoopbackAddress(), 3333));
        }
    }

    /** Sends text until it is listed: the listener may not hold port 3333 yet. */
    private void awaitRow(String text) throws Exception
    {
        // With 20 ms sleeps, 200 tries give up after about four seconds.
        for (int i = 0; !activity.ar.contains(text); i++) {
            if (i == 200) throw new AssertionError("not listed: " + text);
            send(text);
            Thread.sleep(20);
            // Idling delivers work posted to the main looper, so the ListView matches ar once the
            // loop ends.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The paused listener holds port 3333 until a datagram comes. */
    private static void awaitPortFree() throws Exception
    {
        while (true) {
            // The empty datagram wakes the paused listener so it can let go of the port, and
            // binding 3333 succeeds only after it has done so.
            send("");
            try (DatagramSocket free = new DatagramSocket(3333)) {
                return;
            } catch (SocketException busy) {
                Thread.sleep(20);
            }
        }
    }

    @After
    public void freePort() throws Exception
    {
        // Listing "up" proves the listener is running in whatever state the test left it.
        awaitRow("up");
        controller.pause().stop().destroy();
        // Binding throws SocketException if the destroyed activity still holds the port.
        new DatagramSocket(3333).close();
    }

    @Test
    public void opensWithEmptyListAndRefreshButton()
    {
        assertEquals(0, list.getCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.imageButtonRefresh).getVisibility());
    }

    @Test
    public void listsEachNonEmptyDatagramOnce() throws Exception
    {
        awaitRow("10.0.0.7");
        send("10.0.0.7");
        send("");
        awaitRow("10.0.0.8");
        assertEquals(2, list.getCount());
    }

    @Test
    public void tapOpensTheTextAfterTheSeparatorOrTheWholeEntry() throws Exception
    {
        // The address follows a newline and spaces, and the tap must open only the address. The
        // second entry has no separator, so it opens whole.
        awaitRow("lamp\n     10.0.0.7");
        awaitRow("10.0.0.8");
        list.performItemClick(null, 0, 0);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("http://10.0.0.7", intent.getDataString());
        list.performItemClick(null, 1, 1);
        assertEquals("http://10.0.0.8", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void refreshEmptiesTheListAndListsASenderAgain() throws Exception
    {
        awaitRow("10.0.0.7");
        activity.findViewById(R.id.imageButtonRefresh).performClick();
        assertEquals(0, list.getCount());
        awaitRow("10.0.0.7");
    }

    @Test
    public void listsNewDatagramsAfterPauseAndResume() throws Exception
    {
        awaitRow("10.0.0.7");
        controller.pause().stop();
        // Without this wait, the resumed listener could find 3333 still held by the paused one.
        awaitPortFree();
        controller.restart().start().resume();
        awaitRow("10.0.0.8");
    }
}
