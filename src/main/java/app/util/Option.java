/*
 * Plain holder for an option's enabled flag, index, limit and text; the three-argument constructor
 * leaves it disabled.
 */
package app.util;

public class Option {
    public boolean enabled;
    public int index;
    public int limit;
    public String text;
    public Option(boolean enabled, int index, int limit, String text){
        this.enabled = enabled;
        this.index = index;
        this.limit = limit;
        this.text = text;
    }
    public Option(int index, int limit, String text){
        this.enabled = false;
        this.index = index;
        this.limit = limit;
        this.text = text;
    }
}
