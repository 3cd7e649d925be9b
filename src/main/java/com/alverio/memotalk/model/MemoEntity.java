/*
 * Carries one memo between the database layer and the screens as plain mutable fields, with no
 * validation or derived values. The tests fill type, content, folder, file and order before
 * calling insertMemoTable.
 */
package com.alverio.memotalk.model;

/**
 * 메모를 위한 data model: one row of the memo table, fields in DBManager's column order.
 */
public class MemoEntity {

    private int memoId;         // 메모 아이디
    private int memoGroupId;    // 메모그룹 아이디
    /**
     * The test helpers pass type 0 for text memos.
     */
    private int memoTp;         // 메모타입
    /**
     * AppHost.memo sets the order to the group's current memo count, so the third memo in a group
     * gets 2.
     */
    private int memoOrder;      // 메모 순번
    /**
     * The add-screen test expects a group's search content to be these texts joined with "\n", in
     * memo order.
     */
    private String content;     // 내용
    /**
     * As AppHost.memo passes them, filePath holds a folder and fileName the file inside it. Both
     * are null for text memos.
     */
    private String filePath;    // 파일 경로
    private String fileName;    // 파일 이름
    private String etc1;        // 기타 (녹음 길이, 위치 "lat,lng")
    private String etc2;
    private String etc3;
    private String regDt;       // 등록일
    private String updDt;       // 수정일

    // Setter
    public void setMemoId(int memoId) {
        this.memoId = memoId;
    }

    public void setMemoGroupId(int memoGroupId) {
        this.memoGroupId = memoGroupId;
    }

    public void setMemoTp(int memoTp) {
        this.memoTp = memoTp;
    }

    public void setMemoOrder(int memoOrder) {
        this.memoOrder = memoOrder;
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

    public void setEtc1(String etc1) {
        this.etc1 = etc1;
    }

    public void setEtc2(String etc2) {
        this.etc2 = etc2;
    }

    public void setEtc3(String etc3) {
        this.etc3 = etc3;
    }

    public void setRegDt(String regDt) {
        this.regDt = regDt;
    }

    public void setUpdDt(String updDt) {
        this.updDt = updDt;
    }

    // getter
    public int getMemoId() {
        return memoId;
    }

    public int getMemoGroupId() {
        return memoGroupId;
    }

    public int getMemoTp() {
        return memoTp;
    }

    public int getMemoOrder() {
        return memoOrder;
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

    public String getEtc1() {
        return etc1;
    }

    public String getEtc2() {
        return etc2;
    }

    public String getEtc3() {
        return etc3;
    }

    public String getRegDt() {
        return regDt;
    }
}
