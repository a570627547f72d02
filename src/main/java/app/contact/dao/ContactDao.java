/*
 * Declares the contact data operations callers use: batch insert and update, lookup by id or by
 * address book with phone number and email, search capped by a page size, delete, and status
 * change by id.
 */
package app.contact.dao;

import app.contact.model.ContactSummary;

import java.util.List;

public interface ContactDao {
    void insertAll(ContactSummary... contacts);

    void updateAll(ContactSummary... contacts);

    ContactSummary findById(Long Id);

    ContactSummary findByBookIdAndMsisdn(Long addressBookId, String msisdn, String email);

    List<ContactSummary> search(Long addressBookId, String query, int pageSize);

    void delete(ContactSummary contact);

    void updateStatus(Long Id, String status);
}
