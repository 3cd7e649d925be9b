/*
 * Mutable data holder for one memo talk message. It ties a message id to its memo id and carries a
 * type code, text, an optional file path and name, a user marker and two date Strings. There is
 * only the implicit no-argument constructor, so every field is filled one by one through its
 * setter, and any field never set keeps its default of 0 or null.
 */
package com.alverio.memotalk.model;

/**
 * 메모토크를 위한 data model
 * */
public class MemoMessageEntity {

    private int memoTalkId;    // 메모토크 아이디
    private int memoId;        // 메모 아이디
    private int memoTp;        // 메모타입
    private String content;    // 내용
    private String filePath;   // 파일 경로
    private String fileName;   // 파일 이름
    private userEnum user;       // 송신자
    private String regDt;      // 등록일
    private String updDt;      // 수정일

    /**
     * Three possible values for the user field; a message whose user was never set holds null, not
     * any of these.
     */
    public enum userEnum {I, You, Line}

    // Setter
    public void setMemoTalkId(int memoTalkId) {
        this.memoTalkId = memoTalkId;
    }

    public void setMemoId(int memoId) {
        this.memoId = memoId;
    }

    /**
     * Takes any int as it is, since no range of type codes is checked here.
     */
    public void setMemoTp(int memoTp) {
        this.memoTp = memoTp;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void setUser(userEnum user) {
        this.user = user;
    }

    public void setRegDt(String regDt) {
        this.regDt = regDt;
    }

    public void setUpdDt(String updDt) {
        this.updDt = updDt;
    }

    // getter
    public int getMemoTalkId() {
        return memoTalkId;
    }

    public int getMemoId() {
        return memoId;
    }

    public int getMemoTp() {
        return memoTp;
    }

    public String getContent() {
        return content;
    }

    public String getFilePath() {
        return filePath;
    }

    public String getFileName() {
        return fileName;
    }

    public userEnum getUser() {
        return user;
    }

    public String getRegDt() {
        return regDt;
    }

    public String getUpdDt() {
        return updDt;
    }
}
