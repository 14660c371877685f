/*
 * Packs files into a zip archive with java.util.zip and extracts one again. zipFiles hands each
 * source to the recursive zipFile, which writes a folder entry ending in "/" before its children
 * and streams file contents through copy. unZipFile rebuilds folders both from directory entries
 * and from each file's parent path. Every stream is closed in a finally block, so an IOException
 * midway still releases the files.
 */
package com.huawei.camera2.utils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collection;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * Packs files and folders into a zip file and unpacks it again.
 */
public class ZipUtils {
    private static final int BUFFER_SIZE = 8192;

    private ZipUtils() {
    }

    /**
     * Writes each source into zipFile under its own name; a folder goes in with everything below
     * it ("app_meiwo/sfb.ini").
     */
    public static void zipFiles(Collection<File> sources, File zipFile) throws IOException {
        // Creates or truncates zipFile before any source is read, so a later failure leaves a
        // partly written archive behind.
        ZipOutputStream zipOut = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(zipFile)));
        try {
            for (File source : sources) {
                // Entries use only the source's own name, so two sources with the same name make
                // putNextEntry throw a ZipException for the duplicate entry.
                zipFile(source, source.getName(), zipOut);
            }
        } finally {
            zipOut.close();
        }
    }

    /**
     * Extracts every entry of zipFile below the folder destDir, creating folders as needed.
     */
    public static void unZipFile(File zipFile, String destDir) throws IOException {
        ZipFile zip = new ZipFile(zipFile);
        try {
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                File target = new File(destDir, entry.getName());
                if (entry.isDirectory()) {
                    // An existing folder is fine; a failing mkdirs, for example with a file
                    // already at that path, aborts the whole extraction.
                    if (!target.isDirectory() && !target.mkdirs()) {
                        throw new IOException("cannot create " + target);
                    }
                    continue;
                }
                // A file entry may come without an entry for its folder, so its parent is created
                // here as well.
                File parent = target.getParentFile();
                if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
                    throw new IOException("cannot create " + parent);
                }
                InputStream in = zip.getInputStream(entry);
                try {
                    OutputStream out = new BufferedOutputStream(new FileOutputStream(target));
                    try {
                        copy(in, out);
                    } finally {
                        out.close();
                    }
                } finally {
                    in.close();
                }
            }
        } finally {
            zip.close();
        }
    }

    private static void zipFile(File file, String entryName, ZipOutputStream zipOut) throws IOException {
        if (file.isDirectory()) {
            // The trailing "/" is what ZipEntry.isDirectory checks, so unZipFile recreates even
            // empty folders.
            zipOut.putNextEntry(new ZipEntry(entryName + "/"));
            zipOut.closeEntry();
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    zipFile(child, entryName + "/" + child.getName(), zipOut);
                }
            }
            return;
        }
        zipOut.putNextEntry(new ZipEntry(entryName));
        InputStream in = new BufferedInputStream(new FileInputStream(file));
        try {
            copy(in, zipOut);
        } finally {
            in.close();
        }
        zipOut.closeEntry();
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[BUFFER_SIZE];
        int count;
        // Copies in 8 KB chunks until read returns -1; flushing and closing are left to the
        // caller.
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
    }
}
