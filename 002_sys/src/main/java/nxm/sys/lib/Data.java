package nxm.sys.lib;

/**
 * A buffer of scalars read from or to be written to a DataFile. The scalars are held as doubles
 * ('D', the only type asked for).
 */
public class Data
{
	/**
	 * After a short read, size can be below buf.length; only the first size scalars count.
	 */
	double[] buf;
	/** How many scalars the buffer holds. */
	int size;

	Data (int size)
	{
		buf = new double[size];
		this.size = size;
	}

	/**
	 * The scalars as a float[], as many as the buffer holds. This is a copy whatever inputOnly
	 * says: after changing it, store it back with uncast.
	 */
	public float[] castF (boolean inputOnly)
	{
		float[] values = new float[size];
		for (int i = 0; i < size; i++)
			values[i] = (float) buf[i];
		return values;
	}

	/** Stores back the values of a castF array; release has no other effect on a copy. */
	public void uncast (float[] values, boolean release)
	{
		// This copies size values, so values must hold at least that many.
		for (int i = 0; i < size; i++)
			buf[i] = values[i];
	}
}
