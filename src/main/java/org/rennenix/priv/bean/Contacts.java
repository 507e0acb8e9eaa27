package org.rennenix.priv.bean;

import java.io.Serializable;

/**
 * One entry of the contact-list dialog. The list shows toString(): the name, or the number when
 * there is no name.
 */
public class Contacts implements Serializable {

    public String name;
    public String number;

    public Contacts(String name, String number) {
        this.name = name;
        this.number = number;
    }

    @Override
    public String toString() {
        return (name == null || name.length() == 0) ? String.valueOf(number) : name;
    }
}
