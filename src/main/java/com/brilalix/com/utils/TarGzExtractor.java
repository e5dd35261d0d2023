package com.brilalix.com.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.compressors.CompressorInputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream;
import org.apache.commons.compress.utils.IOUtils;

public class TarGzExtractor {
    /**
     * Unpacks the tar.gz at path into the directory filePath, creating that directory if needed.
     */
    public static void extract(String path, String filePath) throws IOException {
        File tarGzFile = new File(path);
        // 创建输入流读取tar.gz文件
        FileInputStream fis = new FileInputStream(tarGzFile);
        // Passing true reads on through concatenated gzip members instead of stopping after the
        // first.
        CompressorInputStream in = new GzipCompressorInputStream(fis, true);

        TarArchiveInputStream tarIn = new TarArchiveInputStream(in);
        TarArchiveEntry entry = tarIn.getNextTarEntry();
        // 创建输出目录
        File outputDir = new File(filePath);
        if(!outputDir.exists()){
            outputDir.mkdirs();
        }
        // 解压缩tar.gz文件
        while (entry != null) {

            // Canonical paths resolve ".." and links before the prefix test below. The trailing
            // separator keeps a sibling such as "out2" from passing as inside "out".
            File outputFile = new File(filePath, entry.getName().replaceFirst("\\.\\./", "/"));
            // 跳过会解压到输出目录之外的条目
            if (!outputFile.getCanonicalPath().startsWith(outputDir.getCanonicalPath() + File.separator)) {
                entry = tarIn.getNextTarEntry();
                continue;
            }
            // 创建输出文件
            outputFile.getParentFile().mkdirs();
            // Parents are created first, so files extract even when the archive has no entry for
            // their directory.
            if (entry.isDirectory()) {
                outputFile.mkdirs();
            } else {
                outputFile.createNewFile();
                OutputStream out = new FileOutputStream(outputFile);
                // Copies only the current entry's bytes, because the tar stream ends at the entry
                // boundary.
                IOUtils.copy(tarIn, out);
                out.close();
            }

            entry = tarIn.getNextTarEntry();
        }

        // 关闭输入流
        in.close();
        tarIn.close();
    }
}
