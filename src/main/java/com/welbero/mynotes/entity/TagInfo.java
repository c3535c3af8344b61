package com.welbero.mynotes.entity;

/**
 * A tag name with the number of diaries linked to it, for the tag management list.
 */
public class TagInfo {
    private String name;
    private int count;

    public TagInfo(String name, int count) {
        this.name = name;
        this.count = count;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }
}
