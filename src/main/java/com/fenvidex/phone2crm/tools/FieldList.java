package com.fenvidex.phone2crm.tools;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.fenvidex.phone2crm.R;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Lists the items of the JSON array given in the extra "name". A tap returns RESULT_OK with the
 * tapped item under "name".
 */
public class FieldList extends AppCompatActivity {
    private static final String TAG = "FieldList";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_field_list);

        final ArrayList<String> items = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(getIntent().getStringExtra("name"));
            for (int i = 0; i < array.length(); i++) {
                Object item = array.get(i);
                // Objects are shown by their name when they have one.
                if (item instanceof JSONObject) {
                    items.add(((JSONObject) item).optString("name", item.toString()));
                } else {
                    items.add(String.valueOf(item));
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "onCreate E: " + e.getMessage());
        }

        ListView listView = findViewById(R.id.field_list_lv);
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, items));
        listView.setOnItemClickListener((parent, view, position, id) -> {
            setResult(RESULT_OK, new Intent().putExtra("name", items.get(position)));
            finish();
        });
    }
}
