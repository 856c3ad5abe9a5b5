/*
 * Runs the filter4newrate command through Shell on small type-1000 SF inputs. It checks the
 * type-2000 file the command writes, down to raw header bytes, and the MidasException messages for
 * a wrong, missing or truncated input. run always writes to the same output path, so each test
 * reads back only its own last run.
 */
package nxm.dsp.test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import nxm.sys.lib.Data;
import nxm.sys.lib.DataFile;
import nxm.sys.lib.MidasException;
import nxm.sys.lib.Shell;

public class filter4newrateTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder ();

	/** Writes a file of the values 1..n, starting at x 2.0 with spacing 0.5. */
	private String writeInput (String type, String format, int n) throws Exception
	{
		String name = tmp.newFile ().getPath ();
		DataFile file = new DataFile (name, type, format, 0);
		file.setXStart (2.0);
		file.setXDelta (0.5);
		// Must run before write, which divides the byte count by the scalar size set here; it also
		// gives getBPE its 4 bytes per SF element.
		file.setInternals ();
		file.open (2);
		Data data = file.getDataBuffer (n, (byte) 'D');
		float[] values = data.castF (false);
		for (int i = 0; i < n; i++)
			values[i] = i + 1;
		// castF hands back a copy, so the values reach the buffer only through uncast.
		data.uncast (values, true);
		file.write (data, 0.0, n * file.getBPE ());
		file.close ();
		return name;
	}

	private String run (String in) throws Exception
	{
		String out = new File (tmp.getRoot (), "out.tmp").getPath ();
		Shell.main (new String[] { "nxm.dsp.test.filter4newrate", "IN=" + in, "OUT=" + out, "FACTOR=3" });
		return out;
	}

	@Test
	public void writesFactorPlusOneFramesOfEveryFactorthCoefficient () throws Exception
	{
		String out = run (writeInput ("1000", "SF", 10));

		DataFile file = new DataFile (out, "2000", "SF", 0);
		file.open ();
		// Size is the data size over the bytes per element: 4 frames of 4 floats are 64 bytes, and
		// 64 / 16 = 4.
		assertEquals (4.0, file.getSize (), 0);
		assertEquals (16, file.getBPE ());
		assertEquals (2.0, file.getXStart (), 0);
		assertEquals (0.5 * 4, file.getXDelta (), 0);
		Data data = file.getDataBuffer (4, (byte) 'D');
		assertEquals (4, file.read (data, 4));
		file.close ();
		float[] frames = { 1, 4, 7, 10, 0, 3, 6, 9, 0, 2, 5, 8, 0, 4, 7, 10 };
		assertArrayEquals (frames, data.castF (true), 0);
		// DataFile writes its header little-endian. Byte 276 holds the subsize and byte 288 the Y
		// delta, which here is the input's X spacing.
		ByteBuffer header = ByteBuffer.wrap (Files.readAllBytes (new File (out).toPath ())).order (ByteOrder.LITTLE_ENDIAN);
		assertEquals (4, header.getInt (276));
		assertEquals (0.5, header.getDouble (288), 0);
	}

	@Test
	public void refusesAnInputThatIsMissingOrOfAnotherTypeOrFormat () throws Exception
	{
		String[] inputs = { writeInput ("2000", "SF", 10), writeInput ("1000", "CF", 10), tmp.getRoot () + "/none.tmp" };
		for (String in : inputs) {
			MidasException e = assertThrows (MidasException.class, () -> run (in));
			assertTrue (e.getMessage (), e.getMessage ().startsWith ("Data file " + in + " "));
		}
	}

	@Test
	public void anInputShorterThanItsHeaderSaysFailsToReadAll () throws Exception
	{
		String in = writeInput ("1000", "SF", 10);
		try (RandomAccessFile file = new RandomAccessFile (in, "rw")) {
			// Keeps the header and 5 of the 10 floats. The header still promises 40 bytes, so read
			// stops at the 20 bytes the file holds.
			file.setLength (512 + 5 * 4);
		}
		MidasException e = assertThrows (MidasException.class, () -> run (in));
		assertEquals ("Failed to read all 10 elements from filter file - only got 5 from " + in, e.getMessage ());
	}
}
