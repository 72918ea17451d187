/*
 * Shows the phone's address book as an alphabetically sectioned list, marks entries that belong to
 * registered users, and lets the user invite, add or open them. onCreate starts
 * PhoneContactsLoader on a worker thread, which may first bind the device number through
 * postContactsWithPhoneNumber, then fills the shared contacts field and signals the handler. The
 * handler runs buildContactList on the UI thread: it adds pinyin and section headers, installs a
 * fresh ContactListAdapter and starts a thread that fetches registered friends and matches them
 * back into the adapter. Search text narrows the adapter through filterContacts, and onStop saves
 * pinyin for the current list.
 */
package com.dordador.imagetalk;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dordador.imagetalk.model.Contact;
import com.dordador.imagetalk.view.AvatarView;
import com.dordador.imagetalk.view.ContactAvatarView;
import com.dordador.util.ActivityLauncher;
import com.dordador.util.ContactComparator;
import com.dordador.util.ContactSync;
import com.dordador.util.ContactSync.ContactEntry;
import com.dordador.util.ImageUtils;
import com.dordador.util.ImageLoader;
import com.dordador.util.NetUtils;
import com.dordador.util.NetUtils.NetworkException;
import com.dordador.util.PicLoader;
import com.dordador.util.PinyinUtils;
import com.dordador.util.PinyinUtils.PinyinEntry;
import com.dordador.util.SessionId;
import com.dordador.util.ToastUtils;
import com.dordador.util.UrlBuilder;
import com.dordador.util.UserPrefs;
import com.dordador.widget.AlphabetListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Worker threads hand their results to handler as message codes or posted runnables, and the
 * dialog, toast and list work happens there on the UI thread.
 */
public class ContactsActivity extends NetworkBaseActivity implements
        View.OnClickListener, AdapterView.OnItemClickListener
{
    /**
     * Message codes for handler; they are private and only compared in its switch, so only their
     * being distinct matters.
     */
    private static final int LOADING_PHONE_CONTACT = 1000;
    private static final int LAUNCHLISTVIEW = 3000;
    private static final int LOADING_PHONE_CONTACT_FAILED = 1;
    private static final int LOADING_OVER = 20;
    private static final int LOADING_OVER_FAILED = 30;
    private static final int LOADING_OVER_FAILED_2 = 2000;
    private static final int NO_FRIEND_SHOW_TIP = 4000;
    private static final int SHOW_DIALOG = 10;
    /**
     * Shared layout params that make the inflated content fill its parent in both directions.
     */
    private static final FrameLayout.LayoutParams contentLayoutParams = new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.FILL_PARENT,
            FrameLayout.LayoutParams.FILL_PARENT);

    private View contentView;
    EditText searchInput;
    AlphabetListView listView;
    ContactListAdapter adapter;
    private ProgressDialog progressDialog;
    String lastSearchText;
    /**
     * Default shared preferences and their editor, written only after a successful mobile binding
     * in postContactsWithPhoneNumber.
     */
    private SharedPreferences preferences3;
    private SharedPreferences.Editor preferencesEditor3;
    /**
     * Full list including inserted section header entries; PhoneContactsLoader replaces it on a
     * worker thread before posting LAUNCHLISTVIEW, and buildContactList sorts and extends it in
     * place.
     */
    List<ContactEntry> contacts = new ArrayList<ContactEntry>();
    /**
     * Registered users from the last mobile_friends response, cleared and refilled on the fetch
     * thread of each rebuild.
     */
    List<Contact> friends = new ArrayList<Contact>();
    private HashSet<String> friendPhones = new HashSet<String>();
    /**
     * Pinyin cache keyed by contact name, loaded in onCreate and consulted before computing
     * pinyin.
     */
    private HashMap<String, PinyinEntry> contactInfoMap = new HashMap<String, PinyinEntry>();
    /**
     * Section title to list index; buildContactList fills it, the alphabet index scrolls with it,
     * and onItemClick uses its keys to recognise header rows.
     */
    HashMap<String, Integer> sectionPositions = new HashMap<String, Integer>();
    /**
     * Scratch list reused by filterContacts to hold the rows to remove.
     */
    private List<ContactEntry> filteredContacts = new ArrayList<ContactEntry>();
    /**
     * First visible row captured before a rebuild so the new adapter can scroll back; -1 until the
     * first capture.
     */
    private int listScrollPosition = -1;
    /**
     * Set once any contact ends up with no pinyin; nothing here clears it, so from then on every
     * rebuild skips sorting and headers and disables the alphabet index.
     */
    private boolean hasUnnamedContact = false;
    /**
     * From the need_post_contacts intent extra; tells the loader to try binding the device number
     * before loading.
     */
    private boolean needPostContacts = false;

    /**
     * Created with the no-argument constructor during field initialisation, so it is bound to the
     * UI thread's looper and its messages and posted runnables run there.
     */
    Handler handler = new Handler()
    {
        ContactsActivity activity = ContactsActivity.this;

        @Override
        public final void handleMessage(Message message)
        {
            switch (message.what)
            {
                case LOADING_PHONE_CONTACT:
                    progressDialog.setMessage(getString(R.string.loading));
                    progressDialog.show();
                    break;

                // Loading failed, yet the list is still built from whatever contacts holds at that
                // moment.
                case LOADING_PHONE_CONTACT_FAILED:
                    progressDialog.dismiss();
                    ToastUtils.showShort(activity, getResources().getString(
                            R.string.network_connection_occured_error));
                    buildContactList();
                    break;

                // A failed friend fetch only shows a toast; the list stays as built.
                case LOADING_OVER_FAILED_2:
                    ToastUtils.showShort(activity, getResources().getString(
                            R.string.moblie_friends_get_failed));
                    break;

                case NO_FRIEND_SHOW_TIP:
                    ToastUtils.showShort(activity, getResources().getString(
                            R.string.frist_moblie_friends_prompt));
                    break;

                // Both loader outcomes end here, and after a cached list is shown the second
                // LAUNCHLISTVIEW rebuilds it from the fresh sync.
                case LAUNCHLISTVIEW:
                    progressDialog.dismiss();
                    buildContactList();
                    break;

                case SHOW_DIALOG:
                    progressDialog.setMessage(getString(R.string.sync_contacts_start));
                    progressDialog.show();
                    break;

                case LOADING_OVER_FAILED:
                    progressDialog.dismiss();
                    ToastUtils.showShort(activity,
                            getString(R.string.sync_failed));
                    break;

                // Binding succeeded: a new instance of this screen is opened and this one
                // finishes.
                case LOADING_OVER:
                    progressDialog.dismiss();
                    ToastUtils.showShort(activity,
                            getString(R.string.sync_succeed));
                    ActivityLauncher.openContacts(activity);
                    ContactsActivity.this.finish();
            }
        }
    };

    /**
     * Rebuilds the visible list in three passes: fill missing pinyin, sort and insert section
     * headers, then copy entries into a new list for a fresh adapter. Headers stay in contacts, so
     * a later call, such as one after a search deletion, finds their sortKey already in
     * sectionPositions and only updates the index instead of adding a duplicate. Each call also
     * starts a new friend-matching thread.
     */
    final void buildContactList()
    {
        for (int i = 0; i < contacts.size(); i++)
        {
            ContactEntry contact = contacts.get(i);
            // Only entries without pinyin are filled; header entries already carry their title as
            // pinyin.
            if ((contact != null) && (TextUtils.isEmpty(contact.pinyin)))
            {
                // A cached pinyin for the same name is preferred over computing it again.
                if ((contactInfoMap.get(contact.name) != null)
                        && (!TextUtils.isEmpty(contactInfoMap.get(contact.name).pinyin)))
                {
                    contact.pinyin = contactInfoMap.get(contact.name).pinyin;
                }
                else
                {
                    contact.pinyin = PinyinUtils.toPinyin(contact.name);
                }
                if (TextUtils.isEmpty(contact.pinyin))
                {
                    hasUnnamedContact = true;
                }
            }
        }
        // Holds the previous entry's initial, so a header goes in only where the initial changes.
        String tempGroup = "";
        if (!hasUnnamedContact)
        {
            Collections.sort(contacts, new ContactComparator());
            // Insert a section header entry before the first contact of each initial letter
            for (int i = 0; i < contacts.size(); i++)
            {
                ContactEntry contact = (ContactEntry) contacts.get(i);
                if ((contact == null) || (TextUtils.isEmpty(contact.pinyin)))
                {
                    continue;
                }

                // Example: sorted pinyin li, liu, wang give groups l, l, w, so a header is
                // inserted at index 0 and another just before wang.
                String group = contact.pinyin.substring(0, 1);
                String sortKey = contact.sortKey;
                // An entry whose sortKey is already a section key is a header from an earlier
                // call; only its position is refreshed.
                if (sectionPositions.containsKey(sortKey))
                {
                    sectionPositions.put(sortKey, i);
                }
                else if (!group.equals(tempGroup))
                {
                    if (PinyinUtils.isInitialLetter(group))
                    {
                        ContactEntry tmpContact = new ContactEntry(group, group, group);
                        sectionPositions.put(group, i);
                        // Inserting at i pushes the current contact to i + 1; the next loop step
                        // meets it again, but tempGroup now equals its group, so no second header
                        // is added.
                        contacts.add(i, tmpContact);
                    }
                    else
                    {
                        // All non-letter initials share one # section: its header is added the
                        // first time, and later changes to a non-letter group only move the #
                        // position to the current index.
                        if (!sectionPositions.containsKey("#"))
                        {

                            ContactEntry tmpContact = new ContactEntry("#", "#", "#");
                            contacts.add(i, tmpContact);
                        }
                        sectionPositions.put("#", i);
                    }

                }
                tempGroup = group;
            }
        } else
        {
            // With an entry lacking pinyin the list stays unsorted, has no headers, and the
            // alphabet index is turned off.
            listView.setAlphabetListDisable(true);
        }
        // A separate list is given to the adapter because ArrayAdapter removes rows from the list
        // it was given; filterContacts can then delete rows while contacts keeps every entry for
        // the next rebuild.
        List<ContactEntry> listEntries = new ArrayList<ContactEntry>();
        for (int i = 0; i < contacts.size(); i++)
        {
            ContactEntry contact = contacts.get(i);
            // Entries whose mobile is in friendPhones are flagged as selected before display.
            if (friendPhones.contains(contact.mobile))
            {
                contact.selected = true;
            }
            listEntries.add(contact);
        }
        if (listView != null)
        {
            // The scroll position is read from the old adapter before it is replaced, then
            // restored if it is past the top.
            this.listScrollPosition = this.listView.getFirstVisiblePosition();
        }
        adapter = new ContactListAdapter(this, listEntries);
        listView.setAdapter(adapter);
        if (this.listScrollPosition > 0)
        {
            listView.setSelection(this.listScrollPosition);
        }

        // This runs on a worker thread because NetUtils performs network I/O. Matching only writes
        // into existing entries, and it is posted back to the handler with the list refresh because
        // the adapter is changed and notified on the UI thread.
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    friends.clear();
                    String token = UserPrefs.getOauthToken(ContactsActivity.this);
                    // Asks for up to 1000 friends from offset 0 in a single request; no further
                    // pages are read.
                    UrlBuilder ub = new UrlBuilder().path("me").path(
                            "mobile_friends").param("start", "0").param(
                            "count", String.valueOf(1000));
                    JSONObject json = NetUtils.getJson(ContactsActivity.this,
                            ub.toString(), token);
                    if (json != null)
                    {
                        JSONArray dataArray = json.optJSONArray("data");
                        if (dataArray != null && dataArray.length() > 0)
                        {
                            int length = dataArray.length();
                            for (int i = 0; i < length; ++i)
                            {
                                JSONObject dataObject = dataArray
                                        .optJSONObject(i);
                                // Array items that fromJson8 cannot turn into a Contact are
                                // skipped.
                                Contact contact = Contact
                                        .fromJson8(dataObject);
                                if (contact != null)
                                    friends.add(contact);
                            }
                        }
                    }
                    final HashMap<String, Contact> friendMaps = new HashMap<String, Contact>();
                    if (friends != null)
                    {
                        for (int i = 0; i < friends.size(); i++)
                        {
                            // Friends are keyed by their hash so each local entry needs one md5
                            // lookup.
                            friendMaps.put(friends.get(i).hash, friends.get(i));
                        }
                        final String myMobile = UserPrefs
                                .getMobile(ContactsActivity.this);
                        if (adapter != null)
                        {
                            handler.post(new Runnable()
                            {
                                public void run()
                                {
                            // Match local contacts to registered users by the hash of name and number
                            for (int i = 0; i < adapter.getCount(); i++)
                            {
                                ContactEntry contact = adapter.getItem(i);
                                if (contact != null)
                                {
                                    // Example: name Ann with mobile 555 hashes md5 of Ann555; a
                                    // friend whose hash equals that becomes the entry's photo,
                                    // which drives the avatar and status shown in getView.
                                    String nameHash = ImageUtils
                                            .md5(contact.name + contact.mobile);
                                    if (friendMaps.containsKey(nameHash)
                                            || (!TextUtils
                                                    .isEmpty(contact.mobile) && contact.mobile
                                                    .contains(myMobile)))
                                    {
                                        // When only the own-number test matched, the map lookup
                                        // returns null, so such an entry's photo is set to null.
                                        contact.photo = friendMaps
                                                .get(nameHash);
                                    }
                                }
                            }
                                    adapter.notifyDataSetChanged();
                                }
                            });
                        }

                    }
                } catch (NetworkException e)
                {
                    // Network failure of the friend fetch only queues the toast message.
                    handler.sendEmptyMessage(LOADING_OVER_FAILED_2);
                    e.printStackTrace();
                }
            }
        }).start();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Read before the loader starts, since PhoneContactsLoader checks it first.
        needPostContacts = getIntent().getBooleanExtra(
                "need_post_contacts", false);
        picLoader = new PicLoader(this);
        imageLoader = new ImageLoader();
        // The pinyin cache is loaded here, before any list build reads it.
        contactInfoMap = PinyinUtils.loadPinyinMap(this);
        preferences3 = PreferenceManager.getDefaultSharedPreferences(this);
        preferencesEditor3 = preferences3.edit();
        contentView = getLayoutInflater().inflate(R.layout.contacts, null);
        addContentView(contentView, contentLayoutParams);
        listView = (AlphabetListView) contentView
                .findViewById(R.id.contacts_listview);
        searchInput = (EditText) contentView
                .findViewById(R.id.contacts_chooser_search_input);

        // One dialog is reused for loading and sync; the handler sets its message before each
        // show.
        progressDialog = new ProgressDialog(this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        listView.setOnItemClickListener(this);
        listView.setIndexChangedListenner(new AlphabetListView.IndexChangedListener()
        {
            @Override
            public void onIndexChanged(String sectionTitle)
            {
                // Jumps only to known sections whose index still lies inside the current list,
                // which can be shorter after filtering.
                if (sectionPositions.containsKey(sectionTitle)
                        && sectionPositions.get(sectionTitle) < listView
                                .getCount())
                {
                    listView.setSelectionFromTop((sectionPositions
                            .get(sectionTitle)), 0);
                }
            }
        });
        searchInput.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                    int count)
            {
                // Filtering only removes rows, so a shorter text needs a full rebuild first.
                // Example: going from Li to L rebuilds, then filters by L; going from L to Li
                // filters the current rows. Clearing the box rebuilds, and filterContacts then
                // returns early on empty text, leaving all rows shown.
                String text = searchInput.getText().toString();
                if (!TextUtils.isEmpty(lastSearchText)
                        && lastSearchText.length() > text.length())
                {
                    buildContactList();
                    filterContacts(text);
                }
                else
                {
                    filterContacts(text);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after)
            {
            }

            @Override
            public void afterTextChanged(Editable s)
            {
            }
        });
        // Loading starts last so the views and listeners exist before any handler message arrives.
        queryAndLoadFriends();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        // Saves pinyin on a new thread for the list object held at stop time; the runnable keeps
        // that object even if contacts is replaced later.
        new Thread(new ContactsUploader(contacts)).start();
    }

    final void filterContacts(String queryName)
    {
        // With no adapter or an empty query nothing is removed and lastSearchText is left as it
        // was.
        if ((this.adapter == null) || (TextUtils.isEmpty(queryName)))
        {
            return;
        }
        this.filteredContacts.clear();
        // Rows are collected first and removed afterwards, because removing while walking by index
        // would skip the row after each removal. Matching is a case-sensitive substring test on
        // name, and header rows use their title as name.
        for (int i = 0; i < this.adapter.getCount(); i++)
        {
            ContactEntry contact = this.adapter.getItem(i);
            if ((contact != null) && (!contact.name.contains(queryName)))
            {
                this.filteredContacts.add(contact);
            }
        }
        for (int i = 0; i < this.filteredContacts.size(); i++)
        {
            this.adapter.remove(this.filteredContacts.get(i));
        }
        // Remembered so onTextChanged can tell a deletion from further typing.
        lastSearchText = queryName;
        this.adapter.notifyDataSetChanged();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    public void queryAndLoadFriends()
    {
        // Runs off the UI thread because it reads telephony state, loads and syncs contacts and
        // may post to the network.
        new Thread(new PhoneContactsLoader()).start();
    }

    /**
     * Accepts an optional leading 0, then 13, 15 or 18 plus one digit, then exactly eight digits;
     * for example 13812345678 matches while 12812345678 does not.
     */
    public boolean isPhoneNumberValid(String phoneNumber)
    {
        boolean isValid = false;
        String expression = "^0{0,1}(13[0-9]|15[0-9]|18[0-9])[0-9]{8}$";
        CharSequence inputStr = phoneNumber;
        Pattern pattern = Pattern.compile(expression);
        Matcher matcher = pattern.matcher(inputStr);
        if (matcher.matches())
        {
            isValid = true;
        }
        return isValid;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position,
            long arg)
    {
        if (parent == this.listView)
        {
            ContactEntry item = this.adapter.getItem(position);
            // Null rows and header rows, whose name is a section key, ignore the tap.
            if ((item == null) || (this.sectionPositions.containsKey(item.name)))
            {
                return;
            }
            // Without a matched user the tap offers an SMS invite; with one it opens that user's
            // profile.
            if (null == item.photo)
            {
                if (!TextUtils.isEmpty(item.mobile))
                {
                    ImageUtils.sendSmsTo(item.mobile, this);
                }
                else
                {
                    Toast.makeText(
                            this,
                            this.getResources().getString(
                                    R.string.contacts_phone_error),
                            Toast.LENGTH_SHORT).show();
                }
            }
            else
            {
                ActivityLauncher.openUserProfile(this, item.photo);
            }
        }
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.local_simple_contact_list_item_invite:
                // The tag is the ContactEntry that getView attached to this button.
                ContactEntry entry = (ContactEntry) v.getTag();
                if (entry != null)
                {
                    if (entry.photo != null)
                    {
                        // Status 3 is the state getView shows with the add_friend button; a tap
                        // moves it to 4, shown as waiting_makesure, and saves the profile through
                        // ImageUtils. A matched user with any other status ignores the tap.
                        if (entry.photo.status == 3)
                        {
                            entry.photo.status = 4;
                            this.adapter.notifyDataSetChanged();
                            ImageUtils.saveUserProfileLocation(this, entry.photo);
                        }
                        return;
                    }
                    else if (!TextUtils.isEmpty(entry.mobile))
                    {
                        ImageUtils.sendSmsTo(entry.mobile, this);
                    }
                    else
                    {
                        Toast.makeText(
                                this,
                                this.getResources().getString(
                                        R.string.contacts_phone_error),
                                Toast.LENGTH_SHORT).show();
                    }
                }
            break;
        }
    }

    /**
     * Header rows, whose sortKey is one of indexTitles, and contact rows share the list;
     * getItemViewType reports them as 0 and 1 so ListView recycles each kind separately.
     */
    final class ContactListAdapter extends ArrayAdapter<ContactEntry>
    {
        /**
         * A sortKey found here marks a header row, so the sortKey given to header entries must
         * match one of these titles for them to render as headers.
         */
        private String[] indexTitles = { "A", "B", "C", "D", "E", "F", "G",
                "H", "I", "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S",
                "T", "U", "V", "W", "X", "Y", "Z", "#" };

        private HashSet<String> indexTitleSet = new HashSet<String>();
        /**
         * The same list passed to super; getItemViewType compares positions against its size.
         */
        private List<ContactEntry> items;

        public ContactListAdapter(Context context, List<ContactEntry> items)
        {
            super(context, 0, items);
            this.items = items;
            for (int i = 0; i < indexTitles.length; i++)
            {
                this.indexTitleSet.add(indexTitles[i]);
            }
        }

        @Override
        public final View getView(int position, View convertView, ViewGroup parent)
        {
            ContactEntry contactEntry = getItem(position);
            String sortKey = contactEntry.sortKey;
            if (indexTitleSet.contains(sortKey))
            {
                // A recycled view is reused only when the position's type matches; otherwise a
                // header layout is inflated.
                if ((convertView == null)
                        || (getItemViewType(position) != 0))
                {
                    convertView = LayoutInflater.from(getContext()).inflate(
                            R.layout.alphabet_index_title_item, null);
                }
                ((TextView) convertView.findViewById(R.id.alphahet_index_title))
                .setText(sortKey);
            }
            else
            {
                if ((convertView == null) || (getItemViewType(position) != 1))
                {
                    convertView = ContactsActivity.this
                            .getLayoutInflater().inflate(
                            R.layout.local_simple_contact_list_item, null);
                }
                if (contactEntry != null)
                {
                    TextView contactName = (TextView) convertView
                            .findViewById(R.id.local_simple_contact_list_item_name);
                    TextView contactPhone = (TextView) convertView
                            .findViewById(R.id.local_simple_contact_list_item_phone);
                    if (!TextUtils.isEmpty(contactEntry.mobile))
                    {
                        contactPhone.setText(contactEntry.mobile);
                    }
                    TextView contactInvite = (TextView) convertView
                            .findViewById(R.id.local_simple_contact_list_item_invite);
                    TextView contactStatus = (TextView) convertView
                            .findViewById(R.id.local_simple_contact_list_item_status_text);
                    ContactAvatarView contactAvatar = (ContactAvatarView) convertView
                            .findViewById(R.id.local_simple_contact_list_item_avatar);
                    AvatarView friendAvatar = (AvatarView) convertView
                            .findViewById(R.id.local_simple_contact_list_item_imagetalk_avatar);
                    // A matched user shows the remote avatar and the server-side name; visibility
                    // 0 and 8 are View.VISIBLE and View.GONE.
                    if (contactEntry.photo != null)
                    {
                        friendAvatar.setVisibility(0);
                        contactAvatar.setVisibility(8);
                        friendAvatar.setPicItem(picLoader, imageLoader,
                                contactEntry.photo);
                        contactName.setText(contactEntry.photo.name);
                        // Status 3 shows the green add_friend button, 4 shows the waiting_makesure
                        // text, and 2 shows the friendship_followed text.
                        if (contactEntry.photo.status == 3)
                        {
                            contactInvite
                                    .setBackgroundResource(R.drawable.btn_green_drawable);
                            contactInvite.setVisibility(0);
                            contactStatus.setVisibility(8);
                            contactInvite.setText(getResources().getString(
                                    R.string.add_friend));
                            contactInvite.setTextColor(getResources().getColor(
                                    R.color.text_color_hint));
                        }
                        else if (contactEntry.photo.status == 4)
                        {
                            contactInvite.setVisibility(8);
                            contactStatus.setVisibility(0);
                            contactStatus.setText(getResources().getString(
                                    R.string.waiting_makesure));
                        }
                        else if (contactEntry.photo.status == 2)
                        {
                            contactInvite.setVisibility(8);
                            contactStatus.setVisibility(0);
                            contactStatus.setText(getResources().getString(
                                    R.string.friendship_followed));
                        }
                    }
                    else
                    {
                        // An unmatched contact gets the grey send_invite button, its local name
                        // and the address-book avatar.
                        contactInvite
                                .setBackgroundResource(R.drawable.btn_grey_alpha_drawable);
                        contactInvite.setVisibility(0);
                        contactStatus.setVisibility(8);
                        contactInvite.setText(getResources().getString(
                                R.string.send_invite));
                        contactInvite.setTextColor(getResources().getColor(
                                R.color.text_color_hint));
                        if (!TextUtils.isEmpty(contactEntry.name))
                        {
                            contactName.setText(contactEntry.name);
                        }
                        friendAvatar.setVisibility(8);
                        contactAvatar.setVisibility(0);
                        if (!TextUtils.isEmpty(contactEntry.contactId))
                        {
                            // The address-book id is parsed to a long to build the SessionId that
                            // loads the local avatar.
                            long contactId = Long
                                    .parseLong(contactEntry.contactId);
                            contactAvatar.setPicItem(imageLoader,
                                    new SessionId(contactId));
                        }
                    }
                    // The tag lets onClick find which entry's button was pressed.
                    contactInvite.setTag(contactEntry);
                }
            }
            return convertView;
        }

        @Override
        public final int getViewTypeCount()
        {
            // Declares three types, while getItemViewType returns 0, 1 or -1.
            return 3;
        }

        @Override
        public final int getItemViewType(int position)
        {
            // A position equal to the item count, one past the last row, is answered with -1,
            // which is Adapter.IGNORE_ITEM_VIEW_TYPE, before getItem would be asked for it.
            if (position == this.items.size())
            {
                return -1;
            }
            ContactEntry item = getItem(position);
            String sortKey = item.sortKey;
            return this.indexTitleSet.contains(sortKey) ? 0 : 1;
        }
    }

    public final class PhoneContactsLoader implements Runnable
    {
        @Override
        public final void run()
        {
            try
            {
                TelephonyManager telephonyManager = ((TelephonyManager) getSystemService(
                        Context.TELEPHONY_SERVICE));
                String bindMobileNumber = telephonyManager
                        .getLine1Number();
                // Binding is tried only when the intent asked for it and getLine1Number looks like
                // a mobile number; if the post fails the activity finishes without loading. A
                // successful post also reaches the else branch, while the LOADING_OVER it queued
                // reopens the screen.
                if (needPostContacts
                        && ImageUtils.isMobileNumber(bindMobileNumber)
                        && !postContactsWithPhoneNumber(bindMobileNumber))
                {
                    finish();
                }
                else
                {
                    handler.sendEmptyMessage(LOADING_PHONE_CONTACT);
                    // Saved contacts are shown first, then saveContacts returns a fresh list and
                    // the list is rebuilt; each assignment precedes its message, so the handler
                    // reads the new list.
                    contacts = ContactSync.loadSavedContacts(ContactsActivity.this);
                    if (contacts != null && contacts.size() > 0)
                    {
                        handler.sendEmptyMessage(LAUNCHLISTVIEW);
                        contacts = ContactSync.saveContacts(ContactsActivity.this);
                        handler.sendEmptyMessage(LAUNCHLISTVIEW);
                    }
                    else
                    {
                        // With nothing saved, a tip is shown while the first sync runs.
                        handler.sendEmptyMessage(NO_FRIEND_SHOW_TIP);
                        contacts = ContactSync.saveContacts(ContactsActivity.this);
                        handler.sendEmptyMessage(LAUNCHLISTVIEW);
                    }
                }
            } catch (Exception e)
            {
                // Any exception from telephony or ContactSync ends in the failure message, which
                // still builds whatever contacts holds.
                if (handler != null)
                {
                    handler.sendEmptyMessage(LOADING_PHONE_CONTACT_FAILED);
                }
            }
        }
    }

    /**
     * Runs on its own thread and hands the list captured at construction to
     * PinyinUtils.savePinyinForContacts; a null list is skipped.
     */
    private final class ContactsUploader implements Runnable
    {
        private List<ContactEntry> contacts;

        public ContactsUploader(List<ContactEntry> contacts)
        {
            this.contacts = contacts;
        }

        @Override
        public final void run()
        {
            if (contacts != null)
            {
                PinyinUtils.savePinyinForContacts(contacts, ContactsActivity.this);
            }
        }
    }

    /**
     * Runs on the loader thread because it posts to the network. Returns true only when the server
     * replies with status bind_mobile_success; an empty token or number returns false without any
     * message, and every other failure queues one.
     */
    public boolean postContactsWithPhoneNumber(String phoneNumber)
    {
        String token = UserPrefs.getOauthToken(this);
        boolean success = false;
        if (TextUtils.isEmpty(token))
        {
            return false;
        }
        if (!TextUtils.isEmpty(phoneNumber))
        {
            try
            {
                // The dialog is shown through the handler because this runs off the UI thread.
                handler.sendEmptyMessage(SHOW_DIALOG);
                ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
                params.add(new BasicNameValuePair(
                        " mobile", phoneNumber));
                // If the encrypted contacts cannot be built, the sync_failed toast is queued and
                // nothing is posted.
                JSONObject contacts = ContactSync
                        .buildEncryptedContacts(ContactsActivity.this);
                if (contacts == null)
                {
                    handler.sendEmptyMessage(LOADING_OVER_FAILED);
                    return false;
                }
                params.add(new org.apache.http.message.BasicNameValuePair(
                        "contacts", contacts.toString()));
                UrlBuilder ub = new UrlBuilder().path("me").path(
                        "bind_mobile");
                JSONObject resultObject = NetUtils.postJson(
                        ContactsActivity.this, ub.toString(), token, params);
                if (resultObject != null)
                {
                    String status = resultObject.optString("status");
                    String mobileNumber = resultObject.optString("mobile");
                    // On success the number from the response is stored with the bind flag,
                    // committed synchronously on this worker thread, and contacts are synced
                    // again.
                    if ("bind_mobile_success".equals(status))
                    {
                        preferencesEditor3.putString("mobile", mobileNumber);
                        preferencesEditor3.putBoolean(
                                "mobile_bind_state", true);
                        preferencesEditor3.commit();
                        ContactSync
                                .saveContacts(ContactsActivity.this);
                        success = true;
                        handler.sendEmptyMessage(LOADING_OVER);
                    }
                    else
                    {
                        handler.sendEmptyMessage(LOADING_OVER_FAILED);
                    }
                }
                else
                {
                    handler.sendEmptyMessage(LOADING_OVER_FAILED);
                }
            } catch (NetworkException e)
            {
                // A network failure queues the loading-failed message, which dismisses the dialog
                // and builds the list; false is returned, so the loader then finishes the
                // activity.
                handler.sendEmptyMessage(LOADING_PHONE_CONTACT_FAILED);
            }
        }
        return success;
    }
}
