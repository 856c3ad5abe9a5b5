package nxm.sys.lib;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

/**
 * A data file of type 1000 or 2000: a 512-byte header followed by the data. An element is one
 * point of a type-1000 file and one frame of subsize points of a type-2000 file. Files are written
 * little-endian (EEEI); on input the header names the byte order of itself and of the data.
 */
public class DataFile
{
	/**
	 * On output the data always starts right after the header; on input the header gives the
	 * start.
	 */
	private static final int HEADER_SIZE = 512;

	private final String name, types, formats;
	private RandomAccessFile raf;
	private boolean output;
	/**
	 * The subsize stays 1 unless it comes from a type-2000 header or from setSubSize.
	 */
	private int type, subSize = 1, scalarSize, bpe;
	private String format;
	private double dataStart = HEADER_SIZE, dataSize, xStart, xDelta = 1, yStart, yDelta = 1;
	private ByteOrder dataOrder = ByteOrder.LITTLE_ENDIAN;
	/** The element the next read starts at. */
	private long nextElement;

	/**
	 * types is the type allowed on input or written on output ("1000", "2000"); formats the
	 * format allowed on input ("S#": # is any letter) or written on output. No flags are defined.
	 */
	public DataFile (String name, String types, String formats, int flags)
	{
		this.name = name;
		this.types = types;
		this.formats = formats;
		// types must be one number. On input it is compared as text with the header's type.
		type = Integer.parseInt (types);
		// On output this format is written as given; setInternals reads its second character, so
		// it needs at least two.
		format = formats;
	}

	/** Opens for input: reads the header and refuses a file of another type or format. */
	public void open ()
	{
		if (!new File (name).isFile ())
			throw new MidasException ("Data file " + name + " not found");
		try {
			raf = new RandomAccessFile (name, "r");
			byte[] header = new byte[HEADER_SIZE];
			// A file shorter than 512 bytes fails here as "Cannot read the header of".
			raf.readFully (header);
			// Offset 4 names the header's byte order and offset 8 the data's; only "IEEE" means
			// big-endian.
			ByteBuffer hb = ByteBuffer.wrap (header).order (byteOrder (header, 4));
			dataOrder = byteOrder (header, 8);
			dataStart = hb.getDouble (32);
			dataSize = hb.getDouble (40);
			type = hb.getInt (48);
			format = new String (header, 52, 2, StandardCharsets.US_ASCII);
			xStart = hb.getDouble (256);
			xDelta = hb.getDouble (264);
			// Only type 2000 stores a subsize; type 1000 keeps 1.
			if (type == 2000)
				subSize = hb.getInt (276);
		} catch (IOException e) {
			throw failure ("read the header of", e);
		}
		if (!types.equals (String.valueOf (type)))
			throw new MidasException ("Data file " + name + " is of type " + type + ", not " + types);
		// '#' becomes the regex '.', so "S#" accepts any second letter, while "SF" accepts only
		// SF.
		if (!format.matches (formats.replace ('#', '.')))
			throw new MidasException ("Data file " + name + " has format " + format + ", not " + formats);
		// The bytes per element are recomputed here with the subsize from the header.
		setInternals ();
	}

	/** Opens for output (mode 2); close() writes the header. */
	public void open (int mode)
	{
		try {
			raf = new RandomAccessFile (name, "rw");
			// An existing file is cut to zero length.
			raf.setLength (0);
		} catch (IOException e) {
			throw failure ("create", e);
		}
		output = true;
	}

	/** Closes the file; an output file first gets its header, with the data size written. */
	public void close ()
	{
		try {
			if (output) {
				// The header is written at close because dataSize is known only after every write.
				ByteBuffer hb = ByteBuffer.allocate (HEADER_SIZE).order (ByteOrder.LITTLE_ENDIAN);
				// Bytes 0 to 11 hold BLUE, the header order and the data order; EEEI matches the
				// little-endian buffers used here and in write.
				hb.put (("BLUE" + "EEEI" + "EEEI").getBytes (StandardCharsets.US_ASCII));
				hb.putDouble (32, dataStart).putDouble (40, dataSize).putInt (48, type);
				hb.put (52, format.getBytes (StandardCharsets.US_ASCII));
				hb.putDouble (256, xStart).putDouble (264, xDelta);
				if (type == 2000)
					hb.putInt (276, subSize).putDouble (280, yStart).putDouble (288, yDelta);
				raf.seek (0);
				raf.write (hb.array ());
			}
			raf.close ();
		} catch (IOException e) {
			throw failure ("write", e);
		}
	}

	/** Derives the element size from the format's scalar type and the subsize. */
	public void setInternals ()
	{
		// The second character of the format picks the scalar size in bytes; any other letter
		// throws.
		switch (format.charAt (1)) {
			case 'B': scalarSize = 1; break;
			case 'I': scalarSize = 2; break;
			case 'L': case 'F': scalarSize = 4; break;
			case 'X': case 'D': scalarSize = 8; break;
			default: throw new MidasException ("Data file " + name + " has unknown format " + format);
		}
		// For example, SF with subsize 4 gives 4 * 4 = 16 bytes per element.
		bpe = scalarSize * subSize;
	}

	/** A buffer for n elements. Its scalars are held as doubles, the only type ('D') asked for. */
	public Data getDataBuffer (int n, byte type)
	{
		// The type argument is ignored. For example, 4 elements with subsize 4 need 16 scalars.
		return new Data (n * subSize);
	}

	/**
	 * Reads up to n elements from where the last read stopped, as many as the header promises and
	 * the file holds. Returns how many it read; the Data then holds just those.
	 */
	public int read (Data data, int n)
	{
		try {
			// For example, with dataStart 512, nextElement 2 and bpe 16, the read starts at byte
			// 544.
			long offset = (long) dataStart + nextElement * bpe;
			// The end is the lesser of the header's data end and the real file length, so a short
			// file gives fewer elements rather than an EOFException. For example, a 532-byte file
			// whose header says 40 bytes leaves 20 bytes, which is 5 SF elements.
			long bytesLeft = Math.min ((long) (dataStart + dataSize), raf.length ()) - offset;
			// Integer division drops a partial element. Past the end the result is 0, not
			// negative.
			int got = (int) Math.max (0, Math.min (n, bytesLeft / bpe));
			byte[] bytes = new byte[got * bpe];
			raf.seek (offset);
			raf.readFully (bytes);
			ByteBuffer bb = ByteBuffer.wrap (bytes).order (dataOrder);
			// The buffer must have room for got * subSize scalars, so it must be sized for at
			// least n elements.
			data.size = got * subSize;
			for (int i = 0; i < data.size; i++) {
				switch (format.charAt (1)) {
					case 'B': data.buf[i] = bb.get (); break;
					case 'I': data.buf[i] = bb.getShort (); break;
					case 'L': data.buf[i] = bb.getInt (); break;
					case 'X': data.buf[i] = bb.getLong (); break;
					case 'F': data.buf[i] = bb.getFloat (); break;
					// Reached for 'D'; open has already rejected any other unknown letter through
					// setInternals.
					default: data.buf[i] = bb.getDouble ();
				}
			}
			// Each read continues where the last one stopped; nothing moves this back.
			nextElement += got;
			return got;
		} catch (IOException e) {
			throw failure ("read", e);
		}
	}

	/** Writes that many bytes of the buffer, converted to the file's format, at byte pos of the data. */
	public void write (Data data, double pos, int bytes)
	{
		// Data is always written little-endian, to match the EEEI the header names.
		ByteBuffer bb = ByteBuffer.allocate (bytes).order (ByteOrder.LITTLE_ENDIAN);
		// bytes / scalarSize scalars are taken from the buffer, which must hold that many.
		for (int i = 0; i < bytes / scalarSize; i++) {
			double value = data.buf[i];
			switch (format.charAt (1)) {
				case 'B': bb.put ((byte) value); break;
				case 'I': bb.putShort ((short) value); break;
				case 'L': bb.putInt ((int) value); break;
				case 'X': bb.putLong ((long) value); break;
				case 'F': bb.putFloat ((float) value); break;
				default: bb.putDouble (value);
			}
		}
		try {
			// pos counts bytes from the start of the data, not from the start of the file.
			raf.seek ((long) (dataStart + pos));
			raf.write (bb.array ());
		} catch (IOException e) {
			throw failure ("write", e);
		}
		// The data size only grows. For example, 40 bytes written at pos 0 give 40; rewriting pos
		// 0 leaves it at 40.
		dataSize = Math.max (dataSize, pos + bytes);
	}

	private static ByteOrder byteOrder (byte[] header, int offset)
	{
		String rep = new String (header, offset, 4, StandardCharsets.US_ASCII);
		return rep.equals ("IEEE") ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN;
	}

	private MidasException failure (String what, IOException e)
	{
		return new MidasException ("Cannot " + what + " data file " + name + ": " + e.getMessage ());
	}

	public String getName () { return name; }
	public String getFormat () { return format; }
	/** Elements in the file, as its header gives the data size. */
	public double getSize () { return dataSize / bpe; }
	/** Bytes per element: scalar size times subsize. */
	public int getBPE () { return bpe; }
	public double getXStart () { return xStart; }
	public double getXDelta () { return xDelta; }
	public void setSubSize (int subSize) { this.subSize = subSize; }
	public void setXStart (double xStart) { this.xStart = xStart; }
	public void setXDelta (double xDelta) { this.xDelta = xDelta; }
	public void setYDelta (double yDelta) { this.yDelta = yDelta; }
}
