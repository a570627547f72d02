/*
 * Declares batch insert and update of PhoneContact items and a single lookup by key string.
 */
package app.contact.dao;

import app.contact.entity.PhoneContact;

public interface KeySuggestionWriter {
    void insert(PhoneContact... items);

    void update(PhoneContact... items);

    PhoneContact getByAddressBookId(String key);
}
