/*
 * Checks, through the frames the calls return, how CallStackUtil finds the frame of the code that
 * called a given class. It passes over classes and methods marked IgnoreStackElement, and falls
 * back when no frame of an expected type turns up. It also checks how Shell reads the Java major
 * version.
 */
package nxm.sys.lib;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CallStackUtilTest
{
	/** A user's class that asks CallStackUtil about itself. */
	static class Reporter
	{
		static StackTraceElement caller () { return CallStackUtil.getCaller (Reporter.class); }
		static StackTraceElement caller (Class<?> expectType) { return CallStackUtil.getCaller (Reporter.class, expectType); }
		static StackTraceElement self () { return CallStackUtil.getCallerByClass (Reporter.class); }
	}

	static class Relay
	{
		static StackTraceElement pass (Class<?> expectType) { return Reporter.caller (expectType); }
	}

	static class Client
	{
		StackTraceElement here, byCaller, byType, byClass;

		/**
		 * All four calls share one source line with here. where includes the line number, so it
		 * matches only when each lookup lands on this frame of work.
		 */
		void work () { here = new Throwable ().getStackTrace ()[0]; byCaller = Reporter.caller (); byType = Relay.pass (Client.class); byClass = Reporter.self (); }
	}

	@CallStackUtil.IgnoreStackElement
	static class IgnoredRelay
	{
		static StackTraceElement pass () { return Reporter.caller (); }
	}

	/**
	 * Only the method named in methods is passed over; kept, in the same class, still counts as
	 * the caller.
	 */
	@CallStackUtil.IgnoreStackElement (methods = "skipped")
	static class PartlyIgnored
	{
		static StackTraceElement skipped () { return Reporter.caller (); }
		static StackTraceElement kept () { return Reporter.caller (); }
	}

	interface Marker
	{
	}

	private static String where (StackTraceElement e)
	{
		return e.getClassName () + "." + e.getMethodName () + ":" + e.getLineNumber ();
	}

	@Test
	public void eachCallFindsItsFrameInTheCallersCode ()
	{
		Client client = new Client ();
		client.work ();
		assertEquals (where (client.here), where (client.byCaller));
		assertEquals (where (client.here), where (client.byType));
		assertEquals (Reporter.class.getName () + ".self", client.byClass.getClassName () + "." + client.byClass.getMethodName ());
	}

	@Test
	public void ignoredClassesAndMethodsArePassedOver ()
	{
		assertEquals ("ignoredClassesAndMethodsArePassedOver", IgnoredRelay.pass ().getMethodName ());
		assertEquals ("ignoredClassesAndMethodsArePassedOver", PartlyIgnored.skipped ().getMethodName ());
		assertEquals ("kept", PartlyIgnored.kept ().getMethodName ());
	}

	@Test
	public void withNoFrameOfTheExpectedTypeTheFirstCandidateIsReturned () throws Exception
	{
		// Here the test runner's frames are reached.
		assertEquals ("pass", Relay.pass (Marker.class).getMethodName ());
		// On this thread the stack ends first.
		StackTraceElement[] found = new StackTraceElement[1];
		// On a fresh thread the stack ends below the lambda, so the walk runs out of frames
		// instead of reaching the test runner's. The test expects Relay.pass in both cases.
		Thread thread = new Thread (() -> found[0] = Relay.pass (Marker.class));
		thread.start ();
		thread.join ();
		assertEquals (Relay.class.getName () + ".pass", found[0].getClassName () + "." + found[0].getMethodName ());
	}

	@Test
	public void javaMajorVersionReadsOldAndNewVersionStrings ()
	{
		String version = System.getProperty ("java.version");
		try {
			// 1.8.0_292 loses its 1. prefix and is read up to the first non-digit, giving 8.
			System.setProperty ("java.version", "1.8.0_292");
			assertEquals (8, Shell.getJavaMajorVersion ());
			System.setProperty ("java.version", "17.0.15");
			assertEquals (17, Shell.getJavaMajorVersion ());
		} finally {
			// Restores the real property so later code that reads java.version sees it.
			System.setProperty ("java.version", version);
		}
	}
}
