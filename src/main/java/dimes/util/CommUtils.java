package dimes.util;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;

/**
 * Copying helpers for the communicators; text is UTF-8.
 */
public class CommUtils {
	public static BufferedWriter getWriter(OutputStream out) throws IOException {
		return new BufferedWriter(new OutputStreamWriter(out, "UTF-8"));
	}

	public static BufferedWriter getWriter(File aFile) throws IOException {
		return getWriter(new FileOutputStream(aFile));
	}

	public static BufferedReader getReader(InputStream in) throws IOException {
		return new BufferedReader(new InputStreamReader(in, "UTF-8"));
	}

	/** Copies every character of in to out, unchanged, without flushing out (more may follow). */
	public static void writeContinuous(BufferedReader in, BufferedWriter out) throws IOException {
		char[] buf = new char[4096];
		int n;
		while ((n = in.read(buf)) != -1)
			out.write(buf, 0, n);
	}

	/** Copies every character of in to out and flushes out. */
	public static void writeAll(BufferedReader in, BufferedWriter out) throws IOException {
		writeContinuous(in, out);
		out.flush();
	}

	/** Copies every byte of in to out and flushes out. */
	public static void writeAll(InputStream in, OutputStream out) throws IOException {
		byte[] buf = new byte[4096];
		int n;
		while ((n = in.read(buf)) != -1)
			out.write(buf, 0, n);
		out.flush();
	}

	public static void writeBinary(FileInputStream in, OutputStream out) throws IOException {
		writeAll(in, out);
	}
}
