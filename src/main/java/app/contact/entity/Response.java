package app.contact.entity;

import java.util.Date;

/**
 * A row of the response table: the cached body of a GET reply, found by the hash of its URL.
 */
public class Response {
    private Long id;
    /**
     * Refreshed each time the same URL is cached again.
     */
    private Date date;
    private String response;
    /**
     * AppUtils.md5 of the URL; cacheResponse updates the row with this hash rather than adding a
     * second one.
     */
    private String urlHash;

    public Response() {}

    public Response(Date date, String response, String urlHash) {
        this.date = date;
        this.response = response;
        this.urlHash = urlHash;
    }

    public Long getId() { return id; }

    public void setId(Long id) { this.id = id; }

    public Date getDate() { return date; }

    public void setDate(Date date) { this.date = date; }

    public String getResponse() { return response; }

    public void setResponse(String response) { this.response = response; }

    public String getUrlHash() { return urlHash; }

    public void setUrlHash(String urlHash) { this.urlHash = urlHash; }
}
