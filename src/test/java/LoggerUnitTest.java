/*
 * A JUnit test that routes a Logger into an in-memory buffer and checks level filtering. It checks
 * that the default level prints error and normal messages but not verbose or debug, that OFF
 * prints nothing, and that ERROR prints only errors. Each log call is followed by a 100 ms pause,
 * then a check of the buffer's byte count, then a reset.
 */
import fi.sylevik.netlab.util.Logger;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

public class LoggerUnitTest {


	/**
	 * @throws java.lang.Exception
	 */
	@BeforeClass
	public static void setUpBeforeClass() throws Exception {
	}

	/**
	 * @throws java.lang.Exception
	 */
	@AfterClass
	public static void tearDownAfterClass() throws Exception {
	}

	@Test
	public void testLevelFilters() throws Exception {
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		// With autoflush on, bytes reach bout as soon as the logger writes, so bout.size() shows
		// whether anything was logged.
		PrintStream out = new PrintStream(bout, true);
		Logger logger = new Logger(out);

		// The checks rely on output appearing within the 100 ms pause. Resetting afterwards means
		// the next check sees only the next call's output.
		logger.log_error("test", "test"); Thread.sleep(100);
		Assert.assertTrue("Error wasn't logged at default level.", bout.size() > 0); bout.reset();
		logger.log_normal("test", "test"); Thread.sleep(100);
		Assert.assertTrue("Normal wasn't logged at default level.", bout.size() > 0); bout.reset();
		logger.log_verbose("test", "test"); Thread.sleep(100);
		Assert.assertFalse("Verbose was logged at default level.", bout.size() > 0); bout.reset();
		logger.log_debug("test", "test"); Thread.sleep(100);
		Assert.assertFalse("Debug was logged at default level.", bout.size() > 0); bout.reset();

		// OFF must suppress every call, even log_error.
		logger.setLogLevel(Logger.LogLevel.OFF);

		logger.log_error("test", "test"); Thread.sleep(100);
		Assert.assertFalse("Error was logged at OFF level.", bout.size() > 0); bout.reset();
		logger.log_normal("test", "test"); Thread.sleep(100);
		Assert.assertFalse("Normal was logged at OFF level.", bout.size() > 0); bout.reset();
		logger.log_verbose("test", "test"); Thread.sleep(100);
		Assert.assertFalse("Verbose was logged at OFF level.", bout.size() > 0); bout.reset();
		logger.log_debug("test", "test"); Thread.sleep(100);
		Assert.assertFalse("Debug was logged at OFF level.", bout.size() > 0); bout.reset();

		logger.setLogLevel(Logger.LogLevel.ERROR);

		logger.log_error("test", "test"); Thread.sleep(100);
		Assert.assertTrue("Error wasn't logged at ERROR level.", bout.size() > 0); bout.reset();
		logger.log_normal("test", "test"); Thread.sleep(100);
		Assert.assertFalse("Normal was logged at ERROR level.", bout.size() > 0); bout.reset();
		logger.log_verbose("test", "test"); Thread.sleep(100);
		Assert.assertFalse("Verbose was logged at ERROR level.", bout.size() > 0); bout.reset();
		logger.log_debug("test", "test"); Thread.sleep(100);
		Assert.assertFalse("Debug was logged at ERROR level.", bout.size() > 0); bout.reset();

		// This is reached only when every assertion passes, because a failing assertion throws
		// before stop runs.
		logger.stop();
	}

}
