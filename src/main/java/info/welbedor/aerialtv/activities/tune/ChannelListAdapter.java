/*
 * Renders each Channel as a row showing its logical channel number, service name and channel name.
 * The row layout is inflated only when no recycled row is passed in.
 */
package info.welbedor.aerialtv.activities.tune;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import info.welbedor.aerialtv.R;
import info.welbedor.aerialtv.channel.Channel;

import java.util.List;

class ChannelListAdapter extends ArrayAdapter<Channel> {

    ChannelListAdapter(Context context, List<Channel> channels) {
        // Resource id 0 is passed because getView inflates its own layout and never uses
        // ArrayAdapter's default row.
        super(context, 0, channels);
    }

    @SuppressLint("SetTextI18n")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Get the data item for this position
        Channel channel = getItem(position);

        // A null item at a requested position is reported as an error rather than drawn as an
        // empty row.
        if (channel == null) throw new IllegalStateException();

        if (convertView == null)
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.channel_tune_layout, parent, false);

        TextView number = (TextView) convertView.findViewById(R.id.channel_number);
        TextView name = (TextView) convertView.findViewById(R.id.channel_name);
        TextView info = (TextView) convertView.findViewById(R.id.channel_info);

        // An lcn of -1 marks a channel without a logical number and is shown as "--".
        number.setText(channel.lcn != -1 ? Integer.toString(channel.lcn) : "--");
        name.setText(channel.getServiceName());
        info.setText(channel.name);

        return convertView;
    }
}
