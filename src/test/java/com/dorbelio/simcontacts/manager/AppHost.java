/*
 * Each instance owns three provider objects, a paused executor and a growing list of subscription
 * builders. The constructor must run first, because it routes AsyncTask work to the executor and
 * registers the providers under the authorities the app reads. The seed methods then write through
 * the normal ContentResolver, start builds MainActivity, and settle alternates the main looper and
 * the executor until both are drained. close shuts the providers down and is called once a run is
 * over.
 */
package com.dorbelio.simcontacts.manager;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Looper;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.telephony.SubscriptionManager;

import com.dorbelio.simcontacts.stubs.CallLogProvider;
import com.dorbelio.simcontacts.stubs.ContactsProvider;
import com.dorbelio.simcontacts.stubs.SimPhonebookProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;

import java.util.ArrayList;
import java.util.List;

/**
 * The host's part, shared by the launcher and the tests: registers the stand-in providers of
 * stubs/, seeds them through the ContentResolver, grants permissions, starts MainActivity and runs
 * its AsyncTasks and main looper until both are idle.
 */
public class AppHost {
    /**
     * These are the runtime permissions granted in one call by grant(PERMISSIONS); a test that
     * needs one of them missing denies it afterwards.
     */
    public static final String[] PERMISSIONS = {Manifest.permission.READ_CONTACTS,
            Manifest.permission.WRITE_CONTACTS, Manifest.permission.CALL_PHONE,
            Manifest.permission.READ_CALL_LOG, Manifest.permission.READ_PHONE_STATE};
    /**
     * The same URI as ContactUtils uses for the SIM phonebook, so rows seeded here are the rows
     * the app reads.
     */
    public static final Uri SIM = Uri.parse("content://icc/adn");

    /**
     * Public so callers can run its queued tasks themselves; a PausedExecutorService runs nothing
     * until runAll is called.
     */
    public final PausedExecutorService executor = new PausedExecutorService();
    private final SimPhonebookProvider sim;
    private final ContactsProvider contacts;
    private final CallLogProvider calls;
    private final List<SubscriptionInfoBuilder> subscriptions = new ArrayList<>();

    public AppHost() {
        // Set before any activity starts, so every AsyncTask queued later lands on this executor
        // where settle can drain it.
        ShadowPausedAsyncTask.overrideExecutor(executor);
        // Registered under the authority icc, which is the authority of SIM.
        sim = Robolectric.setupContentProvider(SimPhonebookProvider.class, "icc");
        contacts = Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
        calls = Robolectric.setupContentProvider(CallLogProvider.class, CallLog.AUTHORITY);
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public static ContentResolver resolver() {
        return app().getContentResolver();
    }

    public AppHost grant(String... permissions) {
        shadowOf(app()).grantPermissions(permissions);
        return this;
    }

    public void addSimContact(String name, String number) {
        ContentValues values = new ContentValues();
        values.put("tag", name);
        values.put("number", number);
        resolver().insert(SIM, values);
    }

    public void addPhoneContact(String name, String number, String photoUri) {
        ContentValues values = new ContentValues();
        values.put("photo_thumb_uri", photoUri);
        // The last segment of the returned URI is parsed as the new raw contact id, which links
        // both data rows to the contact.
        long id = Long.parseLong(resolver().insert(ContactsContract.RawContacts.CONTENT_URI, values).getLastPathSegment());
        addData(id, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE, name);
        addData(id, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, number);
    }

    private void addData(long rawId, String mimeType, String value) {
        ContentValues values = new ContentValues();
        values.put(ContactsContract.Data.RAW_CONTACT_ID, rawId);
        values.put(ContactsContract.Data.MIMETYPE, mimeType);
        // Both the name and the number go to DATA1, which is the column that
        // StructuredName.DISPLAY_NAME and Phone.NUMBER share.
        values.put(ContactsContract.Data.DATA1, value);
        resolver().insert(ContactsContract.Data.CONTENT_URI, values);
    }

    public void addCall(String number, int type, long date, String accountId) {
        ContentValues values = new ContentValues();
        values.put(CallLog.Calls.NUMBER, number);
        values.put(CallLog.Calls.TYPE, type);
        values.put(CallLog.Calls.DATE, date);
        // Every seeded call lasts 60 seconds.
        values.put(CallLog.Calls.DURATION, 60);
        // accountId may be null, for a call made without a SIM account.
        values.put(CallLog.Calls.PHONE_ACCOUNT_ID, accountId);
        resolver().insert(CallLog.Calls.CONTENT_URI, values);
    }

    /** An active SIM subscription, as the phone reports it to SubscriptionManager. */
    public void addSubscription(String iccId, String displayName) {
        // Ids start at 1 and slot indexes at 0, both taken from the list size before the add; for
        // example, the second call gives id 2 and slot 1.
        subscriptions.add(SubscriptionInfoBuilder.newBuilder().setId(subscriptions.size() + 1)
                .setSimSlotIndex(subscriptions.size()).setIccId(iccId).setDisplayName(displayName)
                .setCarrierName("Carrier").setCountryIso("us"));
        List<android.telephony.SubscriptionInfo> infos = new ArrayList<>();
        for (SubscriptionInfoBuilder builder : subscriptions) {
            infos.add(builder.buildSubscriptionInfo());
        }
        // The whole list is rebuilt and set on each call, so the active list always holds every
        // subscription added so far, in order.
        shadowOf(app().getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfoList(infos);
    }

    public ActivityController<MainActivity> start() {
        // setup drives the activity through create, start, resume and visible; settle then
        // finishes the work those steps queued.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        settle();
        return controller;
    }

    /** Selects tab position (0 SIM, 1 phone, 2 dialer) in MainFragment's ViewPager and returns its fragment. */
    @SuppressWarnings("unchecked")
    public <T extends Fragment> T tab(MainActivity activity, int position) {
        ViewPager pager = activity.findViewById(R.id.viewPager);
        // Settling after setCurrentItem lets the pager create the page's fragment before it is
        // looked up.
        pager.setCurrentItem(position);
        settle();
        Fragment main = activity.getSupportFragmentManager().findFragmentById(R.id.mainframe);
        // FragmentPagerAdapter tags its fragments as android:switcher:<pager id>:<position>; a
        // page that has not been created yet gives null.
        return (T) main.getChildFragmentManager()
                .findFragmentByTag("android:switcher:" + pager.getId() + ":" + position);
    }

    /** Runs queued AsyncTasks and main-looper work until neither has anything left. */
    public void settle() {
        // Idling the looper can queue AsyncTasks, and running them can post results back to the
        // looper, so the loop repeats until runAll reports that no task ran.
        do {
            shadowOf(Looper.getMainLooper()).idle();
        } while (executor.runAll() > 0);
    }

    public void close() {
        sim.shutdown();
        contacts.shutdown();
        calls.shutdown();
    }
}
