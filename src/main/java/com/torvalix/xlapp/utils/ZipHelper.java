/*
 * Extracts a zip into a sibling directory named after the archive, and packs a directory into an
 * archive next to it. Failures are logged through Logger and reported as false. Both directions
 * move bytes with the shared 8 KB copy loop. compress recurses through addDir to build entry names
 * relative to the source directory, and uncompress recreates that layout. The source is removed
 * only after a fully successful run.
 */
package com.torvalix.xlapp.utils;

import com.orhanobut.logger.Logger;
import com.torvalix.xlapp.map.FileTools;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * zip 压缩/解压
 */
public class ZipHelper {

    /**
     * 解压 "a/b.zip" 到目录 "a/b/"
     *
     * @param zipPath      zip 文件路径
     * @param deleteSource 成功后是否删除 zip
     * @return 是否成功
     */
    public boolean uncompress(String zipPath, boolean deleteSource) {
        File zipFile = new File(zipPath);
        // Cuts the path at its last '.', so maps/route.kmz extracts into maps/route.
        File destDir = new File(zipPath.substring(0, zipPath.lastIndexOf('.')));
        try (ZipInputStream zis = new ZipInputStream(new FileInputStream(zipFile))) {
            ZipEntry entry;
            while ((entry = zis.getNextEntry()) != null) {
                File out = new File(destDir, entry.getName());
                // Each entry must resolve inside destDir after canonicalizing. A name like ../x
                // aborts the whole extraction with false, and files already written stay on disk.
                String destCanon = destDir.getCanonicalPath();
                String outCanon = out.getCanonicalPath();
                if (!outCanon.equals(destCanon) && !outCanon.startsWith(destCanon + File.separator)) {
                    throw new IOException("非法条目:" + entry.getName());
                }
                if (entry.isDirectory()) {
                    out.mkdirs();
                } else {
                    // Archives may list files without their directory entries, so the parent is
                    // created before writing.
                    out.getParentFile().mkdirs();
                    try (OutputStream os = new FileOutputStream(out)) {
                        // copy ends at the end of the current entry, because ZipInputStream
                        // returns -1 there; getNextEntry then moves on to the next one.
                        copy(zis, os);
                    }
                }
            }
        } catch (Exception e) {
            Logger.e(e, "解压失败:" + zipPath);
            return false;
        }
        if (deleteSource) {
            zipFile.delete();
        }
        return true;
    }

    /**
     * 将目录 srcDir 压缩为 srcDir+ext，条目路径相对于 srcDir
     *
     * @param srcDir       源目录
     * @param ext          扩展名，如 ".zip"、".kmz"
     * @param deleteSource 成功后是否删除源目录
     * @return 是否成功
     */
    public boolean compress(String srcDir, String ext, boolean deleteSource) {
        File src = new File(srcDir);
        if (!src.isDirectory()) {
            return false;
        }
        // The archive is a sibling named srcDir plus ext, so data/track with .kmz becomes
        // data/track.kmz.
        File target = new File(srcDir + ext);
        try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(target))) {
            addDir(zos, src, "");
        } catch (Exception e) {
            Logger.e(e, "压缩失败:" + srcDir);
            // Removes the partial archive and leaves the source directory in place.
            target.delete();
            return false;
        }
        if (deleteSource) {
            FileTools.deleteDir(src);
        }
        return true;
    }

    private void addDir(ZipOutputStream zos, File dir, String prefix) throws IOException {
        // listFiles returns null for a directory that cannot be read, and that directory is then
        // skipped without error.
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File f : files) {
            String entryName = prefix + f.getName();
            if (f.isDirectory()) {
                // Each directory gets its own entry ending in '/', so empty folders survive, and
                // its children are named under that prefix. For example, a/b.txt is written after
                // the a/ entry.
                zos.putNextEntry(new ZipEntry(entryName + "/"));
                zos.closeEntry();
                addDir(zos, f, entryName + "/");
            } else {
                zos.putNextEntry(new ZipEntry(entryName));
                try (InputStream is = new FileInputStream(f)) {
                    copy(is, zos);
                }
                zos.closeEntry();
            }
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int len;
        while ((len = in.read(buffer)) != -1) {
            out.write(buffer, 0, len);
        }
    }
}
