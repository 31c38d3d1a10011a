/*
 * Checks whether a path exists and copies an input stream into a file under a directory it creates
 * when needed; a failed copy leaves no partial file behind.
 */
package com.torvalix.xlapp.utils;

import com.orhanobut.logger.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 文件读写工具
 */
public class FileUtils {

    public boolean isFileExist(String path) {
        return new File(path).exists();
    }

    /**
     * 将输入流写入 dir/fileName（目录不存在则创建）；输入流由调用者关闭
     *
     * @return 写入的文件，失败返回 null
     */
    public File write2SDFromInput(String dir, String fileName, InputStream input) {
        File file = new File(dir, fileName);
        // The mkdirs result is not checked; if the directory cannot be made, opening the
        // FileOutputStream fails and the catch below handles it.
        new File(dir).mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[4096];
            int len;
            while ((len = input.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
        } catch (Exception e) {
            Logger.e(e, "写入文件失败:" + file.getPath());
            // The partial file is removed, so callers either get a complete file or null.
            file.delete();
            return null;
        }
        return file;
    }
}
