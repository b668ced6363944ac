// Stand-in for the AlertView library's dialog (com.bigkoo:alertview), built on android.app.AlertDialog: only what SdkIapProcess uses.
package com.bigkoo.alertview;

import android.app.AlertDialog;
import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AlertView {
    public enum Style { ActionSheet, Alert }

    private final AlertDialog.Builder _builder;

    /**
     * Style is ignored: both styles become a plain system dialog list, unlike the library's own
     * action sheet and alert views.
     */
    public AlertView(String title, String msg, String cancel, String[] destructive, String[] others,
                     Context context, Style style, OnItemClickListener onItemClickListener) {
        List<String> items = new ArrayList<>();
        if (destructive != null) items.addAll(Arrays.asList(destructive));
        if (others != null) items.addAll(Arrays.asList(others));
        _builder = new AlertDialog.Builder(context).setTitle(title);
        if (items.isEmpty()) {
            _builder.setMessage(msg); // a message would hide the item list, so only without items
        } else {
            _builder.setItems(items.toArray(new String[0]), (dialog, which) -> onItemClickListener.onItemClick(this, which));
        }
        if (cancel != null) {
            _builder.setNegativeButton(cancel, (dialog, which) -> onItemClickListener.onItemClick(this, -1));
        }
        _builder.setOnCancelListener(dialog -> onItemClickListener.onItemClick(this, -1));
    }

    public void show() {
        _builder.show();
    }
}
