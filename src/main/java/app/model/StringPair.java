/*
 * Holds a name and a value string, both set once by the constructor.
 */
package app.model;

public class StringPair extends ApiResponse {

    public String name;
    public String value;

    public StringPair(String name, String value) {
        this.name = name;
        this.value = value;
    }

}
