/*
 * Tests JSchLogger's property-driven logger, with slf4j treated as absent, and its thread-dump and
 * deadlock helpers. The logger test swaps static fields and system properties and restores every
 * one of them in finally. sLogger is set to null before and after, around the property changes.
 */
package com.valrinex.cmdclient;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;

import com.jcraft.jsch.Logger;

public class JSchLoggerTest {

	@Test
	public void loggerUnderThePropertyWritesAtAndAboveItsLevel() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setProperty(JSchLogger.CMD_CLIENT_LOGS_ENABLE_PROP, "true");
		System.setProperty(JSchLogger.CMD_CLIENT_LOGS_LEVEL_PROP, String.valueOf(Logger.WARN));
		// as when slf4j is absent
		JSchLogger.sSlf4jAvailable = false;
		JSchLogger.STD_STREAM = new PrintStream(out, true);
		JSchLogger.sLogger = null;
		try {
			Logger logger = JSchLogger.getLogger();
			// Logs once at each level from DEBUG to FATAL that isEnabled allows. With WARN set,
			// only levels 2 to 4 may appear. Each line carries a millisecond timestamp, the thread
			// name in brackets and the level padded to five characters.
			for (int level = Logger.DEBUG; level <= Logger.FATAL; level++)
				if (logger.isEnabled(level))
					logger.log(level, "message " + level);
			String log = out.toString();
			assertFalse(log, log.contains("message " + Logger.INFO));
			assertTrue(log, log.matches("(?s)\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d{3} \\[main\\] WARN  message 2\\R"
					+ ".*ERROR message 3\\R.*FATAL message 4\\R"));
		} finally {
			JSchLogger.sLogger = null;
			JSchLogger.STD_STREAM = System.err;
			JSchLogger.sSlf4jAvailable = true;
			System.clearProperty(JSchLogger.CMD_CLIENT_LOGS_ENABLE_PROP);
			System.clearProperty(JSchLogger.CMD_CLIENT_LOGS_LEVEL_PROP);
		}
	}

	@Test
	public void threadDumpListsLiveThreadsWithStacks() {
		StringBuilder dump = new StringBuilder();
		// The dump must quote the current thread's name and show this test method in its stack.
		JSchLogger.dumpThreadInfo(dump);
		assertTrue(dump.toString(), dump.toString().contains("\"" + Thread.currentThread().getName() + "\""));
		assertTrue(dump.toString(), dump.toString().contains(getClass().getName() + ".threadDumpListsLiveThreadsWithStacks("));
	}

	@Test
	public void findDeadlockReportsTwoThreadsOnTwoMonitors() throws Exception {
		// Before the threads start, findDeadlock must report none.
		assertFalse(JSchLogger.findDeadlock(new StringBuilder()));
		Object first = new Object(), second = new Object();
		// Each thread takes its first monitor, counts down, waits until the other holds its own,
		// then asks for the other's, so both block for good. The loop below polls up to 100 times
		// at 50 ms.
		CountDownLatch bothHoldOne = new CountDownLatch(2);
		Thread a = lockBoth("deadlock-a", first, second, bothHoldOne);
		Thread b = lockBoth("deadlock-b", second, first, bothHoldOne);
		StringBuilder report = new StringBuilder();
		for (int i = 0; i < 100 && !JSchLogger.findDeadlock(report); i++)
			Thread.sleep(50);
		assertTrue(report.toString(), report.toString().contains("\"deadlock-a\"") && report.toString().contains("\"deadlock-b\""));
		assertTrue(a.isAlive() && b.isAlive());
	}

	private static Thread lockBoth(String pName, Object pFirst, Object pSecond, CountDownLatch pBothHoldOne) {
		Thread t = new Thread(() -> {
			synchronized (pFirst) {
				pBothHoldOne.countDown();
				try {
					pBothHoldOne.await();
				} catch (InterruptedException e) {
					return;
				}
				synchronized (pSecond) {
					pBothHoldOne.countDown();
				}
			}
		}, pName);
		// As daemons, the blocked pair does not keep the JVM from exiting after the tests.
		t.setDaemon(true);
		t.start();
		return t;
	}

}
