package gr.cytaza.carsharing;

/**
 * Spinner entry: the text shown plus a tag (the item's id). ArrayAdapter displays toString().
 */
public class StringWithTag {
    public String string;
    public Object tag;

    public StringWithTag(String string, Object tag) {
        this.string = string;
        this.tag = tag;
    }

    @Override
    public String toString() {
        return string;
    }
}
