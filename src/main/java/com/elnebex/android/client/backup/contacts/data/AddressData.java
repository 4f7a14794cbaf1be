package com.elnebex.android.client.backup.contacts.data;

/**
 * A postal address of a contact: the formatted address and its StructuredPostal type.
 */
public class AddressData {

    private String address;
    private int type;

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
}
