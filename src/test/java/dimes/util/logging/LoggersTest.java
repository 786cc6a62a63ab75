/*
 * Checks the file logging: rotation of the results and log files into complete XML documents with
 * the .out suffix, size-based rotation in RotatingFileHandler, and the level switch of debugMode.
 * dir is the folder TestSupport.init returns, and rotated files land in its results, logs and r
 * subfolders.
 */
package dimes.util.logging;

import static org.junit.Assert.*;

import dimes.TestSupport;
import dimes.util.Announcer;
import dimes.util.Listener;
import java.io.File;
import java.nio.file.Files;
import java.util.Vector;
import java.util.logging.*;
import javax.xml.parsers.DocumentBuilderFactory;
import org.junit.*;

public class LoggersTest
{
	static File dir;

	@BeforeClass
	public static void init() throws Exception
	{
		dir = TestSupport.init();
	}

	static File[] done(String d)
	{
		// Only finished, rotated files carry the .out suffix.
		return new File(dir, d).listFiles((f, n) -> n.endsWith(".out"));
	}

	static String text(File f) throws Exception
	{
		// parsing proves the file well-formed
		DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(f);
		return new String(Files.readAllBytes(f.toPath()));
	}

	static RotatingAnnouncingFileHandler handler(Logger l)
	{
		// The test relies on the file handler being the first handler of the logger.
		return (RotatingAnnouncingFileHandler)l.getHandlers()[0];
	}

	@Test
	public void rotatedFilesAreWholeDocuments() throws Exception
	{
		Loggers.getResultWriter().finer("<OperationResult>r1</OperationResult>\n");
		Loggers.getLogger().info("l1");
		final int[] heard = {0};
		RotatingAnnouncingFileHandler h = handler(Loggers.getResultWriter());
		h.addListener(new Listener()
		{
			public void listen(Announcer a)
			{
				heard[0]++;
			}
		});
		// rotate(null) rotates the file holding r1 without telling the listener.
		h.rotate(null);
		assertEquals(0, heard[0]);
		// a file with no record yet is not rotated, but the rotation is still announced
		h.rotate();
		assertEquals(1, heard[0]);
		handler(Loggers.getLogger()).rotate();
		assertEquals(1, done("results").length);
		// The record is wrapped in a Results root, so each rotated file is a whole document.
		assertEquals("<Results>\n<OperationResult>r1</OperationResult>\n</Results>\n", text(done("results")[0]));
		assertTrue(text(done("logs")[0]).contains("<message>l1</message>"));
	}

	@Test
	public void rotatesPastLimitAndKeepsLeftover() throws Exception
	{
		String d = new File(dir, "r").getPath();
		// A first handler leaves a file behind; creating the second handler in the same folder
		// finishes it as one .out file.
		new RotatingFileHandler(d, ".out").publish(new LogRecord(Level.INFO, "x"));
		RotatingFileHandler h = new RotatingFileHandler(d, ".out");
		assertEquals(1, done("r").length);
		h.setFormatter(new NakedFormatter());
		// Each record holds 1024 characters, and 513 of them pass the size limit once, giving a
		// second .out file.
		String s = new String(new char[1024]);
		for (int i = 0; i <= 512; i++)
			h.publish(new LogRecord(Level.FINEST, s));
		assertEquals(2, done("r").length);
		h.close();
		// Closing finishes the file in use as a third.
		assertEquals(3, done("r").length);
	}

	@Test
	public void debugModeLetsFinerThrough()
	{
		final Vector got = new Vector();
		Logger l = Loggers.getLogger();
		l.addHandler(new StreamHandler()
		{
			public void publish(LogRecord r)
			{
				got.add(r.getMessage());
			}
		});
		// With debug off, finer is dropped and fine passes; with it on, even finest passes.
		Loggers.debugMode(false);
		l.finer("a");
		l.fine("b");
		Loggers.debugMode(true);
		l.finest("c");
		assertEquals("[b, c]", got.toString());
	}
}
