/*
 * Builds the list dialog for a user-choice state. Tapping an item passes its index to select(),
 * and cancelling calls back(). The activity calls create() and attaches the dismissal handling.
 */
package com.ixrilia.zc.ui.android;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.ixrilia.zc.ui.UserChoiceState;

final class UserChoice extends AlertDialog.Builder {
    UserChoice(final Context context, final UserChoiceState state) {
        super(context);
        
        setTitle(state.getTitle());
        setItems(state.getChoiceList(), new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, final int which) {
                // which is the zero-based position in the array returned by getChoiceList().
                state.select(which);
            }
        });
        
        setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(final DialogInterface dialog) {
                state.back();
            }
        });
    }
}
