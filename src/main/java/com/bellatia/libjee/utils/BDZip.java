/*
 * Packs a file or a directory tree into a ZIP stream, and extracts ZIP data into a destination
 * directory from one file, one stream or several parts read back to back. Each extraction loop
 * resolves every entry name against the destination and stops at the first name whose canonical
 * path leaves it. It then prepares directories through checkAndMakeDir and copies file bodies
 * through unzipEntry. Packing walks the tree recursively and names entries relative to the source
 * root. validateZip only reads a stream to its end to see whether it decompresses without error.
 */
package com.bellatia.libjee.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.SequenceInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class BDZip {
    static final String TAG = "BDZip";

    static final int BUFFER_SIZE = 30000;

    /**
     * Compares canonical paths, so "..", "." and symbolic links are resolved before the test. The
     * separator is appended so a sibling with a common prefix fails: with base /data/out,
     * /data/out/a.txt passes, /data/outer/a.txt fails, and an entry named ../x resolves to /data/x
     * and fails.
     */
    private static boolean isInsideDir(File dir, File file) throws IOException {
        String base = dir.getCanonicalPath();
        String path = file.getCanonicalPath();
        if (path.equals(base)) {
            return true;
        }
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        return path.startsWith(prefix);
    }

    /**
     * Clears the way for something at path: a regular file already there is deleted, otherwise the
     * parent directory is created if absent. The path itself is never made a directory here, so
     * callers that need one call mkdirs.
     */
    private static void checkAndMakeDir(String path) {
        File d = new File(path);
        if (d.isFile()) {
            d.delete();
        } else {
            d = d.getAbsoluteFile();
            File pdir = new File( d.getParent() );
            if (!pdir.exists()) {
                pdir.mkdirs();
            }
        }
    }

	/**
	 * If the destination file cannot be opened, nothing is zipped and false is returned; otherwise
	 * the stream overload owns and closes the stream.
	 */
	public static boolean zip(String srcPath, String dstPath) {
    	FileOutputStream fos = null;
    	try {
			fos = new FileOutputStream(new File(dstPath));
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return false;
		}
		return zip(srcPath, fos);
    }

    /**
     * On success, closing the ZipOutputStream also closes dstStream; on failure dstStream is closed
     * directly. Any IOException is logged and reported as false.
     */
    public static boolean zip(String srcPath, OutputStream dstStream) {
    	File srcFile = new File(srcPath);
    	ZipOutputStream zip = new ZipOutputStream(dstStream);

    	boolean bReturn = true;
    	try {
			// Root and source are the same file, so entries for a directory are named relative to
			// srcPath, without the directory's own name.
			zip(srcFile, srcFile, zip);
			zip.close();
		} catch (IOException e) {
			e.printStackTrace();
			try { dstStream.close(); } catch (IOException ce) {}
			bReturn = false;
		}
    	return bReturn;
    }

    public static boolean unzip(String srcPath, String dstPath) throws IOException {
        return unzip(new File(srcPath), new File(dstPath), false);
    }

    public static boolean unzip(InputStream srcStream, String dstPath) throws IOException {
        return unzip(srcStream, new File(dstPath), false);
    }

    private static boolean unzip(File srcFile, File dstFile, boolean forceLowerCase) throws IOException {
        InputStream fis =  new FileInputStream(srcFile);
        return unzip(fis, dstFile, forceLowerCase);
    }

    /**
     * Entries are extracted in archive order, and lower-casing happens before the containment test
     * so the test sees the final name. At the first entry outside dstFile the loop stops and false
     * is returned, leaving entries already written in place. An IOException is logged and
     * rethrown, and the stream is closed in every case.
     */
    private static boolean unzip(InputStream stream, File dstFile, boolean forceLowerCase) throws IOException {
        ZipInputStream zis = null;
        boolean retval = true;
        try {
            zis = new ZipInputStream(stream);
            ZipEntry zipEntry = null;
            while ((zipEntry = zis.getNextEntry()) != null) {
                String filename = zipEntry.getName();
                if (forceLowerCase) {
                    filename = filename.toLowerCase();
                }
                File file = new File(dstFile, filename);
                if (!isInsideDir(dstFile, file)) {
                    retval = false;
                    break;
                }

                // Runs for every entry: a regular file occupying the destination path is deleted,
                // otherwise the destination's parent is created.
                String rootDir = dstFile.getAbsolutePath();
                checkAndMakeDir(rootDir);

                if (zipEntry.isDirectory()) {
                    checkAndMakeDir(file.getAbsolutePath());
                    file.mkdirs();
                } else {
                    // Deletes a regular file sitting where the entry's parent directory belongs;
                    // the parent itself is created by the call inside unzipEntry.
                    checkAndMakeDir(file.getParent());
                    unzipEntry(zis, file);
                }
            }
        } catch (IOException e) {
        	e.printStackTrace();
        	throw e;
        } finally {
        	if (zis != null) {
        		try { zis.close(); } catch (IOException e) { retval = false; }
        	}
        }
        return retval;
    }

    // Each element of paths is taken as a file path (via toString()); the parts are read in order as one stream.
    public static boolean unzipSplitted(Object[] paths, File dstFile, boolean forceLowerCase) {
        ZipInputStream zis = null;
        boolean retval = true;
        ArrayList<FileInputStream> fisarr = new ArrayList<FileInputStream>();
        try {
            for (int k = 0; k < paths.length; k ++) {
                String path = paths[k].toString();
                FileInputStream fis = new FileInputStream(path);
                fisarr.add(fis);
            }
            SequenceInputStream sis = new SequenceInputStream(Collections.enumeration(fisarr));
            zis = new ZipInputStream(sis);
            ZipEntry zipEntry = null;
            while ((zipEntry = zis.getNextEntry()) != null) {
                String filename = zipEntry.getName();
                if (forceLowerCase) {
                    filename = filename.toLowerCase();
                }
                File file = new File(dstFile, filename);
                if (!isInsideDir(dstFile, file)) {
                    retval = false;
                    break;
                }

                String rootDir = dstFile.getAbsolutePath();
                checkAndMakeDir(rootDir);

                if (zipEntry.isDirectory()) {
                    checkAndMakeDir(file.getAbsolutePath());
                    file.mkdirs();
                } else {
                    checkAndMakeDir(file.getParent());
                    unzipEntry(zis, file);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            retval = false;
        } finally {
            // The loop closes each opened part even when the ZipInputStream was never created, as
            // when opening a later part fails.
            try {
                if (zis != null) {
                    zis.close();
                }
                for (FileInputStream fis : fisarr) {
                    if (fis != null) {
                        fis.close();
                    }
                }
            } catch (IOException e) {
                retval = false;
            }
        }
        return retval;
    }

	/**
	 * Copies the rest of the current entry into file, BUFFER_SIZE bytes at a time, replacing any
	 * file there. read returns -1 at the end of the entry, not of the archive, so the caller's
	 * next getNextEntry continues with the following entry. The output is closed in every case and
	 * an IOException is rethrown.
	 */
	protected static File unzipEntry(ZipInputStream zis, File file) throws IOException {
		FileOutputStream fos = null;
		try {
			// Deletes an existing regular file at this path or creates its parent directory, so
			// the FileOutputStream below can be opened.
			checkAndMakeDir(file.getAbsolutePath());
			fos = new FileOutputStream(file);
			byte[] b = new byte[BUFFER_SIZE];
			int len;
			while ((len = zis.read(b)) != -1) {
				fos.write(b, 0, len);
			}
		} catch (IOException e) {
    		e.printStackTrace();
    		throw e;
    	} finally {
    		if (fos != null) {
				try { fos.close(); } catch (IOException e) {}
    		}
    	}

		return file;
	}

	/**
	 * Recursively adds every regular file under srcFile. Inside a directory an entry is named by
	 * the path after root and its separator, e.g. root /a and file /a/b/c.txt give b/c.txt.
	 * Directories get no entries of their own, so empty directories are not stored. The else
	 * branch runs only when the top-level source is a single file.
	 */
	private static void zip(File root, File srcFile, ZipOutputStream zos) throws IOException {
    	byte b[] = new byte[8*1024];
    	if (srcFile.isDirectory())
    	{
    		File[] clist = srcFile.listFiles();
    		for (File f : clist)
    		{
    			if (f.isDirectory())
    			{
    				zip(root, f, zos);
    			} else {
    				FileInputStream fis = null;

    		    	try {
						fis = new FileInputStream(f);
			    		zos.putNextEntry(new ZipEntry(f.getPath().substring(root.getPath().length() + 1)));
			    		int len;
			    		while (-1 != (len = fis.read(b)))
			    			zos.write(b, 0, len);

			    		fis.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                        throw e;
                    } finally {
			    	    if (fis != null) {
                            try { fis.close(); } catch (IOException e) {}
                        }
			    	}
    			}
    		}
    	} else {
    		FileInputStream fis = null;
    		try {
    			fis = new FileInputStream(srcFile);
	    		zos.putNextEntry(new ZipEntry(BDFile.getFileName(srcFile.getPath())));
	    		int len;
		    	while (-1 != (len = fis.read(b)))
		    		zos.write(b, 0, len);

		    	fis.close();
            } catch (IOException e) {
                e.printStackTrace();
                throw e;
            } finally {
			    if (fis != null) {
                    try { fis.close(); } catch (IOException e) {}
                }
    		}
    	}
    }

    /**
     * Returns true only if every entry can be read to its end without an IOException; the data
     * read is discarded. The given stream is closed along with the ZipInputStream, so it cannot be
     * read again afterwards.
     */
    public static boolean validateZip(InputStream is) {
        ZipInputStream zis = null;
        boolean retval = true;
        try {
            zis = new ZipInputStream(is);
            ZipEntry zipEntry = null;
            while ((zipEntry = zis.getNextEntry()) != null) {
                if (!zipEntry.isDirectory()) {
                    // Read the whole entry so that a damaged entry shows up as an error.
                    byte b[] = new byte[BUFFER_SIZE];
                    try {
                        while (zis.read(b) != -1) {

                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        retval = false;
                        break;
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            retval = false;
        } finally {
            try { if (zis != null) zis.close(); }  catch (IOException e) { retval = false; }
        }
        return retval;
    }

}
