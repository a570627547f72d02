package app.contact.model;

import java.util.Date;

/**
 * A row of the key_suggestion table: a recent search text (key) of one type in one book, with
 * how many times it was searched.
 */
public class ContactSummary {
    private Long id;
    private Long bookId;
    private Date creationDate;
    private Date updateDate;
    private String type;
    private String key;
    /**
     * addRecent unboxes this, so stored rows need a count.
     */
    private Long count;

    public ContactSummary() {}

    /**
     * A new suggestion, searched once now.
     */
    public ContactSummary(long bookId, String type, String key) {
        this.bookId = bookId;
        this.type = type;
        this.key = key;
        // Starts at 1 because building one means it was searched once; addRecent then raises
        // stored ones by one.
        this.count = 1L;
        this.creationDate = new Date();
        // The same Date object as creationDate, so changing one in place changes both until
        // updateDate is replaced.
        this.updateDate = this.creationDate;
    }

    public Long getId() { return id; }

    public void setId(Long id) { this.id = id; }

    public Long getBookId() { return bookId; }

    public void setBookId(Long bookId) { this.bookId = bookId; }

    public Date getCreationDate() { return creationDate; }

    public void setCreationDate(Date creationDate) { this.creationDate = creationDate; }

    public Date getUpdateDate() { return updateDate; }

    public void setUpdateDate(Date updateDate) { this.updateDate = updateDate; }

    public String getType() { return type; }

    public void setType(String type) { this.type = type; }

    public String getKey() { return key; }

    public void setKey(String key) { this.key = key; }

    /**
     * The text shown on the chip; the same as the key.
     */
    public String getText() { return key; }

    public Long getCount() { return count; }

    public void setCount(Long count) { this.count = count; }
}
