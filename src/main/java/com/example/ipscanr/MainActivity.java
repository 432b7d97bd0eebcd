/*
 * Listens for UDP broadcasts on port 3333 on a background thread and shows each distinct non-empty
 * message in a list; tapping an entry opens it in a browser as an http address. The receive thread
 * writes the shared fields socket and socketOpened and reads appPaused, which the lifecycle
 * callbacks set to end the loop. Received text reaches the list only through handler posts, so the
 * list and adapter change on the thread that created the handler. The refresh button empties the
 * list.
 */
package com.example.ipscanr;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.util.ArrayList;

public class MainActivity extends AppCompatActivity
{
    private ArrayAdapter adapter;
    final Handler handler = new Handler();
    private Button mButton;
    private TextView textViewDataFromClient;
    /**
     * Set to 1 by the receive thread when it starts and back to 0 when its loop ends normally.
     */
    private int socketOpened = 0;
    /**
     * Set to 1 by the pause, stop and destroy callbacks; the receive loop checks it before each
     * receive, so a thread blocked in receive only stops after one more packet or when the socket
     * is closed.
     */
    private int appPaused = 0;
    private DatagramSocket socket;

    String[] mobileArray = {"Android","IPhone"};
    ArrayList<String>ar = new ArrayList<String>();

    @Override
    protected void onStop()
    {
        super.onStop();
        appPaused = 1;
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        appPaused = 1;
    }

    @Override
    protected void onPostResume()
    {
        super.onPostResume();
        // Restarts listening only after a pause, so the first resume after onCreate, with
        // appPaused still 0, does not start a second thread.
        if (appPaused == 1) {
            appPaused = 0;
            startServerSocket();
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        appPaused = 1;
        // Closing the socket makes a blocked receive throw, which ends the receive thread.
        if (socket != null) socket.close();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        adapter = new ArrayAdapter<String>(this, R.layout.iplistlayout, ar);

        ListView listView = findViewById(R.id.IPList);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String str = adapter.getItem(position).toString();
                // Get only the IP address
                int lnBreakPos = str.indexOf("\n     ");
                if (lnBreakPos > 0) {
                    str = str.substring(lnBreakPos + 6);
                }

                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://" + str));
                startActivity(browserIntent);
            }
        });

        setBtnRefreshButtonClick();
        if (socketOpened == 0) {
            startServerSocket();
        }
    }

    private void setBtnRefreshButtonClick()
    {
        final ImageButton BtnRefreshButton = findViewById(R.id.imageButtonRefresh);
        BtnRefreshButton.setOnClickListener(new ImageButton.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Empties the displayed list; later broadcasts fill it again.
                adapter.clear();
            }
        });
    }

    private void startServerSocket() {
        Thread thread = new Thread(new Runnable() {

            private String stringData;


            @Override
            public void run() {
                socketOpened = 1;

                // Messages longer than 150 bytes are cut to their first 150.
                byte[] msg = new byte[150];
                // Create a packet to receive the broadcast data into.
                DatagramPacket dp = new DatagramPacket(msg, msg.length);

                DatagramSocket ds = null;
                try {
                    // Kept in the field so onDestroy can close it from the main thread.
                    socket = ds = new DatagramSocket(3333);
                    ds.setBroadcast(true);

                    // Keep receiving entries until the app is paused
                    while (appPaused == 0) {
                        ds.receive(dp);
                        // Only dp.getLength() bytes are decoded, because the buffer is reused and
                        // may hold leftovers from a longer earlier message.
                        stringData = new String(msg, 0, dp.getLength());
                        updateUI(stringData);
                    }

                    ds.close();
                    socketOpened = 0;
                } catch (IOException e) {
                    e.printStackTrace();
                }
                finally {
                    if(ds!=null)
                    {
                        ds.close();
                    }
                }
            }
        });

        thread.start();
    }

    private void updateUI(final String stringData)
    {
        handler.post(new Runnable() {
            @Override
            public void run() {

                // Skips empty and duplicate messages, so a device broadcasting repeatedly appears
                // once.
                if(stringData.length() !=0 && !ar.contains(stringData))
                {
                    ar.add(stringData);
                    adapter.notifyDataSetChanged();
                }
            }
        });

    }

    /**
     * Adds every non-empty message without a duplicate check and appends it to the text view, both
     * on the handler thread.
     */
    private void updateDebugInfo(final String stringData)
    {
        handler.post(new Runnable() {
            @Override
            public void run() {
                String tmpStrRef = textViewDataFromClient.getText().toString();

                if(stringData.length() !=0 )
                {
                    adapter.add(stringData);

                    textViewDataFromClient.setText(tmpStrRef + "\n" + stringData + "From Client : ");
                }
            }
        });

    }

    /**
     * Ignores its argument and empties the text view on the handler thread.
     */
    private void clearDebugInfo(final String stringData)
    {
        handler.post(new Runnable() {
            @Override
            public void run() {
                textViewDataFromClient.setText("");
            }
        });

    }
}
