/*
 * Runs a phone dialer screen. A keypad builds a number, typed digits search the loaded contacts
 * both by number and by the letters on each key, and when nothing is typed a call log grouped by
 * day is shown instead. onCreateView wires the views and calls loadContacts. ContactsLoadTask
 * reads the Phone table off the UI thread and then starts CallLogLoadTask, whose loadCallLog
 * resolves log numbers against the contact lookup lists by their last ten digits. Each key press
 * goes through onClick to appendDigit and playKeyFeedback, and the numberView TextWatcher rebuilds
 * displayedContacts and matchedLetters, which contactsAdapter reads when it highlights rows.
 * Permission requests use code 1 for contacts, 3 for the call log and 4 for calls, and
 * onRequestPermissionsResult resumes the matching step.
 */
package com.dorbelio.simcontacts.manager.allcontacts;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.amulyakhare.textdrawable.TextDrawable;
import com.amulyakhare.textdrawable.util.ColorGenerator;
import com.dorbelio.simcontacts.manager.R;
import com.dorbelio.simcontacts.manager.model.CallLogEntry;
import com.dorbelio.simcontacts.manager.model.Contact;
import com.dorbelio.simcontacts.manager.model.SimInfo;
import com.dorbelio.simcontacts.manager.utils.AnimatedExpandableListView;
import com.dorbelio.simcontacts.manager.utils.ContactUtils;

import de.hdodenhof.circleimageview.CircleImageView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Acts as the click listener for the twelve keypad cells, backspace, the call button and both
 * keypad toggles, so onClick tells them apart by view id.
 */
public class DialerFragment extends Fragment implements View.OnClickListener {

    /**
     * The text in numberView is the dialer's input. Setting it fires the TextWatcher that rebuilds
     * the search results, and updateSearchState reads its length to choose which list is shown.
     */
    private TextView numberView, noResultsView;
    /**
     * Holds the number that makeCall and sendSms act on, so each handler sets it first. It stays
     * null until some handler sets it, and ContactsLoadTask writes it back into numberView.
     */
    private String selectedNumber;
    /**
     * Ordered newest first because the query sorts by date descending. loadCallLog replaces it
     * with a new list, and callLogAdapter indexes it by group position.
     */
    private ArrayList<CallLogEntry> callLogEntries = new ArrayList<>();
    private LinearLayout dialpadLayout;
    private ListView contactsList;
    private AnimatedExpandableListView callLogList;
    /**
     * These are parallel lookup lists with one entry per unique number, all at the same index.
     * contactNumbers keeps only the last ten characters so that loadCallLog can match log numbers
     * written with or without a prefix.
     */
    private ArrayList<String> contactNames = new ArrayList<>(), contactNumbers = new ArrayList<>(),
            contactIds = new ArrayList<>(), contactPhotos = new ArrayList<>();
    private View keypadContainer;
    private ProgressBar progressBar;
    /**
     * allContacts is the full search source. displayedContacts is what contactsAdapter draws: the
     * matching contacts followed by the three action rows that the TextWatcher appends.
     */
    private ArrayList<Contact> allContacts = new ArrayList<>(), displayedContacts = new ArrayList<>();
    /**
     * Holds the letter strings that matched a contact name for the current text. highlightName
     * reads it, and getLettersForDigit reads it before the watcher resets it, so the next key's
     * combinations extend these matches.
     */
    private ArrayList<String> matchedLetters = new ArrayList<>();
    /**
     * Maps typed text to the matchedLetters list recorded for it, so returning to earlier text, as
     * backspace does, reuses those letters and skips rebuilding them.
     */
    private HashMap<String, ArrayList<String>> letterCache = new HashMap<>();
    /**
     * Made at the first key tone and released with the view.
     */
    private ToneGenerator toneGenerator;
    private FloatingActionButton keypadShowButton;
    private int appColor;
    /**
     * Starts true because the layout opens with the keypad shown. The scroll listeners,
     * toggleKeypad and the item click all read it.
     */
    private boolean keypadVisible = true;
    /**
     * Holds the index of the one expanded call log group, or -1 when no group is expanded.
     */
    private int expandedGroup = -1;

    /**
     * Draws displayedContacts rows. A row whose id is "-1", "-2" or "-3" is an action row rather
     * than a contact.
     */
    private BaseAdapter contactsAdapter = new BaseAdapter() {

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ContactViewHolder contactHolder;
            if (convertView == null) {
                convertView = LayoutInflater.from(
                        DialerFragment.this.getActivity()).inflate(R.layout.fragment_dialer_list_items_for_contacts, parent, false);

                contactHolder = new ContactViewHolder();

                convertView.setTag(contactHolder);
            } else {

                contactHolder = (ContactViewHolder) convertView.getTag();
            }

            // Views are looked up again on every bind, recycled or not, so the holder only carries
            // them until the next bind.
            contactHolder.textName = (TextView) convertView.findViewById(R.id.textViewName);
            contactHolder.textNumber = (TextView) convertView.findViewById(R.id.textViewNumber);
            contactHolder.imageIcon = (CircleImageView) convertView.findViewById(R.id.imageViewIcon);
            contactHolder.imageSms = (ImageView) convertView.findViewById(R.id.imageViewSMS);
            // The row position goes in the SMS icon's tag so the click listener can find the
            // contact even after the view is recycled for another row.
            contactHolder.imageSms.setTag(position);

            contactHolder.imageSms.setColorFilter(ContextCompat.getColor(
                    DialerFragment.this.getActivity(), R.color.colorMessages));// Set colorMessages images color

            // The first character of the name, drawn in the contact's colour, is built for every
            // row but used only when no photo is shown. An empty name would make substring(0,1)
            // throw.
            TextDrawable letterDrawable = TextDrawable.builder()
                    .beginConfig()
                    .width(120)
                    .height(120)
                    .useFont(Typeface.DEFAULT)
                    .bold()
                    .toUpperCase()
                    .withBorder(0)
                    .endConfig()
                    .buildRoundRect(displayedContacts.get(position).getName().substring(0,1),
                            displayedContacts.get(position).getColor(),10);

            // Each action row shows its own icon tinted with appColor and hides the number and SMS
            // icon. The default branch draws a real contact.
            switch (displayedContacts.get(position).getId()) {

                case "-1": {
                    contactHolder.imageSms.setVisibility(View.GONE);
                    contactHolder.imageIcon.setImageResource(R.drawable.ic_add_new_contact_small);
                    contactHolder.imageIcon.setColorFilter(appColor);
                    contactHolder.textName.setText(displayedContacts.get(position).getName());
                    contactHolder.textNumber.setVisibility(View.GONE);
                    break;
                }
                case "-2": {
                    contactHolder.imageSms.setVisibility(View.GONE);
                    contactHolder.imageIcon.setImageResource(R.drawable.ic_add_to_a_contact_small);
                    contactHolder.imageIcon.setColorFilter(appColor);
                    contactHolder.textName.setText(displayedContacts.get(position).getName());
                    contactHolder.textNumber.setVisibility(View.GONE);
                    break;
                }
                case "-3": {
                    contactHolder.imageSms.setVisibility(View.GONE);
                    contactHolder.imageIcon.setImageResource(R.drawable.ic_sms_small);
                    contactHolder.imageIcon.setColorFilter(appColor);
                    contactHolder.textName.setText(displayedContacts.get(position).getName());
                    contactHolder.textNumber.setVisibility(View.GONE);
                    break;
                }
                default:{

                    // Visibility and tint are reset here because a recycled view may come from an
                    // action row that hid the SMS icon and tinted the image.
                    contactHolder.imageSms.setVisibility(View.VISIBLE);
                    contactHolder.imageIcon.setColorFilter(ContextCompat.getColor(DialerFragment.this.getActivity(),
                            android.R.color.transparent));//Set Images color to transparent

                    // Highlights the part of the number that equals the typed text, and in the
                    // name the first matchedLetters string it contains.
                    SpannableStringBuilder spannableNumber = highlightNumber(displayedContacts.get(position).getNumber());
                    SpannableStringBuilder spannableName = highlightName(displayedContacts.get(position).getName());


                    contactHolder.textName.setText(spannableName);
                    contactHolder.textNumber.setText(spannableNumber);
                    contactHolder.textNumber.setVisibility(View.VISIBLE);
                    // The photo is used only when the URI is non-empty and loadBitmap returns a
                    // bitmap. Otherwise letterDrawable is shown.
                    if(displayedContacts.get(position).getPhotoUri() != null && !displayedContacts.get(position).getPhotoUri().equals("")){
                        Bitmap photoBitmap = ContactUtils.loadBitmap(getActivity(),
                                displayedContacts.get(position).getPhotoUri());

                        if(photoBitmap != null){

                            contactHolder.imageIcon.setImageBitmap(photoBitmap);

                        }else{

                            contactHolder.imageIcon.setImageDrawable(letterDrawable);
                        }

                    }else{

                        contactHolder.imageIcon.setImageDrawable(letterDrawable);
                    }
                }
            }

            contactHolder.imageSms.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {

                    // The tag set at bind time picks the contact, and its number becomes
                    // selectedNumber before sendSms reads it.
                    selectedNumber = displayedContacts.get((int) view.getTag()).getNumber();
                    sendSms();
                }
            });

            return convertView;
        }

        @Override
        public int getCount() {

            // Once text has been typed the count includes the three action rows. The list is
            // hidden while the text is empty.
            return displayedContacts.size();
        }

        @Override
        public Object getItem(int arg0) {

            // getItem and getItemId are not used for lookups. The item click listener reads
            // displayedContacts by position instead.
            return null;
        }

        @Override
        public long getItemId(int arg0) {

            return 0;
        }

        class ContactViewHolder{

            TextView textName, textNumber;
            CircleImageView imageIcon;
            ImageView imageSms;
        }
    };
    /**
     * Turns each call log entry into one group header with exactly one child, and that child is
     * the row of actions for the entry.
     */
    private AnimatedExpandableListView.AnimatedExpandableListAdapter callLogAdapter = new AnimatedExpandableListView.AnimatedExpandableListAdapter() {

        @SuppressLint("InflateParams")
        @Override
        public View getRealChildView(final int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {

            ChildViewHolder childHolder;

            if (convertView == null) {

                convertView = LayoutInflater.from(
                        DialerFragment.this.getActivity()).inflate(R.layout.fragment_sim_contacts_child_list_items_2, parent, false);

                childHolder = new ChildViewHolder();

                convertView.setTag(childHolder);
            } else {

                childHolder = (ChildViewHolder) convertView.getTag();
            }

            childHolder.imageCall = (ImageView) convertView.findViewById(R.id.imageViewCall);
            childHolder.imageMessage = (ImageView) convertView.findViewById(R.id.imageViewMessage);
            childHolder.imageCopyToDevice = (ImageView) convertView.findViewById(R.id.imageViewCopyToDevice);
            childHolder.textCopyToDevice = (TextView) convertView.findViewById(R.id.textViewCopyToDevice);
            childHolder.imageCopyNumber = (ImageView) convertView.findViewById(R.id.imageViewCopyNumber);

            childHolder.imageCall.setColorFilter(ContextCompat.getColor(
                    DialerFragment.this.getActivity(), R.color.colorCalls));//Set Calls images color
            childHolder.imageMessage.setColorFilter(ContextCompat.getColor(
                    DialerFragment.this.getActivity(), R.color.colorMessages));//Set Message images color
            childHolder.imageCopyToDevice.setColorFilter(ContextCompat.getColor(
                    DialerFragment.this.getActivity(), R.color.colorContactDetails));//Set Contact images color
            childHolder.imageCopyNumber.setColorFilter(ContextCompat.getColor(
                    DialerFragment.this.getActivity(), R.color.colorCallDetails));//Set CallDetails images color

            childHolder.layCall = (LinearLayout) convertView.findViewById(R.id.layCall);
            // Every action layout is tagged with groupPosition, and its handler reads that tag as
            // the index into callLogEntries.
            childHolder.layCall.setTag(groupPosition);

            childHolder.layMessage = (LinearLayout) convertView.findViewById(R.id.layMessage);
            childHolder.layMessage.setTag(groupPosition);

            childHolder.layCopyToDevice = (LinearLayout) convertView.findViewById(R.id.layCopyToDevice);
            childHolder.layCopyToDevice.setTag(groupPosition);

            childHolder.layCopyNumber = (LinearLayout) convertView.findViewById(R.id.layCopyNumber);
            childHolder.layCopyNumber.setTag(groupPosition);

            String tempName = callLogEntries.get(groupPosition).getContactName();
            if(tempName == null)tempName = "";
            // A null or empty contact name falls back to the number. A name equal to the number is
            // then read as an unsaved entry, which picks the create-contact action instead of
            // view-contact.
            String name = tempName.equals("") ? callLogEntries.get(groupPosition).getNumber() : tempName;

            if(name.equals(callLogEntries.get(groupPosition).getNumber())){

                childHolder.imageCopyToDevice.setImageResource(R.drawable.ic_add);
                childHolder.textCopyToDevice.setText(getString(R.string.create_new_contact_2));
            }else{

                childHolder.imageCopyToDevice.setImageResource(R.drawable.ic_view_contact);
                childHolder.textCopyToDevice.setText(getString(R.string.view_contact2));
            }

            childHolder.layCall.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {

                    int childPos = (int) view.getTag();
                    // Sets selectedNumber before makeCall, so a call that waits on the permission
                    // request still has the number when onRequestPermissionsResult code 4 runs.
                    selectedNumber = callLogEntries.get(childPos).getNumber();
                    makeCall();
                }
            });

            childHolder.layMessage.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {

                    int childPos = (int) view.getTag();
                    selectedNumber = callLogEntries.get(childPos).getNumber();
                    sendSms();
                }
            });

            childHolder.layCopyToDevice.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {

                    int childPos = (int) view.getTag();
                    String tempName = callLogEntries.get(childPos).getContactName();
                    if(tempName == null)tempName = "";
                    String name = tempName.equals("") ? callLogEntries.get(childPos).getNumber() : tempName;

                    // Unsaved entries open the new-contact dialog with the number. Saved entries
                    // open the contact only if a contact id was resolved, so a name that came only
                    // from the log's cache does nothing here.
                    if(name.equals(callLogEntries.get(childPos).getNumber())){

                        String number = callLogEntries.get(childPos).getNumber();
                        ContactUtils.addContact(DialerFragment.this.getActivity(), number);
                    }else{

                        if(callLogEntries.get(childPos).getContactId() != null &&
                                !callLogEntries.get(childPos).getContactId().equals("")){

                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            Uri uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI,
                                    callLogEntries.get(childPos).getContactId());
                            intent.setData(uri);
                            startActivity(intent);
                        }
                    }
                }
            });

            childHolder.layCopyNumber.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {

                    int childPos = (int) view.getTag();
                    String number = callLogEntries.get(childPos).getNumber();

                    // Copies the number as plain text with no label. The toast appears only when
                    // the clipboard service was returned.
                    ClipboardManager clipboard = (ClipboardManager)
                            DialerFragment.this.getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData clip = ClipData.newPlainText(null, number);

                    if(clipboard != null){

                        clipboard.setPrimaryClip(clip);

                        Toast.makeText(DialerFragment.this.getActivity(), "Number copied to clipboard", Toast.LENGTH_SHORT).show();
                    }
                }
            });

            return convertView;
        }

        @Override
        public int getRealChildrenCount(int groupPosition) {

            // Every group has one child, the action row.
            return 1;
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {

            // Returns the contact name. The child view itself reads callLogEntries directly.
            return callLogEntries.get(groupPosition).getContactName();
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {

            return childPosition;
        }

        @Override
        public int getGroupCount() {

            return callLogEntries.size();
        }

        @Override
        public Object getGroup(int groupPosition) {

            return callLogEntries.get(groupPosition);
        }

        @Override
        public long getGroupId(int groupPosition) {

            return groupPosition;
        }

        @SuppressLint("InflateParams")
        @Override
        public View getGroupView(final int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {

            GroupViewHolder groupHolder;

            if(convertView == null){

                convertView = LayoutInflater.from(
                        DialerFragment.this.getActivity()).inflate(R.layout.fragment_dialer_group_list_items, parent, false);

                groupHolder = new GroupViewHolder();

                convertView.setTag(groupHolder);
            }else{

                groupHolder = (GroupViewHolder) convertView.getTag();
            }

            groupHolder.textNameOrNumber = (TextView) convertView.findViewById(R.id.textViewNameOrNumber);
            groupHolder.textNumber = (TextView) convertView.findViewById(R.id.textViewNumber);
            groupHolder.textTime = (TextView) convertView.findViewById(R.id.textViewTime);
            groupHolder.textSimNumber = (TextView) convertView.findViewById(R.id.textViewSIMNumber);
            groupHolder.textDate = (TextView) convertView.findViewById(R.id.textViewDate);
            groupHolder.imageSimIcon = (ImageView) convertView.findViewById(R.id.imageViewSIMIcon);
            groupHolder.imageIcon = (CircleImageView) convertView.findViewById(R.id.imageViewIcon);
            groupHolder.layMainHeader = (LinearLayout) convertView.findViewById(R.id.layMainHeader);
            groupHolder.laySim = (RelativeLayout) convertView.findViewById(R.id.laySIM);
            groupHolder.layDate = (LinearLayout) convertView.findViewById(R.id.layDate);
            groupHolder.imageCallType = (ImageView) convertView.findViewById(R.id.imageViewCallType);

            // The entry stores its time as a millisecond string, parsed here into the day text and
            // the clock text.
            String date = formatDate(Long.parseLong(callLogEntries.get(groupPosition).getTimeMillis()));
            String time = formatTime(Long.parseLong(callLogEntries.get(groupPosition).getTimeMillis()));

            groupHolder.textDate.setText(callLogEntries.get(groupPosition).getDateKey());

            // The day header shows for the first entry and wherever the dateKey changes from the
            // previous entry. Because entries are sorted newest first, calls on the same day sit
            // next to each other and share one header. For example, three calls on one day
            // followed by one on the day before show headers above entries 0 and 3.
            if(groupPosition != 0){

                if(callLogEntries.get(groupPosition).getDateKey().equals(callLogEntries.get(groupPosition - 1).getDateKey())){
                    groupHolder.layDate.setVisibility(View.GONE);
                }else{
                    groupHolder.layDate.setVisibility(View.VISIBLE);
                }
            }else{
                groupHolder.layDate.setVisibility(View.VISIBLE);
            }

            groupHolder.textDate.setText(date);
            groupHolder.textTime.setText(time);

            String tempName = callLogEntries.get(groupPosition).getContactName();
            if(tempName == null)tempName = "";
            String name = tempName.equals("") ? callLogEntries.get(groupPosition).getNumber() : tempName;

            if(name.equals(callLogEntries.get(groupPosition).getNumber())){

                groupHolder.textNumber.setText(getString(R.string.unsaved));
            }else {

                groupHolder.textNumber.setText(callLogEntries.get(groupPosition).getNumber());
            }

            groupHolder.textNameOrNumber.setText(name);

            String contactName = callLogEntries.get(groupPosition).getContactName();
            if(contactName == null)contactName = "";
            // Entries with no contact name show "#" as the letter.
            String initial = contactName.equals("") ? "#" : contactName;
            String initialText = initial.substring(0, 1);

            TextDrawable letterDrawable = TextDrawable.builder()
                    .beginConfig()
                    .width(120)
                    .height(120)
                    .useFont(Typeface.DEFAULT)
                    .bold()
                    .toUpperCase()
                    .withBorder(0)
                    .endConfig()
                    .buildRoundRect(initialText,callLogEntries.get(groupPosition).getColor(),10);

            // Swaps the header background so the expanded group draws a different shadow from the
            // collapsed ones.
            if(isExpanded){

                groupHolder.layMainHeader.setBackgroundResource(R.drawable.list_items_shadow_expanded);//Draw drop shadow
            }else{

                groupHolder.layMainHeader.setBackgroundResource(R.drawable.list_items_shadow_collapsed);//Draw drop shadow
            }

            // The SIM badge shows only when simName is exactly "SIM1" or "SIM2". simName comes
            // from the subscription display name, so any other name hides the badge.
            switch (callLogEntries.get(groupPosition).getSimName()) {

                case "SIM1": {

                    groupHolder.laySim.setVisibility(View.VISIBLE);
                    groupHolder.textSimNumber.setText("1");
                    groupHolder.imageSimIcon.setColorFilter(ContextCompat.getColor(
                            DialerFragment.this.getActivity(), R.color.colorSIM1));
                    break;
                }

                case "SIM2": {

                    groupHolder.laySim.setVisibility(View.VISIBLE);
                    groupHolder.textSimNumber.setText("2");
                    groupHolder.imageSimIcon.setColorFilter(ContextCompat.getColor(
                            DialerFragment.this.getActivity(), R.color.colorSIM2));
                    break;
                }
                default: {
                    groupHolder.laySim.setVisibility(View.GONE);
                    break;
                }
            }

            groupHolder.imageCallType.setImageResource(R.drawable.ic_arrow);
            // Call types are compared against the same string resources that loadCallLog used to
            // label them. Voicemail, blocked and answered-externally only tint the arrow set
            // above, and an empty label leaves the arrow as is.
            if (callLogEntries.get(groupPosition).getCallType().equals(getString(R.string.incoming))) {

                groupHolder.imageCallType.setColorFilter(ContextCompat.getColor(
                        DialerFragment.this.getActivity(), R.color.colorIncoming));
                groupHolder.imageCallType.setImageResource(R.drawable.ic_incoming);
            } else if (callLogEntries.get(groupPosition).getCallType().equals(getString(R.string.outgoing))) {

                groupHolder.imageCallType.setColorFilter(ContextCompat.getColor(
                        DialerFragment.this.getActivity(), R.color.colorOutgoing));
                groupHolder.imageCallType.setImageResource(R.drawable.ic_outgoing);
            } else if (callLogEntries.get(groupPosition).getCallType().equals(getString(R.string.missed))) {

                groupHolder.imageCallType.setColorFilter(ContextCompat.getColor(
                        DialerFragment.this.getActivity(), R.color.colorMissed));
                groupHolder.imageCallType.setImageResource(R.drawable.ic_missed);
            } else if (callLogEntries.get(groupPosition).getCallType().equals(getString(R.string.declined))) {

                groupHolder.imageCallType.setColorFilter(ContextCompat.getColor(
                        DialerFragment.this.getActivity(), R.color.colorDeclined));
                groupHolder.imageCallType.setImageResource(R.drawable.ic_declined);
            } else if (callLogEntries.get(groupPosition).getCallType().equals(getString(R.string.voicemail))) {

                groupHolder.imageCallType.setColorFilter(ContextCompat.getColor(
                        DialerFragment.this.getActivity(), R.color.colorIncoming));
            } else if (callLogEntries.get(groupPosition).getCallType().equals(getString(R.string.blocked))) {

                groupHolder.imageCallType.setColorFilter(ContextCompat.getColor(
                        DialerFragment.this.getActivity(), R.color.colorMissed));
            } else if (callLogEntries.get(groupPosition).getCallType().equals(getString(R.string.answered_externally))) {

                groupHolder.imageCallType.setColorFilter(ContextCompat.getColor(
                        DialerFragment.this.getActivity(), R.color.colorIncoming));
            }

            // The photo is shown when the URI is non-empty and loadBitmap returns a bitmap.
            // Otherwise the letter drawable is shown.
            if(callLogEntries.get(groupPosition).getPhotoUri() != null && !callLogEntries.get(groupPosition).getPhotoUri().equals("")){
                Bitmap photoBitmap = ContactUtils.loadBitmap(getActivity(),
                        callLogEntries.get(groupPosition).getPhotoUri());

                if(photoBitmap != null){

                    groupHolder.imageIcon.setImageBitmap(photoBitmap);

                }else{

                    groupHolder.imageIcon.setImageDrawable(letterDrawable);
                }

            }else{

                groupHolder.imageIcon.setImageDrawable(letterDrawable);
            }

            return convertView;
        }

        @Override
        public boolean hasStableIds() {

            // Ids are group positions, which change whenever the log is reloaded.
            return false;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {

            return true;
        }

        class GroupViewHolder{

            TextView textNameOrNumber, textNumber, textTime, textSimNumber, textDate;
            ImageView imageSimIcon, imageCallType;
            CircleImageView imageIcon;
            LinearLayout layMainHeader, layDate;
            RelativeLayout laySim;
        }

        class ChildViewHolder{

            ImageView imageCall, imageMessage, imageCopyToDevice, imageCopyNumber;
            TextView textCopyToDevice;
            LinearLayout layCall, layMessage, layCopyToDevice, layCopyNumber;
        }
    };

    /**
     * Formats as a two-digit day, the full English month name and a four-digit year.
     * Calendar.getInstance uses the device's default time zone. loadCallLog uses this text as
     * dateKey, so equal text means the same day.
     */
    private String formatDate(long dateVal) {

        SimpleDateFormat format = new SimpleDateFormat("dd MMMM yyyy", Locale.ENGLISH);
        Calendar date = Calendar.getInstance();
        date.setTimeInMillis(dateVal);

        return format.format(date.getTime());
    }

    /**
     * Builds every string that takes one item from each list in order, depth first, appending to
     * result. For lists [["A","B"],["M","N"]] it gives "AM", "AN", "BM", "BN". Any empty list
     * yields nothing, and an empty lists argument yields a single empty string.
     */
    private List<String> buildCombinations(ArrayList<List<String>> lists, List<String> result, int depth, String parent) {

        if(depth == lists.size()){

            result.add(parent);
            return result;
        }

        for(int i = 0; i < lists.get(depth).size(); i++){

            buildCombinations(lists, result, depth + 1, parent + lists.get(depth).get(i));
        }

        return result;
    }

    /**
     * Keeps keypadVisible, the container and the floating show button in step. The show button
     * appears only while the keypad is hidden.
     */
    private void setKeypadVisible(boolean visible){

        if(visible){

            keypadVisible = true;
            keypadContainer.setVisibility(View.VISIBLE);
            slideInView(dialpadLayout);
            keypadShowButton.hide();
        }else{

            keypadVisible = false;
            keypadContainer.setVisibility(View.GONE);
            slideOutView(dialpadLayout);
            keypadShowButton.show();
        }
    }

    /**
     * Empty text is ignored, so the call button does nothing until a digit is typed.
     */
    private void callTypedNumber(){

        if(!numberView.getText().toString().equals("")){

            selectedNumber = numberView.getText().toString();
            makeCall();
        }
    }

    /**
     * Without CALL_PHONE it requests the permission with code 4, and onRequestPermissionsResult
     * places the call with selectedNumber if the permission is granted.
     */
    private void makeCall(){

        if (ContextCompat.checkSelfPermission(DialerFragment.this.getActivity(),
                Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {

            Intent callIntent = new Intent(Intent.ACTION_CALL);
            // Uri.fromParts encodes the number as the scheme-specific part, so "#" and "*" stay
            // part of the number.
            callIntent.setData(Uri.fromParts("tel", selectedNumber, null));
            startActivity(callIntent);
        } else {//Ask for permission

            requestPermissions(new String[]{Manifest.permission.CALL_PHONE}, 4);
        }
    }

    private void sendSms(){

        Intent smsIntent = new Intent(Intent.ACTION_VIEW);
        // The number is appended to the sms: scheme as is. An empty or null selectedNumber still
        // opens the messaging app.
        smsIntent.setData(Uri.parse("sms:" + selectedNumber));
        startActivity(smsIntent);
    }

    /**
     * Starts the whole load chain. Without READ_CONTACTS it asks with code 1, and the result
     * handler starts the same task or finishes the activity.
     */
    private void loadContacts(){

        if (ContextCompat.checkSelfPermission(DialerFragment.this.getActivity(),
                Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {

            new ContactsLoadTask().execute();
        } else {//Ask for permission

            requestPermissions(new String[]{Manifest.permission.READ_CONTACTS}, 1);
        }
    }

    /**
     * Fills the given lists, and replaces the lookup lists with new ones, from the Phone table.
     * That table has one row per phone number, sorted by display name regardless of case. Runs on
     * ContactsLoadTask's background thread.
     */
    private void readContactsFromProvider(ArrayList<Contact> loadedContacts, ArrayList<Contact> loadedDisplayed) {

        // New lists are assigned here rather than cleared, so loadCallLog, which runs later, sees
        // the set from this load.
        contactNames = new ArrayList<>();
        contactNumbers = new ArrayList<>();
        contactIds = new ArrayList<>();
        contactPhotos = new ArrayList<>();

        ArrayList<String> uniqueNumbers = new ArrayList<>();
        ColorGenerator generator = ColorGenerator.MATERIAL;

        Cursor cursor = DialerFragment.this.getActivity()
                .getContentResolver()
                .query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, null, null,
                        ContactsContract.Contacts.DISPLAY_NAME + " COLLATE NOCASE ASC");

        if (cursor != null) {

            try {

                int idIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID);
                int nameIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
                int numberIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
                int photoIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.PHOTO_THUMBNAIL_URI);

                String contactPhotoThumbUri = "";

                while (cursor.moveToNext()) {

                    long contactId = cursor.getLong(idIndex);
                    Log.d("ID", String.valueOf(contactId));
                    String name = cursor.getString(nameIndex);

                    String number = cursor.getString(numberIndex);

                    if(number == null)number = "";

                    // Only spaces are removed. Dashes, brackets and a leading plus stay in the
                    // stored number and in the text searched by the TextWatcher.
                    number = number.replace(" ","");
                    try{
                        contactPhotoThumbUri = cursor.getString(photoIndex);
                    }catch (Exception e){
                        e.printStackTrace();
                    }

                    // Duplicates are detected by the space-free number. Because rows come sorted
                    // by name, the contact first in that order keeps a number shared by several
                    // contacts. Each contains check scans the list, so cost grows with the square
                    // of the number count.
                    if (!uniqueNumbers.contains(number)) {

                        uniqueNumbers.add(number);
                        // The two lists get separate Contact objects, each with its own random
                        // colour.
                        loadedContacts.add(new Contact(String.valueOf(contactId), name, number, generator.getRandomColor(), contactPhotoThumbUri));
                        loadedDisplayed.add(new Contact(String.valueOf(contactId), name, number, generator.getRandomColor(), contactPhotoThumbUri));
                        contactNames.add(name);

                        // Keeps the last ten characters so that loadCallLog can match forms of one
                        // number. For example "+911234567890" and "01234567890" are both stored as
                        // "1234567890".
                        if (number.length() > 10) {

                            contactNumbers.add(number.substring(number.length() - 10));
                        } else {

                            contactNumbers.add(number);
                        }

                        contactIds.add(String.valueOf(contactId));
                        contactPhotos.add(contactPhotoThumbUri);
                    }
                }
            } finally {

                cursor.close();
            }
        }
    }

    /**
     * Returns one SimInfo per active subscription, in the order SubscriptionManager lists them.
     * Below API 22, or when no subscription is reported, the list is empty. The first SIM gets
     * colorSIM1, the second colorSIM2, and any later SIM keeps colorSIM1.
     */
    private ArrayList<SimInfo> loadSimInfo() {

        ArrayList<SimInfo> simList = new ArrayList<>();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {

            SubscriptionManager subscriptionManager = (SubscriptionManager)
                    DialerFragment.this.getActivity().getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
            if (subscriptionManager != null) {

                List<SubscriptionInfo> subsInfoList = subscriptionManager.getActiveSubscriptionInfoList();

                if (subsInfoList != null) {

                    if (subsInfoList.size() > 0) {

                        int index = 0;

                        for (SubscriptionInfo subsInfo : subsInfoList) {

                            // loadCallLog matches the ICC ID against the call log's PHONE_ACCOUNT_ID.
                            String iccId = subsInfo.getIccId();
                            String displayName = subsInfo.getDisplayName().toString();
                            String carrierName = subsInfo.getCarrierName().toString();
                            String countryIso = subsInfo.getCountryIso();
                            int roaming = subsInfo.getDataRoaming();
                            int simColor = ContextCompat.getColor(DialerFragment.this.getActivity(), R.color.colorSIM1);

                            if (index == 1) {

                                simColor = ContextCompat.getColor(DialerFragment.this.getActivity(), R.color.colorSIM2);
                            }

                            simList.add(new SimInfo(carrierName, countryIso, roaming, displayName, iccId, simColor));
                            index++;
                        }
                    }
                }
            }
        }

        return simList;
    }

    /**
     * Runs on CallLogLoadTask's background thread and reads contactNumbers, contactNames,
     * contactIds and contactPhotos, which must already hold this load's contacts. Without
     * READ_CALL_LOG the list stays empty.
     */
    private void loadCallLog(){

        ArrayList<SimInfo> simList = loadSimInfo();

        callLogEntries = new ArrayList<>();
        if(ActivityCompat.checkSelfPermission(DialerFragment.this.getActivity(),
                Manifest.permission.READ_CALL_LOG) == PackageManager.PERMISSION_GRANTED){

            Cursor managedCursor = DialerFragment.this.getActivity()
                    .getContentResolver()
                    .query(CallLog.Calls.CONTENT_URI, null, null, null,
                            CallLog.Calls.DATE + " DESC", null);

            if(managedCursor != null){

                try{

                    String id, contactId, number, name, callType, callDate, duration, simName;

                    int simSlot, subscriptionColumnIndex = -1;
                    int idIndex = managedCursor.getColumnIndex(CallLog.Calls._ID);
                    int typeIndex = managedCursor.getColumnIndex(CallLog.Calls.TYPE);
                    int dateIndex = managedCursor.getColumnIndex(CallLog.Calls.DATE);
                    int numberIndex = managedCursor.getColumnIndex(CallLog.Calls.NUMBER);
                    int nameIndex = managedCursor.getColumnIndex(CallLog.Calls.CACHED_NAME);
                    int durationIndex = managedCursor.getColumnIndex(CallLog.Calls.DURATION);

                    // PHONE_ACCOUNT_ID is read from API 21 on. Before that every entry gets "-1",
                    // which matches no SIM.
                    if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {

                        subscriptionColumnIndex = managedCursor.getColumnIndex(CallLog.Calls.PHONE_ACCOUNT_ID);
                    }

                    String contactPhotoThumbUri = "";

                    while(managedCursor.moveToNext()){

                        id = managedCursor.getString(idIndex);
                        callType = managedCursor.getString(typeIndex);
                        callDate = managedCursor.getString(dateIndex);
                        name = managedCursor.getString(nameIndex);
                        number = managedCursor.getString(numberIndex);

                        // DATE holds epoch milliseconds as text. The Date is used only to turn
                        // them back into a millisecond string for the entry.
                        Date callDayTime = new Date(Long.valueOf(callDate));
                        duration = managedCursor.getString(durationIndex);

                        // Unknown call types are stored with an empty label
                        int typeCode = Integer.parseInt(callType);
                        callType = "";

                        switch (typeCode) {

                            case CallLog.Calls.INCOMING_TYPE: {
                                callType = getString(R.string.incoming);
                                break;
                            }
                            case CallLog.Calls.OUTGOING_TYPE: {
                                callType = getString(R.string.outgoing);
                                break;
                            }
                            case CallLog.Calls.MISSED_TYPE: {
                                callType = getString(R.string.missed);
                                break;
                            }
                            case CallLog.Calls.VOICEMAIL_TYPE: {
                                callType = getString(R.string.voicemail);
                                break;
                            }
                            case CallLog.Calls.REJECTED_TYPE: {
                                callType = getString(R.string.declined);
                                break;
                            }
                            case CallLog.Calls.BLOCKED_TYPE: {
                                callType = getString(R.string.blocked);
                                break;
                            }
                            case CallLog.Calls.ANSWERED_EXTERNALLY_TYPE: {
                                callType = getString(R.string.answered_externally);
                                break;
                            }
                            default:
                                break;
                        }

                        String subscriptionId;
                        if(subscriptionColumnIndex != -1){

                            // String.valueOf turns a null column value into the text "null", so
                            // endsWith below still has a string to test.
                            subscriptionId = String.valueOf(managedCursor.getString(subscriptionColumnIndex));
                        }else{

                            subscriptionId = "-1";
                        }

                        simName = "";
                        simSlot = 0;

                        // The account id is matched by its ending against each SIM's ICC ID. If
                        // several match, the last one wins, and with no match the name stays empty
                        // and the slot 0.
                        for(SimInfo sim : simList){

                            if(subscriptionId.endsWith(sim.getIccId())){

                                simName = sim.getDisplayName();
                                simSlot = sim.getSlot();
                            }
                        }

                        // A fresh random colour is drawn for each entry on every load, so letter
                        // icons can change colour between loads.
                        ColorGenerator generator = ColorGenerator.MATERIAL;
                        int color = generator.getRandomColor();
                        String dateKey = formatDate(Long.parseLong(callDate));

                        // Trims to the last ten characters the same way readContactsFromProvider
                        // did, so both sides compare the same form. For example the log number
                        // "+911234567890" becomes "1234567890" and finds a contact saved as
                        // "01234567890".
                        String tempNumber = String.valueOf(number);
                        if(tempNumber.length() > 10){
                            tempNumber = number.substring(number.length() - 10);
                        }

                        if(contactNumbers.contains(tempNumber)){

                            // For a match, the contact's name, id and photo replace the log's
                            // cached name. Without a match, the cached name from the log is kept
                            // and the id and photo are empty.
                            name = contactNames.get(contactNumbers.indexOf(tempNumber));
                            contactId = contactIds.get(contactNumbers.indexOf(tempNumber));
                            contactPhotoThumbUri = contactPhotos.get(contactNumbers.indexOf(tempNumber));
                        }else{
                            contactId = "";
                            contactPhotoThumbUri = "";
                        }

                        callLogEntries.add(new CallLogEntry(id, callType, duration,
                                String.valueOf(callDayTime.getTime()), simName, simSlot, name, number,
                                color, dateKey, contactId, contactPhotoThumbUri));
                    }
                }finally{

                    managedCursor.close();
                }
            }
        }
    }

    /**
     * Formats a 12-hour clock time with an English AM or PM marker, in the device's default time
     * zone.
     */
    private String formatTime(long timeVal){

        SimpleDateFormat format = new SimpleDateFormat("hh:mm a", Locale.ENGLISH);
        Calendar time = Calendar.getInstance();
        time.setTimeInMillis(timeVal);

        return format.format(time.getTime());
    }

    /**
     * Only the last typed character picks a key. Its letters are kept only if some contact name
     * contains them, and digits 0, 1, *, # give no letters. When earlier matches exist, they go
     * first, so buildCombinations extends each earlier match by one letter. For example, after "2"
     * matched ["A","B"], typing "6" yields [["A","B"],["M","N","O"]]. With no earlier matches and
     * more than one character typed it returns an empty list, so no letter search happens.
     */
    private ArrayList<List<String>> getLettersForDigit(String subString){

        ArrayList<List<String>> result = new ArrayList<>();
        String lastDigit = subString.length() > 0 ? subString.subSequence(subString.length() - 1,
                subString.length()).toString() : "";

        switch (lastDigit){

            case "2":{

                result.add(findMatchingLetters("ABC"));
                break;
            }

            case "3":{

                result.add(findMatchingLetters("DEF"));
                break;
            }

            case "4":{

                result.add(findMatchingLetters("GHI"));
                break;
            }

            case "5":{

                result.add(findMatchingLetters("JKL"));
                break;
            }

            case "6":{

                result.add(findMatchingLetters("MNO"));
                break;
            }

            case "7":{

                result.add(findMatchingLetters("PQRS"));
                break;
            }

            case "8":{

                result.add(findMatchingLetters("TUV"));
                break;
            }

            case "9":{

                result.add(findMatchingLetters("WXYZ"));
                break;
            }

            default:break;
        }

        // The watcher calls this before resetting matchedLetters, so here the field still holds
        // the previous text's matches.
        if(matchedLetters.size() > 0 && !subString.equals("")){

            result.add(0, matchedLetters);
            return result;
        }else{

            if(subString.length() > 1){

                return new ArrayList<>();
            }else{

                return result;
            }
        }
    }

    /**
     * Shows the contact results while any text is typed and the call log when the text is empty.
     */
    private void updateSearchState(){

        if(numberView.getText().toString().length() > 0){

            contactsList.setVisibility(View.VISIBLE);
            callLogList.setVisibility(View.GONE);
        }else{

            contactsList.setVisibility(View.GONE);
            callLogList.setVisibility(View.VISIBLE);
        }
    }

    private void slideInView(final View view){

        view.setVisibility(View.VISIBLE);
        // Slides up from its own height to its place over 400 ms. A view not yet laid out has
        // height 0 and appears without visible motion.
        TranslateAnimation show = new TranslateAnimation(0, 0, view.getHeight(), 0);
        show.setDuration(400);

        view.startAnimation(show);
    }

    /**
     * Keeps each given letter that appears, ignoring case, in at least one contact name, in the
     * order given and once each. The local list shadows the field of the same name, which stays
     * untouched. Cost is letters times contacts.
     */
    private List<String> findMatchingLetters(String letters){

        char[] charArray = letters.toCharArray();
        List<String> matchedLetters = new ArrayList<>();

        for (char c : charArray) {

            for (Contact contact : allContacts) {

                if(contact.getName().toLowerCase().contains(String.valueOf(c).toLowerCase())){

                    if(!matchedLetters.contains(String.valueOf(c))){

                        matchedLetters.add(String.valueOf(c));
                    }
                }
            }
        }

        return matchedLetters;
    }

    private void toggleKeypad(){

        setKeypadVisible(!keypadVisible);
    }

    private void slideOutView(final View view) {

        // Slides down by its own height over 400 ms. The layout is set GONE only when the
        // animation ends, so it stays visible while it moves.
        TranslateAnimation hide = new TranslateAnimation(0, 0, 0, view.getHeight());
        hide.setDuration(400);
        hide.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationRepeat(Animation animation) {


            }

            @Override
            public void onAnimationStart(Animation animation) {


            }

            @Override
            public void onAnimationEnd(Animation animation) {

                view.setVisibility(View.GONE);
            }
        });

        view.startAnimation(hide);
    }

    /**
     * setText fires the TextWatcher search before updateSearchState switches lists.
     */
    private void appendDigit(String number){

        final String newNumber = numberView.getText().toString().concat(number);
        numberView.setText(newNumber);
        updateSearchState();
    }

    private void playKeyFeedback(String DTMFTone){

        // Preferences are stored as the strings "true" or otherwise, with "true" as the default
        // when unset.
        if(ContactUtils.getPreference(getActivity(), "pref_keypad_tone",
                "true").equals("true")){

            try{
                // One generator serves every key press, on the music stream at full volume.
                // Failures are caught so typing still works without sound.
                if(toneGenerator == null){
                    toneGenerator = new ToneGenerator(AudioManager.STREAM_MUSIC, ToneGenerator.MAX_VOLUME);
                }
                // TONE_DTMF_1 is the starting value, so "1" and any key not listed below play it.
                // Each tone lasts 100 ms.
                int tone = ToneGenerator.TONE_DTMF_1;

                if(DTMFTone.equals("2")){
                    tone = ToneGenerator.TONE_DTMF_2;
                }

                if(DTMFTone.equals("3")){
                    tone = ToneGenerator.TONE_DTMF_3;
                }

                if(DTMFTone.equals("4")){
                    tone = ToneGenerator.TONE_DTMF_4;
                }

                if(DTMFTone.equals("5")){
                    tone = ToneGenerator.TONE_DTMF_5;
                }

                if(DTMFTone.equals("6")){
                    tone = ToneGenerator.TONE_DTMF_6;
                }

                if(DTMFTone.equals("7")){
                    tone = ToneGenerator.TONE_DTMF_7;
                }

                if(DTMFTone.equals("8")){
                    tone = ToneGenerator.TONE_DTMF_8;
                }

                if(DTMFTone.equals("9")){
                    tone = ToneGenerator.TONE_DTMF_9;
                }

                if(DTMFTone.equals("0")){
                    tone = ToneGenerator.TONE_DTMF_0;
                }

                if(DTMFTone.equals("*")){
                    tone = ToneGenerator.TONE_DTMF_S;
                }

                if(DTMFTone.equals("#")){
                    tone = ToneGenerator.TONE_DTMF_P;
                }

                toneGenerator.startTone(tone, 100);
            }catch (Exception e){

                e.printStackTrace();
            }
        }

        // Vibration has its own preference and runs whether or not the tone played, for 75 ms.
        if(ContactUtils.getPreference(getActivity(), "pref_keypad_vibration", "true").equals("true")){

            Vibrator vibrator = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
            if(vibrator != null){

                vibrator.vibrate(75);
            }
        }
    }

    /**
     * Highlights only the first occurrence of the first matchedLetters string found in the name,
     * matched without case. For example, with matchedLetters ["AN"] and name "Dana", "dana" has
     * "an" at index 1, so characters 1 to 3 become bold in appColor.
     */
    private SpannableStringBuilder highlightName(String name){

        for (String matchedLetter : matchedLetters) {
            if (name.toLowerCase().contains(matchedLetter.toLowerCase())) {
                int spanStart = name.toLowerCase().indexOf(matchedLetter.toLowerCase());
                int spanEnd = name.toLowerCase().indexOf(matchedLetter.toLowerCase()) +
                        matchedLetter.toLowerCase().length();

                SpannableStringBuilder highlightedName = new SpannableStringBuilder(name);
                if (spanStart >= 0 && spanEnd >= 0) {
                    highlightedName.setSpan(new android.text.style.StyleSpan(android.graphics.Typeface.BOLD),
                            spanStart, spanEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    highlightedName.setSpan(new ForegroundColorSpan(appColor),
                            spanStart, spanEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                return highlightedName;
            }
        }

        return new SpannableStringBuilder(name);
    }

    private SpannableStringBuilder highlightNumber(String number){

        // Highlights the first place the typed text appears in the number, using the same bold
        // style and appColor as names.
        if (number.contains(numberView.getText().toString())) {
            int spanStart = number.indexOf(numberView.getText().toString());
            int spanEnd = number.indexOf(numberView.getText().toString()) +
                    numberView.getText().toString().length();

            SpannableStringBuilder highlightedNumber = new SpannableStringBuilder(number);
            if (spanStart >= 0 && spanEnd >= 0) {
                highlightedNumber.setSpan(new android.text.style.StyleSpan(android.graphics.Typeface.BOLD),
                        spanStart, spanEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                highlightedNumber.setSpan(new ForegroundColorSpan(appColor),
                        spanStart, spanEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            return highlightedNumber;
        }

        return new SpannableStringBuilder(number);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        if(container == null){

            // With no container, no view is created and none of the fields below are set.
            return null;
        }else{

            View v = inflater.inflate(R.layout.fragment_dialer, container, false);
            // Starts each new view with no letter matches, so the first key press builds its
            // letters from scratch.
            matchedLetters = new ArrayList<>();

            // appColor comes from the saved preference and falls back to colorPrimary. It tints
            // the progress bar, buttons, action icons and highlights.
            appColor = ContactUtils.getPreference(getActivity(), "pref_selected_app_color", ContextCompat.getColor(getActivity(), R.color.colorPrimary));

            numberView = (TextView) v.findViewById(R.id.textViewNumber);
            noResultsView = (TextView) v.findViewById(R.id.textViewNoResults);

            contactsList = (ListView) v.findViewById(R.id.listView1);
            callLogList = (AnimatedExpandableListView) v.findViewById(R.id.expandableListView1);
            progressBar = (ProgressBar) v.findViewById(R.id.progressBar1);
            progressBar.getIndeterminateDrawable().setColorFilter(appColor, PorterDuff.Mode.SRC_IN);

            keypadContainer = v.findViewById(R.id.view1);
            dialpadLayout = (LinearLayout) v.findViewById(R.id.linearLayout1);

            ImageView backSpace = (ImageView) v.findViewById(R.id.imageViewBackSpace);
            backSpace.setColorFilter(ContextCompat.getColor(getActivity(), R.color.dialer_border_color));
            backSpace.setOnClickListener(this);
            LinearLayout lay01 = (LinearLayout) v.findViewById(R.id.lay01);
            LinearLayout lay02 = (LinearLayout) v.findViewById(R.id.lay02);
            LinearLayout lay03 = (LinearLayout) v.findViewById(R.id.lay03);
            LinearLayout lay04 = (LinearLayout) v.findViewById(R.id.lay04);
            LinearLayout lay05 = (LinearLayout) v.findViewById(R.id.lay05);
            LinearLayout lay06 = (LinearLayout) v.findViewById(R.id.lay06);
            LinearLayout lay07 = (LinearLayout) v.findViewById(R.id.lay07);
            LinearLayout lay08 = (LinearLayout) v.findViewById(R.id.lay08);
            LinearLayout lay09 = (LinearLayout) v.findViewById(R.id.lay09);
            LinearLayout lay10 = (LinearLayout) v.findViewById(R.id.lay10);
            LinearLayout lay11 = (LinearLayout) v.findViewById(R.id.lay11);
            LinearLayout lay12 = (LinearLayout) v.findViewById(R.id.lay12);
            lay01.setOnClickListener(this);
            lay02.setOnClickListener(this);
            lay03.setOnClickListener(this);
            lay04.setOnClickListener(this);
            lay05.setOnClickListener(this);
            lay06.setOnClickListener(this);
            lay07.setOnClickListener(this);
            lay08.setOnClickListener(this);
            lay09.setOnClickListener(this);
            lay10.setOnClickListener(this);
            lay11.setOnClickListener(this);
            lay12.setOnClickListener(this);

            TextView numberButton01, numberButton02, numberButton03;
            TextView numberButton04, numberButton05, numberButton06;
            TextView numberButton07, numberButton08, numberButton09;
            TextView numberButton10, numberButton11, numberButton12;

            numberButton01 = (TextView) v.findViewById(R.id.textViewButton01);
            numberButton02 = (TextView) v.findViewById(R.id.textViewButton02);
            numberButton03 = (TextView) v.findViewById(R.id.textViewButton03);
            numberButton04 = (TextView) v.findViewById(R.id.textViewButton04);
            numberButton05 = (TextView) v.findViewById(R.id.textViewButton05);
            numberButton06 = (TextView) v.findViewById(R.id.textViewButton06);
            numberButton07 = (TextView) v.findViewById(R.id.textViewButton07);
            numberButton08 = (TextView) v.findViewById(R.id.textViewButton08);
            numberButton09 = (TextView) v.findViewById(R.id.textViewButton09);
            numberButton10 = (TextView) v.findViewById(R.id.textViewButton10);
            numberButton11 = (TextView) v.findViewById(R.id.textViewButton11);
            numberButton12 = (TextView) v.findViewById(R.id.textViewButton12);

            TextView numberButton01Sub, numberButton02Sub, numberButton03Sub;
            TextView numberButton04Sub, numberButton05Sub, numberButton06Sub;
            TextView numberButton07Sub, numberButton08Sub, numberButton09Sub;
            TextView numberButton10Sub, numberButton11Sub, numberButton12Sub;

            numberButton01Sub = (TextView) v.findViewById(R.id.textViewButton01Sub);
            numberButton02Sub = (TextView) v.findViewById(R.id.textViewButton02Sub);
            numberButton03Sub = (TextView) v.findViewById(R.id.textViewButton03Sub);
            numberButton04Sub = (TextView) v.findViewById(R.id.textViewButton04Sub);
            numberButton05Sub = (TextView) v.findViewById(R.id.textViewButton05Sub);
            numberButton06Sub = (TextView) v.findViewById(R.id.textViewButton06Sub);
            numberButton07Sub = (TextView) v.findViewById(R.id.textViewButton07Sub);
            numberButton08Sub = (TextView) v.findViewById(R.id.textViewButton08Sub);
            numberButton09Sub = (TextView) v.findViewById(R.id.textViewButton09Sub);
            numberButton10Sub = (TextView) v.findViewById(R.id.textViewButton10Sub);
            numberButton11Sub = (TextView) v.findViewById(R.id.textViewButton11Sub);
            numberButton12Sub = (TextView) v.findViewById(R.id.textViewButton12Sub);

            Typeface typefaceLight = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Roboto-Light.ttf");

            numberButton01.setTypeface(typefaceLight);
            numberButton02.setTypeface(typefaceLight);
            numberButton03.setTypeface(typefaceLight);
            numberButton04.setTypeface(typefaceLight);
            numberButton05.setTypeface(typefaceLight);
            numberButton06.setTypeface(typefaceLight);
            numberButton07.setTypeface(typefaceLight);
            numberButton08.setTypeface(typefaceLight);
            numberButton09.setTypeface(typefaceLight);
            numberButton10.setTypeface(typefaceLight);
            numberButton11.setTypeface(typefaceLight);
            numberButton12.setTypeface(typefaceLight);
            numberButton01Sub.setTypeface(typefaceLight);

            numberButton02Sub.setTypeface(typefaceLight);
            numberButton03Sub.setTypeface(typefaceLight);
            numberButton04Sub.setTypeface(typefaceLight);
            numberButton05Sub.setTypeface(typefaceLight);
            numberButton06Sub.setTypeface(typefaceLight);
            numberButton07Sub.setTypeface(typefaceLight);
            numberButton08Sub.setTypeface(typefaceLight);
            numberButton09Sub.setTypeface(typefaceLight);
            numberButton10Sub.setTypeface(typefaceLight);
            numberButton11Sub.setTypeface(typefaceLight);
            numberButton12Sub.setTypeface(typefaceLight);

            Typeface typefaceRegular = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Roboto-Regular.ttf");
            numberView.setTypeface(typefaceRegular);

            // A long press on the 0 key appends "+" without tone or vibration. Returning true
            // consumes the press, so the plain click does not also add "0".
            lay10.setOnLongClickListener(new View.OnLongClickListener() {

                @Override
                public boolean onLongClick(View arg0) {

                    appendDigit("+");
                    return true;
                }
            });

            // A long press on backspace clears all the text and switches back to the call log.
            backSpace.setOnLongClickListener(new View.OnLongClickListener() {

                @Override
                public boolean onLongClick(View arg0) {

                    numberView.setText("");
                    updateSearchState();
                    return true;
                }
            });

            numberView.addTextChangedListener(new TextWatcher() {

                @Override
                public void afterTextChanged(Editable arg0) {


                }

                @Override
                public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {


                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                    // Searches a copy of allContacts, so the loop reads a fixed list even if
                    // ContactsLoadTask assigns a new one meanwhile.
                    String subString = s.toString();
                    ArrayList<Contact> numberTemp = new ArrayList<>(allContacts);
                    List<String> letters;
                    ArrayList<List<String>> items  = null;
                    // Letter candidates come from the cache when this text was seen before.
                    // Otherwise they are built from the last key and the previous matches.
                    if(letterCache.get(s.toString()) == null){

                        items = getLettersForDigit(subString);
                        letters = buildCombinations(items, new ArrayList<String>(), 0, "");
                    }else{

                        letters = letterCache.get(s.toString());
                    }

                    displayedContacts = new ArrayList<>();
                    matchedLetters = new ArrayList<>();

                    if(!subString.equals("")){

                        for(int i = 0; i < numberTemp.size(); i++){

                            // A plain substring test on the stored number, so typing "123" finds
                            // "+91123…" as well as "0123…".
                            if(numberTemp.get(i).getNumber().contains(subString)){

                                displayedContacts.add(numberTemp.get(i));
                            }

                            for(String letter : letters){

                                // A letter string counts only when its length equals the typed
                                // length, so it covers every typed key. For example, with "26"
                                // typed only two-letter strings such as "AN" can match "Dana".
                                // Combinations that start from a cached or partial earlier match
                                // and come out shorter are skipped.
                                if(numberTemp.get(i).getName().toLowerCase().contains(letter.toLowerCase()) &&
                                        !letter.equals("") && letter.length() == subString.length()){

                                    // Skips a contact that was already added by the number check
                                    // or by another letter string. Both checks add the same
                                    // objects from numberTemp.
                                    if(!displayedContacts.contains(numberTemp.get(i))){

                                        displayedContacts.add(numberTemp.get(i));
                                    }

                                    if(!matchedLetters.contains(letter)){

                                        matchedLetters.add(letter);
                                    }
                                }
                            }
                        }

                        // Stored only for non-empty text and never overwritten. The cache is
                        // cleared when contacts load, so an entry reflects the contacts that were
                        // loaded when that text was first typed.
                        if((!s.toString().equals("")) && (letterCache.get(s.toString()) == null)){
                            letterCache.put(s.toString(), matchedLetters);//add to cache
                        }
                    }

                    // The three action rows are added after the matches for every text change,
                    // including empty text. Their number field is not used, because their clicks
                    // read numberView instead.
                    int color = ColorGenerator.MATERIAL.getRandomColor();
                    Contact createContactRow = new Contact("-1", getString(R.string.create_new_contact), "0000000000", color,
                            "");
                    Contact addToContactRow = new Contact("-2", getString(R.string.add_to_a_contact), "0000000000", color,
                            "");
                    Contact sendSmsRow = new Contact("-3", getString(R.string.send_sms), "0000000000", color,
                            "");

                    displayedContacts.add(createContactRow);
                    displayedContacts.add(addToContactRow);
                    displayedContacts.add(sendSmsRow);

                    contactsAdapter.notifyDataSetChanged();
                }
            });

            contactsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {

                    // Action rows are told apart from contacts by their id.
                    switch(displayedContacts.get(position).getId()){

                        // This row opens the new-contact dialog with the typed number.
                        case "-1":{

                            ContactUtils.addContact(DialerFragment.this.getActivity(), numberView.getText().toString());
                            break;
                        }
                        case "-2":{

                            // INSERT_OR_EDIT lets the user pick an existing contact or make a new
                            // one, with the typed number filled in as a custom-type phone.
                            Intent addNumber = new Intent(Intent.ACTION_INSERT_OR_EDIT);
                            addNumber.setType(ContactsContract.Contacts.CONTENT_ITEM_TYPE);
                            addNumber.putExtra(ContactsContract.Intents.Insert.PHONE,
                                    numberView.getText().toString());
                            addNumber.putExtra(ContactsContract.Intents.Insert.PHONE_TYPE,
                                    ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM);
                            startActivity(addNumber);
                            break;
                        }
                        case "-3":{

                            selectedNumber = numberView.getText().toString();
                            sendSms();
                            break;
                        }
                        default: {

                            // Picking a contact puts its number in the dial field, which re-runs
                            // the search, and brings the keypad back if it was hidden.
                            selectedNumber = displayedContacts.get(position).getNumber();
                            numberView.setText(selectedNumber);
                            if(!keypadVisible){

                                setKeypadVisible(true);
                            }
                        }
                    }
                }
            });

            contactsList.setOnScrollListener(new AbsListView.OnScrollListener() {

                @Override
                public void onScroll(AbsListView arg0, int arg1, int arg2, int arg3) {


                }

                @Override
                public void onScrollStateChanged(AbsListView arg0, int arg1) {

                    // Any scroll state change hides the keypad so the list gets the screen.
                    if(keypadVisible){

                        setKeypadVisible(false);
                    }
                }
            });

            callLogList.setOnScrollListener(new AbsListView.OnScrollListener() {

                @Override
                public void onScroll(AbsListView arg0, int arg1, int arg2, int arg3) {


                }

                @Override
                public void onScrollStateChanged(AbsListView arg0, int arg1) {

                    if(keypadVisible){

                        setKeypadVisible(false);
                    }
                }
            });

            callLogList.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {

                @Override
                public void onGroupExpand(int groupPosition) {

                    // Collapses the group that was open before, so at most one call log group
                    // stays expanded.
                    if ((expandedGroup != -1) && groupPosition != expandedGroup) {

                        callLogList.collapseGroup(expandedGroup);
                    }

                    expandedGroup = groupPosition;
                }
            });

            callLogList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {

                @Override
                public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {

                    // Returning true stops the list's own expand handling, so the animated
                    // versions are the ones used.
                    if(callLogList.isGroupExpanded(groupPosition)){

                        callLogList.collapseGroupWithAnimation(groupPosition);
                    }else{

                        callLogList.expandGroupWithAnimation(groupPosition);
                    }

                    return true;
                }
            });

            FloatingActionButton callButton = (FloatingActionButton) v.findViewById(R.id.fabCall);
            callButton.setOnClickListener(this);
            callButton.setColorFilter(ContextCompat.getColor(
                    DialerFragment.this.getActivity(), R.color.colorWhite));

            ImageView keyboard = (ImageView) v.findViewById(R.id.fabKeypad);
            keyboard.setColorFilter(ContextCompat.getColor(getActivity(), R.color.dialer_border_color));
            LinearLayout keyboardButton = (LinearLayout) v.findViewById(R.id.btnKeyboard);
            keyboardButton.setOnClickListener(this);

            keypadShowButton = (FloatingActionButton) v.findViewById(R.id.fabKeypadShow);
            keypadShowButton.setOnClickListener(this);
            // Hidden at first because the keypad starts visible.
            keypadShowButton.setVisibility(View.GONE);

            callButton.setBackgroundTintList(ColorStateList.valueOf(appColor));
            keypadShowButton.setBackgroundTintList(ColorStateList.valueOf(appColor));

            // Called last because the load tasks touch the progress bar, the lists and numberView
            // found above.
            loadContacts();

            return v;
        }
    }

    @Override
    public void onDestroyView() {

        super.onDestroyView();
        // The generator is released with the view and set to null, so the next key press on a new
        // view makes a new one.
        if(toneGenerator != null){

            toneGenerator.release();
            toneGenerator = null;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1 and 3 continue the load chain or finish the activity when denied. Code 4 places
        // the pending call or only shows a toast.
        switch (requestCode) {

            case 1: {

                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    Log.d("READ_CONTACT", "PERMISSION_GRANTED");
                    new ContactsLoadTask().execute();
                } else {

                    Toast.makeText(DialerFragment.this.getActivity(), getString(R.string.app_name) + " needs READ_CONTACTS permission to read Contacts",
                            Toast.LENGTH_LONG).show();

                    DialerFragment.this.getActivity().finish();
                }

                break;
            }

            case 3: {

                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    Log.d("READ_CONTACT", "PERMISSION_GRANTED");
                    new CallLogLoadTask().execute();
                } else {

                    Toast.makeText(DialerFragment.this.getActivity(), getString(R.string.app_name) + " needs READ_CALL_LOG permission to read Call Log",
                            Toast.LENGTH_LONG).show();

                    DialerFragment.this.getActivity().finish();
                }

                break;
            }

            case 4: {

                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    Intent callIntent = new Intent(Intent.ACTION_CALL);
                    callIntent.setData(Uri.fromParts("tel", selectedNumber, null));

                    // The permission is checked again before startActivity, so ACTION_CALL is
                    // started only while CALL_PHONE is granted.
                    if (ActivityCompat.checkSelfPermission(DialerFragment.this.getActivity(),
                            Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {

                        startActivity(callIntent);
                    }
                } else {

                    Toast.makeText(DialerFragment.this.getActivity(), getString(R.string.app_name) + " needs CALL_PHONE permission to make call from app",
                            Toast.LENGTH_LONG).show();
                }

                break;
            }

            default:break;
        }
    }

    @Override
    public void onClick(View view) {

        switch (view.getId()) {

            case R.id.btnKeyboard:
            case R.id.fabKeypadShow: {

                toggleKeypad();
                break;
            }

            case R.id.fabCall:
            case R.id.imageViewCall: {

                // The call button dials the typed text, not selectedNumber from an earlier contact
                // or log action.
                callTypedNumber();
                break;
            }

            case R.id.lay01: {

                // Each key first appends its character, which runs the search, and then plays its
                // feedback.
                appendDigit("1");
                playKeyFeedback("1");
                break;
            }

            case R.id.lay02: {

                appendDigit("2");
                playKeyFeedback("2");
                break;
            }

            case R.id.lay03: {

                appendDigit("3");
                playKeyFeedback("3");
                break;
            }

            case R.id.lay04: {

                appendDigit("4");
                playKeyFeedback("4");
                break;
            }

            case R.id.lay05: {

                appendDigit("5");
                playKeyFeedback("5");
                break;
            }

            case R.id.lay06: {

                appendDigit("6");
                playKeyFeedback("6");
                break;
            }

            case R.id.lay07: {

                appendDigit("7");
                playKeyFeedback("7");
                break;
            }

            case R.id.lay08: {

                appendDigit("8");
                playKeyFeedback("8");
                break;
            }

            case R.id.lay09: {

                appendDigit("9");
                playKeyFeedback("9");
                break;
            }

            case R.id.lay10: {

                appendDigit("0");
                playKeyFeedback("0");
                break;
            }

            case R.id.lay11: {

                appendDigit("*");
                playKeyFeedback("*");
                break;
            }

            case R.id.lay12: {

                appendDigit("#");
                playKeyFeedback("#");
                break;
            }

            case R.id.imageViewBackSpace: {

                String newNumber = numberView.getText().toString();
                if(newNumber.length() > 0){

                    // Removes one character from the end. Empty text stays empty and is set again,
                    // which still re-runs the search.
                    newNumber = newNumber.substring(0, newNumber.length() - 1);
                }

                numberView.setText(newNumber);

                updateSearchState();

                break;
            }

            default:break;
        }
    }

    /**
     * Loads contacts off the UI thread. onPostExecute publishes them and then chains to the call
     * log load.
     */
    private class ContactsLoadTask extends AsyncTask<String, Void, String> {

        // Filled off the UI thread, and handed to allContacts and displayedContacts in
        // onPostExecute, so a key pressed meanwhile never reads a list that is being filled.
        ArrayList<Contact> loadedContacts = new ArrayList<>(), loadedDisplayed = new ArrayList<>();

        @Override
        protected void onPreExecute() {

            // The progress bar shows for the contact load and again for the call log load that
            // follows.
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... params) {

            readContactsFromProvider(loadedContacts, loadedDisplayed);
            return "Done";
        }

        @Override
        protected void onPostExecute(String result) {

            allContacts = loadedContacts;
            displayedContacts = loadedDisplayed;
            // Letter matches cached while other contacts were loaded no longer hold.
            letterCache.clear();

            contactsList.setAdapter(contactsAdapter);
            // Puts the last selected number back, which triggers a search now that allContacts is
            // filled.
            numberView.setText(selectedNumber);
            progressBar.setVisibility(View.GONE);

            // The call log's name, id and photo lookups need the contact lists filled above.
            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_CALL_LOG)
                    == PackageManager.PERMISSION_GRANTED) {
                new CallLogLoadTask().execute();
            } else {
                requestPermissions(new String[]{Manifest.permission.READ_CALL_LOG}, 3);
            }
        }
    }

    /**
     * Loads the call log off the UI thread after the contacts are in place. The adapter is
     * attached only when loading is done.
     */
    private class CallLogLoadTask extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {

            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... params) {

            loadCallLog();
            return "Done";
        }

        @Override
        protected void onPostExecute(String result) {

            progressBar.setVisibility(View.GONE);
            callLogList.setAdapter(callLogAdapter);
            // The no-results text shows when the log is empty, including when READ_CALL_LOG was
            // missing and nothing was read.
            noResultsView.setVisibility(callLogEntries.size() == 0 ? View.VISIBLE : View.GONE);
        }
    }
}
