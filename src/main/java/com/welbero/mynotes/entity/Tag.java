package com.welbero.mynotes.entity;

import java.io.Serializable;
import java.util.Date;
import java.util.Objects;

/**
 * One tag row. Two tags are equal when their cloud ids are equal.
 */
public class Tag implements Serializable {
    private String cloudID;
    private String name;
    private int useCount;
    private Date lastUsedDate;
    private int status;
    private boolean isSynced;

    public String getCloudID() {
        return cloudID;
    }

    public void setCloudID(String cloudID) {
        this.cloudID = cloudID;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getUseCount() {
        return useCount;
    }

    public void setUseCount(int useCount) {
        this.useCount = useCount;
    }

    public Date getLastUsedDate() {
        return lastUsedDate;
    }

    public void setLastUsedDate(Date lastUsedDate) {
        this.lastUsedDate = lastUsedDate;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public boolean isSynced() {
        return isSynced;
    }

    public void setSynced(boolean isSynced) {
        this.isSynced = isSynced;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Tag tag = (Tag) o;
        return Objects.equals(cloudID, tag.cloudID);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(cloudID);
    }
}
