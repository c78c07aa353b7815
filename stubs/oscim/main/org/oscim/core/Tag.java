// Stand-in for the forked VTM library (org.oscim.core.Tag): a key/value pair of a map element.
package org.oscim.core;

public class Tag {
    public final String key;
    public final String value;

    public Tag(String key, String value) {
        this.key = key;
        this.value = value;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Tag)) return false;
        Tag t = (Tag) o;
        return java.util.Objects.equals(key, t.key) && java.util.Objects.equals(value, t.value);
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hash(key, value);
    }

    @Override
    public String toString() {
        return key + "=" + value;
    }
}
