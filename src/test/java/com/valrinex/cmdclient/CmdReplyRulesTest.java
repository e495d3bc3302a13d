/*
 * Unit tests of CmdClient's reply parsers and message helpers, with no server involved. Replies
 * are built as bytes with CmdServerStandIn.Fields, each field being a type byte, a four-byte
 * big-endian length and the value. The body is then wrapped as one outer field of the reply type
 * and handed to CmdClient.parseMsg. Directory listings carry only a name, a mode string and an
 * owner per entry, so each test controls exactly what a parser sees.
 */
package com.valrinex.cmdclient;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.Test;

import standin.CmdServerStandIn.Fields;

public class CmdReplyRulesTest {

	static CmdReply parse(String pUser, int pType, byte[] pBody) throws Exception {
		// The body is wrapped once more as a single field of type pType, which makes the whole
		// message. The permission test expects pUser to be compared with each entry's owner.
		return CmdClient.parseMsg(pUser, ByteBuffer.wrap(new Fields().field(pType, pBody).bytes()));
	}

	static Fields entry(String pMode, String pUid) throws Exception {
		// Each entry is named by its mode string, so names stay unique only while the modes
		// differ.
		return new Fields().string(CmdReplyFile.File.FileName, pMode).string(CmdReplyFile.File.FileSMode, pMode)
				.string(CmdReplyFile.File.FileSUid, pUid);
	}

	/** Parses a directory of one entry for each mode, owned by the owner, as listed for the user. */
	static CmdReplyFile.File[] list(String pUser, String pOwner, String... pModes) throws Exception {
		Fields dir = new Fields();
		for (String mode : pModes)
			dir.field(CmdReply.CmdRpyFile, entry(mode, pOwner).bytes());
		return ((CmdReplyFile) parse(pUser, CmdReply.CmdRpyDir, dir.bytes())).getFileList();
	}

	static void assertThrows(Class<? extends Exception> pExpected, int pType, byte[] pBody) throws Exception {
		try {
			parse("u", pType, pBody);
			// fail throws AssertionError, an Error, which the catch below does not take, so it
			// still fails the test.
			fail("no " + pExpected.getSimpleName());
		} catch (Exception e) {
			// Classes are compared exactly, so a subclass of the expected exception does not pass.
			assertEquals(pExpected, e.getClass());
		}
	}

	@Test
	public void fileTypeFlagsFromTheModeString() throws Exception {
		// The type comes from the mode's first character: d is a folder, l a link, c and b special
		// files, and - a plain file.
		CmdReplyFile.File[] files = list("u", "u", "drwxr-xr-x", "lrwxrwxrwx", "crw-rw-rw-", "brw-rw----", "-rw-r--r--",
				"----------");
		assertTrue(files[0].isDirectory() && !files[0].isSymbolicLink() && !files[0].isSpecialFile());
		assertTrue(files[1].isSymbolicLink() && !files[1].isDirectory());
		assertTrue(files[2].isSpecialFile() && files[3].isSpecialFile());
		assertFalse(files[4].isDirectory() || files[4].isSymbolicLink() || files[4].isSpecialFile());
		// without the property, no permission is parsed
		assertTrue(files[5].isCanRead() && files[5].isCanWrite());
	}

	@Test
	public void userPermissionsFromTheModeWhenAskedFor() throws Exception {
		System.setProperty(CmdReplyFile.CMD_CLIENT_PARSE_USER_PERMISSIONS_PROP, "true");
		try {
			// For the owner, the first triplet decides: r-- reads only and rw- gives both.
			// drw-rwxrwx gives nothing, since a folder without x in the owner triplet gets no
			// right even though group and others have all.
			CmdReplyFile.File[] owned = list("bob", "bob", "-r--------", "drw-rwxrwx", "-rw-------");
			assertTrue(owned[0].isCanRead());
			assertFalse(owned[0].isCanWrite());
			assertFalse(owned[1].isCanRead() || owned[1].isCanWrite());
			assertTrue(owned[2].isCanRead() && owned[2].isCanWrite());
			// For another owner, the test expects group and other bits combined. -rw----r-- reads
			// only, and -rw-r---w- reads through the group's r and writes through the others' w.
			// drwxrw-rw- gets nothing without x, and -rwx------ gets nothing.
			CmdReplyFile.File[] others = list("bob", "alice", "-rw----r--", "-rw-r---w-", "drwxrw-rw-", "-rwx------");
			assertTrue(others[0].isCanRead());
			assertFalse(others[0].isCanWrite());
			assertTrue(others[1].isCanRead() && others[1].isCanWrite());
			assertFalse(others[2].isCanRead() || others[2].isCanWrite());
			assertFalse(others[3].isCanRead() || others[3].isCanWrite());
		} finally {
			// The property is JVM-wide, so it is cleared in finally to keep it out of other tests.
			System.clearProperty(CmdReplyFile.CMD_CLIENT_PARSE_USER_PERMISSIONS_PROP);
		}
	}

	@Test
	public void parsersRejectBadFieldsButInfoSkipsUnknownOnes() throws Exception {
		// Field 99 is unknown, so it must make the file entry and error parsers throw. The info
		// parser must skip it and still read the platform and protocol.
		assertThrows(UnknownFieldException.class, CmdReply.CmdRpyFile, entry("-rw-r--r--", "u").string(99, "x").bytes());
		assertThrows(UnknownFieldException.class, CmdReply.CmdRpyError, new Fields().number(1, 2).string(99, "x").bytes());
		CmdReplyInfo info = (CmdReplyInfo) parse(null, CmdReply.CmdRpyInfo, new Fields().string(99, "x")
				.string(CmdReplyInfo.InfoPlatform, "Linux").number(CmdReplyInfo.InfoProtocol, 2L).bytes());
		assertEquals("Linux", info.getPlatform());
		assertEquals(2, info.getProtocolVersion());
		// Five bytes: the Size type, then a length of -1 with no value after it.
		assertThrows(FieldLengthException.class, CmdReply.CmdRpySize, ByteBuffer.allocate(5).put(CmdReplySize.Size).putInt(-1)
				.array());
		// A type byte and only two of the four length bytes must overrun the buffer.
		assertThrows(BufferIndexException.class, CmdReply.CmdRpyInfo, new byte[] { CmdReplyInfo.InfoPlatform, 0, 0 });
		// A negative field type, -3, must give FieldTypeException.
		assertThrows(FieldTypeException.class, CmdReply.CmdRpyDf, new Fields().string(-3, "x").bytes());
	}

	@Test
	public void timesParseRightFromSeveralThreadsAtOnce() throws Exception {
		Fields dir = new Fields();
		// Entry i gets the time (2010+i)-0(1+i)-1i 1i:3i; for example, i=3 gives "2013-04-13
		// 13:33", expected as that moment in UTC.
		for (int i = 0; i < 8; i++)
			dir.field(CmdReply.CmdRpyFile, new Fields().string(CmdReplyFile.File.FileName, "f" + i).string(
					CmdReplyFile.File.FileSMTime, (2010 + i) + "-0" + (1 + i) + "-1" + i + " 1" + i + ":3" + i).bytes());
		CmdReplyFile.File[] files = ((CmdReplyFile) parse("u", CmdReply.CmdRpyDir, dir.bytes())).getFileList();
		ExecutorService threads = Executors.newFixedThreadPool(4);
		List<Future<Object>> results = new ArrayList<Future<Object>>();
		for (int t = 0; t < 4; t++)
			results.add(threads.submit(() -> {
				for (int n = 0; n < 5000; n++) {
					int i = n % files.length;
					// Four threads read the eight times 5000 times each. Every read must match, so
					// getMTime must give the right time however many threads call it at once.
					assertEquals(LocalDateTime.of(2010 + i, 1 + i, 10 + i, 10 + i, 30 + i).toInstant(ZoneOffset.UTC)
							.toEpochMilli(), files[i].getMTime().getTime());
				}
				return null;
			}));
		for (Future<Object> r : results)
			r.get();
		threads.shutdown();
	}

	@Test
	public void readMsgNeedsAReplyAndWriteMsgQuotes() throws Exception {
		try {
			// An empty stream holds no reply, and the test wants exactly ConnectionException, not
			// a subclass.
			CmdClient.readMsg(new ByteArrayInputStream(new byte[0]), false);
			fail("read from an ended stream");
		} catch (ConnectionException e) {
			assertEquals(ConnectionException.class, e.getClass());
		}
		try {
			// A text line, like the refusal CmdServerStandIn sends instead of a binary reply, must
			// give ProtocolException rather than be read as a reply.
			CmdClient.readMsg(new ByteArrayInputStream("ascmd: unknown option\n".getBytes(StandardCharsets.UTF_8)), true);
			fail("read text as a reply");
		} catch (ProtocolException e) {
			// not a reply type
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// escape puts a backslash before each quote and backslash, and writeMsg joins the parts
		// with a space and ends with a newline. So "/a "b\c" becomes as_ls "/a \"b\\c", which
		// CmdServerStandIn.parseArgs splits back.
		CmdClient.writeMsg(out, CmdClient.toCmdBytes("as_ls"), CmdClient.toCmdBytes("\"" + CmdClient.escape("/a \"b\\c") + "\""));
		assertArrayEquals("as_ls \"/a \\\"b\\\\c\"\n".getBytes(StandardCharsets.UTF_8), out.toByteArray());
	}

}
