/*
 * Shows a dialog with number and name fields and a radio group, and when OK is pressed inserts one
 * row into the rules table through the shared DBManager connection. An empty number only shows a
 * toast and stores nothing, while an empty name is replaced by the number. The dialog closes on
 * either button, and onDismiss then forwards to the listener set by the opener, so the opener can
 * react after a save or a cancel.
 */
package com.fenvidex.phone2crm.fragments;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.fenvidex.phone2crm.R;
import com.fenvidex.phone2crm.database.DBManager;
import com.fenvidex.phone2crm.tools.Log;

/**
 * Dialog that adds a per-number rule. The radio buttons are in rule order (0 never ask, 1 always
 * ask, 2 don't save, 3 save automatically), so the checked child index is the stored rule_id.
 */
public class AddRuleFragment extends DialogFragment {

    private static final String TAG = "AddRuleFragment";

    private DialogInterface.OnDismissListener onDismissListener = null;

    public void setOnDismissListener(DialogInterface.OnDismissListener listener) {
        onDismissListener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // Inflated without a parent because AlertDialog places the view in its own container.
        final View view = requireActivity().getLayoutInflater().inflate(R.layout.fragment_add_rule, null);

        return new AlertDialog.Builder(requireActivity())
                .setTitle(R.string.add_rule_title)
                .setView(view)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        saveRule(view);
                    }
                })
                .create();
    }

    private void saveRule(View view) {
        String number = ((EditText) view.findViewById(R.id.add_rule_number_et)).getText().toString().trim();
        String name = ((EditText) view.findViewById(R.id.add_rule_name_et)).getText().toString().trim();
        RadioGroup group = view.findViewById(R.id.add_rule_rg);
        // getCheckedRadioButtonId gives a view id, and the index of that view among the group's
        // children is what is stored as rule_id.
        int rule = group.indexOfChild(group.findViewById(group.getCheckedRadioButtonId()));

        if (TextUtils.isEmpty(number)) {
            Toast.makeText(requireActivity(), R.string.add_rule_empty_number, Toast.LENGTH_SHORT).show();
            return;
        }
        // The list shows the name, so a rule without a name is listed under its number.
        if (TextUtils.isEmpty(name)) {
            name = number;
        }

        // Opened before the try, so the finally runs closeDatabase only after a successful open
        // and the reference count stays paired.
        SQLiteDatabase db = DBManager.getInstance().openDatabase();
        try {
            ContentValues cv = new ContentValues();
            cv.put("name", name);
            cv.put("rule_id", rule);
            cv.put("number", number);
            cv.put("unknown", 0);
            // insert returns -1 on failure, which shows only in this log line; the user gets no
            // message.
            long id = db.insert("rules", null, cv);
            Log.d(TAG, "saveRule id: " + id + " rule: " + rule);
        } catch (Exception e) {
            Log.e(TAG, "saveRule E: " + e.getMessage());
        } finally {
            DBManager.getInstance().closeDatabase();
        }
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        // Null when the opener set no listener.
        if (onDismissListener != null) {
            onDismissListener.onDismiss(dialog);
        }
    }
}
