/*
 * Lists one channel's programme events. start puts the channel into the intent, and onCreate reads
 * it back, titles the screen with its service name and fills the list once, synchronously, with
 * what loadEvents returns. loadEvents asks an EventStore for the channel's events, passing the
 * current time, and turns each cursor row into an EpgEvent. Each row shows the start and end times
 * in the device's time format, followed by the event name, with the short description on the line
 * below.
 */
package info.welbedor.aerialtv.activities.epg;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import info.welbedor.aerialtv.R;
import info.welbedor.aerialtv.channel.Channel;
import info.welbedor.aerialtv.epg.EpgEvent;
import info.welbedor.aerialtv.epg.EventStore;
import info.welbedor.common.BaseActivity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * The programme guide of one channel: its events from now on, from the events collected off the
 * stream.
 */
public class EpgActivity extends BaseActivity {
    private static final String EXTRA_CHANNEL = "channel";

    public static void start(Activity activity, Channel channel) {
        activity.startActivity(new Intent(activity, EpgActivity.class).putExtra(EXTRA_CHANNEL, channel));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_epg);

        // start is the only place shown that puts a channel under this key, and the cast needs a
        // Channel there.
        final Channel channel = (Channel) getIntent().getSerializableExtra(EXTRA_CHANNEL);
        ((TextView) findViewById(R.id.epg_title)).setText(channel.getServiceName());

        final ListView list = (ListView) findViewById(R.id.epg_list);
        // With no events, the empty view stands in for the list.
        list.setEmptyView(findViewById(R.id.epg_empty));
        list.setAdapter(new ArrayAdapter<EpgEvent>(this, android.R.layout.simple_list_item_2,
                android.R.id.text1, loadEvents(channel)) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // The superclass inflates or reuses the two-line row and fills text1 with the
                // item's toString; both lines are then overwritten below.
                final View view = super.getView(position, convertView, parent);
                final EpgEvent event = getItem(position);
                final String times = getString(R.string.epg_time_range,
                        DateFormat.getTimeFormat(getContext()).format(event.getStartTime().getTime()),
                        DateFormat.getTimeFormat(getContext()).format(event.getEndTime().getTime()));
                ((TextView) view.findViewById(android.R.id.text1)).setText(times + "  " + event.getEventName());
                ((TextView) view.findViewById(android.R.id.text2)).setText(event.getShortDescription());
                return view;
            }
        });
    }

    private List<EpgEvent> loadEvents(Channel channel) {
        final EventStore store = new EventStore(this);
        final List<EpgEvent> events = new ArrayList<>();
        final Cursor cursor = store.queryEvents(channel, Calendar.getInstance());
        // The cursor and the store are closed in finally even when fromCursor throws, and the list
        // is complete before the adapter gets it.
        try {
            while (cursor.moveToNext()) {
                events.add(EventStore.fromCursor(cursor));
            }
        } finally {
            cursor.close();
            store.close();
        }
        return events;
    }
}
