/*
 * Opens a list dialog over the first part of what ChannelStorage loads, labels each channel for
 * the user and hands the pick to the given callback.
 */
package info.welbedor.aerialtv.activities.tvactivity;

import info.welbedor.aerialtv.R;
import info.welbedor.aerialtv.channel.Channel;
import info.welbedor.aerialtv.channel.ChannelStorage;
import info.welbedor.aerialtv.dialog.ListDialog;
import info.welbedor.common.BaseActivity;

/**
 * Lists the stored channels; picking one returns it with RESULT_OK.
 */
class ChannelEditDialog {
    static void show(BaseActivity activity, BaseActivity.ResultCallback<Channel> callback) {
        ListDialog.showList(activity, activity.getString(R.string.channel_list_title),
                ChannelStorage.load(activity.getApplicationContext()).first,
                new ListDialog.ItemLabeler<Channel>() {
                    @Override
                    public String label(Channel channel) {
                        // An lcn of -1 shows the name alone; lcn 7 with the name News reads "7.
                        // News".
                        return channel.lcn == -1 ? channel.getServiceName() : channel.lcn + ". " + channel.getServiceName();
                    }
                }, callback);
    }
}
