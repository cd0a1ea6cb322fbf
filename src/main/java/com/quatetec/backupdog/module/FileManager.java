/*
 * Routes file operations on local paths or SMB URLs (any path starting with "smb") to matching
 * local or jcifs-based helpers, so callers can list, count, size, copy, delete, create and rename
 * without caring where a file lives. NTLM credentials are built from the application's connection
 * settings and held in a static field shared by every instance. Copies write into a sibling ".tmp"
 * file, usually stamp it with the source's modification time, then replace the target by rename,
 * reporting progress through a ProgressListener and returning a FileItem, or null on failure. A
 * static paused flag, set from outside, stalls uploadFileSimple between chunks.
 */
package com.quatetec.backupdog.module;

import com.quatetec.backupdog.CustomApplication;
import com.quatetec.backupdog.util.FileItem;
import com.quatetec.backupdog.util.FileUtils;
import com.quatetec.backupdog.util.ProgressListener;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import jcifs.smb.NtlmPasswordAuthentication;
import jcifs.smb.SmbException;
import jcifs.smb.SmbFile;
import jcifs.smb.SmbFileInputStream;
import jcifs.smb.SmbFileOutputStream;

public class FileManager {
	/**
	 * Shared by all instances and static callers; stays null until loadCredentials finds domain,
	 * username and password all non-null, and a later call with a missing value keeps the earlier
	 * credentials.
	 */
	private static NtlmPasswordAuthentication auth = null;
	/**
	 * volatile so a change made on one thread is seen by the copy loop in uploadFileSimple running
	 * on another.
	 */
	private static volatile boolean paused = false;
	/**
	 * Out-parameter for the listing methods: when an SMB listing throws, the exception message
	 * lands here and the method returns null; local listings never fill it.
	 */
	public static class ErrorHolder {
		public String message;
	}
	/**
	 * Each new instance reloads credentials, so the most recent construction with complete
	 * settings decides what every SMB call uses.
	 */
	public FileManager() {
		loadCredentials();
	}
	public static boolean isSmbPath(String path) {
		if (path == null)
			return false;
		return path.startsWith("smb");
	}
	public void loadCredentials() {
		// The ftpIp setting is used as the NTLM domain.
		String domain = CustomApplication.getConnectionSettings().ftpIp;
		String username = CustomApplication.getConnectionSettings().username;
		String password = CustomApplication.getConnectionSettings().password;
		if (domain != null && username != null && password != null) {
			auth = new NtlmPasswordAuthentication(domain, username, password);
		}
	}
	public static NtlmPasswordAuthentication getAuth() {
		return auth;
	}
	public static boolean isPaused() {
		return FileManager.paused;
	}
	public static void setPaused(boolean paused) {
		FileManager.paused = paused;
	}
	/**
	 * Counts regular files below path by recursing into every entry that is not a regular file; an
	 * unlistable directory (null listing) adds 0. Example: a folder with a.txt and sub/ holding
	 * b.txt and c.txt gives 1 + 2 = 3. The same holder is passed down, so the last SMB error at
	 * any depth is the one left in it.
	 */
	public int countFiles(String path, ErrorHolder errorHolder) {
		int count = 0;
		ArrayList<FileItem> list = null;
		if (FileManager.isSmbPath(path))
			list = listSmbFiles(path, false, errorHolder);
		else
			list = listLocalFiles(path, false, errorHolder);
		if (list!=null)
			for(int i=0; i<list.size(); ++i) {
				FileItem item = list.get(i);
				if (item.isRegularFile())
					++count;
				else
					count += countFiles(item.getPath(), errorHolder);
			}
		return count;
	}
	/**
	 * Same walk as countFiles but sums sizes in a long; e.g. files of 100 and 2,000 bytes plus a
	 * subfolder totalling 500 give 2,600.
	 */
	public long totalSize(String path, ErrorHolder errorHolder) {
		long size=0;
		ArrayList<FileItem> list = null;
		if (FileManager.isSmbPath(path))
			list = listSmbFiles(path, false, errorHolder);
		else
			list = listLocalFiles(path, false, errorHolder);
		if (list!=null)
			for(int i=0; i<list.size(); ++i) {
				FileItem item = list.get(i);
				if (item.isRegularFile())
					size+=item.getSize();
				else
					size += totalSize(item.getPath(), errorHolder);
			}
		return size;
	}
	/**
	 * The SMB listing runs only when both the ftpIp and host settings are present, otherwise null
	 * comes back without touching errorHolder; countFiles and totalSize call the helpers directly
	 * without this check. The list holds directories first, then files unless foldersOnly, each
	 * group sorted by case-insensitive name.
	 */
	public ArrayList<FileItem> listFiles(String dir, boolean foldersOnly, ErrorHolder errorHolder) {
		ArrayList<FileItem> list = null;
		if (FileManager.isSmbPath(dir)) {
			String domain = CustomApplication.getConnectionSettings().ftpIp;
			String serverName = CustomApplication.getConnectionSettings().host;
			if (domain!=null && serverName!=null)
				list = listSmbFiles(dir, foldersOnly, errorHolder);
		}
		else {
			list = listLocalFiles(dir, foldersOnly, errorHolder);
		}
		return list;
	}
	/**
	 * Picks one of four helpers by which side is SMB; dst is a directory and the file keeps its
	 * source name inside it. dst is joined to the name by plain concatenation, so it needs a
	 * trailing separator, e.g. "/backup/" + "a.txt".
	 */
	public FileItem copyFile(final ProgressListener progressListener, String src, String dst) {
		FileItem file=null;
		if (FileManager.isSmbPath(src) && !FileManager.isSmbPath(dst))
			file = downloadFile(progressListener, src, dst);
		else if (!FileManager.isSmbPath(src) && FileManager.isSmbPath(dst))
			file = uploadFile(progressListener, src, dst);
		else if (!FileManager.isSmbPath(src) && !FileManager.isSmbPath(dst))
			file = copyLocalFile(progressListener, src, dst);
		else if (FileManager.isSmbPath(src) && FileManager.isSmbPath(dst))
			file = copySmbFile(progressListener, src, dst);
		return file;
	}
	/**
	 * Both helpers call onProgress(0, 0) once before deleting; a path that does not exist returns
	 * false.
	 */
	public boolean deleteFile(final ProgressListener progressListener, String path) {
		boolean succeeded = false;
		if (FileManager.isSmbPath(path))
			succeeded = deleteSmbFile(progressListener, path);
		else
			succeeded = deleteLocalFile(progressListener, path);
		return succeeded;
	}
	/**
	 * Returns true when the directory already exists.
	 */
	public boolean makeDirs(String dir) {
		boolean succeeded = false;
		if (FileManager.isSmbPath(dir))
			succeeded = makeSmbDirs(dir);
		else
			succeeded = makeLocalDirs(dir);
		return succeeded;
	}
	/**
	 * Fails (false) when the source is missing or the destination already exists, so it never
	 * overwrites; the SMB branch is chosen by srcFilePath alone.
	 */
	public boolean renameFile(String srcFilePath, String dst) {
		boolean succeeded = false;
		if (FileManager.isSmbPath(srcFilePath))
			succeeded = renameSmbFile(srcFilePath, dst);
		else
			succeeded = renameLocalFile(srcFilePath, dst);
		return succeeded;
	}
	/**
	 * link to file proxy address on this server
	 */
	public String toProxyUrl(String address) {
		String proxyUrl=null;
		if (FileManager.isSmbPath(address)) {
			String workAddress = address.substring("smb://".length());
			String encodedAddress;
			try {
				if (auth!=null) {
					String username = auth.getUsername();
					if (username.length()!=0)
						workAddress = username + ":" + auth.getPassword() + "@" + workAddress;
				}
				encodedAddress = URLEncoder.encode(workAddress, "UTF-8");
				proxyUrl = "http://" + FileUtils.serverAddress + ":" + FileUtils.serverPort + "/" + "smb" + "=" + encodedAddress;
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		return proxyUrl;
	}
	/**
	 * upload local file to remote directory (smb), skipping it when the remote copy is not older;
	 * waits while paused
	 */
	public FileItem uploadFileSimple(final ProgressListener progressListener, final String srcFilePath, final String dstDir) {
		// The do/while(false) block lets each failed step break out to the single return, leaving
		// resultFile null.
		FileItem resultFile=null;
		do {
			SmbFile dir;
			try {
				dir = new SmbFile(dstDir, FileManager.getAuth());
			} catch (MalformedURLException e2) {
				e2.printStackTrace();
				break;
			}
			try {
				// Creates the remote target directory first; a mkdirs failure surfaces as
				// SmbException and aborts.
				if (!dir.exists()) {
					dir.mkdirs();
				}
			} catch (SmbException e2) {
				e2.printStackTrace();
				break;
			}
			File srcFile = new File(srcFilePath);
			if (!srcFile.exists() || !srcFile.canRead())
				break;
			InputStream inputStream = null;
			try {
				inputStream = new BufferedInputStream(new FileInputStream(srcFile));
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				break;
			}
			SmbFile dstFile;
			SmbFile dstFileTmp;
			try {
				// dstDir must end with a separator because the file name is appended directly.
				dstFileTmp = new SmbFile(dstDir + srcFile.getName() + ".tmp", FileManager.getAuth());
				dstFile = new SmbFile(dstDir + srcFile.getName(), FileManager.getAuth());
			} catch (MalformedURLException e2) {
				e2.printStackTrace();
				break;
			}
			OutputStream outputStream = null;
			try {
				// Skip rule: if the remote file exists and its timestamp is at least the local
				// one, no bytes are sent and the existing remote file is returned as success.
				// Since each finished upload stamps the result with the source's time, an
				// unchanged file is skipped on the next run.
				if (dstFile.exists() && dstFile.getLastModified()>=srcFile.lastModified()) {
					resultFile = new FileItem(dstFile);
					try {
						inputStream.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
					break;
				}
				// Data goes to name.tmp so an interrupted transfer does not leave a partial file
				// under the final name.
				outputStream = new BufferedOutputStream(new SmbFileOutputStream(dstFileTmp));
				try {
					long totalLength = srcFile.length();
					progressListener.onProgress(totalLength, 0);
					// Files of 64 KiB or more stream in 64 KiB chunks; smaller ones are read with
					// one call into an exact-size buffer. Example: 200,000 bytes gives three full
					// chunks and one of 3,392 bytes, each chunk size passed to onProgress.
					if (totalLength >= 64*1024) {
						byte[] buffer = new byte[64*1024];
						int numRead;
						while ((numRead = inputStream.read(buffer)) != -1) {
							// Spins without sleeping while paused is true, keeping both streams
							// open until setPaused(false).
							while(paused) {
							}
							outputStream.write(buffer, 0, numRead);
							progressListener.onProgress(totalLength, numRead);
						}
					}
					else {
						byte[] buffer = new byte[(int) totalLength];
						int numRead;
						numRead = inputStream.read(buffer);
						if (numRead < totalLength) {
							// break leaves the do block through the finally below, which closes
							// both streams, and the method returns null.
							break;
						}
						outputStream.write(buffer);
						progressListener.onProgress(totalLength, totalLength);
					}
					// Closed before stamping and renaming so buffered bytes reach the server
					// first; the finally close then runs again on the already closed stream.
					outputStream.close();
					// Copying the source time here is what makes the skip check above succeed on a
					// later call.
					dstFileTmp.setLastModified(srcFile.lastModified());
					// The old target is removed first so the temp file can take its name.
					if (dstFile.exists()) {
						dstFile.delete();
					}
					dstFileTmp.renameTo(dstFile);
					resultFile = new FileItem(dstFile);
				} catch (IOException e) {
					e.printStackTrace();
					break;
				} finally {
					try {
						inputStream.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
					try {
						outputStream.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			} catch (IOException e1) {
				e1.printStackTrace();
				break;
			}
		}while(false);
		return resultFile;
	}
	/**
	 * Writes an arbitrary stream to dstDir + fileName on SMB through a .tmp file and renames it.
	 * Once the temp output is open, inputStream is closed on every path, so the caller hands it
	 * over. There is no skip check and no pause handling.
	 */
	public FileItem writeStream(final ProgressListener progressListener, InputStream inputStream, String fileName, String dstDir) {
		FileItem resultFile=null;
		do {
			SmbFile dir;
			try {
				dir = new SmbFile(dstDir, FileManager.getAuth());
			} catch (MalformedURLException e2) {
				e2.printStackTrace();
				break;
			}
			try {
				if (!dir.exists()) {
					dir.mkdirs();
				}
			} catch (SmbException e2) {
				e2.printStackTrace();
				break;
			}
			SmbFile dstFile;
			SmbFile dstFileTmp;
			try {
				dstFileTmp = new SmbFile(dstDir + fileName + ".tmp", FileManager.getAuth());
				dstFile = new SmbFile(dstDir + fileName, FileManager.getAuth());
			} catch (MalformedURLException e2) {
				e2.printStackTrace();
				break;
			}
			OutputStream outputStream = null;
			try {
				outputStream = new BufferedOutputStream(new SmbFileOutputStream(dstFileTmp));
				try {
					// available() only estimates bytes readable without blocking, so totalLength
					// is a hint for progress and buffer choice; e.g. a network stream reporting 0
					// takes the small branch with an empty buffer, writes nothing there, and the
					// loop below copies everything.
					long totalLength = inputStream.available();
					progressListener.onProgress(totalLength, 0);
					if (totalLength >= 64*1024) {
						byte[] buffer = new byte[64*1024];
						int numRead;
						while ((numRead = inputStream.read(buffer)) != -1) {
							outputStream.write(buffer, 0, numRead);
							progressListener.onProgress(totalLength, numRead);
						}
					}
					else {
						byte[] buffer = new byte[(int) totalLength];
						int numRead;
						numRead = inputStream.read(buffer);
						if (numRead < totalLength) {
							break;
						}
						outputStream.write(buffer);
						progressListener.onProgress(totalLength, totalLength);
					}
					// available() may give less than the stream holds, so the rest is copied too.
					byte[] rest = new byte[64*1024];
					int restRead;
					while ((restRead = inputStream.read(rest)) != -1) {
						outputStream.write(rest, 0, restRead);
						progressListener.onProgress(totalLength, restRead);
					}
					// Unlike the upload methods, no modification time is copied from a source
					// before the rename.
					if (dstFile.exists()) {
						dstFile.delete();
					}
					dstFileTmp.renameTo(dstFile);
					resultFile = new FileItem(dstFile);
				} catch (IOException e) {
					e.printStackTrace();
					break;
				} finally {
					try {
						inputStream.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
					try {
						outputStream.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			} catch (IOException e1) {
				e1.printStackTrace();
				break;
			}
		}while(false);
		return resultFile;
	}
	//private helpers
	private ArrayList<FileItem> listSmbFiles(String dir, boolean foldersOnly, ErrorHolder errorHolder) {
		// Returns null when the directory cannot be listed or an SMB error occurs (message stored
		// in errorHolder); otherwise a possibly empty list.
		ArrayList<FileItem> list = null;
		try {
			ArrayList<SmbFile> dirs = new ArrayList<SmbFile>();
			ArrayList<SmbFile> files = new ArrayList<SmbFile>();
			SmbFile smbDir = new SmbFile(dir, auth);
			SmbFile[] smbFiles = smbDir.listFiles();
			if (smbFiles==null)
				return list;
			// isDirectory may contact the server and throw SmbException, which the outer catch
			// turns into a null result.
			for(SmbFile smbFile: smbFiles) {
				if (smbFile.isDirectory())
					dirs.add(smbFile);
				else
					files.add(smbFile);
			}
			// Directories are always sorted and kept first; files are sorted and appended only
			// when foldersOnly is false, otherwise dropped.
			sortSmbFiles(dirs);
			if (!foldersOnly) {
				sortSmbFiles(files);
				dirs.addAll(files);
			}
			list = new ArrayList<FileItem>();
			for(SmbFile smbFile: dirs) {
				list.add(new FileItem(smbFile));
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
			errorHolder.message = e.getMessage();
		} catch (SmbException e) {
			e.printStackTrace();
			errorHolder.message = e.getMessage();
		}
		return list;
	}
	private ArrayList<FileItem> listLocalFiles(String dir, boolean foldersOnly, ErrorHolder errorHolder) {
		ArrayList<FileItem> list = null;
		ArrayList<File> dirs = new ArrayList<File>();
		ArrayList<File> files = new ArrayList<File>();
		File dirFile = new File(dir);
		// listFiles gives null when dir is missing, not a directory or unreadable, which yields a
		// null result while errorHolder is left unchanged.
		File[] dirFiles = dirFile.listFiles();
		if (dirFiles==null)
			return list;
		for(File file: dirFiles) {
			if (file.isDirectory())
				dirs.add(file);
			else
				files.add(file);
		}
		sortLocalFiles(dirs);
		if (!foldersOnly) {
			sortLocalFiles(files);
			dirs.addAll(files);
		}
		list = new ArrayList<FileItem>();
		for(File file: dirs) {
			list.add(new FileItem(file));
		}
		return list;
	}
	private void sortLocalFiles(ArrayList<File> list) {
		// Raw Comparator over lower-cased names; e.g. "b.txt", "A.txt", "c.txt" sort to A.txt,
		// b.txt, c.txt. Names equal ignoring case compare as 0 and keep their listing order
		// because Collections.sort is stable.
		Collections.sort(list, new Comparator(){
		     public int compare(Object o1, Object o2) {
		         return compareFiles((File) o1, (File) o2);
		     }
			private int compareFiles(File file1, File file2) {
				return file1.getName().toLowerCase().compareTo(file2.getName().toLowerCase());
			}
		});		
	}
	private void sortSmbFiles(ArrayList<SmbFile> list) {
		// Same case-insensitive name order as sortLocalFiles, applied to SMB entries.
		Collections.sort(list, new Comparator(){
		     public int compare(Object o1, Object o2) {
		         return compareSmbFiles((SmbFile) o1, (SmbFile) o2);
		     }
			private int compareSmbFiles(SmbFile file1, SmbFile file2) {
				return file1.getName().toLowerCase().compareTo(file2.getName().toLowerCase());
			}
		});		
	}
	private FileItem downloadFile(final ProgressListener progressListener, String srcFilePath, String dstDir) {
		// Downloads one SMB file into a local directory, following the same temp-file, timestamp
		// and rename sequence as the upload methods.
		FileItem resultFile=null;
		do {
			File dir = new File(dstDir);
			// A local directory that cannot be created aborts before any network access.
			if (!dir.exists()) {
				if (!dir.mkdirs())
					break;
			}
			SmbFile srcFile;
			try {
				srcFile = new SmbFile(srcFilePath, FileManager.getAuth());
			} catch (MalformedURLException e2) {
				e2.printStackTrace();
				break;
			}
			try {
				// exists and canRead query the server and may throw SmbException, caught below to
				// return null.
				if (!srcFile.exists() || !srcFile.canRead())
					break;
			} catch (SmbException e1) {
				e1.printStackTrace();
				break;
			}
			InputStream inputStream = null;
			try {
				inputStream = new BufferedInputStream(new SmbFileInputStream(srcFile));
			} catch (SmbException e) {
				e.printStackTrace();
				break;
			} catch (MalformedURLException e) {
				e.printStackTrace();
				break;
			} catch (UnknownHostException e) {
				e.printStackTrace();
				break;
			}
			File dstFile;
			File dstFileTmp;
			// srcFile.getName() is appended to dstDir, so dstDir needs a trailing separator.
			dstFileTmp = new File(dstDir + srcFile.getName() + ".tmp");
			dstFile = new File(dstDir + srcFile.getName());
			OutputStream outputStream = null;
			try {
				outputStream = new BufferedOutputStream(new FileOutputStream(dstFileTmp));
				try {
					long totalLength = srcFile.length();
					progressListener.onProgress(totalLength, 0);
					if (totalLength >= 64*1024) {
						byte[] buffer = new byte[64*1024];
						int numRead;
						while ((numRead = inputStream.read(buffer)) != -1) {
							outputStream.write(buffer, 0, numRead);
							progressListener.onProgress(totalLength, numRead);
						}
					}
					else {
						byte[] buffer = new byte[(int) totalLength];
						int numRead;
						numRead = inputStream.read(buffer);
						if (numRead < totalLength) {
							break;
						}
						outputStream.write(buffer);
						progressListener.onProgress(totalLength, totalLength);
					}
					dstFileTmp.setLastModified(srcFile.lastModified());
					if (dstFile.exists()) {
						dstFile.delete();
					}
					// A failed local rename returns null, leaving the .tmp file in place.
					if (!dstFileTmp.renameTo(dstFile))
						break;
					resultFile = new FileItem(dstFile);
				} catch (IOException e) {
					e.printStackTrace();
					break;
				} finally {
					try {
						inputStream.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
					try {
						outputStream.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			} catch (FileNotFoundException e1) {
				e1.printStackTrace();
				break;
			}
		}while(false);
		return resultFile;
	}
	private FileItem uploadFile(final ProgressListener progressListener, final String srcFilePath, final String dstDir) {
		// Same steps as uploadFileSimple without the timestamp skip check or pause handling, so
		// every call sends the whole file.
		FileItem resultFile=null;
		do {
			SmbFile dir;
			try {
				dir = new SmbFile(dstDir, FileManager.getAuth());
			} catch (MalformedURLException e2) {
				e2.printStackTrace();
				break;
			}
			try {
				if (!dir.exists()) {
					dir.mkdirs();
				}
			} catch (SmbException e2) {
				e2.printStackTrace();
				break;
			}
			File srcFile = new File(srcFilePath);
			if (!srcFile.exists() || !srcFile.canRead())
				break;
			InputStream inputStream = null;
			try {
				inputStream = new BufferedInputStream(new FileInputStream(srcFile));
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				break;
			}
			SmbFile dstFile;
			SmbFile dstFileTmp;
			OutputStream outputStream = null;
			try {
				dstFileTmp = new SmbFile(dstDir + srcFile.getName() + ".tmp", FileManager.getAuth());
				dstFile = new SmbFile(dstDir + srcFile.getName(), FileManager.getAuth());
				// The temp output stream is opened in this try, so a failure to create it is
				// caught as SmbException or UnknownHostException and aborts before copying.
				outputStream = new BufferedOutputStream(new SmbFileOutputStream(dstFileTmp));
			} catch (MalformedURLException e2) {
				e2.printStackTrace();
				break;
			} catch (SmbException e) {
				e.printStackTrace();
				break;
			} catch (UnknownHostException e) {
				e.printStackTrace();
				break;
			}
			try {
				long totalLength = srcFile.length();
				progressListener.onProgress(totalLength, 0);
				if (totalLength >= 64*1024) {
					byte[] buffer = new byte[64*1024];
					int numRead;
					while ((numRead = inputStream.read(buffer)) != -1) {
						outputStream.write(buffer, 0, numRead);
						progressListener.onProgress(totalLength, numRead);
					}
				}
				else {
					byte[] buffer = new byte[(int) totalLength];
					int numRead;
					numRead = inputStream.read(buffer);
					if (numRead < totalLength) {
						break;
					}
					outputStream.write(buffer);
					progressListener.onProgress(totalLength, totalLength);
				}
				dstFileTmp.setLastModified(srcFile.lastModified());
				// Delete and rename report failure by throwing SmbException, caught here to return
				// null.
				try {
					if (dstFile.exists()) {
						dstFile.delete();
					}
					dstFileTmp.renameTo(dstFile);
				} catch (SmbException e) {
					e.printStackTrace();
					break;
				}
				resultFile = new FileItem(dstFile);
			} catch (IOException e) {
				e.printStackTrace();
				break;
			} finally {
				try {
					inputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				try {
					outputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}while(false);
		return resultFile;
	}
	private FileItem copyLocalFile(final ProgressListener progressListener, String srcFilePath, String dstDir) {
		// Local-to-local copy using the same temp-file, timestamp and rename sequence as
		// downloadFile.
		FileItem resultFile=null;
		do {
			File dir = new File(dstDir);
			if (!dir.exists()) {
				if (!dir.mkdirs())
					break;
			}
			File srcFile = new File(srcFilePath);
			if (!srcFile.exists() || !srcFile.canRead())
				break;
			InputStream inputStream = null;
			try {
				inputStream = new BufferedInputStream(new FileInputStream(srcFile));
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				break;
			}
			File dstFile;
			File dstFileTmp;
			dstFileTmp = new File(dstDir + srcFile.getName() + ".tmp");
			dstFile = new File(dstDir + srcFile.getName());
			OutputStream outputStream = null;
			try {
				outputStream = new BufferedOutputStream(new FileOutputStream(dstFileTmp));
				try {
					long totalLength = srcFile.length();
					progressListener.onProgress(totalLength, 0);
					if (totalLength >= 64*1024) {
						byte[] buffer = new byte[64*1024];
						int numRead;
						while ((numRead = inputStream.read(buffer)) != -1) {
							outputStream.write(buffer, 0, numRead);
							progressListener.onProgress(totalLength, numRead);
						}
					}
					else {
						byte[] buffer = new byte[(int) totalLength];
						int numRead;
						numRead = inputStream.read(buffer);
						if (numRead < totalLength) {
							break;
						}
						outputStream.write(buffer);
						progressListener.onProgress(totalLength, totalLength);
					}
					dstFileTmp.setLastModified(srcFile.lastModified());
					if (dstFile.exists()) {
						dstFile.delete();
					}
					if (!dstFileTmp.renameTo(dstFile))
						break;
					resultFile = new FileItem(dstFile);
				} catch (IOException e) {
					e.printStackTrace();
					break;
				} finally {
					try {
						inputStream.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
					try {
						outputStream.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			} catch (FileNotFoundException e1) {
				e1.printStackTrace();
				break;
			}
		}while(false);
		return resultFile;
	}
	private FileItem copySmbFile(final ProgressListener progressListener, final String srcFilePath, final String dstDir) {
		// Copies between two SMB locations by streaming every byte through this process; both URLs
		// use the shared credentials.
		FileItem resultFile=null;
		do {
			SmbFile dir;
			SmbFile srcFile;
			try {
				dir = new SmbFile(dstDir, FileManager.getAuth());
				srcFile = new SmbFile(srcFilePath, FileManager.getAuth());
			} catch (MalformedURLException e2) {
				e2.printStackTrace();
				break;
			}
			try {
				if (!dir.exists()) {
					dir.mkdirs();
				}
				// Checked after the destination directory is created, so a missing source can
				// still leave a new empty directory behind.
				if (!srcFile.exists() || !srcFile.canRead())
					break;
			} catch (SmbException e2) {
				e2.printStackTrace();
				break;
			}
			InputStream inputStream = null;
			try {
				inputStream = new BufferedInputStream(new SmbFileInputStream(srcFile));
			} catch (SmbException e) {
				e.printStackTrace();
				break;
			} catch (MalformedURLException e) {
				e.printStackTrace();
				break;
			} catch (UnknownHostException e) {
				e.printStackTrace();
				break;
			}
			SmbFile dstFile;
			SmbFile dstFileTmp;
			OutputStream outputStream = null;
			try {
				// The prefix is dir's string form, so the resolved directory URL is joined
				// directly with the source name.
				dstFileTmp = new SmbFile(dir + srcFile.getName() + ".tmp", FileManager.getAuth());
				dstFile = new SmbFile(dir + srcFile.getName(), FileManager.getAuth());
				outputStream = new BufferedOutputStream(new SmbFileOutputStream(dstFileTmp));
			} catch (MalformedURLException e2) {
				e2.printStackTrace();
				break;
			} catch (SmbException e) {
				e.printStackTrace();
				break;
			} catch (UnknownHostException e) {
				e.printStackTrace();
				break;
			}
			try {
				long totalLength = srcFile.length();
				progressListener.onProgress(totalLength, 0);
				if (totalLength >= 64*1024) {
					byte[] buffer = new byte[64*1024];
					int numRead;
					while ((numRead = inputStream.read(buffer)) != -1) {
						outputStream.write(buffer, 0, numRead);
						progressListener.onProgress(totalLength, numRead);
					}
				}
				else {
					byte[] buffer = new byte[(int) totalLength];
					int numRead;
					numRead = inputStream.read(buffer);
					if (numRead < totalLength) {
						break;
					}
					outputStream.write(buffer);
					progressListener.onProgress(totalLength, totalLength);
				}
				dstFileTmp.setLastModified(srcFile.lastModified());
				if (dstFile.exists()) {
					dstFile.delete();
				}
				dstFileTmp.renameTo(dstFile);
				resultFile = new FileItem(dstFile);
			} catch (IOException e) {
				e.printStackTrace();
				break;
			} finally {
				try {
					inputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				try {
					outputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}while(false);
		return resultFile;
	}
	private boolean deleteLocalFile(ProgressListener progressListener, String path) {
		// Progress is reported once as (0, 0) before the attempt, whatever the outcome.
		progressListener.onProgress(0, 0);
		boolean succeeded=false;
		do {
			// File.delete removes files and empty directories only; a non-empty directory gives
			// false.
			File file = new File(path);
			if (file.exists()) {
				if (file.delete())
					succeeded = true;
			}
		}while(false);
		return succeeded;
	}
	private boolean deleteSmbFile(ProgressListener progressListener, String path) {
		progressListener.onProgress(0, 0);
		boolean succeeded = false;
		SmbFile smbFile = null;
		try {
			smbFile = new SmbFile(path, auth);
		} catch (MalformedURLException e) {
			e.printStackTrace();
			return succeeded;
		}
		try {
			// Success is judged by re-checking existence after delete, since that call returns no
			// result.
			if (smbFile.exists()) {
				smbFile.delete();
				if (!smbFile.exists())
					succeeded=true;
			}
		} catch (SmbException e) {
			e.printStackTrace();
		}
		return succeeded;
	}
	private boolean makeLocalDirs(String dir) {
		boolean dirExists = true;
		File dirFile = new File(dir);
		if (!dirFile.exists()) {
			// Returns mkdirs' result, which is false when any level could not be created.
			dirExists = dirFile.mkdirs();
		}
		return dirExists;
	}
	private boolean makeSmbDirs(String dir) {
		// Only exceptions make the result false, because SmbFile.mkdirs reports failure by
		// throwing.
		boolean dirExists = true;
		try {
			SmbFile dirSmbFile = new SmbFile(dir, auth);
			if (!dirSmbFile.exists()) {
				dirSmbFile.mkdirs();
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
			dirExists = false;
		} catch (SmbException e) {
			e.printStackTrace();
			dirExists = false;
		}
		return dirExists;
	}
	private boolean renameLocalFile(String srcFilePath, String dst) {
		boolean succeeded = false;
		do {
			File src = new File(srcFilePath);
			if (!src.exists())
				break;
			File dstFile = new File(dst);
			// Refuses to overwrite an existing destination.
			if (dstFile.exists())
				break;
			succeeded = src.renameTo(dstFile);
		}while(false);
		return succeeded;
	}
	private boolean renameSmbFile(String srcFilePath, String dst) {
		boolean succeeded = false;
		try {
			do {
				SmbFile src = new SmbFile(srcFilePath, auth);
				if (!src.exists())
					break;
				SmbFile dstFile = new SmbFile(dst, auth);
				if (dstFile.exists())
					break;
				// SmbFile.renameTo returns nothing and throws on failure, so reaching the next
				// line counts as success.
				src.renameTo(dstFile);
				succeeded = true;
			}while(false);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (SmbException e) {
			e.printStackTrace();
		}
		return succeeded;
	}
}
