/*
 * Shows the contacts stored on the SIM card in an expandable list, lets the user search, edit,
 * delete and copy them to the device, and offers call, message, copy-to-device and copy-number
 * actions under each contact. Loading starts in onCreateView with a chain of permission checks:
 * read contacts, then write contacts, ending in LoadContactsTask. A local broadcast or an activity
 * result reloads the list the same way. allContacts holds every loaded contact and
 * filteredContacts holds those matching the search text; the adapter and every click handler index
 * into filteredContacts by group position. A long press starts a multi-select action mode that
 * fills selectedContacts, and the delete and copy tasks work on a snapshot of that list while a
 * progress dialog counts through it.
 */
package com.dorbelio.simcontacts.manager.allcontacts;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.amulyakhare.textdrawable.TextDrawable;
import com.amulyakhare.textdrawable.util.ColorGenerator;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.dorbelio.simcontacts.manager.R;
import com.dorbelio.simcontacts.manager.model.Contact;
import com.dorbelio.simcontacts.manager.utils.AnimatedExpandableListView;
import com.dorbelio.simcontacts.manager.utils.ContactUtils;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Fragment holding the list state, which the UI thread reads and changes; the background parts of
 * the tasks work on lists that each task owns.
 */
public class SimContactsFragment extends Fragment {

    private AnimatedExpandableListView listView;
    private EditText searchField;
    private TextView emptyView;
    private ProgressBar progressBar;
    /**
     * Every contact from the last load, in name order; onContactsLoaded replaces it as a whole,
     * and deletes shrink it.
     */
    private ArrayList<Contact> allContacts = new ArrayList<>();
    /**
     * Contacts checked in action mode. Whether it is empty decides, both in group clicks and in
     * getGroupView, whether the page is in selection mode.
     */
    private ArrayList<Contact> selectedContacts = new ArrayList<>();
    /**
     * Rows the adapter shows: group position n always means filteredContacts.get(n) in this class,
     * so any change to it must be followed by notifyDataSetChanged.
     */
    private ArrayList<Contact> filteredContacts = new ArrayList<>();
    /**
     * Kept so that hiding the page and the finished delete or copy task can close the contextual
     * bar.
     */
    private android.view.ActionMode actionMode;
    /**
     * State of the select-all menu toggle; onDestroyActionMode resets it to false.
     */
    boolean allSelected = false;
    private AdView adView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Without a parent container no view is built, and nothing below runs: no receiver
        // registration and no first load.
        if (container == null) {
            return null;
        }

        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_sim_contacts, container, false);

        //Register for contact refresh broadcasts
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(refreshReceiver, new IntentFilter("refreshSIMContacts"));

        searchField = (EditText) rootView.findViewById(R.id.editText1);

        //Change search field color
        int selectedAppColor = ContactUtils.getIntPreference(getActivity(), "pref_selected_app_color", ContextCompat.getColor(getActivity(), R.color.colorPrimary));
        // mutate gives this field its own copy of the background drawable, so the tint does not
        // spread to other views that share the same drawable.
        searchField.getBackground().mutate().setColorFilter(selectedAppColor, PorterDuff.Mode.SRC_ATOP);

        emptyView = (TextView) rootView.findViewById(R.id.textView1);
        // The empty message stays hidden until a load or a search finds no rows.
        emptyView.setVisibility(View.GONE);

        listView = (AnimatedExpandableListView) rootView.findViewById(R.id.listView1);

        progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar1);
        // The spinner gets the same app color and stays hidden until LoadContactsTask.onPreExecute
        // shows it.
        progressBar.getIndeterminateDrawable().setColorFilter(selectedAppColor, PorterDuff.Mode.SRC_IN);
        progressBar.setVisibility(View.GONE);

        // Modal multiple choice makes a long press start the action mode handled by
        // ActionModeCallback, and each later check change goes through onItemCheckedStateChanged.
        listView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);

        listView.setMultiChoiceModeListener(new ActionModeCallback());

        listView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
            @Override
            public void onGroupExpand(int groupPosition) {

                //Only one group stays expanded at a time
                if (expandedGroup != -1) {
                    // expandedGroup records the one open group; opening another collapses the
                    // previous one, so at most one action row is visible.
                    if (groupPosition != expandedGroup) {
                        listView.collapseGroup(expandedGroup);
                    }
                }

                expandedGroup = groupPosition;
            }
        });

        listView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parentView, View v,
                                        int groupPosition, long id) {

                // While anything is selected, a tap toggles the row's check instead of opening it.
                // setItemChecked calls back into onItemCheckedStateChanged, which does the real
                // add or remove in selectedContacts.
                if (selectedContacts.size() > 0) {
                    // setItemChecked takes the row's flat position, which counts an open action row.
                    int flatPosition = listView.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(groupPosition));

                    if (selectedContacts.contains(filteredContacts.get(groupPosition))) {
                        //Item is selected, now we deselect it
                        listView.setItemChecked(flatPosition, false);
                    } else {
                        //Item is unselected, now we select it
                        listView.setItemChecked(flatPosition, true);
                    }

                    // Returning true marks the click as handled, so the list never expands the
                    // group on its own in either branch.
                    return true;

                } else {

                    //When a list item is captured, we expand/collapse that item given its not in SelectionMode
                    if (listView.isGroupExpanded(groupPosition)) {
                        // With nothing selected, a tap opens or closes the group with animation;
                        // onGroupExpand then collapses any other open group.
                        listView.collapseGroupWithAnimation(groupPosition);
                    } else {
                        listView.expandGroupWithAnimation(groupPosition);
                    }
                    return true;
                }
            }
        });

        searchField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                String filter = searchField.getText().toString();

                // A new list is built on each keystroke by a case-insensitive substring match on
                // name or number. For example, "12" keeps a contact whose number is "0123", and an
                // empty filter keeps every contact.
                filteredContacts = new ArrayList<>();

                for (int i = 0; i < allContacts.size(); i++) {
                    if (allContacts.get(i).getName().toLowerCase().contains(filter.toLowerCase()) ||
                            allContacts.get(i).getNumber().toLowerCase().contains(filter.toLowerCase())) {
                        filteredContacts.add(allContacts.get(i));
                    }
                }

                // The empty message shows only when the search matches nothing.
                if (filteredContacts.size() == 0) {
                    emptyView.setVisibility(View.VISIBLE);
                } else {
                    emptyView.setVisibility(View.GONE);
                }

                //Refresh list with the filtered contacts
                adapter.notifyDataSetChanged();

                //Change hint back to initial state
                if (filter.length() == 0) {
                    // With the field empty, the hint shows the full count, e.g. "Search from 42
                    // contacts"; while text is typed the hint is not visible, so it is left as it
                    // is.
                    searchField.setHint("Search from " + filteredContacts.size() + " contacts");
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Starts the permission chain. The first load happens either directly inside it or later
        // from onRequestPermissionsResult, once both contact permissions are granted.
        ensureReadContactsPermission();

        adView = (AdView) rootView.findViewById(R.id.adView);
        // An ad is requested only when ContactUtils.shouldShowAds allows it; loadAdIfAllowed
        // repeats the same check.
        if (ContactUtils.shouldShowAds(getActivity())) {
            loadAdIfAllowed();
        }

        return rootView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Request code 111 reloads the SIM contacts; other request codes do nothing here.
        switch (requestCode) {

            case 111:
                new LoadContactsTask().execute(new String[0]);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Codes 1, 2 and 3 are the ones requested by ensureReadContactsPermission,
        // ensureWriteContactsPermission and callSelectedNumber.
        switch (requestCode) {
            case 1:

                // Each request asks for a single permission, so only the first result is read; an
                // empty result array counts as a refusal.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    //Check WRITE_CONTACTS permission
                    ensureWriteContactsPermission();
                } else {
                    Toast.makeText(getActivity(), getString(R.string.app_name) + " needs READ_CONTACTS permission to read SIM Contacts", Toast.LENGTH_LONG).show();
                    // Refusing either contacts permission closes the whole activity, since the
                    // page cannot work without both.
                    getActivity().finish();
                }
                break;

            case 2:

                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    //We have both READ_CONTACTS and WRITE_CONTACTS
                    //Load sim contacts
                    new LoadContactsTask().execute(new String[0]);
                } else {
                    Toast.makeText(getActivity(), getString(R.string.app_name) + " needs WRITE_CONTACTS permission to edit or delete contacts", Toast.LENGTH_LONG).show();
                    getActivity().finish();
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    //User has accepted permission, we call the number
                    Intent callIntent = new Intent(Intent.ACTION_CALL);
                    // selectedNumber still holds the number tapped before the permission prompt,
                    // so the call goes to that contact.
                    callIntent.setData(Uri.parse("tel:" + selectedNumber));
                    startActivity(callIntent);
                } else {
                    // Refusing the call permission only shows a message; the page stays open.
                    Toast.makeText(getActivity(), getString(R.string.app_name) + " needs CALL_PHONE permission to make call from app", Toast.LENGTH_LONG).show();
                }

                break;
        }
    }

    @Override
    public void setUserVisibleHint(boolean visible) {
        super.setUserVisibleHint(visible);

        // When the fragment is marked not visible to the user, an open action mode is closed;
        // through onDestroyActionMode this also clears the selection.
        if (!visible) {
            if (actionMode != null) {
                actionMode.finish();
            }
        }
    }

    /**
     * Receives the local "refreshSIMContacts" broadcast, which is registered in onCreateView and
     * unregistered in onDestroyView; each broadcast starts a fresh LoadContactsTask.
     */
    private final BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            //Reload SIM contacts
            new LoadContactsTask().execute(new String[0]);
        }
    };

    /**
     * Drives the contextual bar of multi-select mode: it inflates the menu, keeps selectedContacts
     * in step with row checks, updates the count subtitle and starts the delete or copy task.
     */
    private class ActionModeCallback implements AbsListView.MultiChoiceModeListener {

        @Override
        public boolean onActionItemClicked(android.view.ActionMode mode, MenuItem item) {

            switch (item.getItemId()) {

                case R.id.action_delete:

                    // The mode is stored before the task starts so that onDeleteFinished can
                    // finish it.
                    actionMode = mode;

                    // Deletion runs only after confirmation. The count in the message is the
                    // selection size at that moment, and DeleteContactsTask copies the same list
                    // when it is constructed in the positive handler.
                    new AlertDialog.Builder(getActivity())
                            .setTitle("Delete")
                            .setMessage("Are you sure you want to delete " + selectedContacts.size() + " contacts?")
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    new DeleteContactsTask().execute(new String[0]);
                                }})
                            .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {

                                }})
                            .setIcon(android.R.drawable.ic_dialog_alert).show();

                    return true;

                case R.id.action_copy_to_device:

                    actionMode = mode;

                    // Copying starts without confirmation; CopyContactsTask copies
                    // selectedContacts when it is constructed here.
                    new CopyContactsTask().execute(new String[0]);

                    return true;

                case R.id.check_all:

                    // Select all replaces the selection with every row currently shown, so
                    // contacts hidden by the search stay unselected. The check boxes follow after
                    // notifyDataSetChanged, because getGroupView reads selectedContacts.
                    if (!allSelected) {
                        selectedContacts.clear();
                        selectedContacts.addAll(filteredContacts);
                        adapter.notifyDataSetChanged();
                        allSelected = true;
                        item.setTitle("Unselect all");

                        if (mode != null) {
                            mode.setSubtitle(selectedContacts.size() + " items selected");
                        }
                    } else {
                        // Unselect all empties the selection and then finishes the mode, since
                        // nothing is left to act on.
                        selectedContacts.clear();
                        adapter.notifyDataSetChanged();
                        allSelected = false;
                        item.setTitle("Select all");
                        if (mode != null) {
                            mode.setSubtitle(selectedContacts.size() + " items selected");
                            mode.finish();
                        }
                    }
                    return true;

                default:
                    // Any other menu item only shows its title in a toast.
                    Toast.makeText(getActivity(), "Clicked " + item.getTitle(), Toast.LENGTH_SHORT).show();
                    return true;
            }
        }

        @Override
        public boolean onCreateActionMode(android.view.ActionMode mode, Menu menu) {

            // Inflate a menu resource providing context menu items
            MenuInflater inflater = getActivity().getMenuInflater();
            // Items come from delete_menu; onActionItemClicked handles the delete, copy-to-device
            // and check-all ids.
            inflater.inflate(R.menu.delete_menu, menu);

            mode.setTitle("Select Items");

            // Stored so setUserVisibleHint and the tasks can finish the mode later.
            actionMode = mode;

            // Returning true lets the action mode start.
            return true;
        }

        @Override
        public void onDestroyActionMode(android.view.ActionMode mode) {
            // However the mode ends (back, unselect all or a finished task), the toggle and the
            // selection are reset, so the rows go back to showing their edit and delete buttons.
            allSelected = false;
            selectedContacts.clear();
            adapter.notifyDataSetChanged();
        }

        @Override
        public void onItemCheckedStateChanged(android.view.ActionMode mode, int position, long id, boolean checked) {
            // position is the list's flat position, which counts an open action row; its group
            // is the index into filteredContacts.
            position = ExpandableListView.getPackedPositionGroup(listView.getExpandableListPosition(position));

            // The flat position is first mapped to its group. For example, with group 0 expanded
            // the flat positions are group 0 = 0, its action row = 1 and group 1 = 2, so flat 2
            // becomes group 1. The contact is then added if absent and removed if present; the
            // checked argument is not read.
            if (!selectedContacts.contains(filteredContacts.get(position))) {
                selectedContacts.add(filteredContacts.get(position));
            } else {
                selectedContacts.remove(filteredContacts.get(position));
            }

            adapter.notifyDataSetChanged();
            // No action row stays open while rows are being selected.
            if (expandedGroup != -1) {
                listView.collapseGroup(expandedGroup);
            }
            // -1 means no group is open.
            expandedGroup = -1;

            int checkedCount = selectedContacts.size();
            // Zero selected clears the subtitle, one uses the singular, and more show the count,
            // e.g. "3 items selected".
            switch (checkedCount) {
                case 0:
                    mode.setSubtitle(null);
                    break;
                case 1:
                    mode.setSubtitle("1 item selected");
                    break;
                default:
                    mode.setSubtitle(checkedCount + " items selected");
                    break;
            }
        }

        @Override
        public boolean onPrepareActionMode(android.view.ActionMode mode, Menu menu) {
            // Nothing changes when the mode is prepared again; returning true keeps the menu as it
            // is.
            return true;
        }
    }

    /**
     * Deletes each contact of a snapshot in the background while reporting progress, then removes
     * them from both lists on the UI thread. Raw AsyncTask overrides forward to typed helper
     * methods.
     */
    private class DeleteContactsTask extends AsyncTask {

        ProgressDialog progressDialog;
        // Taken when the delete starts, since ending selection mode clears selectedContacts.
        ArrayList<Contact> contactsToDelete = new ArrayList<>(selectedContacts);

        /**
         * Runs inside doInBackground. Each ContactUtils.deleteContact call identifies the entry by
         * name and number, and each pass then publishes how many contacts are done.
         */
        protected String deleteContacts(String... params) {

            // contactsToDelete is not changed inside the loop, so the indexes stay valid and the
            // total in the progress text stays fixed.
            for (int i = 0; i < contactsToDelete.size(); i++) {
                ContactUtils.deleteContact(getActivity(), contactsToDelete.get(i).getName(), contactsToDelete.get(i).getNumber());
                // Progress is 1-based: deleting 3 contacts publishes 1, 2 and 3, shown as
                // "Deleting....1/3" up to "Deleting....3/3".
                publishProgress(new Integer[]{i + 1});
            }

            return "Done";
        }

        protected void onDeleteFinished(String result) {

            // Removes the same instances from both lists here, on the UI thread that the adapter
            // reads them on.
            allContacts.removeAll(contactsToDelete);
            filteredContacts.removeAll(contactsToDelete);

            //Close action mode
            if (actionMode != null) {
                // Finishing the mode clears selectedContacts through onDestroyActionMode, which is
                // why the removals above use contactsToDelete.
                actionMode.finish();
            }

            progressDialog.dismiss();

            // Redraws with the shrunken filteredContacts and, the mode having ended, without check
            // boxes.
            adapter.notifyDataSetChanged();

            //Change hint back to initial state
            if (searchField.getText().toString().equals("")) {
                // The hint is refreshed only when the search box is empty; the count is that of
                // filteredContacts after the removal.
                searchField.setHint("Search from " + filteredContacts.size() + " contacts");
            }
        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before the background work, so the dialog starts at
            // "Deleting....0/N" for N selected contacts.
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setMessage("Deleting...." + 0 + "/" + contactsToDelete.size());
            progressDialog.show();
        }

        protected void onDeleteProgress(Integer... progress) {

            progressDialog.setMessage("Deleting...." + progress[0] + "/" + contactsToDelete.size());
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // execute is always called with a String array, so params arrives as that array and
            // the cast holds.
            return deleteContacts((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            onDeleteFinished((String) result);
        }

        @Override
        protected void onProgressUpdate(Object[] values) {
            // publishProgress is given an Integer array, so values arrives as that array and the
            // cast holds.
            onDeleteProgress((Integer[]) values);
        }
    }

    /**
     * Copies each contact of a snapshot of the selection into the device contacts in the
     * background, counting progress in a dialog, then reports the total and closes the action
     * mode.
     */
    private class CopyContactsTask extends AsyncTask {

        ProgressDialog progressDialog;
        // Taken when the copy starts, since ending selection mode clears selectedContacts.
        ArrayList<Contact> contactsToCopy = new ArrayList<>(selectedContacts);

        protected String copyContacts(String... params) {

            for (int i = 0; i < contactsToCopy.size(); i++) {
                // Writes one contact through ContactUtils; the message it returns is not shown in
                // a batch, unlike the single copy from an action row.
                ContactUtils.copyContactToDevice(getActivity(), contactsToCopy.get(i).getName(), contactsToCopy.get(i).getNumber());
                publishProgress(new Integer[]{i + 1});

            }

            return "Done";
        }

        protected void onCopyFinished(String result) {

            // The toast reports the snapshot size, e.g. "5 contacts successfully copied to device"
            // for five selected.
            Toast.makeText(getActivity(), contactsToCopy.size() + " contacts successfully copied to device", Toast.LENGTH_SHORT).show();

            //Close action mode
            if (actionMode != null) {
                actionMode.finish();
            }

            progressDialog.dismiss();

            // ContactUtils.afterCopyToDevice runs once for the whole batch, after the dialog is
            // gone.
            ContactUtils.afterCopyToDevice(getActivity());
        }

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(getActivity());
            // Starts at "Copying....0/N"; onCopyProgress moves the first number up to N.
            progressDialog.setMessage("Copying...." + 0 + "/" + contactsToCopy.size());
            progressDialog.show();
        }

        protected void onCopyProgress(Integer... progress) {

            progressDialog.setMessage("Copying...." + progress[0] + "/" + contactsToCopy.size());
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // Same cast as in DeleteContactsTask: execute always passes a String array.
            return copyContacts((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            onCopyFinished((String) result);
        }

        @Override
        protected void onProgressUpdate(Object[] values) {
            onCopyProgress((Integer[]) values);
        }
    }

    /**
     * Views of one contact row, stored as the row view's tag; getGroupView still looks each view
     * up again on every bind.
     */
    class GroupViewHolder {
        TextView nameView;
        TextView numberView;
        CircleImageView iconView;
        ImageView editView;
        ImageView deleteView;
        LinearLayout headerLayout;
        CheckBox checkBox;
    }

    /**
     * Views of the action row under a contact, kept as that row's tag in the same way.
     */
    class ChildViewHolder {
        ImageView callView;
        ImageView messageView;
        ImageView copyToDeviceView;
        ImageView copyNumberView;
        LinearLayout callLayout;
        LinearLayout messageLayout;
        LinearLayout copyToDeviceLayout;
        LinearLayout copyNumberLayout;
    }

    /**
     * Group position of the open contact row, or -1 when none is open; onGroupExpand sets it and
     * onItemCheckedStateChanged clears it.
     */
    private int expandedGroup = -1;

    /**
     * Each group is a contact from filteredContacts, and each has exactly one child: the row of
     * call, message, copy-to-device and copy-number buttons.
     */
    private AnimatedExpandableListView.AnimatedExpandableListAdapter adapter = new AnimatedExpandableListView.AnimatedExpandableListAdapter() {

        @Override
        public int getRealChildrenCount(int groupPosition) {
            // Every contact has exactly one child, its action row.
            return 1;
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            return filteredContacts.get(groupPosition).getName();
        }

        @Override
        public long getChildId(final int groupPosition, final int childPosition) {
            // Ids are plain positions, and hasStableIds returns false, so an id does not follow a
            // contact when the list changes.
            return childPosition;
        }

        @SuppressLint("InflateParams")
        @Override
        public View getRealChildView(final int groupPosition, final int childPosition,
                                     boolean isLastChild, View convertView, ViewGroup parent) {

            ChildViewHolder holder;

            // A recycled view brings its holder as its tag; a freshly inflated view gets a new
            // holder.
            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(getActivity());
                convertView = inflater.inflate(R.layout.fragment_sim_contacts_child_list_items_2, parent, false);
                holder = new ChildViewHolder();
                convertView.setTag(holder);
            } else {
                holder = (ChildViewHolder) convertView.getTag();
            }

            holder.callView = (ImageView) convertView.findViewById(R.id.imageViewCall);
            holder.messageView = (ImageView) convertView.findViewById(R.id.imageViewMessage);
            holder.copyToDeviceView = (ImageView) convertView.findViewById(R.id.imageViewCopyToDevice);
            holder.copyNumberView = (ImageView) convertView.findViewById(R.id.imageViewCopyNumber);

            holder.callView.setColorFilter(ContextCompat.getColor(getActivity(), R.color.colorCalls));
            holder.messageView.setColorFilter(ContextCompat.getColor(getActivity(), R.color.colorMessages));
            holder.copyToDeviceView.setColorFilter(ContextCompat.getColor(getActivity(), R.color.colorContactDetails));
            holder.copyNumberView.setColorFilter(ContextCompat.getColor(getActivity(), R.color.colorCallDetails));

            holder.callLayout = (LinearLayout) convertView.findViewById(R.id.layCall);
            // The group position is stored on each clickable layout so that the click handler
            // finds its contact when clicked; on recycled rows the tags are rewritten on every
            // bind.
            holder.callLayout.setTag(groupPosition);

            holder.messageLayout = (LinearLayout) convertView.findViewById(R.id.layMessage);
            holder.messageLayout.setTag(groupPosition);

            holder.copyToDeviceLayout = (LinearLayout) convertView.findViewById(R.id.layCopyToDevice);
            holder.copyToDeviceLayout.setTag(groupPosition);

            holder.copyNumberLayout = (LinearLayout) convertView.findViewById(R.id.layCopyNumber);
            holder.copyNumberLayout.setTag(groupPosition);

            holder.callLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int pos = (int) v.getTag();
                    // The number goes through the selectedNumber field so that it survives a wait
                    // for the CALL_PHONE prompt.
                    selectedNumber = filteredContacts.get(pos).getNumber();
                    callSelectedNumber();
                }
            });

            holder.messageLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int pos = (int) v.getTag();
                    selectedNumber = filteredContacts.get(pos).getNumber();
                    sendSmsToSelected();
                }
            });

            holder.copyToDeviceLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int pos = (int) v.getTag();
                    String name = filteredContacts.get(pos).getName();
                    String number = filteredContacts.get(pos).getNumber();

                    // A single copy shows whatever message ContactUtils.copyContactToDevice
                    // returns.
                    String message = ContactUtils.copyContactToDevice(getActivity(), name, number);
                    Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
                    ContactUtils.afterCopyToDevice(getActivity());
                }
            });

            holder.copyNumberLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int pos = (int) v.getTag();
                    String number = filteredContacts.get(pos).getNumber();

                    android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                    // Plain-text clip with no label; the number is copied, and the toast shown,
                    // only when the clipboard service is available.
                    ClipData clip = ClipData.newPlainText(null, number);
                    if (clipboard != null) {
                        clipboard.setPrimaryClip(clip);

                        Toast.makeText(getActivity(), "Number copied to clipboard", Toast.LENGTH_SHORT).show();
                    }
                }
            });

            return convertView;
        }

        @Override
        public Object getGroup(int groupPosition) {
            return filteredContacts.get(groupPosition);
        }

        @Override
        public int getGroupCount() {
            // The group count follows the filtered list, so typing in the search box shrinks the
            // list.
            return filteredContacts.size();
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @SuppressLint("InflateParams")
        @Override
        public View getGroupView(final int groupPosition, boolean isExpanded,
                                 View convertView, ViewGroup parent) {

            GroupViewHolder holder;

            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(getActivity());
                convertView = inflater.inflate(R.layout.fragment_sim_contacts_group_list_items, parent, false);
                holder = new GroupViewHolder();
                convertView.setTag(holder);
            } else {
                holder = (GroupViewHolder) convertView.getTag();
            }

            holder.nameView = (TextView) convertView.findViewById(R.id.textViewName);
            holder.numberView = (TextView) convertView.findViewById(R.id.textViewNumber);

            holder.iconView = (CircleImageView) convertView.findViewById(R.id.imageViewIcon);
            holder.editView = (ImageView) convertView.findViewById(R.id.imageViewEdit);
            holder.deleteView = (ImageView) convertView.findViewById(R.id.imageViewDelete);
            holder.headerLayout = (LinearLayout) convertView.findViewById(R.id.layMainHeader);

            holder.editView.setColorFilter(ContextCompat.getColor(getActivity(), R.color.colorEdit));
            holder.deleteView.setColorFilter(ContextCompat.getColor(getActivity(), R.color.colorDelete));

            holder.editView.setTag(groupPosition);
            holder.deleteView.setTag(groupPosition);

            // Both name and number get the current search match highlighted.
            SpannableStringBuilder name = highlightName(filteredContacts.get(groupPosition).getName());
            SpannableStringBuilder number = highlightNumber(filteredContacts.get(
                    groupPosition).getNumber());

            holder.nameView.setText(name);
            holder.numberView.setText(number);

            String firstLetter = filteredContacts.get(groupPosition).getName();

            // Using # when the name is empty
            if (firstLetter.equals("")) {
                firstLetter = "#";
            }

            // For example, "alice" gives "a", which the toUpperCase config draws as "A" in a 120
            // by 120 rounded square with corner radius 10.
            firstLetter = firstLetter.substring(0, 1);
            // The color was picked at random during the load and stays the same until the next
            // load.
            int color = filteredContacts.get(groupPosition).getColor();
            TextDrawable letterDrawable = TextDrawable.builder().beginConfig().width(120).height(120).useFont(Typeface.DEFAULT).bold().toUpperCase().withBorder(0).endConfig().buildRoundRect(firstLetter, color, 10);
            holder.iconView.setImageDrawable(letterDrawable);

            // The row background switches between the expanded and collapsed shadow according to
            // the group's state.
            if (isExpanded) {
                holder.headerLayout.setBackgroundResource(R.drawable.list_items_shadow_expanded);
            } else {
                holder.headerLayout.setBackgroundResource(R.drawable.list_items_shadow_collapsed);
            }

            holder.editView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int pos = (int) v.getTag();
                    String contactId = filteredContacts.get(pos).getId();
                    String name = filteredContacts.get(pos).getName();
                    String number = filteredContacts.get(pos).getNumber();
                    showEditDialog(pos, contactId, name, number);
                }
            });

            holder.deleteView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int pos = (int) v.getTag();
                    String name = filteredContacts.get(pos).getName();
                    String number = filteredContacts.get(pos).getNumber();
                    showDeleteDialog(filteredContacts.get(pos), name, number);
                }
            });

            holder.checkBox = (CheckBox) convertView.findViewById(R.id.checkBox1);
            final LinearLayout editDeleteLayout = (LinearLayout) convertView.findViewById(R.id.layEditDelete);

            // Any selection switches every row to check-box mode and hides the edit and delete
            // buttons; an empty selection switches them back.
            if (selectedContacts.size() > 0) {
                //A contact has been selected, let's get contact multi-select mode on
                holder.checkBox.setVisibility(View.VISIBLE);
                editDeleteLayout.setVisibility(View.GONE);
            } else {
                holder.checkBox.setVisibility(View.GONE);
                editDeleteLayout.setVisibility(View.VISIBLE);
            }

            // The check box mirrors membership in selectedContacts, so recycled rows and the
            // select-all toggle show the right state after notifyDataSetChanged.
            if (selectedContacts.contains(filteredContacts.get(groupPosition))) {
                holder.checkBox.setChecked(true);
            } else {
                holder.checkBox.setChecked(false);
            }

            return convertView;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            // Action rows are selectable so that their buttons receive touches.
            return true;
        }
    };

    /**
     * Last number tapped in an action row; read by callSelectedNumber, sendSmsToSelected and the
     * code-3 permission result.
     */
    private String selectedNumber = "";
    private void callSelectedNumber() {
        // With CALL_PHONE already granted the call starts at once; otherwise the permission is
        // requested with code 3, and onRequestPermissionsResult places the call.
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CALL_PHONE)
                == PackageManager.PERMISSION_GRANTED) {

            //User has accepted permission, we call the number
            Intent callIntent = new Intent(Intent.ACTION_CALL);
            callIntent.setData(Uri.parse("tel:" + selectedNumber));
            startActivity(callIntent);

        } else {

            //User has not accepted permission yet, request for it
            requestPermissions(new String[]{Manifest.permission.CALL_PHONE},
                    3);
        }
    }

    private void sendSmsToSelected() {

        // ACTION_VIEW with an sms: URI hands the number to a messaging app; no permission is asked
        // for here.
        Intent messageIntent = new Intent(Intent.ACTION_VIEW);
        messageIntent.setData(Uri.parse("sms:" + selectedNumber));
        startActivity(messageIntent);
    }

    /**
     * Shows a dialog to edit one contact: position indexes filteredContacts, while contactId,
     * oldName and oldNumber are passed to ContactUtils.updateContact to find the stored entry.
     */
    private void showEditDialog(final int position, final String contactId, final String oldName, final String oldNumber) {

        int selectedAppColor = ContactUtils.getIntPreference(getActivity(), "pref_selected_app_color", ContextCompat.getColor(getActivity(), R.color.colorPrimary));

        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_add_new_contact);

        if (dialog.getWindow() != null) {
            dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        }

        dialog.setTitle(getActivity().getString(R.string.edit_contact));

        final TextView saveContact = (TextView) dialog.findViewById(R.id.TextViewSave);
        TextView cancel = (TextView) dialog.findViewById(R.id.TextViewCancel);

        final EditText inputName = (EditText) dialog.findViewById(R.id.editText1);
        final EditText inputNumber = (EditText) dialog.findViewById(R.id.EditText01);

        //Change EditText color from default to selected app color
        inputName.getBackground().mutate().setColorFilter(selectedAppColor, PorterDuff.Mode.SRC_ATOP);
        inputNumber.getBackground().mutate().setColorFilter(selectedAppColor, PorterDuff.Mode.SRC_ATOP);

        //Change TextView color from default to selected app color
        saveContact.setTextColor(selectedAppColor);
        cancel.setTextColor(selectedAppColor);

        inputName.setText(oldName);
        // Puts the cursor after the existing text in both fields.
        inputName.setSelection(inputName.getText().toString().length());
        inputNumber.setText(oldNumber);
        inputNumber.setSelection(inputNumber.getText().toString().length());

        saveContact.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String newName = inputName.getText().toString();
                String newNumber = inputNumber.getText().toString();

                // A blank name or number shows a message and leaves the dialog open for
                // correction.
                if (newName.equals("")) {
                    Toast.makeText(getActivity(), getActivity().getString(R.string.name_can_not_be_blank), Toast.LENGTH_LONG).show();
                } else if (newNumber.equals("")) {
                    Toast.makeText(getActivity(), getActivity().getString(R.string.number_can_not_be_blank), Toast.LENGTH_LONG).show();
                } else {
                    dialog.dismiss();

                    // filteredContacts holds the same Contact objects as allContacts, so setting
                    // the fields below updates both lists before the redraw.
                    ContactUtils.updateContact(getActivity(), contactId, newName, newNumber, oldName, oldNumber);

                    //Change item value after edit
                    Contact contact = filteredContacts.get(position);
                    contact.setName(newName);
                    contact.setNumber(newNumber);
                    filteredContacts.set(position, contact);
                    adapter.notifyDataSetChanged();
                }
            }
        });

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        if (dialog.getWindow() != null) {
            // Resize mode makes the keyboard shrink the dialog window instead of covering its
            // fields.
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
        dialog.show();
    }

    /**
     * Confirms and deletes one contact from the row's delete button, then drops it from both lists
     * and refreshes the count hint.
     */
    private void showDeleteDialog(final Contact contact, final String name, final String number) {

        new android.support.v7.app.AlertDialog.Builder(getActivity(), R.style.myDialogLight)
                .setTitle("Delete")
                .setMessage("Are you sure you want to delete " + name + " ?")
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        // ContactUtils deletes by name and number, while the list removals use the
                        // Contact object itself.
                        ContactUtils.deleteContact(getActivity(), name, number);
                        allContacts.remove(contact);
                        filteredContacts.remove(contact);
                        adapter.notifyDataSetChanged();

                        //Change hint back to initial state
                        if (searchField.getText().toString().equals("")) {
                            searchField.setHint("Search from " + filteredContacts.size() + " contacts");
                        }
                    }

                })
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        // do nothing
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
    }

    /**
     * Loads the SIM phonebook off the UI thread into name-sorted sortedContacts, which
     * onContactsLoaded hands to allContacts and filteredContacts.
     */
    private class LoadContactsTask extends AsyncTask {

        /**
         * Names alone serve as sort keys; simContacts is emptied as its entries move into
         * sortedContacts.
         */
        ArrayList<String> names = new ArrayList<>();
        ArrayList<Contact> simContacts = new ArrayList<>();
        ArrayList<Contact> sortedContacts = new ArrayList<>();

        protected String loadContacts(String... params) {

            Uri simUri = Uri.parse("content://icc/adn");
            // Queries the SIM phonebook provider with no projection, so every column comes back
            // and the name, _id and number columns are looked up by name.
            Cursor cursor = getActivity().getContentResolver().query(simUri, null, null, null, null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    String name = cursor.getString(cursor.getColumnIndex("name"));
                    String contactId = cursor.getString(cursor.getColumnIndex("_id"));
                    String number = cursor.getString(cursor.getColumnIndex("number"));

                    // Entries with a null or empty name are skipped and never reach the list.
                    if (name != null && !name.equals("")) {
                        names.add(name);
                        // A new random color is drawn for each contact on every load, so avatar
                        // colors can change after a reload.
                        int randomColor = ColorGenerator.MATERIAL.getRandomColor();
                        simContacts.add(new Contact(contactId, name, number, randomColor, ""));
                    }
                }
                cursor.close();
            }

            //Sort all names in alphabetical order
            Collections.sort(names, String.CASE_INSENSITIVE_ORDER);

            //Finally, let's sort the simContacts based on sorting in step above
            for (String currentSortedName : names) {
                // For each sorted name, the first remaining contact with exactly that name moves
                // to sortedContacts. The break stops the loop right after the removal, and with
                // duplicate names each copy of the name matches a different contact.
                for (Contact simContact : simContacts) {
                    if (simContact.getName().equals(currentSortedName)) {
                        simContacts.remove(simContact);
                        sortedContacts.add(simContact);
                        break;
                    }
                }
            }
            return "Done";
        }

        protected void onContactsLoaded(String result) {

            // New list instances are assigned rather than cleared, so any earlier reference to
            // the old lists no longer sees changes.
            allContacts = sortedContacts;
            // filteredContacts is a separate list from allContacts, so search and removals on one
            // do not reorder the other.
            filteredContacts = new ArrayList<>(sortedContacts);
            if (filteredContacts.size() == 0) {
                emptyView.setVisibility(View.VISIBLE);
            } else {
                emptyView.setVisibility(View.GONE);
            }

            //Show the loaded SIM contacts
            listView.setAdapter(adapter);
            searchField.setHint("Search from " + filteredContacts.size() + " contacts");

            // Setting the same text fires the TextWatcher, which reapplies the current search to
            // the new list and updates the empty view; with "an" typed, a reload still shows only
            // the matching contacts.
            searchField.setText(searchField.getText().toString());
            searchField.setSelection(searchField.getText().toString().length());
            // Hides the spinner that onPreExecute showed.
            progressBar.setVisibility(View.GONE);
        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before loading. A new selection list drops any earlier
            // selection, and the task's work lists start empty.
            selectedContacts = new ArrayList<>();
            names = new ArrayList<>();
            simContacts = new ArrayList<>();
            emptyView.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return loadContacts((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            onContactsLoaded((String) result);
        }
    }

    private SpannableStringBuilder highlightName(String longString) {

        // Bolds and tints the first case-insensitive match of the search text. For "Johnson" and
        // search "son", indexOf gives 4 and endPos 7, so characters 4 to 7 are styled. An empty
        // search matches at 0 with a zero-length span.
        if (longString.toLowerCase().contains(searchField.getText().toString().toLowerCase())) {

            int startPos = longString.toLowerCase().indexOf(searchField.getText().toString()
                    .toLowerCase());
            int endPos = startPos + searchField.getText().toString().toLowerCase().length();

            SpannableStringBuilder spanText = new SpannableStringBuilder(longString);

            // A negative position returns the text without styling.
            if (startPos < 0 || endPos < 0) {
                return new SpannableStringBuilder(longString);

            } else {
                spanText.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), startPos, endPos,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                int selectedAppColor = ContactUtils.getIntPreference(getActivity(), "pref_selected_app_color", ContextCompat.getColor(getActivity(), R.color.colorPrimary));
                spanText.setSpan(new ForegroundColorSpan(selectedAppColor), startPos, endPos,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                return spanText;
            }

        } else {
            return new SpannableStringBuilder(longString);
        }
    }

    private SpannableStringBuilder highlightNumber(String longString) {

        if (longString.toLowerCase().contains(searchField.getText().toString().toLowerCase())) {

            int startPos = longString.toLowerCase().indexOf(searchField.getText().toString()
                    .toLowerCase());
            int endPos = startPos + searchField.getText().toString().toLowerCase().length();

            SpannableStringBuilder spanText = new SpannableStringBuilder(longString);

            if (startPos < 0 || endPos < 0) {
                return new SpannableStringBuilder(longString);

            } else {
                spanText.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), startPos, endPos,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                int selectedAppColor = ContactUtils.getIntPreference(getActivity(), "pref_selected_app_color", ContextCompat.getColor(getActivity(), R.color.colorPrimary));
                // The color span starts at endPos minus the search length, which equals startPos,
                // so it covers the same range as the bold span.
                spanText.setSpan(new ForegroundColorSpan(selectedAppColor), endPos - searchField.getText().toString().toLowerCase().length(), endPos,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                return spanText;
            }

        } else {
            return new SpannableStringBuilder(longString);
        }
    }

    /**
     * First step of the permission chain: with READ_CONTACTS granted it goes on to the write
     * check; otherwise it requests the permission with code 1.
     */
    private void ensureReadContactsPermission() {

        //We check READ_CONTACTS permission
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_CONTACTS)
                == PackageManager.PERMISSION_GRANTED) {

            //WE HAVE READ_CONTACTS PERMISSION
            //WE CHECK IF WE HAVE WRITE_CONTACTS PERMISSION: WE NEED IT TO EDIT/DELETE
            ensureWriteContactsPermission();

        } else {

            //WE DO NOT HAVE READ_CONTACTS PERMISSION. MUST ASK USER FOR PERMISSION
            requestPermissions(new String[]{Manifest.permission.READ_CONTACTS},
                    1);
        }
    }

    /**
     * Second step: with WRITE_CONTACTS granted it loads the contacts; otherwise it requests the
     * permission with code 2, and the load then waits for the result.
     */
    private void ensureWriteContactsPermission() {

        //We check WRITE_CONTACTS permission
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_CONTACTS)
                == PackageManager.PERMISSION_GRANTED) {

            //WE HAVE WRITE_CONTACTS PERMISSION
            new LoadContactsTask().execute(new String[0]);
        } else {

            //WE DO NOT HAVE WRITE_CONTACTS PERMISSION. MUST ASK
            requestPermissions(new String[]{Manifest.permission.WRITE_CONTACTS},
                    2);
        }
    }

    /**
     * The ad view is made visible only when an ad has actually loaded, through the listener.
     */
    private void loadAdIfAllowed() {
        if (ContactUtils.shouldShowAds(getActivity())) {
            AdRequest adRequest = new AdRequest.Builder().build();

            adView.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {

                    adView.setVisibility(View.VISIBLE);
                }
            });

            adView.loadAd(adRequest);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Matches the registration in onCreateView so that no broadcast reaches this fragment
        // after its view is gone.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(refreshReceiver);
    }
}
