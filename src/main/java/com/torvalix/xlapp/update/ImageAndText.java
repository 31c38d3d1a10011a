/*
 * A mutable bean for one entry of the version-check XML. Only id, imageUrl, date and info have
 * getters. name, tags and the four counters can be set but cannot be read back through this class.
 */
package com.torvalix.xlapp.update;

/**
 * 版本检查 XML 中的一个 &lt;li&gt; 条目
 * <p/>
 * id 为新版本号，imageUrl 为 APK 地址，date（yyyy-MM-dd）为有效期，info 为更新说明
 */
public class ImageAndText {

    private String id;
    private String name;
    private String imageUrl;
    /**
     * Kept as the raw string. Nothing here parses or checks the date format.
     */
    private String date;
    private String info;
    private String tags;
    /**
     * The counters are primitive ints, so any counter that is never set reads as 0.
     */
    private int likeCount;
    private int noLikeCount;
    private int useCount;
    private int count;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getInfo() {
        return info;
    }

    public void setInfo(String info) {
        this.info = info;
    }

    public void setTags(String tags) {
        this.tags = tags;
    }

    public void setLikeCount(int likeCount) {
        this.likeCount = likeCount;
    }

    public void setNoLikeCount(int noLikeCount) {
        this.noLikeCount = noLikeCount;
    }

    public void setUseCount(int useCount) {
        this.useCount = useCount;
    }

    public void setCount(int count) {
        this.count = count;
    }
}
