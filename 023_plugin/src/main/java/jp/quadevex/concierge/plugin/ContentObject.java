/*
 * Holds one value of any type, set at construction and replaceable later through setContent; null
 * is stored as given.
 */
package jp.quadevex.concierge.plugin;

/**
 * Holder of a single content value.
 */
public class ContentObject {

    private Object value = null;

    public ContentObject(final Object value) {
        this.value = value;
    }

    public void setContent(final Object value) {
        this.value = value;
    }

    public Object getContent() {
        return value;
    }
}
