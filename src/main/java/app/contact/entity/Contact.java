/*
 * Holds one stored book contact as plain mutable fields, each with a getter and setter.
 * ContactRepository fills it from a Contact2 in toRow and turns it back into a Contact2 in
 * toContact2.
 */
package app.contact.entity;

import java.util.Date;

/**
 * A row of the book_contact table: a contact of a book as the server sent it.
 */
public class Contact {
    /**
     * upsertContact looks the row up by this id to choose between insert and update, and
     * removeById deletes through a Contact that holds only this id. toContact2 unboxes it without
     * a null check, so a row that is read back needs one.
     */
    private Long id;
    private Long bookId;
    private String name;
    private String surname;
    private String msisdn;
    private String email;
    private String company;
    private String jobTitle;
    private String imageName;
    /**
     * When true, toContact2 builds a User with a confirmed phone and takes its subscription state
     * from subsType, so subsType must then be non-null.
     */
    private boolean confirmedUser;
    private Long subsType;
    /**
     * May be null; toContact2 reads null as 0.
     */
    private Long accountCount;
    /**
     * toRow never leaves this null: a Contact2 without a creation date gets the current time.
     */
    private Date creationDate;
    private Date updateDate;
    /**
     * toContact2 unboxes this without a null check, so it must be set on any row that is read
     * back.
     */
    private Long status;

    public Long getId() { return id; }

    public void setId(Long id) { this.id = id; }

    public Long getBookId() { return bookId; }

    public void setBookId(Long bookId) { this.bookId = bookId; }

    public String getName() { return name; }

    public void setName(String name) { this.name = name; }

    public String getSurname() { return surname; }

    public void setSurname(String surname) { this.surname = surname; }

    public String getMsisdn() { return msisdn; }

    public void setMsisdn(String msisdn) { this.msisdn = msisdn; }

    public String getEmail() { return email; }

    public void setEmail(String email) { this.email = email; }

    public String getCompany() { return company; }

    public void setCompany(String company) { this.company = company; }

    public String getJobTitle() { return jobTitle; }

    public void setJobTitle(String jobTitle) { this.jobTitle = jobTitle; }

    public String getImageName() { return imageName; }

    public void setImageName(String imageName) { this.imageName = imageName; }

    public boolean isConfirmedUser() { return confirmedUser; }

    public void setConfirmedUser(boolean confirmedUser) { this.confirmedUser = confirmedUser; }

    public Long getSubsType() { return subsType; }

    public void setSubsType(Long subsType) { this.subsType = subsType; }

    public Long getAccountCount() { return accountCount; }

    public void setAccountCount(Long accountCount) { this.accountCount = accountCount; }

    public Date getCreationDate() { return creationDate; }

    public void setCreationDate(Date creationDate) { this.creationDate = creationDate; }

    public Date getUpdateDate() { return updateDate; }

    public void setUpdateDate(Date updateDate) { this.updateDate = updateDate; }

    public Long getStatus() { return status; }

    public void setStatus(Long status) { this.status = status; }
}
