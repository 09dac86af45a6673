/*
 * Single-choice list dialog. showList stores the item count, each item as a Serializable with its
 * label from the caller's ItemLabeler under indexed keys, and the title. onCreate rebuilds the
 * item and label arrays from those keys. A tap on a row finishes with the item at that index as
 * result data, which the base hands to the callback.
 */
package info.welbedor.aerialtv.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import info.welbedor.common.BaseActivity;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;

public class ListDialog extends BaseDialogFragment {
    private static final String TAG = ListDialog.class.getSimpleName();

    private Serializable[] items;
    private String[] labels;
    private String title;

    /**
     * Each item gets its own bundle entry; for example, index 2 gives "arg2", and labelKey gives
     * "label2".
     */
    private static String argKey(int idx) {
        return "arg" + idx;
    }

    private static String labelKey(int idx) {
        return "label" + idx;
    }

    /**
     * Arrays.asList wraps the array, so both entry points share one packing path.
     */
    public static <T extends  Serializable> void showListArray(BaseActivity activity, String title, T[] items, ItemLabeler<T> labeler, BaseActivity.ResultCallback<T> callback) {
        showList(activity, title, Arrays.asList(items), labeler, callback);
    }

    public static <T extends  Serializable> void showList(BaseActivity activity, String title, List<T> items, ItemLabeler<T> labeler, BaseActivity.ResultCallback<T> callback) {
        ListDialog dlg = new ListDialog();
        Bundle args = new Bundle();

        // The count is stored because onCreate needs it to know how many indexed keys to read
        // back.
        args.putInt("argsSize", items.size());
        for (int i = 0; i < items.size();i++) {
            T item = items.get(i);
            args.putSerializable(argKey(i), item);
            // Labels are computed here, once, so the labeler is not needed after the dialog is
            // shown.
            args.putString(labelKey(i), labeler.label(item));
        }

        args.putString("title", title);

        dlg.showWithResult(activity, TAG, args, callback);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // read back out args
        Bundle args = getArguments();
        int size = args.getInt("argsSize");
        items = new Serializable[size];
        labels = new String[size];
        for (int i = 0; i < size;i++ ) {
            items[i] = args.getSerializable(argKey(i));
            labels[i] = args.getString(labelKey(i));
        }
        title = args.getString("title");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(title)
                .setCancelable(true)
                .setItems(labels, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // which is the tapped row index; it matches positions in items because
                        // both arrays were filled in the same order. With an empty list there is
                        // no row, so only a cancel closes the dialog.
                        Serializable selected = items[which];
                        finishWithResult(selected);
                    }
                })
                .create();
    }

    public interface ItemLabeler<T> {
        String label(T item);
    }
}
