package nxm.dsp.test;

import nxm.sys.inc.ProvisionalUseOnly;
import nxm.sys.lib.Data;
import nxm.sys.lib.DataFile;
import nxm.sys.lib.MidasException;
import nxm.sys.lib.Primitive;

@ProvisionalUseOnly ("Minimally tested for educational purposes")
public class filter4newrate extends Primitive
{
	private DataFile inFile, outFile;
	private Data dataBuffer, outBuffer;
	private int factor, inSize, outSize, frameSize, dbpe;
	float[] filter1000;

	public int open()
	{
		inFile = MA.getDataFile ("IN", "1000", "S#", 0);

			inFile.open ();
		double inXDelta = inFile.getXDelta ();
		double xStart = inFile.getXStart ();
		String format = inFile.getFormat ();
		inSize = (int) inFile.getSize ();
		factor = MA.getL ("FACTOR", 1);
		// Rounding up makes factor frames hold every input value. For example, ceil(10/3) gives 4,
		// so 12 slots cover 10 coefficients and the spare slots are zero.
		frameSize = (int) Math.ceil ((double) inSize/factor);
		dbpe = inFile.getBPE () * frameSize;

		outFile = MA.getDataFile ("OUT", "2000", format, 0);
			outFile.setSubSize (frameSize);
			outFile.setXStart (xStart);
			outFile.setXDelta (inXDelta * frameSize);
			outFile.setYDelta (inXDelta);
			outFile.setInternals ();
			outFile.open (2);

		// Provide a data buffer to hold the filter data read from inFile.
		dataBuffer = inFile.getDataBuffer (inSize, (byte)'D');

		// Responses interpolated to the new rate will require factor frames
		// plus 1 additional frame (FrameSize-1 coeffs will appear in the
		// first frame as a tail for time 0)
		outSize = factor+1;

		// Provide a data buffer for the upsampled coefficients.
		outBuffer = outFile.getDataBuffer (outSize, (byte)'D');

		return 0;
	}

	public int close ()
	{
		inFile.close ();
		outFile.close ();
		return 0;
	}

	public int process ()
	{
		read1000Filter ();
		create2000 ();
		// The byte count is dbpe per frame, for outSize frames.
		outFile.write (outBuffer, 0.0, outSize * dbpe);
		return 9;
	}

	private void read1000Filter ()
	{
		int nGot = inFile.read (dataBuffer, inSize);
		// Cast a float[] array pointing directly to the data buffer.
		// can call with either true (for input only) or false (for input
		// and output).  Using true may provide faster execution.
		filter1000 = dataBuffer.castF (true);
		if (filter1000.length != inSize)
			throw new MidasException ("Failed to read all "+inSize+
				" elements from filter file - only got "+nGot+
				" from "+ inFile.getName ());		
	}

	private void create2000 ()
	{
		// Recast the output.  This is updated here and must be uncast
		// before it is written to outFile.
		float[] filter2000 = outBuffer.castF (false);
		// Coefficients are taken last to first. Tap columns fill from the end of each frame and
		// run across frames, so frame f holds every factor-th coefficient. With inSize 10 and
		// factor 3, frameSize is 4: tap 3 gets c9,c8,c7 and tap 0 gets c0,0,0.
		int i = filter1000.length-1;
		for (int tap = frameSize-1; tap >=0; --tap)
		{
			for (int f = 0; f < outSize-1; ++f)
				filter2000[f * frameSize + tap] = (i >= 0)?
					filter1000[i--] : 0;
		} 
		// This is the extra frame counted in outSize. Its first slot is zeroed and the rest copy
		// frame 0.
		int idxFillerFrame = (outSize-1)*frameSize;
		// Insert a zero value to replace the center of the filter.
		filter2000[idxFillerFrame] = 0;
			// Fill in the remaining frameSize-1 values with those from
			// the leading frame (which contains the top frameSize-1
			// time-reversed coefficients.
		for (int tap = 1; tap < frameSize; ++tap)
			filter2000[idxFillerFrame+tap] = filter2000[tap];
		// Uncast and update the Data object.
		outBuffer.uncast (filter2000, true);
	}
}
