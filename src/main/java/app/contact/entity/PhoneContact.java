package app.contact.entity;

import java.util.Date;

/**
 * A row of the phone_contact table: a contact of the phone's address book. addressbookId is the
 * device contact's id, hash its search key, phones a JSON array of its numbers, and checked means
 * it was sent to the server and the check is pending.
 */
public class PhoneContact {
    private Long id;
    private String addressbookId;
    /**
     * updatePending calls equals on this value, so stored rows need a non-null hash.
     */
    private String hash;
    /**
     * Set only on the first save; later saves change only updateDate.
     */
    private Date creationDate;
    private Date updateDate;
    private String name;
    private String surname;
    /**
     * Text of a JSON array of Phone.toJson() objects; null means no phone list, and findByObjectId
     * then leaves phones unset.
     */
    private String phones;
    private boolean checked;

    public Long getId() { return id; }

    public void setId(Long id) { this.id = id; }

    public String getAddressbookId() { return addressbookId; }

    public void setAddressbookId(String addressbookId) { this.addressbookId = addressbookId; }

    public String getHash() { return hash; }

    public void setHash(String hash) { this.hash = hash; }

    public Date getCreationDate() { return creationDate; }

    public void setCreationDate(Date creationDate) { this.creationDate = creationDate; }

    public Date getUpdateDate() { return updateDate; }

    public void setUpdateDate(Date updateDate) { this.updateDate = updateDate; }

    public String getName() { return name; }

    public void setName(String name) { this.name = name; }

    public String getSurname() { return surname; }

    public void setSurname(String surname) { this.surname = surname; }

    public String getPhones() { return phones; }

    public void setPhones(String phones) { this.phones = phones; }

    public boolean isChecked() { return checked; }

    public void setChecked(boolean checked) { this.checked = checked; }
}
