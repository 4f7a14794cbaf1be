/*
 * Reads a raw contact's postal addresses, phone numbers and emails from the Android Contacts
 * provider, and writes a Contact as a new raw contact in a single batch. Each reader queries rows
 * by RAW_CONTACT_ID and maps each row to a data object. A reader logs and swallows any exception
 * and returns whatever rows it read, possibly none. writeContact picks an account, then
 * insertContact builds the batch. The raw contact insert comes first; every later data row points
 * back to that operation to get its raw contact id.
 */
package com.elnebex.android.client.backup.contacts;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.database.Cursor;
import android.provider.ContactsContract;

import com.elnebex.android.client.MyApplicationAbstract;
import com.elnebex.android.client.backup.contacts.data.AddressData;
import com.elnebex.android.client.backup.contacts.data.Contact;
import com.elnebex.android.client.backup.contacts.data.EmailData;
import com.elnebex.android.client.backup.contacts.data.PhoneNumber;
import com.elnebex.android.client.logging.JottaLog;
import com.elnebex.android.client.utility.validators.EmailValidator;

import java.util.ArrayList;
import java.util.List;

public class ContactsReaderWriter {
    public static List<AddressData> getAddressesForContact(int contactId) {
        List<AddressData> addresses = new ArrayList<>();
        Cursor cur = null;
        String[] p = { ContactsContract.CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS , ContactsContract.CommonDataKinds.StructuredPostal.TYPE  };
        // The id becomes a string selection argument; the second argument limits Data rows to the
        // postal-address MIME type, because Data.CONTENT_URI holds every kind of row.
        String[] whereParameters = new String[]{ contactId+"", ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE };
        try {
            cur = MyApplicationAbstract.getAppContext().getContentResolver().query(
                    ContactsContract.Data.CONTENT_URI,
                    p,
                    ContactsContract.Data.RAW_CONTACT_ID + " = ? AND "+ContactsContract.Data.MIMETYPE+" = ?",
                    whereParameters, null);

            // A null cursor simply yields an empty list.
            if (cur != null) {
                while (cur.moveToNext())
                {
                    AddressData ad = new AddressData();

                    // Columns are read by position, so indices follow the projection order: 0 is
                    // the formatted address, 1 is the type.
                    ad.setAddress(cur.getString(0));
                    ad.setType(cur.getInt(1));

                    addresses.add(ad);
                }
            }
        } catch (Exception e)
        {
            JottaLog.ex(e);
        } finally
        {
            if (cur != null)
                cur.close();
        }

        return addresses;
    }

    public static List<PhoneNumber> getPhoneNumbersForContact(int contactId) {
        List<PhoneNumber> phoneNumbers = new ArrayList<>();
        Cursor phones = null;
        try {
            String[] projection = new String[] {ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.LABEL};
            // Phone.CONTENT_URI already holds only phone rows, so no MIME type filter is needed
            // here.
            String selection = ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID + " = ?";
            String[] selectionArgs = new String[]{contactId+""};

            phones = MyApplicationAbstract.getAppContext().getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, projection, selection, selectionArgs, null);
            if (phones.moveToFirst()) {
                do{
                    PhoneNumber phoneNumber = new PhoneNumber();
                    // Index 0 is the number, 1 the type and 2 the label, matching the projection
                    // order.
                    phoneNumber.setPhoneNumber(phones.getString(0));
                    phoneNumber.setType(phones.getInt(1));
                    phoneNumber.setLabel(phones.getString(2));
                    phoneNumbers.add(phoneNumber);
                }while (phones.moveToNext());
            }
        } catch (Exception e){
            JottaLog.ex(e);
        } finally {
            if (phones != null) {
                phones.close();
            }
        }

        return phoneNumbers;
    }

    public static List<EmailData> getEmailsForContact(int contactId){
        List<EmailData> emails = new ArrayList<>();

        Cursor cur = null;
        String[] p = { ContactsContract.CommonDataKinds.Email.DATA, ContactsContract.CommonDataKinds.Email.TYPE, ContactsContract.CommonDataKinds.Email.LABEL };
        String[] whereParameters = new String[]{ contactId+"" };

        try {
            // Email.CONTENT_URI holds only email rows; indices 0, 1 and 2 below are address, type
            // and label.
            cur = MyApplicationAbstract.getAppContext().getContentResolver().query(
                    ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                    p,
                    ContactsContract.CommonDataKinds.Email.RAW_CONTACT_ID + " = ?", whereParameters, null);

            if (cur != null && cur.moveToFirst()) {
                do{
                    EmailData email = new EmailData();

                    email.setAddress(cur.getString(0));
                    email.setType(cur.getInt(1));
                    email.setLabel(cur.getString(2));

                    emails.add(email);
                }while (cur.moveToNext());
            }
        } catch (Exception e)
        {
            JottaLog.ex(e);
        } finally
        {
            if (cur != null)
                cur.close();
        }

        return emails;
    }

    public static void writeContact(Contact contact)
    {
        // The account may be null; insertContact then writes a raw contact with no account.
        insertContact(contact, getAccountForContact(contact));
    }


    /**
     * Writes an aggregation exception of type TYPE_KEEP_TOGETHER for the two raw contact ids,
     * which asks the provider to show them as one contact. Failures are logged and ignored.
     */
    private static void CombineRawContacts(String ID_main,String ID_other){
        ArrayList<ContentProviderOperation> ops0 = new ArrayList<ContentProviderOperation>();

        ops0.add(ContentProviderOperation.newUpdate(ContactsContract.AggregationExceptions.CONTENT_URI)
                .withValue(ContactsContract.AggregationExceptions.TYPE,ContactsContract.AggregationExceptions.TYPE_KEEP_TOGETHER)
                .withValue(ContactsContract.AggregationExceptions.RAW_CONTACT_ID1, ID_main)
                .withValue(ContactsContract.AggregationExceptions.RAW_CONTACT_ID2, ID_other)
                .build());

        try{
            MyApplicationAbstract.getAppContext().getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops0);
        }catch(Exception e){
            JottaLog.ex(e);
        }
    }

    private static Account getAccountForContact(Contact contact) {

        String acctType = contact.getAccountType();
        String acctName = contact.getAccountName();

        AccountManager am = AccountManager.get(MyApplicationAbstract.getAppContext());
        //If account has previously been written into, we choose that account, else any google account, or if no account exists lets just blank the account/accountName data
        Account acc = null;
        // Both the stored type and the stored name must match. For example, if no account has the
        // stored name among accounts of the stored type, the code falls through to the Google
        // lookup below.
        Account[] usedAccounts = am.getAccountsByType(acctType);
        if (usedAccounts.length != 0) {
            for (Account account : usedAccounts) {
                if (account.name.equals(acctName)) {
                    return account;
                }
            }
        }
        // Takes the first Google account found; with none, null is returned.
        Account[] googleAccounts = am.getAccountsByType("com.google");
        if (googleAccounts.length != 0) {
            acc = googleAccounts[0];
        }

        return acc;
    }

    private static String getGroupForAccount(Account acc)
    {
        // "1" is returned unchanged when no visible group matches or when the query throws.
        String groupId = "1";
        String[] projection = new String[] {ContactsContract.Groups._ID};
        String selection = ContactsContract.Groups.GROUP_VISIBLE+" = ? AND "+ContactsContract.Groups.ACCOUNT_TYPE+" = ? AND "+ContactsContract.Groups.ACCOUNT_NAME + " = ? ";
        // "1" selects visible groups; type and name limit the match to this account's groups.
        String[] selectionArgs = new String[]{"1", acc.type, acc.name};

        Cursor cursor = null;
        try {
            cursor = MyApplicationAbstract.getAppContext().getContentResolver().query(ContactsContract.Groups.CONTENT_URI, projection, selection, selectionArgs , null);
            if (cursor.moveToFirst()) {
                groupId = cursor.getString(0);
            }
        } catch (Exception e){
            JottaLog.ex(e);
        } finally {
            if(cursor != null) {
                cursor.close();
            }
        }
        return groupId;
    }

    private static String insertContact(Contact contact, Account account)
    {
        // Stays null when the batch throws or when the first result carries no URI.
        String contactId = null;

        ArrayList<ContentProviderOperation> ops = new ArrayList<>();
        try {
            String accountName = null;
            String accountType = null;
            // With a null account, both account columns are written as null, and the group row is
            // skipped below.
            if(account != null) {
                accountName = account.name;
            }
            if(account != null) {
                accountType = account.type;
            }
            // Inserting the raw contact
            ops.add(ContentProviderOperation
                    .newInsert(ContactsContract.RawContacts.CONTENT_URI)
                    .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, accountType)
                    .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, accountName)
                    .build());

            //Add accountgroup operation only if toplevel account exist, if its just a local device account no group membership updates will occur.
            if(account != null) {
                // Must be added after the raw contact insert, because its back reference points at
                // operation index 0.
                addAccountGroupOperation(ops, account);
            }

            // Adding Structured Name
            ops.add(ContentProviderOperation
                    .newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID,0)
                    .withValue(ContactsContract.Data.MIMETYPE,
                            ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                    .withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, contact.getName())
                    .build());

            // Email, phone and address rows each back-reference operation 0, so the raw contact
            // insert has to remain first in the list.
            insertEmailValues(contact, ops);
            insertPhoneValues(contact, ops);
            insertAddressValues(contact, ops);

            //Apply batch
            ContentProviderResult[] result = MyApplicationAbstract.getAppContext().getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
            // result[0] belongs to the raw contact insert; for a URI ending in
            // ".../raw_contacts/42" the returned id is "42".
            if (result != null && result.length > 0 && result[0].uri != null) {
                contactId = result[0].uri.getLastPathSegment().trim(); // Raw contact ID
            }
        } catch (Exception e) {
            JottaLog.ex(e);
        }

        return contactId;
    }

    /**
     * Adds a group membership row that puts the new raw contact into the account's visible group,
     * or into group "1" when none is found.
     */
    private static void addAccountGroupOperation(ArrayList<ContentProviderOperation> ops, Account acc)
    {
        //Get correct group for whatever account
        String groupId = getGroupForAccount(acc);

        // add account group operation
        ops.add(ContentProviderOperation
                .newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID,0)
                .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE)
                .withValue(ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID, groupId)
                .build());
    }

    /**
     * Adds one postal row per address, with its formatted text and type. Errors are logged, and
     * any rows added earlier stay in the batch, which is still applied.
     */
    private static void insertAddressValues(Contact contact, ArrayList<ContentProviderOperation> ops)
    {
        try {
            if (contact.getAddresses().size() > 0) {
                List<AddressData> addresses = contact.getAddresses();
                for(AddressData ad : addresses){
                    ops.add(ContentProviderOperation
                            .newInsert(ContactsContract.Data.CONTENT_URI)
                            .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID,0)
                            .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE)
                            .withValue(ContactsContract.CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS, ad.getAddress())
                            .withValue(ContactsContract.CommonDataKinds.StructuredPostal.TYPE, ad.getType())
                            .build());
                }
            }
        } catch (Exception e) {
            JottaLog.ex(e);
        }
    }

    /**
     * One phone row per number, with number, type and label. Errors are logged and leave earlier
     * rows in place.
     */
    private static void insertPhoneValues(Contact contact, ArrayList<ContentProviderOperation> op_list)
    {
        try {
            if (contact.getNumbers().size() > 0) {
                List<PhoneNumber> phones = contact.getNumbers();
                for(PhoneNumber p : phones){
                    op_list.add( ContentProviderOperation
                            .newInsert(ContactsContract.Data.CONTENT_URI)
                            .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID,0)
                            .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                            .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, p.getPhoneNumber())
                            .withValue(ContactsContract.CommonDataKinds.Phone.TYPE, p.getType())
                            .withValue(ContactsContract.CommonDataKinds.Phone.LABEL, p.getLabel())
                            .build());
                }
            }
        } catch (Exception e) {
            JottaLog.ex(e);
        }
    }

    /**
     * One email row per address, with address, type and label. Errors are logged and leave
     * earlier rows in place.
     */
    private static void insertEmailValues(Contact contact, ArrayList<ContentProviderOperation> op_list)
    {
        try {
            if (contact.getEmails().size() > 0) {
                List<EmailData> emails = contact.getEmails();
                for (EmailData e : emails) {
                    op_list.add(ContentProviderOperation
                            .newInsert(ContactsContract.Data.CONTENT_URI)
                            .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID,0)
                            .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)
                            .withValue(ContactsContract.CommonDataKinds.Email.DATA, e.getAddress())
                            .withValue(ContactsContract.CommonDataKinds.Email.TYPE, e.getType())
                            .withValue(ContactsContract.CommonDataKinds.Email.LABEL, e.getLabel())
                            .build());
                }
            }
        } catch (Exception e) {
            JottaLog.ex(e);
        }
    }

    /**
     * Finds the raw contact id of the first Data row whose display name equals the contact's name,
     * or returns null when no row matches or the query fails.
     */
    private static String checkIfContactExists(Contact contact) {

        String contactId = null;

        String fullname = contact.getName();

        EmailValidator emv = new EmailValidator();
        if (emv.validate(fullname)) {
            String p = fullname.substring(0, fullname.indexOf("."));
            String n = fullname.substring(fullname.indexOf(".") + 1).replace(".",". ");
            fullname = p + " " + n;
        }

        String selection = ContactsContract.Data.DISPLAY_NAME + "=?";
        String[] selectionArgs = {fullname};
        String[] projection = new String[]{ContactsContract.Data.RAW_CONTACT_ID};

        Cursor cursor = null;
        try {
            cursor = MyApplicationAbstract.getAppContext().getContentResolver().query(ContactsContract.Data.CONTENT_URI, projection, selection, selectionArgs, null);

            if (cursor != null && cursor.moveToFirst()) {
                // The column is looked up by name, so the value read does not depend on its
                // position in the projection.
                contactId = cursor.getString(cursor.getColumnIndex(ContactsContract.Data.RAW_CONTACT_ID));
            }

        } catch (Exception e) {
            JottaLog.ex(e);
        } finally {
            if(cursor != null) {
                cursor.close();
            }
        }

        return contactId;
    }
}
