package com.dalvirel.ui.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * A list of choices; picking one reports its index to the listener and closes the dialog.
 */
public class RecurrenceDialog extends AlertDialog {

    public RecurrenceDialog(Context context) {
        super(context);
    }

    /**
     * Call before show(). which is the index of the picked item in items.
     */
    public void setItems(String[] items, final DialogInterface.OnClickListener listener) {
        ListView listView = new ListView(getContext());
        listView.setAdapter(new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1, items));
        listView.setOnItemClickListener((parent, view, position, id) -> {
            listener.onClick(this, position);
            dismiss();
        });
        setView(listView);
    }
}
