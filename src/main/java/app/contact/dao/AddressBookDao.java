/*
 * Declares storage operations for Contact records: list by address book, insert, varargs update
 * and delete, and lookup by id or hash.
 */
package app.contact.dao;

import app.contact.entity.Contact;

import java.util.List;

public interface AddressBookDao {
   List listByAddressBook(Long addressBookId);

   void insert(Contact contact);

   void update(Contact... contacts);

   void delete(Contact... contacts);

   Contact getById(Long id);

   Contact getByHash(String hash);
}
