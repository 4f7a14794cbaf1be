package com.elnebex.android.client.backup.contacts.data;

import java.util.List;

/**
 * One raw contact as it is backed up and restored: its name, the account it belonged to and its
 * addresses, numbers and emails.
 */
public class Contact {

    private String name;
    private String accountType;
    private String accountName;
    private List<AddressData> addresses;
    private List<PhoneNumber> numbers;
    private List<EmailData> emails;

    public Contact(String name, String accountType, String accountName, List<AddressData> addresses,
                   List<PhoneNumber> numbers, List<EmailData> emails) {
        this.name = name;
        this.accountType = accountType;
        this.accountName = accountName;
        this.addresses = addresses;
        this.numbers = numbers;
        this.emails = emails;
    }

    public String getName() {
        return name;
    }

    public String getAccountType() {
        return accountType;
    }

    public String getAccountName() {
        return accountName;
    }

    public List<AddressData> getAddresses() {
        return addresses;
    }

    public List<PhoneNumber> getNumbers() {
        return numbers;
    }

    public List<EmailData> getEmails() {
        return emails;
    }
}
