/*
 * Envelope whose retValue is a list of LineData records; times and length arrive as strings that
 * callers must parse, while id, line_type and is_load are ints.
 */
package com.torvalix.xlapp.net.result;

import java.util.List;

/**
 * 用户在服务器上备份的线路列表（user_get_line_data）
 */
public class LineResult extends BaseResult {

    private List<LineData> retValue;

    public List<LineData> getRetValue() {
        return retValue;
    }

    /**
     * 一条线路，字段名与接口的 JSON 一致
     */
    public static class LineData {
        public int id;
        public String line_name;
        /** yyyy-MM-dd HH:mm:ss */
        public String begin_time;
        public String end_time;
        /** 长度（米） */
        public String length;
        public int line_type;
        public String line_desc;
        public int is_load;
        public String area;
        /** 服务器上的文件路径（zip） */
        public String file_path;
    }
}
