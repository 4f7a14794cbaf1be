package com.elnebex.android.client.backup.contacts.data;

/**
 * A phone number of a contact, with its Phone type and the label of a custom type.
 */
public class PhoneNumber {

    private String phoneNumber;
    private int type;
    private String label;

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }
}
