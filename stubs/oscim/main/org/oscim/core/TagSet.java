// Stand-in for the forked VTM library (org.oscim.core.TagSet): the tags of a map element.
package org.oscim.core;

import java.util.ArrayList;
import java.util.List;

public class TagSet {
    private final List<Tag> tags = new ArrayList<>();

    public void add(Tag tag) {
        tags.add(tag);
    }

    public void clear() {
        tags.clear();
    }

    /** Replaces the tags with a copy of the other set's. */
    public void set(TagSet other) {
        tags.clear();
        tags.addAll(other.tags);
    }

    public Tag get(String key) {
        for (Tag t : tags)
            if (t.key.equals(key)) return t;
        return null;
    }

    public String getValue(String key) {
        Tag t = get(key);
        return t == null ? null : t.value;
    }

    public boolean containsKey(String key) {
        return get(key) != null;
    }

    public int size() {
        return tags.size();
    }
}
