package app.contact.dao;

import app.contact.model.PhoneContact;

public interface KeySuggestionWriter {
    /**
     * Varargs, so one call can pass any number of items.
     */
    void insert(PhoneContact... items);

    void delete(PhoneContact... items);

    PhoneContact compileStatement(String key);
}
