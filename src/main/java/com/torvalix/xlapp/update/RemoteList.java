/*
 * Holds one parsed page of the remote XML: paging numbers plus the list of entries. The paging
 * fields can only be written here. The list starts as an empty ArrayList and setList never stores
 * null, so getList never returns null.
 */
package com.torvalix.xlapp.update;

import java.util.ArrayList;
import java.util.List;

/**
 * 远程 XML 解析结果：分页信息和条目列表
 */
public class RemoteList {

    private int nowPage;
    private int maxPage;
    private int recordCount;
    private List<ImageAndText> list = new ArrayList<ImageAndText>();

    /**
     * 条目列表，从不为 null
     */
    public List<ImageAndText> getList() {
        return list;
    }

    public void setList(List<ImageAndText> list) {
        // Null becomes a fresh empty list. A non-null list is stored by reference, so later
        // changes the caller makes to it show through getList.
        this.list = list == null ? new ArrayList<ImageAndText>() : list;
    }

    public void setNowPage(int nowPage) {
        this.nowPage = nowPage;
    }

    public void setMaxPage(int maxPage) {
        this.maxPage = maxPage;
    }

    public void setRecordCount(int recordCount) {
        this.recordCount = recordCount;
    }
}
