/*
 * Static helpers for opening, copying, measuring, walking and unpacking files. Files opened
 * through getSafeFile or getSafeInputStream first go through refreshDNLCacheHack. When the
 * system.file-system.refresh-dnl-cache setting is true, that step creates and then deletes a
 * directory whose name is the target path plus a dot and a timestamp. On threads marked with
 * setHttpThreadFlag(true), the parent directories already handled are kept in a per-thread set, so
 * each parent is processed once until clearCheckedDNLCache resets it. The copy, unzip and
 * folder-walk helpers build on these primitives.
 */
package jp.co.fenritia.insuite.system.utils;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.servlet.ServletContext;

import jp.co.fenritia.insuite.common.conf.Configuration;
import jp.co.fenritia.insuite.common.types.FolderHierarchyVisitor;
import jp.co.fenritia.insuite.system.Application;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class FileUtil {
    private static Log log = LogFactory.getLog( FileUtil.class );

    private static final String CONF_USE_REFRESH_DNL_CACHE_HACK = "system.file-system.refresh-dnl-cache";
    /**
     * Cached setting: null until useRefreshDNLCacheHack first reads the configuration, then reused
     * for every later call.
     */
    private static Boolean useRefreshDNLCacheFlag = null;

    /**
     * Per-thread set of absolute parent directory paths already handled by refreshDNLCacheHack; it
     * is only created and used while tlIsHttpThread is true for the thread.
     */
    private static ThreadLocal<Set<String>> tlCheckedDirectories = new ThreadLocal<Set<String>>();
    private static ThreadLocal<Boolean> tlIsHttpThread = new ThreadLocal<Boolean>();
    
	/**
	 * Resets this thread's state. Afterwards getCheckedDirectories returns null until
	 * setHttpThreadFlag(true) is called again, so every file is processed again.
	 */
	public static void clearCheckedDNLCache() {
		tlCheckedDirectories.set(null);
		tlIsHttpThread.set(Boolean.FALSE);
	}
	
	public static void setHttpThreadFlag(boolean flag) {
		tlIsHttpThread.set(flag);
	}
	
	/**
	 * Returns the thread's set, creating an empty TreeSet on first use, but only when the thread
	 * is flagged as HTTP. Otherwise it returns null, which makes refreshDNLCacheHack skip the
	 * lookup and process each call.
	 */
	public static Set<String> getCheckedDirectories() {
		Boolean isHttpThread = tlIsHttpThread.get();
		if (isHttpThread != null && isHttpThread.booleanValue()) {
			Set<String> set = tlCheckedDirectories.get();
			if (set == null) {
				set = new TreeSet<String>();
				tlCheckedDirectories.set(set);
			}
			return set;
		}
		return null;
	}
	
	/**
	 * The fast path returns the cached value without locking. Otherwise the flag is preset to
	 * FALSE inside the lock, so a null configuration or any exception while reading it leaves the
	 * feature off.
	 */
	private static boolean useRefreshDNLCacheHack() {
		if (useRefreshDNLCacheFlag != null)
			return useRefreshDNLCacheFlag.booleanValue();
		synchronized(FileUtil.class) {
			try {
				useRefreshDNLCacheFlag = Boolean.FALSE;
                Configuration conf = Application.getHibikiApplication().getSystemDefault();
                if (conf != null)
                	useRefreshDNLCacheFlag = conf.getBoolean(CONF_USE_REFRESH_DNL_CACHE_HACK, Boolean.FALSE);
	        } catch (Exception e) {
	            log.warn(e.getMessage());
	        }
			return useRefreshDNLCacheFlag.booleanValue();
		}
	}
	
    public static void mkdirs(String filename) throws IOException {
        mkdirs( new File( filename ) );
    }
    /**
     * Creates only the parent directories of file, not file itself, so the file can then be opened
     * for writing. For example, /a/b/c.txt ensures /a/b exists.
     */
    public static void mkdirs(File file) throws IOException {
        FileUtils.forceMkdir( file.getParentFile() );
    }
    /**
     * Maps a web-application path to a filesystem path through the servlet context. A missing
     * leading slash is added, so images/x.png and /images/x.png resolve alike.
     */
    public static String getAbsoluteFilename(String urlPath) {

        if ( (urlPath != null) && ! urlPath.startsWith("/") ) {
            urlPath = "/" + urlPath;
        }

        ServletContext servletContext = Application.getHibikiApplication().getServletContext();
        return servletContext.getRealPath( urlPath );
    }
    public static String getExtension(File file) {
        return getExtension( file.getName() );
    }
    /**
     * Takes the text after the last dot and lower-cases it. Null is returned for a null name, a
     * name without a dot, or a name whose only dot is first, since idx must be above 0. For
     * example, Photo.JPG gives jpg, .bashrc gives null and "archive." gives an empty string.
     */
    public static String getExtension(String filename) {
        String ext = null;
        int idx = filename != null ? filename.lastIndexOf(".") : -1;
        if( idx > 0 ) {
            ext = filename.substring( idx + 1 );
        }

        return (ext != null) ? ext.toLowerCase() : null;
    }

    public static void copyFile( String fromFile, String toFile ) throws IOException {
        FileInputStream fin = null;
        try {
            // Opening through getSafeInputStream runs the DNL step for the source; the target's
            // parent directories are created by copyFileFromInputStream.
            fin = getSafeInputStream( fromFile );
            copyFileFromInputStream(fin, new File(toFile));
        } finally {
            if( fin != null) {
                fin.close();
            }
        }
    }

	/**
	 * Creates the target's parent directories, then overwrites toFile with the stream's contents.
	 * Only the output stream is closed here; the caller still owns from and must close it.
	 */
	public static void copyFileFromInputStream(InputStream from, File toFile)
			throws IOException {
		FileOutputStream fout = null;
        try {
        	mkdirs(toFile);
        	fout = new FileOutputStream( toFile );
            IOUtils.copy( from, fout );
        }
        finally {
            if( fout != null ) {
                fout.close();
            }
        }
	}
	
	public static void copyFileToOutputStream(File from, OutputStream out)
			throws IOException {
		// try-with-resources closes the file input; out is left open for the caller.
		try (InputStream inp = new FileInputStream(from)) {
			IOUtils.copy(inp, out);
		}
	}
	
    public static void copyFileIfExists( String fromFile, String toFile ) throws IOException  {
        // Existence is tested through getSafeFile so the DNL step runs before exists(). copyFile
        // runs it again for the same path unless this thread's set already holds the parent.
        File f = getSafeFile(fromFile);
        if (f.exists()) {
        	copyFile( fromFile, toFile );
        }
    }

    /**
     * Same as new FileInputStream(fileName), but refreshDNLCacheHack runs first; an absent file
     * still raises FileNotFoundException.
     */
    public static FileInputStream getSafeInputStream(String fileName) throws FileNotFoundException {
        FileInputStream fin = null;
        refreshDNLCacheHack(fileName);
        fin = new FileInputStream(fileName);
        return fin;
    }
    public static File getSafeFile(String fileName) {
    	File f = null;
    	refreshDNLCacheHack(fileName);
    	f = new File(fileName);
        return f;
    }

	public static File getSafeFile(File file) {
		return getSafeFile(file.getAbsolutePath());
	}
	
    /**
     * Performs the same create-and-delete as refreshDNLCacheHack, but it does so every time,
     * ignoring both the configuration flag and the per-thread set. Exceptions are swallowed.
     */
    public static void getNfsSafeFileByForce(File file) {
		File tmp = new File(file.getAbsolutePath() + "." + String.valueOf(System.currentTimeMillis()));
		try {
			if (tmp.mkdirs()) {
				tmp.delete();
			}
		} catch (Exception ignore) {
		}
    }

    // チェック済みディレクトリの記録はhttpスレッドでのみ有効
    // キャッシュ更新処理
    // tmpディレクトリ作成を行う。tmpディレクトリ作成に成功した場合はtmpディレクトリを削除して戻る。
    private static void refreshDNLCacheHack(String fileName) {
    	if (!useRefreshDNLCacheHack())
    		return;
    	// When a set is available, the key is the absolute parent of fileName, so files in one
    	// directory share an entry. For example, /data/a.txt and /data/b.txt both key on /data.
    	Set<String> checkedDirectories = getCheckedDirectories();
    	String parent = null;
    	if (checkedDirectories != null) {
	    	parent = new File(fileName).getAbsoluteFile().getParent();
	    	if (checkedDirectories.contains(parent)) {
	    		if (log.isTraceEnabled())
	    			log.trace("Already checked directory: " + fileName);
	    		return;
	    	}
    	}
		// For a.txt the directory is named like a.txt.123456. mkdirs may also create missing
		// parents of it, and only the timestamped directory itself is deleted.
		File tmp = new File(fileName + "." + String.valueOf(System.currentTimeMillis()));
		try {
			if (tmp.mkdirs()) {
				tmp.delete();
			}
		} catch (Exception ignore) {
		}
		// The parent is recorded whether or not mkdirs succeeded, so this thread does not repeat
		// the attempt for that directory.
		if (checkedDirectories != null)
			checkedDirectories.add(parent);
    }
    public static FileInputStream getSafeInputStream(File file) throws FileNotFoundException {
        return getSafeInputStream(file.getAbsolutePath());
    }

    /**
     * disk usage of dir.
     * @param dir target dir
     * @return disk usage.
     */
    public static long getDiskUsage(File dir) {
        // Sums file lengths recursively. A plain file returns its own length, and null or a path
        // that is neither a file nor a directory counts as 0.
        if (dir == null) {
            return 0;
        }

        if (dir.isFile()) {
            return dir.length();
        }
        
        if (dir.isDirectory()) {
            File[] children = dir.listFiles();

            // listFiles returns null on an I/O or permission error. That subtree counts as 0, and
            // the rest of the sum continues.
            if (children == null) {
                log.error("could not get disk usage for " + dir.getAbsolutePath() + ": failed to list directory");
                return 0;
            }

            long result = 0;
            for (File c : children) {
                result += getDiskUsage(c);
            }
            return result;
        }
        
        return 0;
    }
    
    /**
     * Gets the disk usage by uploaded files of the specified file.
     * @param dir the directory to be counted
     * @param ignoreFileNamePrefix the prefix of file name which is ignored
     * @return the disk usage
     */
	public static long getUploadedFilesDiskUsage(File dir, String ignoreFileNamePrefix) {
		// Works like getDiskUsage but skips files whose name starts with ignoreFileNamePrefix;
		// directories are never skipped by name. StringUtils.startsWith gives false for a null
		// prefix, so a null prefix skips nothing.
		if (dir == null)
			return 0;

		if (dir.isFile()) {
			String fileName = dir.getName();
			if (StringUtils.startsWith(fileName, ignoreFileNamePrefix)) {
				log.trace(fileName + " is ignored");
				return 0;
			}
			
			return dir.length();
		}

		if (dir.isDirectory()) {
			File[] children = dir.listFiles();
			if (children == null) {
				log.error("could not get disk usage for " + dir.getAbsolutePath() + ": failed to list directory");
				return 0;
			}

			long result = 0;
			for (File c : children)
				result += getUploadedFilesDiskUsage(c, ignoreFileNamePrefix);
			return result;
		}

		return 0;
	}

    /**
     * Strips only the last extension, so archive.tar.gz gives archive.tar. Unlike getExtension, a
     * leading dot counts here, so .bashrc gives an empty string.
     */
    public static String getBasenameWithoutExtensions(String pathname) {
        String basename = new File(pathname).getName();
        int index = basename.lastIndexOf('.');
        if (index >= 0) {
            basename = basename.substring(0, index);
        }
        return basename;
    }

    /**
     * ファイルをそのまま指定ディレクトリに複写する。
     * 
     * @param from
     *            source file
     * @param toDir
     *            destination dir.
     * @throws IOException
     */
    public static void copyFileToDir(File from, String toDir)
            throws IOException {
        String fromName = from.getAbsolutePath();
        // The target is toDir plus the platform separator plus the source's simple name; copyFile
        // creates any missing directories.
        String toName = toDir + File.separator + from.getName();

        copyFile(fromName, toName);
    }

    /**
     * ディレクトリを別のディレクトリに複写する。 toDirのファイルがfromDirのファイルとサイズ・更新日時で同じ場合は複写しない。
     * 
     * @param fromDir
     *            source dir
     * @param toDir
     *            dest dir
     */
    public static void copyDir(File fromDir, File toDir, FileFilter includeFiles) {
		// Any exception, including one from a null listFiles result when fromDir is not a
		// directory, is caught and logged, so the caller gets no exception.
		try {
			if (fromDir.isDirectory()) {
				// コピー先ディレクトリがない場合は作成する。
				if (!toDir.exists()) {
					toDir.mkdirs();
					// The modification time is copied only onto a newly created directory.
					toDir.setLastModified(fromDir.lastModified());
				}
			}

			File[] files = fromDir.listFiles();
			for (File f : files) {
				// The filter applies to directories too, so a rejected directory is not descended
				// into.
				if (includeFiles != null) {
					if (!includeFiles.accept(f)) {
						// フィルターに一致しない場合はコピーしない
						continue;
					}
				}
				File g = new File(toDir, f.getName());

				if (f.isDirectory()) {
					copyDir(f, g, includeFiles);
				} else if (f.isFile()) {
					// For example, an existing 100-byte target with the same modification time as
					// a 100-byte source is left alone. Any difference in size or time triggers
					// FileUtils.copyFile, which keeps the source date by default, so the next run
					// skips the file.
					if (!g.exists() || (f.length() != g.length())
							|| (f.lastModified() != g.lastModified())) {
						FileUtils.copyFile(f, g);
					}
				}
			}
		} catch (Exception e) {
			log.error(String.format("Error on copy files from %s to %s", fromDir, toDir), e);
		}
	}

	public static void iterateChildFolder(File file, FolderHierarchyVisitor visitor) {
		File[] files = { file };
		iterateChildFolder(files, visitor);
	}
	public static void iterateChildFolder(File[] files, FolderHierarchyVisitor visitor) {
		// Starts a depth-first walk at level 0 with a new visited set shared by the whole walk.
		_iterateChildFolder(files, visitor, new HashSet<File>(), 0);
	}
	
	/**
	 * Only directories reach the visitor; plain files are passed over. A directory is marked
	 * visited before execute, and its children are walked at level + 1 only if execute returns
	 * true. visitor.isFinished is tested before each entry at every depth, so the walk stops as
	 * soon as it returns true.
	 */
	private static void _iterateChildFolder(File[] files, FolderHierarchyVisitor visitor, Set<File> checked, int level) {
		for (int i=0; i<files.length && !visitor.isFinished(); i++) {
			File file = files[i];
			if (checked.contains(file) || visitor.isChecked(file))
				continue;
			if (file.isDirectory()) {
				checked.add( file );
				if ( visitor.execute( file, level ) ) {
					File[] children = file.listFiles();
					if (children != null)
						_iterateChildFolder(children, visitor, checked, level + 1);
				}
			}
		}
	}
	
	/**
	 * Zipファイルを解凍します。
	 * @param zipFile zipファイル情報
	 * @param destdir 出力先ディレクトリ
	 * @param forceOverwrite 同名のファイルが存在した場合に問答無用で上書きする場合はtrue。タイムスタンプとファイルサイズで判断する場合はfalse
	 */
	public static void unzip(File zipFile, File destdir, boolean forceOverwrite) {
		ZipFile zf = null;
		try {
			zf = new ZipFile(zipFile);
			for (Enumeration<? extends ZipEntry> enm = zf.entries();enm.hasMoreElements();) {
				ZipEntry entry = enm.nextElement();
				File dest = new File(destdir, entry.getName());
				// Entries whose canonical destination falls outside destdir, such as ../x, are
				// skipped with a warning.
				if (!isInsideDir(destdir, dest)) {
					log.warn(String.format("Skipped zip entry %s outside of %s", entry.getName(), destdir));
					continue;
				}
				// ZipEntry reports -1 for an unknown time or size. A size of -1 never equals an
				// existing file's length, so such an entry is rewritten.
				long time = entry.getTime();
				long size = entry.getSize();
				if (entry.isDirectory()) {
					if (!dest.exists()) {
						// mkdir creates a single level. Parents of file entries are created by
						// copyFileFromInputStream.
						dest.mkdir();
						if (time != -1)
							dest.setLastModified(time);
					}
					continue;
				}
				InputStream input = zf.getInputStream(entry);
				try {
					// Without forceOverwrite, an existing file with the same timestamp and size is
					// kept. Setting the timestamp after each write is what lets this check match
					// on a later run.
					if (!forceOverwrite && dest.exists() && time == dest.lastModified() && size == dest.length())
						continue;
					copyFileFromInputStream(input, dest);
					dest.setLastModified(time);
				} finally {
					input.close();
				}
			}
		} catch (IOException e) {
			log.error(String.format("Failed expanding zip %s to %s", zipFile.getAbsolutePath(), destdir), e);
		} finally {
			if (zf != null)
				try {
					zf.close();
				} catch (IOException e) {
				}
		}
	}
	
	/**
	 * Compares canonical paths, so .. segments and symbolic links are resolved first. The
	 * separator is appended before the prefix test, so /out/abc does not count as inside /out/ab.
	 * The directory itself counts as inside.
	 */
	private static boolean isInsideDir(File dir, File file) throws IOException {
		String base = dir.getCanonicalPath();
		String path = file.getCanonicalPath();
		String prefix = base.endsWith(File.separator) ? base : base + File.separator;
		return path.equals(base) || path.startsWith(prefix);
	}

	/**
	 * Zipファイルを解凍する
	 * @param zipFile zipファイルのinputstream
	 * @param destdir 出力先ディレクトリ
	 * @throws IOException
	 */
	public static void unzipFromInputStream(InputStream zipFile, File destdir) throws IOException {
		// The stream is copied to a temporary file because ZipFile reads from a File. The
		// temporary file is deleted even on failure, and the caller keeps ownership of zipFile.
		// Because forceOverwrite is false, existing files are replaced only when their timestamp
		// or size differs.
		File target = File.createTempFile("unzip_from_resource", destdir.getName() + ".zip");
		try {
			copyFileFromInputStream(zipFile, target);
			FileUtils.forceMkdir(destdir);
			FileUtil.unzip(target, destdir, false);
		} finally {
			target.delete();
		}
	}
}
