/*
 * Drives the rules screen of MainActivity under Robolectric. It adds rules through the floating
 * button's dialog and changes a rule by tapping its label and picking from a list dialog. It
 * deletes one through a confirm dialog and checks the list, labels and database after each step.
 * The helpers read rows from the adapter on every call, so each check sees current data.
 */
package com.fenvidex.phone2crm.fragments;

import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.fenvidex.phone2crm.R;
import com.fenvidex.phone2crm.activity.MainActivity;
import com.fenvidex.phone2crm.database.DBManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import static com.fenvidex.phone2crm.TestSupport.*;
import static org.junit.Assert.*;

/** Number rules: list, add, change, delete. */
@RunWith(RobolectricTestRunner.class)
public class RulesFragmentTest {

    private MainActivity main;

    private ListView list() {
        return main.findViewById(R.id.listView);
    }

    private View row(int i) {
        // A null convertView asks the adapter for a new row instead of a recycled one, so each
        // call shows the adapter's current data.
        return list().getAdapter().getView(i, null, list());
    }

    private String ruleText(int i) {
        return ((TextView) row(i).findViewById(R.id.tvRule)).getText().toString();
    }

    private void add(String number, String name, int radio) {
        main.findViewById(R.id.fab).performClick();
        idle();
        // The fragment is found by the tag AddRuleFragment's class name; under any other tag the
        // lookup gives null and this line throws.
        AlertDialog dlg = (AlertDialog) ((DialogFragment) main.getSupportFragmentManager()
                .findFragmentByTag(AddRuleFragment.class.getName())).getDialog();
        ((EditText) dlg.findViewById(R.id.add_rule_number_et)).setText(number);
        ((EditText) dlg.findViewById(R.id.add_rule_name_et)).setText(name);
        ((RadioButton) dlg.findViewById(radio)).setChecked(true);
        dlg.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Taps the rule of row i and picks item which of the rule list. */
    private void change(int i, int which) {
        row(i).findViewById(R.id.tvRule).performClick();
        ListView items = ShadowAlertDialog.getLatestAlertDialog().getListView();
        // getChildAt(which) expects the dialog's items laid out from the first one; the same index
        // is passed as position and id.
        items.performItemClick(items.getChildAt(which), which, which);
        idle();
    }

    @Test
    public void rulesAreListedAddedChangedAndDeleted() {
        onboarded();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.onNavigationItemSelected(R.id.nav_rules);
        idle();
        assertEquals(View.VISIBLE, main.findViewById(R.id.tvRulesInfo).getVisibility());

        add("+15550002", "Bob", R.id.add_rule_dont_save_rb);
        // An empty number is refused with a toast and adds no row, so only two rules exist
        // afterwards.
        add("", "Nobody", R.id.add_rule_never_ask_rb);
        assertEquals(main.getString(R.string.add_rule_empty_number), ShadowToast.getTextOfLatestToast());
        add("+15550001", "", R.id.add_rule_auto_rb);
        assertEquals(View.GONE, main.findViewById(R.id.tvRulesInfo).getVisibility());
        assertEquals(2, list().getCount());
        // Sorted by name; a rule without a name is listed under its number.
        assertEquals("+15550001", ((TextView) row(0).findViewById(R.id.tvName)).getText().toString());
        // Row 0 is the nameless +15550001 added with the auto radio; row 1 is Bob with don't save.
        assertEquals(main.getString(R.string.save_automatically), ruleText(0));
        assertEquals(main.getString(R.string.dont_save), ruleText(1));

        // Item indices of the rule list, as the checks show: 0 gives never ask, 1 don't save, 3
        // save automatically.
        change(1, 0);
        assertEquals(main.getString(R.string.never_ask), ruleText(1));
        change(0, 1);
        assertEquals(main.getString(R.string.dont_save), ruleText(0));
        change(0, 3);
        assertEquals(main.getString(R.string.save_automatically), ruleText(0));

        row(1).findViewById(R.id.dropRule).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(1, list().getCount());
        // getSingleRow gives null when nothing matches, so Bob is gone from the rules table too.
        assertNull(DBManager.getSingleRow(null, "select _id from rules where name='Bob'", 1));

        // A refresh while the database is unavailable keeps the rules on screen.
        Object db = ReflectionHelpers.getStaticField(DBManager.class, "instance");
        // The instance is put back before the assertion, so a failing check cannot leave DBManager
        // without its database.
        ReflectionHelpers.setStaticField(DBManager.class, "instance", null);
        for (Fragment f : main.getSupportFragmentManager().getFragments())
            if (f instanceof RulesFragment) ((RulesFragment) f).onRefresh();
        ReflectionHelpers.setStaticField(DBManager.class, "instance", db);
        assertEquals(1, list().getAdapter().getCount());
    }
}
