package com.elnebex.android.client.backup.contacts.data;

/**
 * An email address of a contact, with its Email type and the label of a custom type.
 */
public class EmailData {

    private String address;
    private int type;
    private String label;

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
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
