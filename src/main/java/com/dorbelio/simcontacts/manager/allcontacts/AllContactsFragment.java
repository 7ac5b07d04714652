/*
 * Lists the device's phone contacts in an expandable list, with one group per distinct number and
 * a single child row of actions: call, SMS, copy to SIM and copy number. It also lets the user
 * filter, multi-select and copy the selected contacts to the SIM. LoadContactsTask queries the
 * contacts provider off the UI thread, then replaces allContacts and filteredContacts and attaches
 * contactsAdapter. The search box rebuilds filteredContacts from allContacts, and every adapter
 * method and click handler indexes filteredContacts by group position, so that list is the shared
 * model for rows and selection. Selection lives in selectedContacts and is driven by the list's
 * modal choice mode through ActionModeCallback; CopyContactsTask copies a snapshot of it and then
 * ends the mode, which empties the selection.
 */
package com.dorbelio.simcontacts.manager.allcontacts;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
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
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.AdRequest;
import com.dorbelio.simcontacts.manager.R;
import com.dorbelio.simcontacts.manager.model.Contact;
import com.dorbelio.simcontacts.manager.utils.AnimatedExpandableListView;
import com.dorbelio.simcontacts.manager.utils.ContactUtils;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;

public class AllContactsFragment extends Fragment {

    private EditText searchEditText;
    private TextView emptyText;
    private AnimatedExpandableListView listView;
    private ProgressBar progressBar;
    private ActionMode actionMode;
    /**
     * Tracks whether select all last selected everything; it decides both the branch taken and the
     * menu item's title, and is reset when the action mode ends.
     */
    boolean allSelected = false;
    /**
     * Number handed from a row's call or message click to makeCall or sendSms; it has to outlive
     * the click because a call waiting on the permission prompt reads it again in
     * onRequestPermissionsResult.
     */
    private String selectedNumber = "";
    /**
     * Full result of the last load, never filtered; the search rebuilds filteredContacts from it
     * on every keystroke.
     */
    private ArrayList<Contact> allContacts = new ArrayList<>();
    /**
     * Holds Contact references taken from filteredContacts and is matched with contains, so
     * matching follows Contact's equals; a non-empty list is what switches group rows into
     * checkbox mode.
     */
    private ArrayList<Contact> selectedContacts = new ArrayList<>();
    /**
     * Currently visible rows in display order; the adapter maps group position n to index n of
     * this list.
     */
    private ArrayList<Contact> filteredContacts = new ArrayList<>();
    /**
     * Group index of the last expanded row, or -1 when none has been opened; it keeps at most one
     * group open.
     */
    private int expandedGroup = -1;
    private AdView adView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                  Bundle savedInstanceState) {
        // Without a parent there is nothing to show, so nothing is inflated and none of the view
        // fields below are set.
        if (container == null) {
            return null;
        }

        // attachToRoot is false because the fragment machinery adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_all_contacts, container, false);
        // This registration is paired with the unregister in onDestroyView(). A null container returns before
        // this point, so nothing is registered then.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(refreshReceiver, new IntentFilter("refreshDeviceContacts"));
        searchEditText = (EditText) view.findViewById(R.id.editText1);
        // The user-chosen theme color falls back to colorPrimary when the preference is unset; it
        // tints the search box background and the spinner.
        int appColor = ContactUtils.getIntPreference(getActivity(), "pref_selected_app_color", ContextCompat.getColor(getActivity(), R.color.colorPrimary));
        // mutate() gives this view its own drawable state, so the tint does not spread to other
        // views sharing the same background drawable.
        searchEditText.getBackground().mutate().setColorFilter(appColor, PorterDuff.Mode.SRC_ATOP);
        emptyText = (TextView) view.findViewById(R.id.textView1);
        emptyText.setVisibility(View.GONE);
        listView = (AnimatedExpandableListView) view.findViewById(R.id.listView1);
        progressBar = (ProgressBar) view.findViewById(R.id.progressBar1);
        progressBar.getIndeterminateDrawable().setColorFilter(appColor, PorterDuff.Mode.SRC_IN);
        progressBar.setVisibility(View.GONE);
        // Modal multiple choice starts an action mode when the first row is checked and routes
        // every check change to ActionModeCallback.
        listView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
        listView.setMultiChoiceModeListener(new ActionModeCallback());
        // Loading starts before any adapter is set; LoadContactsTask attaches contactsAdapter only
        // once the contacts are in, so the list stays empty until then.
        new LoadContactsTask().execute();
        listView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {

            @Override
            public void onGroupExpand(int groupPosition) {
                // Opening one group closes the previously open one; for example, opening group 2
                // and then group 5 collapses 2 and leaves expandedGroup at 5.
                if (expandedGroup != -1 && groupPosition != expandedGroup) {
                    listView.collapseGroup(expandedGroup);
                }
                expandedGroup = groupPosition;
            }
        });
        listView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {

            @Override
            public boolean onGroupClick(ExpandableListView parent, final View clickedView, final int groupPosition,
                                        final long id) {

                // While any contact is selected, a tap toggles that row's check instead of
                // expanding it, and returning true keeps the list from also expanding the group.
                if (selectedContacts.size() > 0) {
                    // setItemChecked takes the row's flat position, which counts an open action row.
                    int flatPosition = listView.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(groupPosition));
                    // Whether to check or uncheck follows selectedContacts; setItemChecked then
                    // calls onItemCheckedStateChanged, which updates selectedContacts and redraws.
                    if (selectedContacts.contains(filteredContacts.get(groupPosition))) {
                        listView.setItemChecked(flatPosition, false);
                    } else {
                        listView.setItemChecked(flatPosition, true);
                    }
                    return true;
                }

                // Animated expand and collapse come from AnimatedExpandableListView; returning
                // true stops the stock, unanimated toggle from also running.
                if (listView.isGroupExpanded(groupPosition)) {
                    listView.collapseGroupWithAnimation(groupPosition);
                } else {
                    listView.expandGroupWithAnimation(groupPosition);
                }
                return true;
            }
        });
        searchEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The whole current text is read rather than the changed range, and it is
                // lowercased so the match ignores case; an empty box matches every contact.
                String enteredText = searchEditText.getText().toString().toLowerCase();
                // Each keystroke builds a fresh list from allContacts in its sorted order, keeping
                // contacts whose name or number contains the text; for example "55" keeps every
                // contact whose number contains 55.
                filteredContacts = new ArrayList<>();
                for (int ii = 0; ii < allContacts.size(); ii++) {
                    if ((allContacts.get(ii).getName().toLowerCase().contains(enteredText)) ||
                            (allContacts.get(ii).getNumber().toLowerCase().contains(enteredText))) {
                        filteredContacts.add(allContacts.get(ii));
                    }
                }
                // The adapter reads filteredContacts directly, so this call is what redraws the
                // rows, highlighting included, for the new filter.
                contactsAdapter.notifyDataSetChanged();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        adView = (AdView) view.findViewById(R.id.adView);
        // The ad is requested only when ContactUtils allows ads; otherwise the ad view keeps the
        // visibility the layout gives it.
        if (ContactUtils.shouldShowAds(getActivity()))
            loadAd();
        return view;
    }

    /**
     * Builds a default request and makes the ad view visible only after an ad has actually loaded.
     */
    private void loadAd() {
        AdRequest adRequest = new AdRequest.Builder()
                .build();

        // Start loading the ad in the background.
        adView.setAdListener(new com.google.android.gms.ads.AdListener() {
            @Override
            public void onAdLoaded() {
                adView.setVisibility(View.VISIBLE);
            }
        });
        adView.loadAd(adRequest);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                  String permissions[], int[] grantResults) {
        switch (requestCode) {
            // Request code 3 is the one makeCall passes to requestPermissions, so this branch
            // completes a call that was waiting on the prompt by dialing selectedNumber.
            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    Intent intent = new Intent(Intent.ACTION_CALL);
                    intent.setData(Uri.parse("tel:" + selectedNumber));
                    // The permission is checked once more right before ACTION_CALL, which needs
                    // CALL_PHONE to start.
                    if (android.support.v4.app.ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.CALL_PHONE)
                            == PackageManager.PERMISSION_GRANTED) {
                        startActivity(intent);

                    }

                } else {

                    Toast.makeText(getActivity(), getString(R.string.app_name) + " needs CALL_PHONE permission to make call from app", Toast.LENGTH_LONG)
                            .show();
                }
                return;
            }

        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // When the fragment stops being visible to the user, an open selection mode is ended, and
        // onDestroyActionMode then clears the selection.
        if (!isVisibleToUser) {
            if (actionMode != null) {
                actionMode.finish();
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with the registration in onCreateView, so a refresh broadcast cannot start a load
        // after the view is gone.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(refreshReceiver);
    }

    /**
     * This runs inside doInBackground and fills a new list, which onPostExecute hands to the
     * adapter's lists. Rows arrive sorted by display name, ignoring case.
     */
    private ArrayList<Contact> loadContacts() {
        ArrayList<Contact> loadedContacts = new ArrayList<>();
        ArrayList<String> numbersList = new ArrayList<>();

        String[] projection = {
                ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                ContactsContract.CommonDataKinds.Phone.NUMBER,
                ContactsContract.CommonDataKinds.Phone.PHOTO_THUMBNAIL_URI
        };
        // Queries phone rows rather than contacts, so a contact with several numbers yields
        // several rows; sorting by display name, ignoring case, fixes the order that filtering
        // keeps.
        Cursor cursor = getActivity().getContentResolver().query(
                ContactsContract.CommonDataKinds.Phone.CONTENT_URI, projection, null, null,
                "display_name COLLATE NOCASE ASC");
        if (cursor != null) {
            try {
                int idIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID);
                int nameIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
                int numberIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
                int photoIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.PHOTO_THUMBNAIL_URI);
                String uri = "";
                // Each cursor row is one phone number, so names can repeat across rows and numbers
                // can repeat across contacts.
                while (cursor.moveToNext()) {
                    long contactId = cursor.getLong(idIndex);
                    Log.d("ID", String.valueOf(contactId));
                    String name = cursor.getString(nameIndex);
                    String number = cursor.getString(numberIndex);
                    // The photo column is read inside its own try, so a failure there does not
                    // stop the loop.
                    try {
                        uri = cursor.getString(photoIndex);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // Skip numbers that were already added
                    if (!numbersList.contains(number)) {
                        // The first row for a number wins, and rows come sorted by name, so a
                        // number shared by two contacts is listed under the name that sorts first:
                        // "Ann" and "Bob" both holding 555 give one row, Ann.
                        numbersList.add(number);
                        // One color is drawn per kept number.
                        int color = ColorGenerator.MATERIAL.getRandomColor();
                        // The contact id is stored as a string so the info button can append it to
                        // the contacts URI.
                        loadedContacts.add(new Contact(String.valueOf(contactId), name, number, color, uri));
                    }
                }
            } finally {
                cursor.close();
            }
        }
        return loadedContacts;
    }

    /**
     * Finds the first case-insensitive occurrence of the search text in the name and makes it bold
     * and theme-colored; if there is none, the name is returned unstyled. For example, the name
     * "Maria" with the search "ri" gives startPos 2 and endPos 4, which styles "ri".
     */
    private SpannableStringBuilder highlightName(String toHighlight) {
        if (toHighlight.toLowerCase().contains(searchEditText.getText().toString().toLowerCase())) {
            final int startPos = toHighlight.toLowerCase().indexOf(searchEditText.getText().toString().toLowerCase());
            final int endPos = toHighlight.toLowerCase().indexOf(searchEditText.getText().toString().toLowerCase())
                    + searchEditText.getText().toString().toLowerCase().length();
            SpannableStringBuilder spanTxt = new SpannableStringBuilder(toHighlight);
            if (startPos >= 0 && endPos >= 0) {
                spanTxt.setSpan(new StyleSpan(Typeface.BOLD), startPos, endPos,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                // The theme color is read from preferences on each call, so rows redrawn after a
                // color change use the new value.
                int appColor = ContactUtils.getIntPreference(getActivity(), "pref_selected_app_color", ContextCompat.getColor(getActivity(), R.color.colorPrimary));
                spanTxt.setSpan(new ForegroundColorSpan(appColor), startPos, endPos,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            return spanTxt;
        } else {
            return new SpannableStringBuilder(toHighlight);
        }

    }

    /**
     * Uses the same matching and styling as highlightName, applied to the phone number; for "+1
     * 555 0100" and the search "555" the span covers indices 3 to 6.
     */
    private SpannableStringBuilder highlightNumber(String toHighlight) {
        if (toHighlight.toLowerCase().contains(searchEditText.getText().toString().toLowerCase())) {
            final int startPos = toHighlight.toLowerCase().indexOf(searchEditText.getText().toString().toLowerCase());
            final int endPos = toHighlight.toLowerCase().indexOf(searchEditText.getText().toString().toLowerCase())
                    + searchEditText.getText().toString().toLowerCase().length();
            SpannableStringBuilder spanTxt = new SpannableStringBuilder(toHighlight);
            if (startPos >= 0 && endPos >= 0) {
                spanTxt.setSpan(new StyleSpan(Typeface.BOLD), startPos, endPos,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                int appColor = ContactUtils.getIntPreference(getActivity(), "pref_selected_app_color", ContextCompat.getColor(getActivity(), R.color.colorPrimary));
                spanTxt.setSpan(new ForegroundColorSpan(appColor), startPos, endPos,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            return spanTxt;
        } else {
            return new SpannableStringBuilder(toHighlight);
        }

    }

    /**
     * Links the list's modal selection to selectedContacts: it inflates the copy and select-all
     * menu, mirrors each check change into the list and clears the selection when the mode closes.
     */
    private class ActionModeCallback implements AbsListView.MultiChoiceModeListener {

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            Toast toast;
            // Respond to clicks on the actions in the CAB
            switch (item.getItemId()) {
                case R.id.action_save:
                    // Copy selected contacts to the SIM card
                    if (selectedContacts.size() > 0) {
                        // The copy runs in the background; CopyContactsTask snapshots the
                        // selection when it is constructed here and ends the mode itself when
                        // done.
                        new CopyContactsTask().execute();
                        return true;
                    } else {
                        toast = Toast.makeText(getActivity(), getString(R.string.please_select_contacts), Toast.LENGTH_LONG);
                    }
                    toast.show();
                    return true;
                case R.id.check_all:
                    // Select all takes only the currently filtered contacts, so when the search
                    // has narrowed the list to 10 rows the subtitle reads "10 items selected".
                    if (!allSelected) {
                        selectedContacts.clear();
                        selectedContacts.addAll(filteredContacts);
                        contactsAdapter.notifyDataSetChanged();
                        allSelected = true;
                        item.setTitle("Unselect all");
                        if (mode != null) {
                            mode.setSubtitle(selectedContacts.size() + " items selected");
                        }
                    } else {
                        // Unselecting all empties the list and then ends the mode, which also runs
                        // onDestroyActionMode.
                        selectedContacts.clear();

                        contactsAdapter.notifyDataSetChanged();
                        allSelected = false;
                        item.setTitle("Select all");
                        if (mode != null) {
                            mode.setSubtitle(selectedContacts.size() + " items selected");
                            mode.finish();
                        }
                    }
                    return true;
                default:
                    // Any other menu item only shows its title in a short toast.
                    toast = Toast.makeText(getActivity(), "Clicked " + item.getTitle(), Toast.LENGTH_SHORT);
                    break;
            }

            toast.show();
            return true;
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // Inflate the menu for the action mode
            MenuInflater inflater = getActivity().getMenuInflater();
            inflater.inflate(R.menu.copy_to_sim_meu, menu);
            mode.setTitle("Select Items");
            // The mode is kept so setUserVisibleHint and CopyContactsTask can end it from outside
            // this callback.
            actionMode = mode;
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Here you can make any necessary updates to the activity when
            // the CAB is removed. By default, selected items are deselected/unchecked.
            allSelected = false;
            // Ending the mode drops the selection, and the redraw hides the group checkboxes
            // because selectedContacts is now empty.
            selectedContacts.clear();
            contactsAdapter.notifyDataSetChanged();

        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Here you can perform updates to the CAB due to
            // an invalidate() request
            return true;
        }

        @Override
        public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
            // Here you can do something when items are selected/de-selected,
            // such as update the title in the CAB
            // position is the list's flat position, which counts an open action row; its group
            // is the index into filteredContacts.
            position = ExpandableListView.getPackedPositionGroup(listView.getExpandableListPosition(position));
            // Membership is toggled from selectedContacts rather than from the checked flag, so a
            // row already added by select all is removed when its check changes.
            if (!selectedContacts.contains(filteredContacts.get(position))) {
                selectedContacts.add(filteredContacts.get(position));
            } else {
                selectedContacts.remove(filteredContacts.get(position));
            }
            contactsAdapter.notifyDataSetChanged();
            int numberOfItems = selectedContacts.size();
            String subtitle = null;
            // The subtitle counts selections, so 3 gives "3 items selected"; at zero it is cleared
            // to null.
            switch (numberOfItems) {
                case 0:
                    subtitle = null;
                    break;
                case 1:
                    subtitle = "1 item selected";
                    break;
                default:
                    subtitle = numberOfItems + " items selected";
                    break;
            }
            mode.setSubtitle(subtitle);

        }
    }

    /**
     * Adapter over filteredContacts in which each group is one contact and each group has exactly
     * one animated child, the action row. Views are recycled through holders, and tags, listeners,
     * checkbox and icon are rebound on every call, because a recycled view may have shown another
     * contact.
     */
    private AnimatedExpandableListView.AnimatedExpandableListAdapter contactsAdapter = new AnimatedExpandableListView.AnimatedExpandableListAdapter() {


        @Override
        public Object getChild(int groupPosition, int childPosition) {
            // The child's value is the contact name; the child view built below does not read it.
            return filteredContacts.get(groupPosition).getName();
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            // With one child per group this is always 0.
            return childPosition;
        }

        @SuppressLint("InflateParams")
        @Override
        public View getRealChildView(int groupPosition, int childPosition, boolean isLastChild,
                                     View convertView, ViewGroup parent) {
            ChildViewHolder holder;

            // A recycled view carries its holder as a tag; a newly inflated view gets an empty
            // holder that is filled below.
            if (convertView == null) {

                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_sim_contacts_child_list_items_2, parent, false);
                holder = new ChildViewHolder();
                convertView.setTag(holder);
            } else {

                holder = (ChildViewHolder) convertView.getTag();
            }

            holder.callButton = (ImageView) convertView.findViewById(R.id.imageViewCall);
            holder.messageButton = (ImageView) convertView.findViewById(R.id.imageViewMessage);
            holder.copyToDeviceButton = (ImageView) convertView.findViewById(R.id.imageViewCopyToDevice);
            holder.copyNumberButton = (ImageView) convertView.findViewById(R.id.imageViewCopyNumber);
            holder.callButton.setColorFilter(ContextCompat.getColor(getActivity(), R.color.colorCalls));
            holder.messageButton.setColorFilter(ContextCompat.getColor(getActivity(), R.color.colorMessages));
            holder.copyToDeviceButton.setColorFilter(ContextCompat.getColor(getActivity(), R.color.colorContactDetails));
            holder.copyNumberButton.setColorFilter(ContextCompat.getColor(getActivity(), R.color.colorCallDetails));
            holder.callLayout = (LinearLayout) convertView.findViewById(R.id.layCall);
            // Each action layout is tagged with its group position so the click listeners read the
            // row index at click time; resetting the tag on every bind keeps a recycled child
            // pointing at its current group.
            holder.callLayout.setTag(groupPosition);
            holder.messageLayout = (LinearLayout) convertView.findViewById(R.id.layMessage);
            holder.messageLayout.setTag(groupPosition);
            holder.copyToDeviceLayout = (LinearLayout) convertView.findViewById(R.id.layCopyToDevice);
            holder.copyToDeviceLayout.setTag(groupPosition);
            holder.copyNumberLayout = (LinearLayout) convertView.findViewById(R.id.layCopyNumber);
            holder.copyNumberLayout.setTag(groupPosition);
            holder.copyToDeviceText = (TextView) convertView.findViewById(R.id.textViewCopyToDevice);

            holder.copyToDeviceButton.setImageResource(R.drawable.ic_copy_to_sim);
            holder.copyToDeviceText.setText(AllContactsFragment.this.getString(R.string.copy_to_sim2));

            holder.callLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int position = (int) view.getTag();
                    // selectedNumber must be set before makeCall, which reads it; the permission
                    // callback reads it again if the prompt is shown.
                    selectedNumber = filteredContacts.get(position).getNumber();
                    makeCall();
                }
            });

            holder.messageLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int position = (int) view.getTag();
                    selectedNumber = filteredContacts.get(position).getNumber();
                    sendSms();
                }
            });


            // copy contact to the SIM card
            holder.copyToDeviceLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int position = (int) view.getTag();
                    String name = filteredContacts.get(position).getName();
                    String number = filteredContacts.get(position).getNumber();

                    // Saves this single contact to the SIM, then tells SIM contact listeners to
                    // refresh.
                    ContactUtils.saveContactToSim(getActivity(), name, number);


                    Toast.makeText(getActivity(), "Successfully saved contact to SIM card", Toast.LENGTH_SHORT).show();
                    ContactUtils.notifySimContactsChanged(getActivity());
                }
            });

            // copy number to clipboard
            holder.copyNumberLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int position = (int) view.getTag();
                    String number = filteredContacts.get(position).getNumber();
                    ClipboardManager clipboard;
                    clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                    // The clip has no label, only the number as plain text; the toast shows only
                    // when the clipboard service was found.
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
        public int getRealChildrenCount(int groupPosition) {
            // Every contact has exactly one child, the action row.
            return 1;
        }

        class ChildViewHolder {
            ImageView callButton;
            ImageView messageButton;
            ImageView copyToDeviceButton;
            ImageView copyNumberButton;

            TextView copyToDeviceText;

            LinearLayout callLayout;
            LinearLayout messageLayout;
            LinearLayout copyToDeviceLayout;
            LinearLayout copyNumberLayout;
        }

        @Override
        public Object getGroup(int groupPosition) {
            return filteredContacts.get(groupPosition);
        }

        @Override
        public int getGroupCount() {
            return filteredContacts.size();
        }

        @Override
        public long getGroupId(int groupPosition) {
            // Ids are just positions, which change with each filter, so hasStableIds returns
            // false.
            return groupPosition;
        }

        @SuppressLint("InflateParams")
        @Override
        public View getGroupView(final int groupPosition, boolean isExpanded, View convertView,
                                 ViewGroup parent) {
            GroupViewHolder holder;

            if (convertView == null) {

                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_all_contacts_group_list_items, parent, false);
                holder = new GroupViewHolder();
                convertView.setTag(holder);
            } else {

                holder = (GroupViewHolder) convertView.getTag();
            }

            holder.nameText = (TextView) convertView.findViewById(R.id.textViewName);
            holder.numberText = (TextView) convertView.findViewById(R.id.textViewNumber);
            holder.iconView = (de.hdodenhof.circleimageview.CircleImageView) convertView.findViewById(R.id.imageViewIcon);
            holder.infoButton = (ImageView) convertView.findViewById(R.id.imageViewInfo);
            holder.headerLayout = (LinearLayout) convertView.findViewById(R.id.layMainHeader);

            holder.infoButton.setColorFilter(ContextCompat.getColor(getActivity(), R.color.colorInfo));
            holder.infoButton.setTag(groupPosition);
            // Name and number are highlighted against the current search text each time the row is
            // drawn.
            SpannableStringBuilder highlightedName = highlightName(filteredContacts.get(groupPosition).getName());
            SpannableStringBuilder highlightedNumber = highlightNumber(filteredContacts.get(groupPosition).getNumber());
            holder.nameText.setText(highlightedName);
            holder.numberText.setText(highlightedNumber);


            String text = filteredContacts.get(groupPosition).getName();

            // Provide a backup glyph in case the name is missing
            if (text.equals("")) {
                // An empty name would make substring(0, 1) fail, so "#" is used as the tile letter
                // instead.
                text = "#";
            }
            String firstGlyph = text.substring(0, 1);

            // The fallback tile is a 120 by 120 rounded square with corner radius 10, showing the
            // uppercased first letter on the contact's random color.
            TextDrawable drawable = TextDrawable.builder()
                    .beginConfig()
                    .width(120)
                    .height(120)
                    .useFont(Typeface.DEFAULT)
                    .bold()
                    .toUpperCase()
                    .withBorder(0)
                    .endConfig()
                    .buildRoundRect(firstGlyph, filteredContacts.get(groupPosition).getColor(), 10);


            // The header background follows the expanded state, which the list passes in on each
            // redraw.
            if (isExpanded) {
                holder.headerLayout.setBackgroundResource(R.drawable.list_items_shadow_expanded);
            } else {
                holder.headerLayout.setBackgroundResource(R.drawable.list_items_shadow_collapsed);
            }

            holder.infoButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int position = (int) view.getTag();
                    Intent contactIntent = new Intent(Intent.ACTION_VIEW);
                    // The stored contact id is appended to the contacts content URI, and
                    // ACTION_VIEW opens that contact in whatever app handles it.
                    contactIntent.setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, filteredContacts.get(position).getId()));
                    AllContactsFragment.this.startActivity(contactIntent);
                }
            });
            holder.checkBox = (CheckBox) convertView.findViewById(R.id.checkBox1);
            LinearLayout editDeleteLayout = (LinearLayout) convertView.findViewById(R.id.layEditDelete);
            // Any selection at all switches every row into checkbox mode and hides its edit and
            // delete area; an empty selection restores them.
            if (selectedContacts.size() > 0) {
                holder.checkBox.setVisibility(View.VISIBLE);
                editDeleteLayout.setVisibility(View.GONE);
            } else {
                holder.checkBox.setVisibility(View.GONE);
                editDeleteLayout.setVisibility(View.VISIBLE);

            }
            // The checkbox reflects selectedContacts, which select all fills directly.
            if (selectedContacts.contains(filteredContacts.get(groupPosition))) {
                holder.checkBox.setChecked(true);
            } else {
                holder.checkBox.setChecked(false);
            }
            // The photo is loaded from its URI each time the row is bound; with no URI, or when
            // loading yields null, the letter tile and the contact's color are used for the image,
            // background and border.
            if (filteredContacts.get(groupPosition).getPhotoUri() != null && !filteredContacts.get(groupPosition).getPhotoUri().equals("")) {
                Bitmap profileImage = ContactUtils.loadBitmapFromUri(getActivity(), filteredContacts.get(groupPosition).getPhotoUri());
                if (profileImage != null) {
                    holder.iconView.setImageBitmap(profileImage);
                    holder.iconView.setBorderColor(ContextCompat.getColor(getActivity(), R.color.divider_color));
                } else {
                    holder.iconView.setImageDrawable(drawable);
                    holder.iconView.setCircleBackgroundColor(filteredContacts.get(groupPosition).getColor());
                    holder.iconView.setBorderColor(filteredContacts.get(groupPosition).getColor());
                }
            } else {
                holder.iconView.setImageDrawable(drawable);
                holder.iconView.setCircleBackgroundColor(filteredContacts.get(groupPosition).getColor());
                holder.iconView.setBorderColor(filteredContacts.get(groupPosition).getColor());
            }

            return convertView;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }

        class GroupViewHolder {
            TextView nameText;
            TextView numberText;
            de.hdodenhof.circleimageview.CircleImageView iconView;
            CheckBox checkBox;
            LinearLayout headerLayout;
            ImageView infoButton;
        }

    };

    /**
     * Shows the spinner while loadContacts runs in the background, then installs the results;
     * onCreateView and the refresh broadcast both start it.
     */
    private class LoadContactsTask extends AsyncTask<String, String, ArrayList<Contact>> {

        @Override
        protected void onPreExecute() {
            emptyText.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected ArrayList<Contact> doInBackground(String... strings) {
            // Runs off the UI thread, so loadContacts only builds a list and touches no views.
            return loadContacts();
        }

        protected void onPostExecute(ArrayList<Contact> loadedContacts) {
            // The lists are replaced here, on the UI thread, so any previous selection is dropped.
            // Both lists hold the same Contact objects.
            allContacts = loadedContacts;
            filteredContacts = new ArrayList<>(loadedContacts);
            selectedContacts = new ArrayList<>();
            if (filteredContacts.size() == 0) {
                emptyText.setVisibility(View.VISIBLE);
            } else {
                emptyText.setVisibility(View.GONE);
            }
            // The hint shows the total loaded, for example "Search from 42 contacts".
            searchEditText.setHint("Search from " + filteredContacts.size() + " contacts");
            progressBar.setVisibility(View.GONE);
            // Setting the adapter again after each load makes the list re-read filteredContacts
            // from scratch.
            listView.setAdapter(contactsAdapter);
        }
    }


    /**
     * Copies the selection snapshot to the SIM one contact at a time with a count in a progress
     * dialog, then notifies SIM listeners and ends the action mode.
     */
    private class CopyContactsTask extends AsyncTask<String, Integer, String> {
        ProgressDialog progressDialog;
        // Taken when the copy starts, since ending selection mode clears selectedContacts.
        ArrayList<Contact> contactsToCopy = new ArrayList<>(selectedContacts);

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(getActivity());
            // Starts at 0 of the snapshot size, for example "Copying....0/5" for five contacts.
            progressDialog.setMessage("Copying....0/" + contactsToCopy.size());
            progressDialog.show();

        }

        @Override
        protected String doInBackground(String... strings) {
            for (int ii = 0; ii < contactsToCopy.size(); ii++) {
                // Progress is published before each save, so "3/5" shows while the third contact
                // is being written.
                publishProgress(ii + 1);
                ContactUtils.saveContactToSim(getActivity(), contactsToCopy.get(ii).getName(), contactsToCopy.get(ii).getNumber());
            }
            return "Done";
        }

        protected void onProgressUpdate(Integer... progress) {
            progressDialog.setMessage("Copying...." + progress[0] + "/" + contactsToCopy.size());

        }

        protected void onPostExecute(String text) {
            // The reported count is the snapshot size.
            Toast.makeText(getActivity(), "Successfully saved " + contactsToCopy.size() + " contacts", Toast.LENGTH_LONG).show();
            progressDialog.dismiss();
            ContactUtils.notifySimContactsChanged(getActivity());

            // Finishing the mode clears selectedContacts through onDestroyActionMode.
            if (actionMode != null) {
                actionMode.finish();
            }
        }
    }

    /**
     * Hands the number to whichever app handles sms: URIs through ACTION_VIEW; no permission is
     * requested here.
     */
    private void sendSms() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("sms:" + selectedNumber));
        startActivity(intent);
    }

    private void makeCall() {
        // With CALL_PHONE granted the call is placed directly; otherwise the fragment requests it
        // with code 3, and onRequestPermissionsResult places the call if it is granted.
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CALL_PHONE)
                == PackageManager.PERMISSION_GRANTED) {

            Intent intent = new Intent(Intent.ACTION_CALL);
            intent.setData(Uri.parse("tel:" + selectedNumber));
            startActivity(intent);
        } else {
            requestPermissions(new String[]{Manifest.permission.CALL_PHONE}, 3);
        }
    }

    /**
     * Any local broadcast with the action "refreshDeviceContacts" reloads from scratch, which
     * drops the current selection and shows the unfiltered list.
     */
    private final BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            new LoadContactsTask().execute();

        }
    };


}
