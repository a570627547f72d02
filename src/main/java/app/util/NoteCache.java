/*
 * Sends note add, update and delete requests to the store and keeps a lazily built EntryCache per
 * book, from which fetch pages Journal lists by view mode, status and category. A successful write
 * evicts the session's category cache for the affected book. Each write logs its analytics event
 * as soon as the request is sent, without waiting for the answer. The loading flag lets fetch run
 * one request at a time: a call made while one is pending gets an empty ApiResponse straight away.
 */
package app.util;

import I0.DefterApi;
import app.model.ApiResponse;
import app.model.Journal;
import app.model.Person;
import app.model.Transaction;

import java.util.HashMap;

public class NoteCache {
    /**
     * Maps a book id (boxed Integer) to its EntryCache. cacheFor fills it and evict empties it one
     * book at a time.
     */
    private HashMap cache = new HashMap();
    public boolean loading = false;
    public void addNote(final int dbId, String text, int type, int status, final int nestedCategoryId, String phone, int contactId, final DefterApi.Callback callback){
        AppUtils.getStore().addNote(type, text, dbId, nestedCategoryId, phone, contactId, new DefterApi.Callback(){
            @Override
            public void onResult(Object obj) {
                deliver((Transaction) obj);
            }
            void deliver(Transaction note){
                // Only a successful add evicts the cached categories for dbId. The callback gets
                // the store's Transaction either way.
                if(note.isSuccess()) AppSession.getInstance().getCategories().evict(dbId);
                callback.onResult(note);
            }
        });
        String addCategory = "no";
        if(nestedCategoryId > 0){
            addCategory = "yes";
        }
        String addTarget = "no";
        if(!AppUtils.isEmpty(phone)){
            addTarget = "yes";
        }
        Analytics.logEventWithParams("NoteCache", "action:add", "addtype:"+describeFlags(type, status), "addaccount:"+addCategory, "addtarget:"+addTarget);
    }
    /**
     * Fills the full update from the transaction itself: its body becomes the new content, the
     * category is -1 when it has no account, and the phone is null when it has no target user.
     */
    public void update(Transaction tuple, int type, int status, final DefterApi.Callback callback){
        int accountId = -1;
        if(tuple.account != null) accountId = tuple.account.id;
        String phone = null;
        if(tuple.targetUser != null) phone = tuple.targetUser.getPhone();
        update(tuple, type, status, tuple.body, accountId, phone, tuple.contactId, callback);
    }
    public void evict(int bookId){
        if(cache.get(bookId) != null)
            cache.remove(bookId);
    }
    /**
     * On success the callback gets trimmedTuple, a fresh Transaction built before the request. It
     * carries only type, bookId, the target phone, and status 1 when deleting or 0 when not. On
     * failure the callback gets the store's result instead.
     */
    public void delete(final Transaction tuple, boolean delete, final DefterApi.Callback callback){
        final Transaction trimmedTuple = new Transaction();
        trimmedTuple.type = tuple.type;
        trimmedTuple.status = delete ? 1 : 0;
        trimmedTuple.bookId = tuple.bookId;
        if(tuple.targetUser != null && !AppUtils.isEmpty(tuple.targetUser.getPhone())){
            trimmedTuple.targetUser = new Person();
            trimmedTuple.targetUser.setPhone(tuple.targetUser.getPhone());
        }
        AppUtils.getStore().deleteNote(tuple.transactionId, delete, new DefterApi.Callback() {
            @Override
            public void onResult(Object o) {
                deliver((Transaction) o);
            }
            void deliver(Transaction note){
                if(note.isSuccess()){
                    AppSession.getInstance().getCategories().evict(tuple.bookId);
                    callback.onResult(trimmedTuple);
                }
                else callback.onResult(note);
            }
        });
        String deleteAction = "delete";
        Analytics.logEventWithParams("NoteCache", "action:"+deleteAction);
    }
    private static String describeFlags(int viewMode, int status) {
        String viewLabel = "null";
        if (viewMode == 0) viewLabel = "note";
        else if (viewMode == 1) viewLabel = "message";
        else if (viewMode == 2) viewLabel = "todo";
        else if (viewMode == 3) viewLabel = "order";

        String statusLabel = "status" + status;
        if (status == 0) statusLabel = "deleted";
        else if (status == 1) statusLabel = "active";
        else if (status == 2) statusLabel = "completed";
        else if (status == 3) statusLabel = "deferred";

        return viewLabel + "-" + statusLabel;
    }
    public void update(final Transaction note, int type, int status, String newContent, int nestedCategoryId, String targetPhone, int targetUserId, final DefterApi.Callback callback){
        // A null note returns without calling the callback and without logging.
        if(note == null) return;
        AppUtils.getStore().updateNote(note.transactionId, type, status, newContent, nestedCategoryId, targetPhone, targetUserId, new DefterApi.Callback() {
            @Override
            public void onResult(Object obj) {
                deliver((Transaction) obj);
            }
            void deliver(Transaction result){
                if(result.isSuccess())
                    AppSession.getInstance().getCategories().evict(note.bookId);
                callback.onResult(result);
            }
        });
        String action = "update";
        Analytics.logEventWithParams("NoteCache", "action:"+action, "updateto:"+describeFlags(type, status));
    }
    public EntryCache cacheFor(int bookId){
        EntryCache entry = (EntryCache) cache.get(bookId);
        if(entry == null){
            entry = new EntryCache();
            entry.defaultAccountId = bookId;
            cache.put(bookId, entry);
        }
        return entry;
    }
    public Journal findEntry(int bookId, int viewMode, int status, int nestedCategoryId){
        return cacheFor(bookId).getOrCreateEntry(viewMode, status, nestedCategoryId);
    }
    public void fetch(int viewMode, int status, final int nestedCategoryId, final boolean reload, final DefterApi.Callback callback){
        // A fetch already in flight makes this call answer at once with an empty ApiResponse
        // rather than wait.
        if(loading){
            callback.onResult(new ApiResponse());
            return;
        }
        // Rejects when either viewMode or status is outside its known set; both must be valid
        // to continue.
        if((viewMode != 0
                && viewMode != 2
                && viewMode != 3)
                || (status != 0
                && status != 1
                && status != 2
                && status != 3)){
            // View mode 1 is among the values rejected, so a fetch for it ends here with an empty
            // response.
            callback.onResult(new ApiResponse());
            return;
        }
        final Journal journal = findEntry(AppSession.getInstance().getEntryCount(), viewMode, status, nestedCategoryId);
        int maxId = 0;
        // For a journal not yet loaded, paging continues after its last note id. A loaded journal
        // keeps maxId 0 and is fetched from the start, and its old notes are cleared on success.
        if(!journal.loaded){
            maxId = journal.lastNoteId();
            if(journal.synced && reload) {
                callback.onResult(new ApiResponse());
                return;
            }
            // Reads as synced || (has notes && !reload). A synced journal, or one that has notes
            // when no reload is asked, is answered from memory without a request.
            if(journal.synced || AppUtils.sizeOf(journal.notes) > 0 && !reload){
                callback.onResult(journal);
                return;
            }
        }
        loading = true;
        boolean fetchMask = journal.todoCount < 0;
        final EntryCache entryCache = cacheFor(journal.noteId);
        AppUtils.getStore().getNotes(journal.noteId, viewMode, status, nestedCategoryId, -1, maxId, fetchMask, new DefterApi.Callback(){
            @Override
            public void onResult(Object obj) {
                deliver((Journal)obj);
            }
            void deliver(Journal results){
                // loading is reset before the success check, so a failed response does not block
                // later fetches. If no result ever arrives, it stays true.
                loading = false;
                if (results.isSuccess()){
                    if(journal.loaded) journal.clearNotes();
                    journal.notes.addAll(results.notes);
                    // A page of fewer than 50 notes marks the journal synced, so later calls
                    // without reload are served from memory. For example, 49 notes set synced,
                    // while 50 leave it unsynced.
                    if(AppUtils.sizeOf(results.notes) < 50)
                        journal.synced = true;
                    int count = results.todoCount;
                    if(count > -1) {
                        entryCache.sortOrder = count;
                        entryCache.filterType = results.orderCount;
                        entryCache.sortDirection = results.todoDeferredCount;
                    }
                    callback.onResult(journal);
                }
                else{
                    callback.onResult(results);
                }
            }
        });
    }
}
