/*
 * Builds zip archives from files and directory trees, and extracts them into a target directory,
 * reporting success as a boolean rather than throwing. createAppsZip and createZip each open one
 * ZipOutputStream and hand every source to putEntry, which recurses through directories and writes
 * entry names under a root prefix. decompressZip walks the entries back out and rejects any whose
 * canonical path leaves the target directory. It also restores timestamps and sets permissions on
 * what it writes.
 */
package jp.co.velralio.initilize.backuprestore;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class ArchiveUtil {
	private static final String TAG = "InitServ:ArchiveUtil";
	
	/**
	 * Chunk size in bytes for copying both source files into the archive and entries out of it.
	 */
	private static final int BUF_SIZE = 1024;
	
	public static boolean createTarGz(ArrayList<String> srcPath, String destFile) {
		boolean result = true;
		if(null == srcPath || 0 == srcPath.size()) {
			Log.e(TAG, "srcPath:" + srcPath);
			result = false;
		}
		
		return result;
	}
	
	public static boolean createAppsZip(String srcPath, String[] pkgList, String destFile) {
		
		boolean result = true;
		
		// pkgList must be non-null. An empty array returns false before destFile is created.
		int size = pkgList.length;
		Log.i(TAG, "[createAppsZip] size:" + size);
		if(0 == size) {
			return false;
		}
		
		ZipOutputStream out = null;
		String root = srcPath;
		if(!root.endsWith("/")) {
			root += "/";
		}
		try {
			out = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(destFile)));
			
			for(String pkg:pkgList) {
				// Each pkgList element is opened as a path of its own, and srcPath only shapes
				// entry names. For example, srcPath /data/app and element /data/app/x.apk give the
				// entry /data/app/x.apk, because the root is /data/app/ plus the file's last name
				// component.
				File srcFile = new File(pkg);
				if(srcFile.exists()) {
					putEntry(out, srcFile, root);
				} else {
					// バックアップ対象アプリが未インストールの場合
					Log.i(TAG, "[createAppsZip]noexists:" + pkg);
				}
			}
		} catch (FileNotFoundException e) {
			result = false;
			e.printStackTrace();
		} catch (IOException e) {
			result = false;
			e.printStackTrace();
		} finally {
			try {
				if (out != null) {
					out.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			} 
		}
		
		Log.i(TAG, "[createAppsZip]result:" + result);
		return result;
	}
	
	public static boolean createZip(String srcPath, String destFile) {
		Log.i(TAG, "[createRicohZip]");
		
		boolean result = true;
		ZipOutputStream out = null;
		
		try {
			out = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(destFile)));
			File srcFile = new File(srcPath);
			// An empty root makes the source's own name the top of every entry. For example,
			// srcPath /data/x holding file a yields the entries under x/, here x/a.
			putEntry(out, srcFile, "");
		} catch (FileNotFoundException e) {
			result = false;
			e.printStackTrace();
		} catch (IOException e) {
			result = false;
			e.printStackTrace();
		} finally {
			try {
				if (out != null) {
					out.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			} 
		}

		Log.i(TAG, "[createRicohZip]result:" + result);
		
		return result;
	}
	
	private static void putEntry(ZipOutputStream out, File srcFile, String root)
			throws IOException {
		// A directory recurses with the prefix extended by its own name and a slash. An empty
		// directory instead gets one entry ending in a slash, so that it is recreated on
		// extraction.
		if(srcFile.isDirectory()) {
			File[] files = srcFile.listFiles();
			// A directory that can't be listed fails the archive, so the caller returns false.
			if(null == files) {
				throw new IOException("Cannot list " + srcFile.getPath());
			}
			if(0 < files.length) {
				for(int i = 0; i < files.length; i++) {
					String dirPath = root + srcFile.getName();
					if(!dirPath.endsWith("/")) {
						dirPath += "/";
					}
					putEntry(out, files[i], dirPath);
				}
			} else {
				ZipEntry zipEntry = new ZipEntry(root + srcFile.getName() + "/");
				out.putNextEntry(zipEntry);
				out.closeEntry();
			}
		} else {
			BufferedInputStream in = null;
			ZipEntry zipEntry = null;
			
			try {
				in = new BufferedInputStream(new FileInputStream(srcFile.getAbsolutePath()));
				byte[] writeBuf = new byte[BUF_SIZE];
				int readLen = 0;

				zipEntry = new ZipEntry(root + srcFile.getName());
				// Keeps the file's modification time, which decompressZip applies again on
				// extraction.
				zipEntry.setTime(srcFile.lastModified());
				out.putNextEntry(zipEntry);

				while ((readLen = in.read(writeBuf, 0, BUF_SIZE)) != -1) {
					out.write(writeBuf, 0, readLen);
				}
			} catch(FileNotFoundException fnfe) {
				Log.i(TAG, "[putEntry] FileNotFoundException:" + srcFile.getName());
			} finally {
				if (in != null) {
					in.close();
				}
				if (zipEntry != null) {
					out.closeEntry();
				}
			}
		}
	}
	
	public static boolean decompressZip(String toUnzipPath,String unZipPath){
		boolean result = true;
		String src = toUnzipPath;
		int len = src.length();
		// toUnzipPath must be non-empty, because charAt(len-1) is read without a length check.
		if(File.separatorChar != src.charAt(len-1)){
			src = src + File.separator;
		}
		
		BufferedOutputStream wBuf = null;
		ZipInputStream zIn = null;
		
		try {
			zIn = new ZipInputStream(new BufferedInputStream(new FileInputStream(unZipPath)));
			String basePath = new File(src).getCanonicalPath();
			// The trailing separator stops a sibling such as /a/bc from counting as inside /a/b.
			String basePrefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
			ZipEntry zEntry = null;
			while((zEntry = zIn.getNextEntry()) != null) {
				// Entry names are joined to the unresolved src, and canonicalising resolves any ..
				// parts. An entry like ../x therefore lands outside the target and aborts the
				// whole extraction with false, while earlier entries stay written.
				String toPath = src + zEntry.getName();
				File file = new File(toPath);
				String filePath = file.getCanonicalPath();
				if (!filePath.equals(basePath) && !filePath.startsWith(basePrefix)) {
					throw new IOException("Entry outside target directory: " + zEntry.getName());
				}
				if (!zEntry.isDirectory()) {
					// Parent directories are created here because a file entry may come before its
					// directory entry, or without one.
					if (!file.getParentFile().exists()) {
						file.getParentFile().mkdirs();
					}
	                
					// Each file gets its own stream, closed after copying. The finally block only
					// reaches the stream that was open when a copy failed.
					wBuf = new BufferedOutputStream(new FileOutputStream(toPath));
					byte[] b = new byte[BUF_SIZE];
					int c = -1;
					while( (c = zIn.read(b)) != -1){
						wBuf.write(b, 0, c);
					}
					wBuf.close();
				} else {
					if(!file.exists()){
						file.mkdirs();
					}
					
					// Directories are made executable by all users so that others can traverse
					// into them.
					file.setExecutable(true, false);
				}
				
				long time = zEntry.getTime();
				// getTime returns -1 when an entry carries no time, and such files keep the time
				// they were written.
				if (time >= 0)
				{
					file.setLastModified(time);
				}
				// Every extracted file and directory is made readable by all users, so the package
				// installer can read the restored APKs; only the owner may write to them.
				file.setReadable(true, false);
				file.setWritable(true);
			}
		} catch (FileNotFoundException e) {
			result = false;
			e.printStackTrace();
		} catch (IOException e) {
			result = false;
			e.printStackTrace();
		} finally {
			try {
				if(zIn != null){
					zIn.close();
				}
				if(wBuf != null){
					wBuf.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return result;
	}
}
