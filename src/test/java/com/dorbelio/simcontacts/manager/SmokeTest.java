package com.dorbelio.simcontacts.manager;

import static org.junit.Assert.assertEquals;

import com.dorbelio.simcontacts.manager.allcontacts.DialerFragment;
import com.dorbelio.simcontacts.manager.allcontacts.SimContactsFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test
    public void tabs() {
        AppHost host = new AppHost().grant(AppHost.PERMISSIONS);
        host.addSimContact("Zed", "1");
        MainActivity activity = host.start().get();
        SimContactsFragment sim = host.tab(activity, 0);
        DialerFragment dialer = host.tab(activity, 2);
        android.widget.ExpandableListView list = sim.getView().findViewById(R.id.listView1);
        assertEquals(1, list.getExpandableListAdapter().getGroupCount());
        assertEquals(true, dialer.getView() != null);
        host.close();
    }
}
