/*
 * Hosts every calculator screen: it restores the ad and blur flags from preferences, builds the
 * shared configuration, keyboard and examples objects, fills the navigation drawer, and shows the
 * saved or first screen. Fragments read those public and static members from the activity, and
 * they call its preference helpers to cache fields and rendered HTML. Binding to the in-app
 * billing service happens during onCreate. Its callback arrives later and can overwrite show_ads
 * and use_blurred after the screen has been built. A purchase started through
 * removeBlurredClickedBase is finished in onActivityResult with request code 1001.
 */
package self.milara.examapp;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;

import self.milara.krapi.KrApiConf;
import self.milara.krapi.KrApiExamples;
import self.milara.krapi.KrApiRendering;

public class ExamappActivity extends AppCompatActivity {

    public KrApiConf krApiConf;
    private String[] mServiceTitles;
    private DrawerLayout mDrawerLayout;
    private ListView mDrawerList;
    private ActionBarDrawerToggle mDrawerToggle;
    public KrApiExamples krApiExamples;
    public KrApiRendering krApiRendering;
    /**
     * Static and shared, so each fragment takes this one keyboard and switches its layout.
     */
    public static CalculatorKeyboard calculatorKeyboard;
    private SharedPreferences sharedPref;
    private IInAppBillingService mService;
    private ServiceConnection mServiceConn;
    /**
     * Replaced in onCreate by the resource value. The billing callback restores it when no
     * purchase is found.
     */
    private static boolean default_show_ads = true;
    /**
     * Static so fragments can read it through the activity.
     */
    public static boolean show_ads;
    public boolean use_blurred = true;
    public static final int BILLING_RESPONSE_RESULT_OK = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        sharedPref = getPreferences(Context.MODE_PRIVATE);
        default_show_ads = getResources().getBoolean(R.bool.show_ads);
        // The stored key marks a purchase, so the flag is inverted twice. With no stored key and a
        // resource value of true, getBoolean returns false and show_ads becomes true. Once the key
        // holds true, show_ads becomes false whatever the resource says.
        show_ads = !sharedPref.getBoolean(getString(R.string.noads_cache_key), !default_show_ads);
        Boolean default_use_blurred = getResources().getBoolean(R.bool.use_blurred);
        Log.i("Default UseBlurred", String.valueOf(use_blurred));
        // Reads the same purchase key as show_ads, so a stored purchase turns off both ads and
        // blurring.
        use_blurred = !sharedPref.getBoolean(getString(R.string.noads_cache_key), !default_use_blurred);


        krApiConf = new KrApiConf(this);
        krApiConf.setDefaultRule();

        Log.i("Initial UseBlurred", String.valueOf(use_blurred));
        // Pushed into the configuration before any fragment is created, so the first rendering
        // uses the cached choice.
        krApiConf.setUseBlurred(use_blurred);

        mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
                mService = null;
            }

            @Override
            public void onServiceConnected(ComponentName name,
                                           IBinder service) {
                // Runs asynchronously after onCreate has returned, so the flags set here only
                // affect later rendering.
                mService = IInAppBillingService.Stub.asInterface(service);

                // When both features are already off, the cache shows a purchase, so there is
                // nothing to query.
                if (!use_blurred && !show_ads)
                    return;

                if (mService != null) {
                    Bundle ownedItems = null;
                    try {
                        // Passes billing API version 3 and a null continuation token, so only the
                        // first page of owned items is read.
                        ownedItems = mService.getPurchases(3, getPackageName(), "inapp", null);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                    if (ownedItems != null) {
                        int responseCode = ownedItems.getInt("RESPONSE_CODE");
                        if (responseCode == BILLING_RESPONSE_RESULT_OK) {
                            ArrayList<String> sku =
                                    ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                            // Any owned item counts as the no-ads purchase, without checking which
                            // product it is.
                            if (sku.size() != 0) {
                                setNoAdsCache();
                                show_ads = false;
                                use_blurred = false;
                                krApiConf.setUseBlurred(use_blurred);
                            } else {
                                // No purchases: the resource defaults are restored and the cache
                                // is cleared, so a refund takes effect on the next launch.
                                show_ads = default_show_ads;
                                use_blurred = default_use_blurred;
                                clearNoAdsCache();
                            }
                        }
                    }
                }
            }
        };

        // Only starts the bind; the result arrives in mServiceConn.
        checkShowAds();

        setContentView(R.layout.activity_main);

        int[] items_sort = getResources().getIntArray(R.array.services_sort);
        mServiceTitles = getResources().getStringArray(R.array.services_array);

        // One extra slot at the end holds the privacy policy entry. The rest follow the order in
        // services_sort. For example, a sort of {4,0,2} gives titles[4], titles[0], titles[2],
        // then the policy entry.
        String[] mTitles = new String[items_sort.length + 1];
        // Only indices below items_sort.length are filled, so a sort array shorter than the title
        // list leaves some titles out of the drawer.
        for (int i = 0; i < mServiceTitles.length; i++)
            if (i < items_sort.length)
                mTitles[i] = mServiceTitles[items_sort[i]];

        String privacyPolicy = getString(R.string.privacy_policy);
        mTitles[mTitles.length - 1] = privacyPolicy;

        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.string.drawer_open,R.string.drawer_close)
        {
        };

        mDrawerLayout.setDrawerListener(mDrawerToggle);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        mDrawerList = (ListView) findViewById(R.id.left_drawer);
        mDrawerList.setAdapter(new ArrayAdapter<String>(this, R.layout.drawer_list_item, mTitles));
        mDrawerList.setOnItemClickListener(new DrawerItemClickListener());

        String function_name = krApiConf.getShortName();
        String keyboard_name = function_name + "_keyboard";
        // Looks up the layout named after the rule's short name plus "_keyboard". getIdentifier
        // returns 0 when no such layout exists.
        int layout_keyboard = getResources().getIdentifier(keyboard_name, "layout", getPackageName());
        setLauncherIcon(krApiConf.getShortName());
        calculatorKeyboard = new CalculatorKeyboard(this, R.id.keyboardview, layout_keyboard);
        krApiExamples = new KrApiExamples(this, getString(R.string.krapi_base_pod));
        Bundle args = new Bundle();
        FragmentManager fragmentManager = getFragmentManager();

        // Returns -1 when nothing is stored; any other value is a drawer row that was chosen
        // before.
        int position = getFragmentPositionCache();
        if (position != -1) {
            selectItem(position);
        } else {
            // With no saved row, the first service in sort order is shown and drawer row 0 is
            // checked to match.
            Fragment fragment = selectFragment(items_sort[0]);
            fragment.setArguments(args);
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.replace(R.id.content_frame, fragment);
            transaction.commit();
            mDrawerList.setItemChecked(0, true);
        }
    }

    public void setLauncherIcon(String function_name) {
        // Builds a mipmap name such as ic_<shortname>_launcher and uses it as the action bar icon.
        String ic_name = "ic_" + function_name + "_launcher";
        int icon_identifier = getResources().getIdentifier(ic_name, "mipmap", getPackageName());
        getSupportActionBar().setIcon(icon_identifier);
    }

    private class DrawerItemClickListener implements ListView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView parent, View view, int position, long id) {
            // Unlocks the drawer so it can be swiped again after a choice.
            mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
            selectItem(position);
        }
    }

    private void selectItem(int position)
    {
        int[] items_sort = getResources().getIntArray(R.array.services_sort);
        // Positions past the sorted services can only be the trailing privacy row. That row opens
        // a web page and does not change the cached position or the screen.
        if (position >= items_sort.length) {
            String url = "https://www.examapp-site.example/s/android-privacy-policy/";
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(i);
            return;
        }

        setFragmentPositionCache(position);
        // Maps the drawer row to a service index. The index picks both the fragment and the title.
        int service = items_sort[position];

        Fragment fragment = selectFragment(service);

        if (fragment != null) {
            getFragmentManager().beginTransaction()
                    .replace(R.id.content_frame, fragment).commit();
        }
        mDrawerList.setItemChecked(position, true);
        // The title comes from the unsorted array by service index, not by drawer row.
        setTitle(mServiceTitles[service]);
        mDrawerLayout.closeDrawer(mDrawerList);
    }

    /**
     * Maps a service index from 0 to 14 to a new fragment. Any other value yields null.
     */
    private Fragment selectFragment(int service)
    {
        Fragment fragment = null;
        switch (service) {
            case 0: fragment = new LimitFragment(); break;
            case 1: fragment = new IntegralFragment(); break;
            case 2: fragment = new DerivativeFragment(); break;
            case 3: fragment = new DifferentialEquationFragment(); break;
            case 4: fragment = new EquationFragment(); break;
            case 5: fragment = new SystemOfEquationsFragment(); break;
            case 6: fragment = new ComplexFragment(); break;
            case 7: fragment = new InequationFragment(); break;
            case 8: fragment = new SumofSeriesFragment(); break;
            case 9: fragment = new XYFragment(); break;
            case 10: fragment = new TaylorFragment(); break;
            case 11: fragment = new FourierFragment(); break;
            case 12: fragment = new PolyarFragment(); break;
            case 13: fragment = new ParameterFragment(); break;
            case 14: fragment = new MathlogicFragment(); break;
        }
        return fragment;
    }

    @Override
    public void onBackPressed() {
        // Back first closes the custom keyboard. Otherwise it finishes the activity and skips the
        // default back handling.
        if(this.calculatorKeyboard.isCalculatorKeyboardVisible()) {
            this.calculatorKeyboard.hideCalculatorKeyboard();
        } else {
            finish();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The drawer toggle gets the home button first, so it opens and closes the drawer.
        if (mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        else if (item.getItemId() == R.id.action_examples) {
            this.krApiExamples.run();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Syncs the toggle's indicator with the drawer state after the activity's state is
        // restored.
        mDrawerToggle.syncState();
    }

    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    public void checkShowAds() {
        Intent serviceIntent =
                new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        // BIND_AUTO_CREATE starts the billing service if needed. Setting the package limits the
        // intent to the store app.
        bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
    }

    public void setFragmentPositionCache(int position) {
        // commit writes synchronously, so the position survives an immediate process exit.
        sharedPref.edit().putInt("fragment_position", position).commit();
    }

    public int getFragmentPositionCache() {
        return sharedPref.getInt("fragment_position", -1);
    }

    public void setNoAdsCache() {
        Log.i("UseBlurred setCache", String.valueOf(true));
        sharedPref.edit().putBoolean(getString(R.string.noads_cache_key), true).commit();
    }

    public void clearNoAdsCache() {
        Log.i("UseBlurred removeCache", String.valueOf(true));
        sharedPref.edit().putBoolean(getString(R.string.noads_cache_key), false).commit();
    }

    public void setFullHtmlCache(String basepod, String fullhtml) {
        // Keyed per base pod, so each screen keeps its own last rendered session.
        sharedPref.edit().putString("full_html_" + basepod, fullhtml).commit();
    }

    public void clearFullHtmlCache(String basepod) {
        sharedPref.edit().remove("full_html_" + basepod).commit();
    }

    public String getFullHtmlCache(String basepod) {
        // Returns null when nothing has been cached, and fragments then skip restoring a session.
        return sharedPref.getString("full_html_" + basepod, null);
    }

    public void setFieldCache(String field, String value) {
        sharedPref.edit().putString("field_" + field, value).commit();
    }

    public String getFieldCache(String field) {
        return sharedPref.getString("field_" + field, null);
    }

    /**
     * Starts the no-ads purchase flow. Every failure step, such as no service, a remote error, no
     * bundle or no pending intent, returns silently.
     */
    public void removeBlurredClickedBase() {

        if (mService == null)
            return;

        Bundle buyIntentBundle = null;
        try {
            buyIntentBundle = mService.getBuyIntent(3, getPackageName(),
                    getString(R.string.noads_purchase_key), "inapp", null);
        } catch (android.os.RemoteException e) {
            return;
        }

        if (buyIntentBundle == null)
            return;

        PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
        if (pendingIntent == null)
            return;

        try {
            // Request code 1001 is the one that onActivityResult matches to finish the purchase.
            startIntentSenderForResult(pendingIntent.getIntentSender(), 1001, new Intent(),
                    0, 0, 0);
        } catch (IntentSender.SendIntentException e) {
            return;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == 1001) {
            // Without a RESPONSE_CODE extra the value is -1, which fails the check below.
            int responseCode = data.getIntExtra("RESPONSE_CODE", -1);

            if (resultCode != RESULT_OK || responseCode != BILLING_RESPONSE_RESULT_OK)
                return;

            setNoAdsCache();
            show_ads = false;
            use_blurred = false;
            krApiConf.setUseBlurred(use_blurred);
            // Drops the cached HTML for the current screen, because it was rendered with blurring
            // and would otherwise be restored unchanged.
            clearFullHtmlCache(krApiConf.getBasePod());
            Toast.makeText(this, "Purchase is complete! Please, restart app", Toast.LENGTH_SHORT).show();
        }
    }

}
