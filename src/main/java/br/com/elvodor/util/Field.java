package br.com.elvodor.util;

/**
 * A keyed value held by a {@link Protocol}.<br>
 * The value is a String, a number or a nested Protocol.
 */
public class Field {
    private String key;
    private Object value;

    /**
     * Creates a field
     * @param key key of the field
     * @param value value of the field
     */
    public Field(String key, Object value)
    {
        this.key = key;
        this.value = value;
    }

    /**
     * Gets the field key
     * @return the key
     */
    public final String getKey()
    {
        return key;
    }

    /**
     * Gets the field value
     * @return the value
     */
    public final Object getValue()
    {
        return value;
    }

    /**
     * Sets the field value
     * @param value the new value
     */
    public final void setValue(Object value)
    {
        this.value = value;
    }

    /**
     * Gets the field value as text
     * @return the value's text form
     */
    public final String getString()
    {
        return value.toString();
    }

    /**
     * Gets the field value as an int
     * @return a numeric value, or the text value parsed as an int
     */
    public final int getInt()
    {
        if (value instanceof Number) return ((Number) value).intValue();
        return Integer.parseInt(getString());
    }
}
