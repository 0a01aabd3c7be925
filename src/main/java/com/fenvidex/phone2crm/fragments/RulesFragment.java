/*
 * Shows the saved per-number call rules as a list that the user can refresh, add to, re-label and
 * delete from. Each reload starts in init, which rebuilds the add button and the add-rule dialog
 * and then calls numberRuleToArray to fill a new adapter from the database. The nested adapter
 * draws each row and handles its clicks. A rule edit passes the tapped row position through Prefs
 * under NUMBER_RULE_ITEM to changeRule. After a change or delete the rows are re-read from the
 * database, and closing the add dialog reloads them through onResume.
 */
package com.fenvidex.phone2crm.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.amulyakhare.textdrawable.TextDrawable;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.fenvidex.phone2crm.R;
import com.fenvidex.phone2crm.database.DBManager;
import com.fenvidex.phone2crm.structure.NumberRuleInfo;
import com.fenvidex.phone2crm.tools.Log;
import com.fenvidex.phone2crm.tools.Prefs;

import java.util.ArrayList;
import java.util.Objects;

public class RulesFragment   extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener {

    private static final String TAG = "RulesFragment";
    private static final int REQUEST_ADD_RULE = 1;
    private static final String NUMBER_RULE_ITEM = "numb_rule_item";
    /**
     * Icon text size in sp. init converts it to pixels, so at a scaled density of 2.0 it becomes
     * 52 px.
     */
    private static final float SIZE_ICON = 26;
    private long prevId = -1;
    /**
     * Replaced with a new list on each numberRuleToArray call. The adapter in the ListView holds
     * the same list.
     */
    ArrayList<NumberRuleInfo> arrayOfNumberRules = null;
    ListView mListView;
    View myView;
    TextDrawable addDrawable;
    Typeface fontAwesomeFont;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // myView is kept in a field because init, numberRuleToArray and the adapter's click
        // handlers all look up views through it after this method returns.
        myView = inflater.inflate(R.layout.rules_layout, container, false);

        getActivity().setTitle(getActivity().getResources().getString(R.string.rules));
        swipeLayout = myView.findViewById(R.id.swiperefresh);
        swipeLayout.setOnRefreshListener(this);
        // Loaded once per view creation for the add button's glyph. The adapter loads its own copy
        // for each row.
        fontAwesomeFont = Typeface.createFromAsset(getActivity().getAssets(), "fontawesome-webfont.ttf");
        init(myView);

        return myView;
    }

    SwipeRefreshLayout swipeLayout;

    /**
     * Runs again on every resume, refresh, delete and rule change. So the add dialog, the button
     * icon and the list adapter are all rebuilt each time rather than updated in place.
     */
    private void init(View v){

        Log.d(TAG, "init", 5);
        int iconSize;

        mListView = myView.findViewById(R.id.listView);
        // A new dialog instance is made on every init call. The FAB click handler set below shows
        // only the instance from its own init call.
        final AddRuleFragment addRuleDialog = new AddRuleFragment();

        addRuleDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
          @Override
          public void onDismiss(DialogInterface dialog) {
                // Closing the add dialog goes through onResume to init, so a newly added rule
                // shows without a manual refresh.
                resume();
          }
      });

        try {
            iconSize = (int) TypedValue
                    .applyDimension(TypedValue.COMPLEX_UNIT_SP, SIZE_ICON,
                            getResources().getDisplayMetrics());
        } catch (Exception e) {
            Log.e(TAG, "init icon_size; E: " + e.getMessage());
            // Fallback when the sp conversion throws. This value is used as raw pixels with no
            // density scaling.
            iconSize = 26;
        }
        FloatingActionButton fab = myView.findViewById(R.id.fab);
        // Draws the plus glyph from the FontAwesome font as white text on a rectangle, so the FAB
        // needs no bitmap resource.
        addDrawable = TextDrawable.builder()
                .beginConfig()
                .textColor(Color.WHITE)
                .fontSize(iconSize)
                .toUpperCase()
                .useFont(fontAwesomeFont)
                .endConfig()
                .buildRect(getString(R.string.icon_plus), 0);
        fab.setImageDrawable(addDrawable);

        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                addRuleDialog.show(
                        getActivity().getSupportFragmentManager(),
                        addRuleDialog.getClass().getName());
            }
        });

        numberRuleToArray();
    }

    void resume(){
        onResume();
    }

    /**
     * Reads up to 100 rules, sorted by name, into a new adapter and attaches it to the list. It
     * also shows the empty-list hint when no rows come back. Any exception is logged and the
     * current adapter stays in place.
     */
    public void numberRuleToArray() {

        try {
            // The old list stays with the adapter still bound to it until the new one replaces it.
            arrayOfNumberRules = new ArrayList<NumberRuleInfo>();
            RuleListAdapter adapter = new RuleListAdapter(getActivity(), arrayOfNumberRules);

            SQLiteDatabase db = DBManager.getInstance().openDatabase();
            // With no database handle the method stops before touching the ListView, so the rows
            // from the last successful load stay visible.
            if (db == null) return;

            String select = "select _id, name, rule_id, number, unknown from rules " +
                    "order by name " +
                    "limit 100";

            Cursor cursor = db.rawQuery(select, null);

            NumberRuleInfo numberRule = null;

            // The getCount check only skips the loop. The cursor and database are closed below in
            // both cases.
            if (cursor.getCount() > 0) {

                while (cursor.moveToNext()) {
                    numberRule = new NumberRuleInfo();
                    numberRule.set(
                            cursor.getLong(cursor.getColumnIndex("_id")),
                            cursor.getString(cursor.getColumnIndex("number")),
                            cursor.getString(cursor.getColumnIndex("name")),
                            cursor.getInt(cursor.getColumnIndex("rule_id")),
                            cursor.getInt(cursor.getColumnIndex("unknown"))
                            );

                    arrayOfNumberRules.add(numberRule);
                }
            }

            if (cursor != null)
                cursor.close();
            // Each openDatabase call here is paired with this closeDatabase on the normal path.
            DBManager.getInstance().closeDatabase();

            // The adapter is attached only after the list is fully filled, so one pass shows every
            // loaded row.
            mListView.setAdapter(adapter);

            try {
                // getCount reflects the adapter just attached. Zero rules shows the info text, and
                // any rules hide it.
                if (mListView.getCount() == 0) {
                    myView.findViewById(R.id.tvRulesInfo).setVisibility(View.VISIBLE);
                } else {
                    myView.findViewById(R.id.tvRulesInfo).setVisibility(View.GONE);
                }
            } catch (Exception e) {
                Log.e(TAG, "init: " + e.getMessage());
            }
        } catch (Exception e){
            Log.e(TAG, "numberRuleToArray; E: " + e.getMessage(), 1);
        }

    }


    @Override
    public void onResume() {
        super.onResume();

        // Reloads rules from the database each time the fragment resumes. Returning from the add
        // dialog relies on this.
        init(myView);
    }

    /**
     * Binds NumberRuleInfo items to rows. It stores each row's position as a string tag so that
     * click handlers can look the item up again.
     */
    public class RuleListAdapter extends ArrayAdapter<NumberRuleInfo> {

        private static final String TAG = "RuleListAdapter";
        private Context context;

        public RuleListAdapter(Context context, ArrayList<NumberRuleInfo> rules) {
            super(context, 0, rules);
            this.context = context;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Get the data item for this position
            NumberRuleInfo numbRule = getItem(position);
            // Check if an existing view is being reused, otherwise inflate the view
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.rule_list_item_view, parent, false);
            }

            // Positions are stored as strings because the click handlers cast the tag to String
            // before parsing it.
            convertView.setTag("" + position);

            LinearLayout llRule = convertView.findViewById(R.id.llRule);
            llRule.setTag("" + position);
            // The row, the name and the rule label share one listener, so a tap on any of them
            // opens the rule selector.
            llRule.setOnClickListener(editRuleClick);

            TextView tvTextNumber = convertView.findViewById(R.id.tvName);

            String strTmp = numbRule.name;
            // The number is added on a second line only for unknown entries whose name differs
            // from the number. A name equal to its number shows once.
            if( !strTmp.equals(numbRule.number) && numbRule.unknown == 1) {
                strTmp += " \n" + numbRule.number;
            }
            tvTextNumber.setText(strTmp);
            tvTextNumber.setTag("" + position);
            tvTextNumber.setOnClickListener(editRuleClick);

            TextView tvTextRule = convertView.findViewById(R.id.tvRule);
            tvTextRule.setTag("" + position);
            tvTextRule.setOnClickListener(editRuleClick);

            Typeface fontAwesomeFont = Typeface.createFromAsset(context.getAssets(), "fontawesome-webfont.ttf");
            TextView dropRule = convertView.findViewById(R.id.dropRule);
            dropRule.setTypeface(fontAwesomeFont);
            dropRule.setTag("" + position);
            dropRule.setTextColor(getResources().getColor(R.color.oracityLayoutColor));

            dropRule.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    int position;
                    Log.d(TAG, "clickDropRule =" + v.getTag(), 1);
                    try {
                        // A tag that is missing or not numeric ends the click silently with no
                        // dialog.
                        position = Integer.parseInt((String) v.getTag());
                    } catch (Exception e) {
                        return;
                    }

                    NumberRuleInfo numberRuleInfo = getItem(position);
                    // The id is captured now because the confirm callback runs later, after the
                    // list may have been rebuilt.
                    final long id = numberRuleInfo.id;
                    AlertDialog.Builder deleteDialog = new AlertDialog.Builder(RuleListAdapter.this.context, R.style.AlertChb);
                    deleteDialog.setTitle(R.string.warning);
                    deleteDialog.setMessage(context.getString(R.string.dlg_rule_will_be_lost));
                    deleteDialog.setNegativeButton(R.string.cancel, null);
                    deleteDialog.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            DBManager.deleteFtomTableRules(id);
                            // After the row is deleted, init rebuilds the list so the removed rule
                            // disappears.
                            init(myView);
                        }
                    });
                    deleteDialog.show();
                }
            });

            String strRule;
            int colorResId;

            // Stored rule codes map to labels as 0 = never ask, 2 = don't save, 3 = save
            // automatically, and any other value = always ask.
            switch (numbRule.rule) {

                case 2:
                    strRule = context.getString(R.string.dont_save);
                    colorResId = R.color.ruleDontSave;
                    break;

                case 0:
                    strRule = context.getString(R.string.never_ask);
                    colorResId = R.color.ruleSave;
                    break;

                case 3:
                    strRule = context.getString(R.string.save_automatically);
                    colorResId = R.color.ruleSave;
                    break;

                default:
                    strRule = context.getString(R.string.always_ask);
                    colorResId = R.color.ruleAsk;
                    break;
            }

            tvTextRule.setText(strRule);
            tvTextRule.setTextColor(context.getResources().getColor(colorResId));

            return convertView;
        }

        // Maps the chosen dialog item to the stored rule code
        private void changeRule(int itemIndex) {

            // Dialog item indexes map back to stored codes as 0 → 0, 1 → 2, 2 → 1 and 3 → 3. This is
            // the reverse of the mapping in showDlgSelectRule.
            int newRuleInd;

            switch (itemIndex) {

                case 0:
                    newRuleInd = 0;
                    break;

                case 1:
                    newRuleInd = 2;
                    break;

                case 3:
                    newRuleInd = 3;
                    break;

                default:
                    newRuleInd = 1;
                    break;
            }

            // The position comes from Prefs, where editRuleClick saved it just before the dialog
            // opened. So it refers to a row in this adapter's current list.
            int rulePosition = Prefs.getPrefsPtr().getPrefsIntByKey(NUMBER_RULE_ITEM);
            NumberRuleInfo numberRuleInfo = getItem(rulePosition);

            int oldRuleInd = 0;
            try {
                oldRuleInd = numberRuleInfo.rule;
            }catch (Exception e){
                Log.e(TAG, "changeRule E: " + e.getMessage());
            }

            // From API 19 on, a null item throws here. Below that, the try block above logs the
            // failure and leaves oldRuleInd at 0.
            if(Build.VERSION.SDK_INT  >=  Build.VERSION_CODES.KITKAT ) {
                Objects.requireNonNull(numberRuleInfo);
                oldRuleInd = numberRuleInfo.rule;
            }
            // The database is written only when the code actually changes. For example, picking
            // item 1 (code 2) for a rule already stored as 2 writes nothing and does not reload.
            if(newRuleInd != oldRuleInd) {

                DBManager.changeRule(null,
                        (int)numberRuleInfo.id, newRuleInd);

                init(myView);
            }
        }

        // Вызов диалога редактирования правил звонков
        public void showDlgSelectRule(Context ctx,
                                      int ruleIndex,
                                      DialogInterface.OnClickListener listener) {

            // Shows the four rule labels as single-choice items, with the current rule checked.
            // Picking any item saves it at once and closes the dialog, with no confirm button.
            AlertDialog.Builder builder = new AlertDialog.Builder(ctx,
                    R.style.AlertChb);
            builder.setCancelable(true);
            int checkedRule;
            // Converts a stored rule code to the dialog item that starts out checked. Code 0 maps
            // to item 0, code 2 to item 1, code 3 to item 3, and any other code to item 2 ("always ask").
            switch (ruleIndex) {
                case 0:
                    checkedRule = 0;
                    break;
                case 2:
                    checkedRule = 1;
                    break;
                case 3:
                    checkedRule = 3;
                    break;
                default:
                    checkedRule = 2;
                    break;
            }

            // The order of this array fixes the item indexes used by both the checkedRule mapping
            // above and changeRule.
            String[]  simpleChoseDialog = new String[] {
                    ctx.getString(R.string.never_ask),
                    ctx.getString(R.string.dont_save),
                    ctx.getString(R.string.always_ask),
                    ctx.getString(R.string.save_automatically)
            };

            builder.setTitle(R.string.dlg_title_edit_rule);
            builder.setSingleChoiceItems(simpleChoseDialog, checkedRule, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int which) {

                    changeRule(which);
                    dialog.dismiss();
                }
            });
            builder.show();
        }

        /**
         * Saves the tapped position to Prefs and then opens the rule selector for that item's
         * current code. A bad tag or a failed lookup is caught and ignored.
         */
        View.OnClickListener editRuleClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "editRuleClick = "+ v.getTag(), 1);
                try {

                    int i = Integer.parseInt((String) v.getTag());
                    Prefs.getPrefsPtr().savePrefsByKey(NUMBER_RULE_ITEM, i);
                    showDlgSelectRule(context, getItem(i).rule, null);
                } catch (Exception e) {
                }
            }
        };
    }

    @Override
    public void onRefresh() {

        Log.d(TAG, "onRefresh; ", 5);

        init(myView);
        // Reloading is synchronous inside init, so the spinner can be stopped right after the call
        // returns.
        swipeLayout.setRefreshing(false);
    }

}
