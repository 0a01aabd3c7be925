/*
 * Hosts a navigation drawer that swaps fragments into one content frame and starts the background
 * service. onCreate builds the toolbar and drawer, stores a per-device key, shows the call
 * history, starts or updates Phone2CrmService and writes the launch flag that
 * isMainActivityLaunched reads and onDestroy clears. onStart requests missing runtime permissions;
 * when call-log access arrives, onRequestPermissionsResult restarts the call observer if needed
 * and reloads the call list. Drawer taps, the back button and the permission handler all route
 * through onNavigationItemSelected(int), which also sets isMainFragment for the back-press logic.
 */
package com.fenvidex.phone2crm.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.snackbar.Snackbar;
import com.fenvidex.phone2crm.CrmData;
import com.fenvidex.phone2crm.GetJson;
import com.fenvidex.phone2crm.Phone2CrmApplication;
import com.fenvidex.phone2crm.R;
import com.fenvidex.phone2crm.fragments.CallHistoryFragment;
import com.fenvidex.phone2crm.fragments.FaqFragment;
import com.fenvidex.phone2crm.fragments.PermissionsFragment;
import com.fenvidex.phone2crm.fragments.PrivacyPolicyFragment;
import com.fenvidex.phone2crm.fragments.RulesFragment;
import com.fenvidex.phone2crm.fragments.SettingFragment;
import com.fenvidex.phone2crm.fragments.SmsHistoryFragment;
import com.fenvidex.phone2crm.fragments.SupportFragment;
import com.fenvidex.phone2crm.services.Phone2CrmService;
import com.fenvidex.phone2crm.tools.Log;
import com.fenvidex.phone2crm.tools.Prefs;
import com.fenvidex.phone2crm.tools.Utils;
import com.fenvidex.phone2crm.util.Constants;
import com.mikepenz.iconics.IconicsDrawable;

import java.util.ArrayList;
import java.util.Random;

public class MainActivity extends BaseActivity implements NavigationView.OnNavigationItemSelectedListener {

    private static final String TAG = "MainActivity";
    private final String FIREBASE_KEY_ID = "Main Activity";
    /**
     * Put as true into the arguments of the privacy-policy and permissions fragments when they are
     * opened from the drawer here.
     */
    public static final String OPEN_FROM_MAIN_ACTIVITY_BUNDLE_KEY = "open_from_main_activity_bundle_key";

    NavigationView navigationView;
    DrawerLayout drawer;

    MenuItem mi_settings;
    MenuItem mi_about;

    //Activity launched
    public static final String MAIN_ACTIVITY_LAUNCH_KEY = "kymainactlau34";

    //Drawer
    private boolean isDrawerSlide = false;
    /**
     * Refreshes the login-status title once per drag. onDrawerSlide fires many times while the
     * drawer moves, so isDrawerSlide blocks repeats until the drawer settles open or closed and
     * the flag is reset.
     */
    private final DrawerLayout.DrawerListener drawerListener = new DrawerLayout.DrawerListener() {
        @Override
        public void onDrawerSlide(View view, float v) {
            if( !isDrawerSlide && null != navigationView) {
                isDrawerSlide = true;
                MenuItem mi_status = navigationView.getMenu().findItem(R.id.nav_crm_status);

                String status = getString(R.string.offline);
                if( CrmData.isLogged() ) {
                    status = getString(R.string.online);
                }

                // The title is the login-status label followed by the online or offline text,
                // chosen from CrmData.isLogged() at the moment the drag starts.
                mi_status.setTitle(String.format("%s %s", getString(R.string.login_status), status));
            }
        }
        @Override
        public void onDrawerOpened(View view) {
            isDrawerSlide = false;
        }
        @Override
        public void onDrawerClosed(View view) {
            isDrawerSlide = false;
        }
        @Override
        public void onDrawerStateChanged(int i) {}
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //orientation portrait (without landscape), only if android version != 8.0
        if( Build.VERSION.SDK_INT !=Build.VERSION_CODES.O ){
            // Portrait is locked on every API level except 26 (O); on 26 the orientation request
            // is skipped.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // SMS logging preference, default false; it decides whether the SMS drawer entry is
        // visible and which permission list askPermissions uses.
        showSMSLabel = Prefs.getPrefsPtr().getPrefsBoolByKey("logSMS", false);

        Prefs.getPrefsPtr().savePrefsByKey("_accept_policy", true);
        Prefs.getPrefsPtr().getStatusSubscr();

        // The key is written only when absent, so it is created once and later launches reuse it;
        // ANDROID_ID is preferred.
        String user_unique_key = Prefs.getStringPrefsByKey(this, "useruniquekey");

        if( TextUtils.isEmpty(user_unique_key) ) {
            //android_id
            String androidId = Settings.Secure.getString(this.getContentResolver(),
                    Settings.Secure.ANDROID_ID);

            if( TextUtils.isEmpty(androidId) ) {
                // Fallback when ANDROID_ID is empty: 20 random characters plus "-android-multi",
                // giving a 34-character key.
                androidId = generateUserKey(20) + "-android-multi";
            }

            Prefs.saveStringPrefsByKey(this, "useruniquekey", androidId);
        }

        FloatingActionButton fab = findViewById(R.id.fab);
        if( null != fab ) {
            fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Snackbar.make(view, "Replace with your own action", Snackbar.LENGTH_LONG)
                            .setAction("Action", null).show();
                }
            });
        }

        drawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        // setDrawerListener replaces only the listener it set earlier, while addDrawerListener
        // below appends, so the toggle and drawerListener both receive drawer events.
        drawer.setDrawerListener(toggle);
        toggle.syncState();

        navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        drawer.addDrawerListener(drawerListener);

        //Main fragment
        onNavigationItemSelected(R.id.nav_call_logs);

        Phone2CrmService.startServiceOrUpdate( this );

        // Set after the service call; isMainActivityLaunched reports true while this holds 1, and
        // onDestroy writes 0.
        Prefs.getPrefsPtr().savePrefsByKey(MAIN_ACTIVITY_LAUNCH_KEY, 1);
        String curr_crm_name = GetJson.getCrmName(this, "");
        // When GetJson reports the CRM name "choosecrm", the settings fragment replaces the call
        // history placed just above.
        if(TextUtils.equals(curr_crm_name, "choosecrm")) {
            onNavigationItemSelected(R.id.nav_configuration);
        }
    }

    /**
     * Window in milliseconds within which a second back press exits.
     */
    private static final int TIME_DELAY = 2000;
    private static final int ACTION_MANAGE_OVERLAY_PERMISSION_REQUEST_CODE = 5469;
    private static final String MAIN_ACTIVITY_OVER_WINDOW_ASKED = "overwndask";

    /**
     * On API 23+ sends the user to the system overlay-permission screen at most once: the asked
     * flag is saved after launching it, and any later call returns early. Returns true only when
     * the screen was launched; below API 23, or when overlay drawing is already allowed, it
     * returns false and saves nothing.
     */
    private boolean showOverWindowsDlg() {
        boolean was_shown = false;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if( Prefs.getBoolPrefsByKey(this, MAIN_ACTIVITY_OVER_WINDOW_ASKED, false) ) {
                return was_shown;
            }

            Log.he(TAG, "showOverWindowsDlg");

            if (!Settings.canDrawOverlays(this)) {
                Log.he(TAG, "showOverWindowsDlg Settings.ACTION_MANAGE_OVERLAY_PERMISSION");
                was_shown = true;
                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:" + getPackageName()));
                startActivityForResult(intent, ACTION_MANAGE_OVERLAY_PERMISSION_REQUEST_CODE);

                Prefs.saveBoolPrefsByKey(this, MAIN_ACTIVITY_OVER_WINDOW_ASKED, true);
            }
        }

        return was_shown;
    }

    //Ask permittions
    private boolean askPermissions() {
        // Requests every permission from the chosen list that is not yet granted, and returns true
        // only when a request dialog was started.
        String [] permissions = Constants.PERMISSIONS_REQUIRED;

        // With SMS logging on, the constant list is swapped for this fixed set of seven
        // permissions.
        if(showSMSLabel) {
            permissions = new String[]{Manifest.permission.READ_CALL_LOG, Manifest.permission.READ_CONTACTS,
                            Manifest.permission.WRITE_CONTACTS, Manifest.permission.GET_ACCOUNTS,
                            Manifest.permission.PROCESS_OUTGOING_CALLS, Manifest.permission.READ_PHONE_STATE,
                            Manifest.permission.RECEIVE_BOOT_COMPLETED};
        }

        // Below API 23 permissions are granted at install, so nothing is requested and false is
        // returned.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return false;
        }

        ArrayList<String> listPermissionsNeeded = new ArrayList<>();
        for(String permission: permissions) {
            if (ActivityCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                // A missing call-log permission sets the static flag, so the result handler knows
                // to reload the list once access is granted.
                if( Manifest.permission.READ_CALL_LOG.equals(permission)) {
                    needRefreshListAfterGrantPermition = true;
                }
                listPermissionsNeeded.add(permission);

                Log.d(TAG, "askPermissions add prm: " + permission);
            }
        }

        if (!listPermissionsNeeded.isEmpty()) {
            String[] permissionsArray = new String[listPermissionsNeeded.size()];
            listPermissionsNeeded.toArray(permissionsArray);
            ActivityCompat.requestPermissions(this, permissionsArray, ACTION_GET_PERMITION);
            Log.he(TAG, "askPermissions requestPermis start");
            return true;
        }
        return false;
    }

    private static final int ACTION_GET_PERMITION = 5470;
    private static final int ACTION_GET_POPUP_PERMITION = 5471;
    /**
     * Static, so the value is shared across instances and survives the activity being recreated in
     * the same process. It stays true if call-log access is still denied after the dialog.
     */
    static boolean needRefreshListAfterGrantPermition = false;
    @Override
    public void onRequestPermissionsResult(int reqCode, String[] p, int[] grantResults) {
        Log.d(TAG, "onRequestPermissionsResult reqCode: " + reqCode);
        // Only results for this activity's own permission request code are handled here; all
        // others go to the superclass.
        if( ACTION_GET_PERMITION == reqCode ) {
            if(needRefreshListAfterGrantPermition) {
                if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_CALL_LOG) == PackageManager.PERMISSION_GRANTED) {
                    //RESTART SERvICE
                    Phone2CrmService mService = Phone2CrmService.getInstance();
                    if( null != mService ) {
                        // Only an existing service whose call observer is not live is restarted;
                        // if getInstance returns null, nothing is restarted here.
                        if( !mService.isCallObserverLive() ) {
                            Phone2CrmService.stopAndRestart( Phone2CrmApplication.getAppContext() );
                            Log.he(TAG, "onRequestPermRest stop & req service");
                        }
                    }

                    Log.he(TAG, "onRequestPermissionsResult ACTION_GET_PERMITION");

                    needRefreshListAfterGrantPermition = false;
                    // If reopening the call list throws, a background thread waits 200 ms and then
                    // posts the same fragment swap to the UI thread through showListForAndoid6.
                    try {
                        onNavigationItemSelected(R.id.nav_call_logs);
                    } catch(Exception e) {
                        Log.e(TAG, "onRequestPermissionsResult E: " + e.getMessage());
                        new Thread() {
                            public void run() {
                                try {
                                    sleep(200);
                                    showListForAndoid6();
                                } catch (Exception e) {
                                    Log.e(TAG, "onRequestPermissionsResult E5: " + e.getMessage());
                                }
                            }
                        }.start();
                    }
                }
            }
        } else {
            super.onRequestPermissionsResult(reqCode, p, grantResults);
        }
    }

    /**
     * True only while the launch preference holds 1, which onCreate writes and onDestroy resets to
     * 0. It reads through the application context, so it needs no activity instance.
     */
    public static boolean isMainActivityLaunched() {
        return (1 ==
                Prefs.getIntPrefsByKey(Phone2CrmApplication.getAppContext(), MAIN_ACTIVITY_LAUNCH_KEY, 0));
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every start, so permissions the user denied are requested again each time the
        // activity becomes visible.
        askPermissions();
    }

    /**
     * Each character is drawn independently from 62 symbols (10 digits, 26 upper-case and 26
     * lower-case letters) with java.util.Random. For example, a size of 20 yields 20 such
     * characters, and a size of 0 returns an empty string.
     */
    public static String generateUserKey(int sizeOfRandomString) {
        String allowedCharacters ="0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ"+"ABCDEFGHIJKLMNOPQRSTUVWXYZ".toLowerCase();
        Random random=new Random();
        StringBuilder sb=new StringBuilder(sizeOfRandomString);
        for(int i=0;i<sizeOfRandomString;i++)
            sb.append(allowedCharacters.charAt(random.nextInt(allowedCharacters.length())));
        return sb.toString();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    public void onMainBtnClick(View v) {
        Intent createLogIntent = new Intent(this, CreateCallLogActivity.class);
        createLogIntent.putExtra("isPhoneNumber", false);
        startActivity(createLogIntent);
    }

    /**
     * Stays false until onCreate reads the preference.
     */
    boolean showSMSLabel = false;

    @Override
    protected void onDestroy() {
        super.onDestroy();

        Log.hd(TAG, "onDestroy");
        // Clears the flag read by isMainActivityLaunched.
        Prefs.getPrefsPtr().savePrefsByKey(MAIN_ACTIVITY_LAUNCH_KEY, 0);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.hd(TAG, "onResume");
        // Only logs whether the service's call observer is live; nothing is restarted here.
        Phone2CrmService mService = Phone2CrmService.getInstance();
        if( null != mService ) {
            Log.he(TAG, "ph2CR_observer live: " + mService.isCallObserverLive());
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Although this is the options-menu hook, it edits the drawer menu. The SMS entry is shown
        // only when SMS logging is on, and the data-safety entry is hidden outside GDPR countries
        // as judged by Utils.isGDPRCountry. Returning true lets the menu be displayed.
        mi_settings = navigationView.getMenu().findItem(R.id.nav_configuration);
        mi_about = navigationView.getMenu().findItem(R.id.nav_about);
        MenuItem mi_sms_logs = navigationView.getMenu().findItem(R.id.nav_sms_logs);
        MenuItem mi_data_safety = navigationView.getMenu().findItem(R.id.nav_data_safety);
        mi_sms_logs.setVisible(showSMSLabel);
        if( !Utils.isGDPRCountry(this)) {
            mi_data_safety.setVisible(false);
        }

        return true;
    }

    /**
     * Time of the last "click twice" toast. It is static and starts at 0, so the first back press
     * never exits.
     */
    private static long back_pressed;
    /**
     * True only while the call history is the current screen; set by onNavigationItemSelected(int)
     * and showListForAndoid6.
     */
    private boolean isMainFragment = false;

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            // Example: a toast at t=10,000 ms makes a press at t=11,500 exit, since 12,000 >
            // 11,500. A press at t=12,500 shows the toast again and restarts the window. From any
            // other screen, the first press returns to the call history instead of prompting.
            if (back_pressed + TIME_DELAY > System.currentTimeMillis()) {
                super.onBackPressed();
            } else {
                if( !isMainFragment ) {
                    onNavigationItemSelected(R.id.nav_call_logs);
                } else {
                    Toast.makeText(Phone2CrmApplication.getAppContext(), R.string.click_twice, Toast.LENGTH_SHORT).show();
                    back_pressed = System.currentTimeMillis();
                }
            }
        }
    }

    /**
     * Unchecks the top-level drawer items, while clearBotMenu covers items one level down inside
     * submenus.
     */
    private void clearTopMenu() {
        int size = navigationView.getMenu().size();
        for (int i = 0; i < size; i++) {
            navigationView.getMenu().getItem(i).setChecked(false);
        }
    }

    /**
     * Replaces the icon of the given item with a blue 24 dp IconicsDrawable. findItem must find
     * the id, or setIcon throws a NullPointerException.
     */
    void setMenuIcons(int menuCode){
        MenuItem mi = navigationView.getMenu().findItem(menuCode);
        Drawable d = new IconicsDrawable(this).color(Color.BLUE).sizeDp(24);
        mi.setIcon(d);
    }

    public void clearBotMenu() {
         for (int i = 0; i < navigationView.getMenu().size(); i++) {
             if(navigationView.getMenu().getItem(i).hasSubMenu()){
                 for (int j = 0; j < navigationView.getMenu().getItem(i).getSubMenu().size(); j++) {
                     navigationView.getMenu().getItem(i).getSubMenu().getItem(j).setChecked(false);
                 }
             }
         }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();
        // Both clears run before the tapped item is checked, so only that item stays highlighted.
        clearBotMenu();
        clearTopMenu();
        item.setChecked(true);
        return onNavigationItemSelected(id);
    }

    /**
     * Also called directly with an id, which changes the screen without updating the checked item.
     * isMainFragment is reset first and set again only for the call history. Ids that open a
     * dialog or another activity, and unknown ids, leave the current fragment in place but still
     * return true and close the drawer. The exception is nav_buy, which returns before the drawer
     * is closed.
     */
    public boolean onNavigationItemSelected(int id) {
        Fragment fragment = null;
        isMainFragment = false;
        if (id == R.id.nav_call_logs) {
            fragment = new CallHistoryFragment();
            isMainFragment = true;
        } else if (id == R.id.nav_rules) {
            fragment = new RulesFragment();
        } else if(id == R.id.nav_sms_logs) {
            fragment = new SmsHistoryFragment();
        }  else if (id == R.id.nav_configuration || id == R.id.action_settings) {
            fragment = new SettingFragment();
        } else if (id == R.id.nav_faq) {
            fragment = new FaqFragment();
        } else if (id == R.id.nav_buy) {
            Prefs.getPrefsPtr().sendStatistic(mTracker, "", "Buy Subscription", "Subscription Click on Nav Bar", 1L);
            Intent billIntent = new Intent(this, BillingActivity.class);
            startActivity(billIntent);
            return true;
        } else if (id == R.id.nav_user_data) {
            fragment = new PrivacyPolicyFragment();
            Bundle args = new Bundle();
            args.putBoolean(OPEN_FROM_MAIN_ACTIVITY_BUNDLE_KEY, true);
            fragment.setArguments(args);
        } else if (id == R.id.nav_user_permissions) {
            fragment = new PermissionsFragment();
            Bundle args = new Bundle();
            args.putBoolean(OPEN_FROM_MAIN_ACTIVITY_BUNDLE_KEY, true);
            fragment.setArguments(args);
        } else if ((id == R.id.nav_support)) {
            fragment = new SupportFragment();
        } else if((id == R.id.nav_data_safety)) {
            Utils.showInforamtionAlterDialog(this, R.string.data_safety, R.string.data_safety_msg);
            // Unchecks the data-safety entry after the dialog, relying on it being the third item
            // in the submenu of the sixth top-level drawer item. Any change to the menu layout
            // shifts this index.
            navigationView.getMenu().getItem(5).getSubMenu().getItem(2).setChecked(false);
        } else if(id == R.id.nav_about || id == R.id.action_about) {
            Intent aboutIntent = new Intent(this, AboutActivity.class);
            startActivity(aboutIntent);
        }

        if (fragment != null) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            // replace removes whatever fragment the frame held, and the transaction is not added
            // to the back stack, so the back button is handled by onBackPressed rather than by
            // popping fragments.
            fragmentTransaction.replace(R.id.content_frame, fragment);
            fragmentTransaction.commit();
        }

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * Performs the same swap as the call-history branch of onNavigationItemSelected(int). It is
     * posted with runOnUiThread because the caller is the background thread in
     * onRequestPermissionsResult. Any exception is logged and dropped.
     */
    private void showListForAndoid6() {
        Log.d(TAG, "showListForAndoid6");
        this.runOnUiThread(new Runnable() {
            public void run() {
                try {
                    CallHistoryFragment fragment = new CallHistoryFragment();
                    isMainFragment = true;
                    FragmentManager fragmentManager = getSupportFragmentManager();
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                    fragmentTransaction.replace(R.id.content_frame, fragment);
                    fragmentTransaction.commit();

                    DrawerLayout drawer = findViewById(R.id.drawer_layout);
                    drawer.closeDrawer(GravityCompat.START);
                } catch(Exception e) {
                    Log.e(TAG, "showListForAndoid6 E: " + e.getMessage());
                }
            }
        });
    }

}
