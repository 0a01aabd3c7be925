package com.fenvidex.phone2crm.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.fenvidex.phone2crm.R;
import com.fenvidex.phone2crm.tools.Log;
import com.fenvidex.phone2crm.tools.Prefs;
import com.fenvidex.phone2crm.util.Constants;

/**
 * Support request: the user's message is mailed to support, with the packed logs attached when
 * the box (pref SEND_WITH_LOGS, on by default) is checked.
 */
public class SupportFragment extends Fragment {

    private static final String TAG = "SupportFragment";

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_support, container, false);
        requireActivity().setTitle(R.string.support_title);

        final EditText messageEt = view.findViewById(R.id.support_message_et);
        CheckBox attachLogsCb = view.findViewById(R.id.support_attach_logs_cb);
        attachLogsCb.setChecked(Prefs.getPrefsPtr().getPrefsBoolByKey(Constants.SEND_WITH_LOGS, true));
        attachLogsCb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Prefs.getPrefsPtr().savePrefsByKey(Constants.SEND_WITH_LOGS, isChecked);
            }
        });

        view.findViewById(R.id.support_send_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean sent = Log.sendLogsByEmail(requireActivity(), messageEt.getText().toString());
                Log.d(TAG, "sendLogsByEmail: " + sent);
            }
        });
        return view;
    }
}
