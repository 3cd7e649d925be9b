/*
 * Plain data holder for one memo group: an int id, search text, a hide flag kept as a String, and
 * registration and update dates kept as Strings, each with its own getter and setter. It
 * implements Serializable, so instances can go through Java object serialization. Either fill it
 * at once with the five-argument constructor or create it empty and call the setters.
 */
package com.alverio.memotalk.model;

import java.io.Serializable;

public class MemoGroupEntity implements Serializable {

    private int memoGroupId;
    private String searchContent;
    private String hideYn;
    private String regDt; // 등록일
    private String updDt; // 수정일

    /**
     * Leaves the id at 0 and every String field null until the matching setter runs.
     */
    public MemoGroupEntity() {
    }

    public MemoGroupEntity(int memoGroupId, String searchContent, String hideYn, String regDt, String updDt) {
        this.memoGroupId = memoGroupId;
        this.searchContent = searchContent;
        this.hideYn = hideYn;
        this.regDt = regDt;
        this.updDt = updDt;
    }

    public void setMemoGroupId(int memoGroupId) {
        this.memoGroupId = memoGroupId;
    }

    public void setSearchContent(String searchContent) {
        this.searchContent = searchContent;
    }

    public void setHideYn(String hideYn) {
        this.hideYn = hideYn;
    }

    public void setRegDt(String regDt) {
        this.regDt = regDt;
    }

    public void setUpdDt(String updDt) {
        this.updDt = updDt;
    }

    public int getMemoGroupId() {
        return memoGroupId;
    }

    public String getSearchContent() {
        return searchContent;
    }

    public String getHideYn() {
        return hideYn;
    }

    public String getRegDt() {
        return regDt;
    }

    public String getUpdDt() {
        return updDt;
    }
}
