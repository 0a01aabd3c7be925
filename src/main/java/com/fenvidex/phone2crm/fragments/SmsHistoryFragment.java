/*
 * Reads up to 100 text messages from the SMS provider, newest first, and lists them with
 * direction, date and body; the list reloads on every resume. Without READ_SMS the list stays
 * empty with a permission text. When the permission is granted, the list is reloaded and
 * Phone2CrmService is restarted. Tapping a message opens CreateCallLogActivity with the same
 * extras the call list uses, but with duration 0, isMessage true and the message body.
 */
package com.fenvidex.phone2crm.fragments;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.Telephony;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.fenvidex.phone2crm.Phone2CrmApplication;
import com.fenvidex.phone2crm.R;
import com.fenvidex.phone2crm.activity.CreateCallLogActivity;
import com.fenvidex.phone2crm.services.Phone2CrmService;
import com.fenvidex.phone2crm.tools.Log;

import java.util.ArrayList;

/**
 * Recent text messages from the SMS provider. A tap opens the call screen with the message, so it
 * can be logged to the CRM like a call. Without READ_SMS it asks for it once.
 */
public class SmsHistoryFragment extends Fragment {

    private static final String TAG = "SmsHistoryFragment";
    private static final int MAX_MESSAGES = 100;
    private static final int REQ_READ_SMS = 5473;

    /**
     * Set before the first request, so later loads don't ask again after a denial, including the
     * one onResume runs when the permission dialog closes. It lives only as long as this fragment
     * instance.
     */
    private boolean smsPermissionAsked;

    private ListView listView;
    private TextView emptyTv;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_history_list, container, false);
        requireActivity().setTitle(R.string.history_sms_title);
        listView = view.findViewById(R.id.history_lv);
        emptyTv = view.findViewById(R.id.history_empty_tv);
        listView.setEmptyView(emptyTv);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                openMessage((SmsItem) parent.getItemAtPosition(position));
            }
        });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloading on each resume picks up messages that arrived while the screen was away, and
        // the permission state after the user returns.
        loadMessages();
    }

    void loadMessages() {
        ArrayList<SmsItem> messages = new ArrayList<>();
        if (ContextCompat.checkSelfPermission(requireActivity(), Manifest.permission.READ_SMS)
                != PackageManager.PERMISSION_GRANTED) {
            emptyTv.setText(R.string.history_sms_no_permission);
            if (!smsPermissionAsked) {
                smsPermissionAsked = true;
                requestPermissions(new String[]{Manifest.permission.READ_SMS}, REQ_READ_SMS);
            }
        } else {
            emptyTv.setText(R.string.history_sms_empty);
            Cursor c = null;
            try {
                c = requireActivity().getContentResolver().query(Telephony.Sms.CONTENT_URI,
                        new String[]{Telephony.Sms._ID, Telephony.Sms.ADDRESS, Telephony.Sms.BODY,
                                Telephony.Sms.DATE, Telephony.Sms.TYPE},
                        null, null, Telephony.Sms.DATE + " DESC");
                // As in the call list, the size check stops at 100 rows, and the DATE DESC order
                // makes them the newest.
                while (c != null && c.moveToNext() && messages.size() < MAX_MESSAGES) {
                    SmsItem item = new SmsItem();
                    item.id = c.getLong(c.getColumnIndex(Telephony.Sms._ID));
                    item.address = c.getString(c.getColumnIndex(Telephony.Sms.ADDRESS));
                    item.body = c.getString(c.getColumnIndex(Telephony.Sms.BODY));
                    item.date = c.getLong(c.getColumnIndex(Telephony.Sms.DATE));
                    item.type = c.getInt(c.getColumnIndex(Telephony.Sms.TYPE));
                    messages.add(item);
                }
            } catch (Exception e) {
                // Rows read before the failure are still shown.
                Log.e(TAG, "loadMessages E: " + e.getMessage());
            } finally {
                if (c != null) {
                    c.close();
                }
            }
        }
        // Without the permission this list is empty, so the empty view shows the text chosen
        // above.
        listView.setAdapter(new SmsListAdapter(requireActivity(), messages));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // A denied request leaves the list as it is; an interrupted request can arrive with empty
        // grantResults, hence the length check.
        if (REQ_READ_SMS == requestCode && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            loadMessages();
            // The service creates its SMS observer only while the messages can be read.
            Phone2CrmService.stopAndRestart(Phone2CrmApplication.getAppContext());
        }
    }

    private void openMessage(SmsItem item) {
        Intent intent = new Intent(requireActivity(), CreateCallLogActivity.class);
        // Only the address is passed; no contact name is looked up here, so both name fields are
        // empty.
        intent.putExtra("phone", item.address);
        intent.putExtra("name", "");
        // Sent as a long, the same type CallHistoryFragment sends for a call's duration.
        intent.putExtra("duration", 0L);
        intent.putExtra("date", item.date);
        // The SMS provider's _id goes into callHistoryId; isMessage true marks it as a message id
        // rather than a call-log id.
        intent.putExtra("callHistoryId", item.id);
        intent.putExtra("callHistoryName", "");
        // Sms.TYPE uses 1 for received and 2 for sent, the same codes as incoming and outgoing
        // calls.
        intent.putExtra("directionType", item.type);
        intent.putExtra("isMessage", true);
        // A null body is sent as an empty string.
        intent.putExtra("messsageBody", item.body == null ? "" : item.body);
        startActivity(intent);
    }

    /**
     * One SMS provider row as read in loadMessages.
     */
    static class SmsItem {
        long id;
        String address;
        String body;
        long date;
        int type;
    }

    private static class SmsListAdapter extends ArrayAdapter<SmsItem> {

        SmsListAdapter(Context context, ArrayList<SmsItem> messages) {
            super(context, 0, messages);
        }

        @NonNull
        @Override
        public View getView(int position, View convertView, @NonNull ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.history_list_item, parent, false);
            }
            SmsItem item = getItem(position);
            Context ctx = getContext();

            ((TextView) convertView.findViewById(R.id.history_item_title_tv)).setText(item.address);
            // Any type other than MESSAGE_TYPE_SENT, such as a draft or outbox message, is
            // labelled received; the status line below shows the message body.
            String direction = ctx.getString(item.type == Telephony.Sms.MESSAGE_TYPE_SENT
                    ? R.string.history_sms_sent : R.string.history_sms_received);
            ((TextView) convertView.findViewById(R.id.history_item_info_tv)).setText(direction + "  "
                    + DateUtils.formatDateTime(ctx, item.date, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME));
            ((TextView) convertView.findViewById(R.id.history_item_status_tv)).setText(item.body);
            return convertView;
        }
    }
}
