/*
 * Declares varargs insert and update of Response records and lookup by URL hash.
 */
package app.contact.dao;

import app.contact.entity.Response;

public interface ResponseDao {
   void insert(Response... responses);

   void update(Response... responses);

   Response getByUrlHash(String urlHash);
}
