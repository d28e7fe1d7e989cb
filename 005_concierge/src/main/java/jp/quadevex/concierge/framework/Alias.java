/*
 * Drives an external helper program, tools/aliascommand under the OSGi install area, to create,
 * delete and resolve aliases kept in an alias directory. Each public method picks a flag (-i, -p,
 * -c or -d) and builds an argument array with getCommandString first. On Windows it quotes the
 * arguments, then runs the array through execCommand, which returns the program's standard output
 * or null. Null output, or output starting with ERRORHEADER, becomes -1 or null for the caller.
 */
package jp.quadevex.concierge.framework;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

import jp.quadevex.concierge.util.SystemUtil;

public class Alias {
	
	private static final String ALIASCOMMAND = "aliascommand";
	
	/**
	 * Every public method treats output that begins with this prefix as a failure.
	 */
	public static final String ERRORHEADER = "!ERROR:";
	
	/**
	 * Strips the URL scheme from osgi.install.area with replaceFirst and appends
	 * tools/aliascommand. For example, file:/C:/app/ on Windows gives
	 * "C:/app/tools\aliascommand.exe", with the quotes and .exe. Elsewhere, file:/opt/app/ gives
	 * /opt/app/tools/aliascommand.
	 */
	private static String getCommandString() {
		String os = System.getProperty("os.name");
		if (os.startsWith("Win")) {
			return new StringBuffer("\"").
				  append(System.getProperty("osgi.install.area").replaceFirst("file:/", "")).
				  append("tools").
				  append(System.getProperty("file.separator")).
				  append(ALIASCOMMAND).
				  append(".exe").
				  append("\"").toString();
		} else if (os.startsWith("Mac")) {
			String cmd = new StringBuffer(System.getProperty("osgi.install.area").replaceFirst("file:", "")).
			append("tools").
			append(System.getProperty("file.separator")).
			append(ALIASCOMMAND).toString();
			return replaceSpace(cmd);
		}
		String cmd =  new StringBuffer(System.getProperty("osgi.install.area").replaceFirst("file:", "")).
		append("tools").
		append(System.getProperty("file.separator")).
		append(ALIASCOMMAND).toString();
		return replaceSpace(cmd);
	}
	
	/**
	 * Runs the command and collects standard output in 1024-byte reads into a 2048-byte buffer.
	 * The output is decoded with the platform charset on Windows or with UTF-8 elsewhere. Any
	 * exception, including a launch failure or a BufferOverflowException from more than 2048
	 * bytes, yields null.
	 */
	private static String execCommand(String[] args) {
		Process pr = null;
		try {
			byte[] buf = new byte[1024];
			ByteBuffer buffer = ByteBuffer.allocate(2048);
			Runtime rt = Runtime.getRuntime();
			pr = rt.exec(args);
			InputStream is = pr.getInputStream();
			int sz = is.read(buf);
			int totalsize = 0;
			while (sz >= 0) {
				buffer.put(buf, 0, sz);
				totalsize = sz;
				sz = is.read(buf);
			}
			if (totalsize == 0) return new String();
			return (SystemUtil.GetOSType() == SystemUtil.WINDOWS) ?
					new String(buffer.array()) :
						new String(buffer.array(), "UTF-8");
		} catch (Exception e) {
			return null;
		} finally {
			// Whenever the process was started, all three of its streams are closed and it is
			// destroyed, on success and on exception alike.
			if (pr != null) {
				closeStream(pr.getOutputStream());
				closeStream(pr.getInputStream());
				closeStream(pr.getErrorStream());
				pr.destroy();
			}
		}
	}
	
	private static void closeStream(Closeable c) {
		try {
			c.close();
		} catch (IOException e) {
		}
	}
	
	private static String replaceSpace(String str) {
		return str;
	}
	
	private static String encloseWithDQ(String str) {
		return new StringBuffer("\"").append(str).append("\"").toString();
	}
	
	/**
	 * Asks the helper (-i) for the numeric ID of path inside aliasdir and returns -1 on failure.
	 * If the trimmed output is not a number, Long.parseLong throws NumberFormatException to the
	 * caller.
	 */
	public static long getIDFromPath(String aliasdir, String path) {
		String command = getCommandString();
		String[] args = new String[4];
		args[0] = command;
		args[1] = "-i";
		String os = System.getProperty("os.name");
		// On Windows each argument is wrapped in double quotes, so C:\My Docs becomes "C:\My
		// Docs".
		if (os.startsWith("Win")) {
			args[2] = encloseWithDQ(aliasdir);
			args[3] = encloseWithDQ(path);
		} else if (os.startsWith("Mac")) {
			args[2] = replaceSpace(aliasdir);
			args[3] = replaceSpace(path);
		} else {
			args[2] = replaceSpace(aliasdir);
			args[3] = replaceSpace(path);
		}
		String result = execCommand(args);
		if (result == null || result.startsWith(ERRORHEADER))
			return -1L;
		return Long.parseLong(result.trim());
	}

	/**
	 * Reverse lookup with -p: the ID is passed as decimal text, and the trimmed output is the
	 * path, or null on failure.
	 */
	public static String getPathFromID(String aliasdir, long id) {
		String command = getCommandString();
		String[] args = new String[4];
		args[0] = command;
		args[1] = "-p";
		String os = System.getProperty("os.name");
		if (os.startsWith("Win")) {
			args[2] = encloseWithDQ(aliasdir);
			args[3] = encloseWithDQ(String.valueOf(id));
		} else if (os.startsWith("Mac")) {
			args[2] = replaceSpace(aliasdir);
			args[3] = replaceSpace(String.valueOf(id));
		} else {
			args[2] = replaceSpace(aliasdir);
			args[3] = replaceSpace(String.valueOf(id));
		}
		String result = execCommand(args);
		if (result == null || result.startsWith(ERRORHEADER))
			return null;
		return result.trim();
	}
	
	/**
	 * Creates an alias of originalfile named aliasfile in aliasdir. Unlike the lookups, it returns
	 * the helper's output untrimmed.
	 */
	public static String createAlias(String originalfile, String aliasdir, String aliasfile) {
		String command = getCommandString();
		String[] args = new String[5];
		args[0] = command;
		args[1] = "-c";
		String os = System.getProperty("os.name");
		if (os.startsWith("Win")) {
			args[2] = encloseWithDQ(originalfile);
			args[3] = encloseWithDQ(aliasdir);
			args[4] = encloseWithDQ(aliasfile);
		} else if (os.startsWith("Mac")) {
			args[2] = replaceSpace(originalfile);
			args[3] = replaceSpace(aliasdir);
			args[4] = replaceSpace(aliasfile);
		} else {
			args[2] = replaceSpace(originalfile);
			args[3] = replaceSpace(aliasdir);
			args[4] = replaceSpace(aliasfile);
		}
		String res = execCommand(args);
		return (res == null || res.startsWith(ERRORHEADER)) ? null : res;
	}

	/**
	 * Deletes the alias whose ID is given as a string (-d) and returns the raw output, or null on
	 * failure.
	 */
	public static String deleteAlias(String aliasdir, String id) {
		String command = getCommandString();	
		String[] args = new String[4];
		args[0] = command;
		args[1] = "-d";
		String os = System.getProperty("os.name");
		if (os.startsWith("Win")) {
			args[2] = encloseWithDQ(aliasdir);
			args[3] = encloseWithDQ(id);
		} else if (os.startsWith("Mac")) {
			args[2] = replaceSpace(aliasdir);
			args[3] = replaceSpace(id);
		} else {
			args[2] = replaceSpace(aliasdir);
			args[3] = replaceSpace(id);
		}
		String res = Alias.execCommand(args);
		return (res == null || res.startsWith(Alias.ERRORHEADER)) ? null : res;
	}
}
