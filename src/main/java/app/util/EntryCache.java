/*
 * Keeps one reusable Journal per type, transaction type and optional reminder id, each created
 * with defaultAccountId as its noteId.
 */
package app.util;

import app.model.Journal;

import java.util.HashMap;
import java.util.Map;

public class EntryCache {
  public int defaultAccountId = -1;
  private Map entryMap = new HashMap();
  public int sortOrder = 0;
  public int sortDirection = 0;
  public int filterType = 0;

  public Journal getOrCreateEntry(int typeId, int txnType, int remindId){
    if ((typeId == 0 || typeId == 2 || typeId == 3)
        && (txnType == 0 || txnType == 1 || txnType == 2 || txnType == 3)){

      // typeId 2, txnType 1 and remindId 7 give the key 2_1_7, while remindId 0 gives 2_1.
      // Combinations outside the accepted ids get a fresh Journal on each call, and it is never
      // cached.
      String key = typeId + "_" + txnType;
      if (remindId > 0) key = key + "_" + remindId;
      Journal ret = (Journal) entryMap.get(key);
      if (ret == null) {
        ret = new Journal();
        ret.noteId = defaultAccountId;
        entryMap.put(key, ret);
      }
      return ret;
    }
    return new Journal();
  }
}
