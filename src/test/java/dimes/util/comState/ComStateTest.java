/*
 * Checks the connection state at two levels: Measurements refuses to run an operation while the
 * connection is reported down, and ComStateDetector agrees with the interfaces listed under
 * /sys/class/net.
 */
package dimes.util.comState;

import static org.junit.Assert.*;

import dimes.TestSupport;
import dimes.measurements.MeasurementOp;
import dimes.measurements.Measurements;
import java.io.File;
import java.nio.file.Files;
import org.junit.BeforeClass;
import org.junit.Test;

public class ComStateTest
{
	@BeforeClass
	public static void init() throws Exception
	{
		TestSupport.init();
	}

	@Test
	public void measurementsWaitForConnection() throws Exception
	{
		final int[] ran = {0};
		MeasurementOp op = new MeasurementOp(null)
		{
			public boolean execute()
			{
				// Counts its runs and returns true, so the result of execute shows whether the op
				// was run at all.
				return ++ran[0] > 0;
			}
		};
		Measurements.ComStatceChangeOccurred(new ComStateChangeEvent(false));
		assertFalse(Measurements.execute(op));
		Measurements.ComStatceChangeOccurred(new ComStateChangeEvent(true));
		assertTrue(Measurements.execute(op));
		// One run in total: the op was skipped while the connection was down.
		assertEquals(1, ran[0]);
	}

	@Test
	public void detectorAgreesWithInterfaces() throws Exception
	{
		boolean up = false;
		for (File f : new File("/sys/class/net").listFiles())
		{
			int flags = Integer.decode(read(f, "flags"));
			String st = read(f, "operstate");
			// up, not loopback, and running
			up |= (flags & 9) == 1 && (st.equals("up") || st.equals("unknown"));
		}
		assertEquals(up, ComStateDetector.getInstance().connectionExists());
	}

	static String read(File dir, String name) throws Exception
	{
		// Sysfs values end in a newline, hence the trim.
		return new String(Files.readAllBytes(new File(dir, name).toPath())).trim();
	}
}
