/*
 * Activity that builds a form for creating or editing one CRM record of the kind named by the
 * "typeTask" extra, such as a call, deal, task or event. onCreate styles the action bar with a
 * custom title, inflates the layout that the CrmData configuration gives for that type into the
 * root container, and fills it from "editData" JSON when editing or leaves it blank for the type.
 * onCreateBtn asks the same configuration to save the form into JSON and, if that succeeds,
 * returns it as "personGet" with RESULT_OK. The date and time picker callbacks do nothing.
 */
package com.fenvidex.phone2crm.tools;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;

import com.amulyakhare.textdrawable.TextDrawable;
import com.fenvidex.phone2crm.CrmData;
import com.fenvidex.phone2crm.R;
import com.fenvidex.phone2crm.activity.BaseActivity;
import com.r0adkll.slidr.Slidr;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;

import org.json.JSONException;
import org.json.JSONObject;

public class NewCall extends BaseActivity implements TimePickerDialog.OnTimeSetListener, DatePickerDialog.OnDateSetListener {
    private static final String TAG = "NewCall";
    TextDrawable icon;
    TextDrawable addDrawable, cancelDrawable;
    /**
     * Index supplied by the caller; -1 means none was given, and only then is "editData" ignored.
     */
    int position;
    String typeTask;
    /**
     * Icon text chosen from the type; it stays null for any type not matched below.
     */
    String text;
    Menu optionsMenu;
    String editData;
    /**
     * Set only once edit JSON is present, and it decides whether the position goes back with the
     * result.
     */
    boolean bEdit = false;

    /**
     * Size in sp, turned into pixels below: with a scaled density of 2.0 this gives 56 px, and the
     * cast drops any fraction.
     */
    private static final float SIZE_ICON = 28;


    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }


    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_add_new_call_log);


        Typeface font = Typeface.createFromAsset(this.getAssets(), "fontawesome-webfont.ttf");
        LayoutInflater inflater = this.getLayoutInflater();

        LinearLayout root = findViewById(R.id.hubsp);

        // The caller must supply "typeTask"; it is lower-cased once, so the title and the
        // configuration lookups both see the lower-case form.
        typeTask = getIntent().getStringExtra("typeTask").toLowerCase();

        if (typeTask.equalsIgnoreCase("call")) {
            text = getResources().getString(R.string.icon_call);
        }
        if (typeTask.equalsIgnoreCase("deal")) {
            text = getResources().getString(R.string.icon_deal);
        }
        if (typeTask.equalsIgnoreCase("task")) {
            text = getString(R.string.icon_tasks);
        }
        // Event, meeting and appointment share one icon; the comparisons ignore case anyway.
        if (typeTask.equalsIgnoreCase("event") || typeTask.equalsIgnoreCase("meeting") || typeTask.equalsIgnoreCase("appointment")) {
            text = getString(R.string.icon_event);
        }

        int px = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_SP,
                SIZE_ICON,
                getResources().getDisplayMetrics()
        );

        //Attach slider effect
        Slidr.attach(this);
        final ActionBar actionBar = getSupportActionBar();
        Drawable mActionBackgroundDrawable = this.getResources().getDrawable(R.color.colorExpGroup);
        actionBar.setBackgroundDrawable(mActionBackgroundDrawable);

        LayoutInflater mInflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View headView = mInflater.inflate(R.layout.tool_layout, null);
        TextView title = headView.findViewById(R.id.tvTitleTest);
        title.setText(getResources().getString(R.string.create_new) + " " + typeTask);
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setCustomView(headView);
        getSupportActionBar().setDisplayShowHomeEnabled(true); // hide/show app icon with this
        getSupportActionBar().setDisplayShowCustomEnabled(true); // hide/show custom view with this

        //icon
        addDrawable = TextDrawable.builder()
                .beginConfig().textColor(getResources().getColor(R.color.text_color))
                .fontSize(px).toUpperCase()
                .useFont(font)
                .endConfig()
                .buildRect(getString(R.string.icon_check_btn), Color.RED);

        //icon
        cancelDrawable = TextDrawable.builder()
                .beginConfig().textColor(getResources().getColor(R.color.text_color))
                .fontSize(px).toUpperCase()
                .useFont(font)
                .endConfig()
                .buildRect(getString(R.string.icon_close_btn), Color.RED);

        position = getIntent().getIntExtra("position", -1);

        // Edit mode needs both extras: "editData" is read only when a real position came with it.
        if (position != -1) {
            editData = getIntent().getStringExtra("editData");
        }
        try {
            // With attachToRoot true, inflate returns root itself, so v is the container holding
            // the new form.
            View v = inflater.inflate(CrmData.getConfigureCRM().getInflateResourceId(typeTask), root, true);
            if (editData != null) {
                bEdit = true;
                // Malformed edit JSON throws here and ends in the catch below.
                JSONObject jsonObject = new JSONObject(editData);
                CrmData.getConfigureCRM().configureInflateView(this, jsonObject, v);
            } else {
                Log.d(TAG, " typeTask: " + typeTask);
                CrmData.getConfigureCRM().configureInflateView(this, typeTask, v);
            }
        } catch (Exception e) {
            Log.e(TAG, "onCreate; E: " + e.getMessage());
            Toast.makeText(this, R.string.error_create_activity_edit, Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    @Override
    public void onDateSet(
            DatePickerDialog view, int year, int monthOfYear, int dayOfMonth
    ) {
    }

    @Override
    public void onTimeSet(TimePickerDialog view, int hourOfDay, int minute, int second) {
    }

    public void onBackClick(View view) {
        onBackPressed();
    }

    public void onCancelBtn(View view) {
        onBackPressed();
    }

    /**
     * Errors while saving are only logged, and the screen stays open.
     */
    public void onCreateBtn(View view) {
        try {
            add();
        } catch (Exception e) {
            Log.e(TAG, "onCreateBtn E: " + e.getMessage());
        }
    }

    private void add() throws JSONException {
        // When the configuration reports that saving failed, nothing happens and the user stays on
        // the form.
        if (CrmData.getConfigureCRM().saveDataToJson()) {
            JSONObject jsonFields = CrmData.getConfigureCRM().getConfigureDataJson();
            String personToStr = jsonFields.toString();

            Intent intent = new Intent();
            intent.putExtra("personGet", personToStr);

            // The position is echoed back only in edit mode, so a new record returns without one.
            if (bEdit) {
                intent.putExtra("position", position);
            }

            setResult(RESULT_OK, intent);
            finish();
        }
    }
}
