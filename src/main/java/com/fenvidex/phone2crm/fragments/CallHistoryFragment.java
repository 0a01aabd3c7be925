/*
 * Queries the phone's call log newest first, keeps at most 100 entries and shows them in a
 * ListView. Each entry is labelled saved when its call-log _id appears as phone_id in a calls row
 * stored as a call. The receiver is registered in onResume and removed in onPause, so broadcasts
 * reload the list only while the screen is in front. Tapping an entry passes its number, name,
 * date, duration, id and direction as extras to CreateCallLogActivity, with isMessage false.
 */
package com.fenvidex.phone2crm.fragments;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.provider.CallLog;
import android.text.TextUtils;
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

import com.fenvidex.phone2crm.R;
import com.fenvidex.phone2crm.activity.CreateCallLogActivity;
import com.fenvidex.phone2crm.database.DBManager;
import com.fenvidex.phone2crm.tools.Log;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * The main list: recent calls from the phone's call log, each marked saved when the local calls
 * table holds it. A tap opens the call screen for that call. The list is
 * reloaded on resume and on the two refresh broadcasts of BackgroundServiceJobIntent.
 */
public class CallHistoryFragment extends Fragment {

    private static final String TAG = "CallHistoryFragment";
    private static final String ACTION_ADAPTER_UPDATE = "com.magneticonemobileworks.talk2task.ex.adapter.update";
    private static final String ACTION_NEED_REFRESH = "com.magneticonemobileworks.ct.need.refresh";
    /**
     * Upper bound on the rows read from the call log per load.
     */
    private static final int MAX_CALLS = 100;

    private ListView listView;
    private TextView emptyTv;
    /**
     * Tracks registration so that onPause never unregisters a receiver that is not registered,
     * which would throw IllegalArgumentException.
     */
    private boolean receiverRegistered = false;

    /**
     * Delivered on the main thread, so loadCalls can touch the list view directly.
     */
    private final BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "refresh: " + intent.getAction());
            loadCalls();
        }
    };

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_history_list, container, false);
        requireActivity().setTitle(R.string.history_calls_title);
        listView = view.findViewById(R.id.history_lv);
        emptyTv = view.findViewById(R.id.history_empty_tv);
        // The empty view shows whichever text loadCalls set, so an empty list tells a missing
        // permission apart from an empty log.
        listView.setEmptyView(emptyTv);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                openCall((CallItem) parent.getItemAtPosition(position));
            }
        });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_ADAPTER_UPDATE);
        filter.addAction(ACTION_NEED_REFRESH);
        // RECEIVER_NOT_EXPORTED keeps broadcasts from other apps from triggering a reload.
        ContextCompat.registerReceiver(requireActivity(), refreshReceiver, filter,
                ContextCompat.RECEIVER_NOT_EXPORTED);
        receiverRegistered = true;
        // Reloading on every resume lets calls saved on the call screen show their new state when
        // the user comes back.
        loadCalls();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (receiverRegistered) {
            requireActivity().unregisterReceiver(refreshReceiver);
            receiverRegistered = false;
        }
    }

    void loadCalls() {
        // Returns early when the view has not been created yet or the fragment is detached, since
        // both listView and requireActivity are needed below.
        if (listView == null || getActivity() == null) {
            return;
        }
        ArrayList<CallItem> calls = new ArrayList<>();
        // Without READ_CALL_LOG nothing is queried and an empty adapter is set, so the empty view
        // shows the permission text.
        if (ContextCompat.checkSelfPermission(requireActivity(), Manifest.permission.READ_CALL_LOG)
                != PackageManager.PERMISSION_GRANTED) {
            emptyTv.setText(R.string.history_calls_no_permission);
        } else {
            emptyTv.setText(R.string.history_calls_empty);
            // Read once per load, before the call-log query, so each row is checked with a set
            // lookup instead of a database query.
            Set<Long> saved = getSavedCallIds();
            Cursor c = null;
            try {
                c = requireActivity().getContentResolver().query(CallLog.Calls.CONTENT_URI,
                        new String[]{CallLog.Calls._ID, CallLog.Calls.NUMBER, CallLog.Calls.CACHED_NAME,
                                CallLog.Calls.DATE, CallLog.Calls.DURATION, CallLog.Calls.TYPE},
                        null, null, CallLog.Calls.DATE + " DESC");
                // The size check ends the loop after 100 rows, and because the query sorts by DATE
                // descending, these are the most recent calls.
                while (c != null && c.moveToNext() && calls.size() < MAX_CALLS) {
                    CallItem item = new CallItem();
                    item.id = c.getLong(c.getColumnIndex(CallLog.Calls._ID));
                    item.number = c.getString(c.getColumnIndex(CallLog.Calls.NUMBER));
                    item.name = c.getString(c.getColumnIndex(CallLog.Calls.CACHED_NAME));
                    item.date = c.getLong(c.getColumnIndex(CallLog.Calls.DATE));
                    item.duration = c.getLong(c.getColumnIndex(CallLog.Calls.DURATION));
                    item.type = c.getInt(c.getColumnIndex(CallLog.Calls.TYPE));
                    item.saved = saved.contains(item.id);
                    calls.add(item);
                }
            } catch (Exception e) {
                // Rows read before the failure are kept and still shown.
                Log.e(TAG, "loadCalls E: " + e.getMessage());
            } finally {
                if (c != null) {
                    c.close();
                }
            }
        }
        // A new adapter on each load replaces the old list.
        listView.setAdapter(new CallListAdapter(requireActivity(), calls));
    }

    /** Call-log ids (calls.phone_id) that the local calls table marks as saved. */
    private Set<Long> getSavedCallIds() {
        Set<Long> ids = new HashSet<>();
        Cursor c = null;
        try {
            SQLiteDatabase db = DBManager.getInstance().openDatabase();
            try {
                // Only rows stored as calls count, so ids kept in rows with storageType sms never
                // mark a call as saved.
                c = db.rawQuery("select phone_id from calls where storageType=?", new String[]{"call"});
                while (c.moveToNext()) {
                    ids.add(c.getLong(0));
                }
            } finally {
                if (c != null) {
                    c.close();
                }
                // Runs in the inner finally right after a successful open, keeping the DBManager
                // count paired even when the query throws. A failing open skips it and lands in
                // the outer catch, which leaves the set empty.
                DBManager.getInstance().closeDatabase();
            }
        } catch (Exception e) {
            Log.e(TAG, "getSavedCallIds E: " + e.getMessage());
        }
        return ids;
    }

    private void openCall(CallItem item) {
        // A call without a cached name sends an empty string rather than null, for both name and
        // callHistoryName.
        String name = item.name == null ? "" : item.name;
        Intent intent = new Intent(requireActivity(), CreateCallLogActivity.class);
        intent.putExtra("phone", item.number);
        intent.putExtra("name", name);
        intent.putExtra("duration", item.duration);
        intent.putExtra("date", item.date);
        intent.putExtra("callHistoryId", item.id);
        intent.putExtra("callHistoryName", name);
        intent.putExtra("directionType", item.type);
        intent.putExtra("isMessage", false);
        intent.putExtra("messsageBody", "");
        startActivity(intent);
    }

    /**
     * One call-log row plus the saved flag computed in loadCalls.
     */
    static class CallItem {
        long id;
        String number;
        String name;
        long date;
        long duration;
        int type;
        boolean saved;
    }

    private static class CallListAdapter extends ArrayAdapter<CallItem> {

        CallListAdapter(Context context, ArrayList<CallItem> calls) {
            super(context, 0, calls);
        }

        @NonNull
        @Override
        public View getView(int position, View convertView, @NonNull ViewGroup parent) {
            // Reuses the recycled row when the list offers one, and inflates a new one only
            // otherwise.
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.history_list_item, parent, false);
            }
            CallItem item = getItem(position);
            Context ctx = getContext();

            // With a cached name the title has two lines, the name above the number; without one
            // it is just the number.
            String title = TextUtils.isEmpty(item.name) ? item.number : item.name + "\n" + item.number;
            ((TextView) convertView.findViewById(R.id.history_item_title_tv)).setText(title);

            // The duration is in seconds, so formatElapsedTime shows 75 as 01:15.
            String info = DateUtils.formatDateTime(ctx, item.date,
                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME)
                    + "  " + DateUtils.formatElapsedTime(item.duration);
            String direction = directionText(ctx, item.type);
            if (!TextUtils.isEmpty(direction)) {
                info = direction + "  " + info;
            }
            ((TextView) convertView.findViewById(R.id.history_item_info_tv)).setText(info);

            ((TextView) convertView.findViewById(R.id.history_item_status_tv)).setText(
                    item.saved ? R.string.history_call_saved : R.string.history_call_not_saved);
            return convertView;
        }

        /**
         * Other call-log types get no label, and getView then shows only the date and duration.
         */
        private static String directionText(Context ctx, int type) {
            switch (type) {
                case CallLog.Calls.INCOMING_TYPE:
                    return ctx.getString(R.string.history_call_incoming);
                case CallLog.Calls.OUTGOING_TYPE:
                    return ctx.getString(R.string.history_call_outgoing);
                case CallLog.Calls.MISSED_TYPE:
                    return ctx.getString(R.string.history_call_missed);
                default:
                    return "";
            }
        }
    }
}
