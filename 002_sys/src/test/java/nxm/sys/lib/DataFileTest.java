/*
 * Hand-builds a big-endian file and checks that DataFile reads its shorts in the byte order the
 * header names.
 */
package nxm.sys.lib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DataFileTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder ();

	@Test
	public void readsBigEndianIntegersAsTheHeaderNames () throws Exception
	{
		// A ByteBuffer is big-endian by default, matching the IEEE order the header declares: 512
		// header bytes plus three 2-byte shorts.
		ByteBuffer bytes = ByteBuffer.allocate (512 + 6);
		bytes.put (("BLUE" + "IEEE" + "IEEE").getBytes (StandardCharsets.US_ASCII));
		bytes.putDouble (32, 512).putDouble (40, 6).putInt (48, 1000).put (52, "SI".getBytes (StandardCharsets.US_ASCII));
		bytes.putShort (512, (short) 1).putShort (514, (short) -2).putShort (516, (short) 300);
		File name = tmp.newFile ();
		Files.write (name.toPath (), bytes.array ());

		DataFile file = new DataFile (name.getPath (), "1000", "S#", 0);
		file.open ();
		Data data = file.getDataBuffer (10, (byte) 'D');
		assertEquals (3, file.read (data, 10));
		assertArrayEquals (new float[] { 1, -2, 300 }, data.castF (true), 0);
		// The first read advanced past all 6 data bytes the header gives, so nothing is left.
		assertEquals (0, file.read (data, 10));
		file.close ();
	}
}
