/*
 * Integration tests of CmdClient against a CmdServerStandIn SSH server. The server is started once
 * per class on a free local port and serves a temporary root folder as "/" to one user, who logs
 * in by password or RSA key. Before each test a fresh subfolder of that root is made, seen
 * remotely as mDir and locally as mLocal, so tests set up files directly on disk and check the
 * client's work there. Connecting tests keep their client in mClient, which the @After hook
 * disconnects. Proxy tests start their own ProxyServiceStandIn and stop it in finally blocks.
 */
package com.valrinex.cmdclient;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.jcraft.jsch.JSch;
import com.jcraft.jsch.KeyPair;

import com.valrinex.cmdclient.proxy.TProxyException;
import com.valrinex.cmdclient.proxy.TProxySettings;

import standin.CmdServerStandIn;
import standin.ProxyServiceStandIn;

public class CmdClientTest {

	@ClassRule
	public static TemporaryFolder sTmp = new TemporaryFolder();

	static CmdServerStandIn sServer;

	static Path sRoot;

	static Path sKey;

	/** The folder of the running test, as the server names it, and as this machine does. */
	String mDir;

	Path mLocal;

	CmdClient mClient;

	@BeforeClass
	public static void startServer() throws Exception {
		sRoot = sTmp.newFolder("root").toPath();
		sKey = sTmp.getRoot().toPath().resolve("id_rsa");
		KeyPair pair = KeyPair.genKeyPair(new JSch(), KeyPair.RSA, 2048);
		// The private key is encrypted with "phrase", which connectWithKeyFileAndPassphrase passes
		// in the password position of connect.
		pair.writePrivateKey(sKey.toString(), "phrase".getBytes(StandardCharsets.UTF_8));
		pair.writePublicKey(sKey + ".pub", "test");
		// Port 0 lets the server pick a free port, read back through getPort. The .pub file
		// becomes the server's authorized keys for the key login.
		sServer = CmdServerStandIn.start("127.0.0.1", 0, sRoot, "user", "secret", Path.of(sKey + ".pub"));
		// as a caller of the library would: accept the stand-in's host key
		JSch.setConfig("StrictHostKeyChecking", "no");
	}

	@AfterClass
	public static void stopServer() throws Exception {
		sServer.stop();
	}

	@Before
	public void makeFolder() throws Exception {
		// createTempDirectory gives a unique name such as t123 under the root. The server strips
		// leading slashes and resolves paths against its root, so "/t123" names that same folder.
		mLocal = Files.createTempDirectory(sRoot, "t");
		mDir = "/" + mLocal.getFileName();
	}

	CmdClient connect(CmdClient pClient) throws Exception {
		CmdReplyInfo info = pClient.connect("127.0.0.1", "user", "secret", sServer.getPort());
		// The server reports this JVM's os.name as its platform, so a match shows the connect
		// reply was parsed.
		assertEquals(System.getProperty("os.name"), info.getPlatform());
		// Storing the client before any later assertion hands it to the @After hook even if the
		// test then fails.
		return mClient = pClient;
	}

	@After
	public void disconnect() {
		if (mClient != null)
			mClient.disconnect();
	}

	@Test
	public void connectWithPasswordGetsInfoAndRefusesAWrongOne() throws Exception {
		connect(new CmdClient());
		assertTrue(mClient.isConnected());
		assertTrue(mClient.isV2());
		try {
			// A second client keeps the connected one untouched; its connect with a wrong password
			// must throw ConnectionException.
			new CmdClient().connect("127.0.0.1", "user", "wrong", sServer.getPort());
			fail("wrong password accepted");
		} catch (ConnectionException e) {
			// refused
		}
	}

	@Test
	public void connectWithKeyFileAndPassphrase() throws Exception {
		mClient = new CmdClient();
		mClient.connect("127.0.0.1", "user", "phrase", sKey.toString(), sServer.getPort());
		assertEquals("/", mClient.execInfo().getDrives().get(0));
	}

	@Test
	public void infoReportsTheServer() throws Exception {
		CmdReplyInfo info = connect(new CmdClient()).execInfo();
		// The version is the constant of CmdServerStandIn. The server adds protocol 2 to its info
		// only on channels opened with the -V2 option.
		assertEquals("1.0-standin", info.getVersion());
		assertEquals(2, info.getProtocolVersion());
	}

	@Test
	public void lsListsFilesFoldersAndLinks() throws Exception {
		String name = "a \"b\\c";
		Files.write(mLocal.resolve(name), new byte[10]);
		Files.createDirectory(mLocal.resolve("sub"));
		Files.createSymbolicLink(mLocal.resolve("link"), Path.of(name));
		// The server sorts entries by path: the name starting with "a", then "link", then "sub".
		// The link is listed as a link, not followed.
		CmdReplyFile.File[] files = connect(new CmdClient()).execLs(mDir).getFileList();
		assertEquals(3, files.length);
		assertEquals(name, files[0].getName());
		assertEquals(10, files[0].getSize());
		assertFalse(files[0].isDirectory());
		assertEquals("link", files[1].getName());
		assertTrue(files[1].isSymbolicLink());
		// The target is expected as stored, the relative name, not a resolved path.
		assertEquals(name, files[1].getSymlink());
		assertTrue(files[2].isDirectory());
		// the quotes and backslash of the name reach the server escaped
		assertEquals(name, mClient.execLs(mDir + "/" + name).getFileList()[0].getName());
	}

	@Test
	public void duCountsSizeFilesAndFolders() throws Exception {
		Files.write(mLocal.resolve("a"), new byte[100]);
		Files.createDirectories(mLocal.resolve("sub/deeper"));
		Files.write(mLocal.resolve("sub/b"), new byte[23]);
		CmdReplySize size = connect(new CmdClient()).execDu(mDir);
		// The size is 100 bytes in a plus 23 in sub/b. The folder count is 3 because the server's
		// walk counts mDir itself along with sub and sub/deeper.
		assertEquals(123, size.getSize());
		assertEquals(2, size.getFileCount());
		assertEquals(3, size.getDirCount());
	}

	@Test
	public void dfReportsTheVolume() throws Exception {
		CmdReplyMounts.MountPoint mount = connect(new CmdClient()).execDf().getMounts().getFirst();
		// The server reports the file store of its root, so the type must equal what the JDK gives
		// for the same root here.
		assertEquals(Files.getFileStore(sRoot).type(), mount.getFsType());
		assertTrue(mount.getTotalDiskSpace() > 0);
	}

	@Test
	public void md5sumOfAFile() throws Exception {
		byte[] data = "some content".getBytes(StandardCharsets.UTF_8);
		Files.write(mLocal.resolve("f"), data);
		// The expected value is the lowercase hex MD5 of the bytes, the form the server writes.
		String md5 = HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(data));
		assertEquals(md5, connect(new CmdClient()).execMd5sum(mDir + "/f").getMd5sum());
	}

	@Test
	public void mkdirMakesAFolder() throws Exception {
		connect(new CmdClient()).execMkdir(mDir + "/new");
		assertTrue(Files.isDirectory(mLocal.resolve("new")));
	}

	@Test
	public void rmRemovesAFolderWithContent() throws Exception {
		Files.createDirectories(mLocal.resolve("gone/sub"));
		Files.write(mLocal.resolve("gone/sub/f"), new byte[1]);
		connect(new CmdClient()).execRm(mDir + "/gone");
		assertFalse(Files.exists(mLocal.resolve("gone")));
	}

	@Test
	public void mvAndCpTwoSourcesIntoAFolder() throws Exception {
		Files.write(mLocal.resolve("a"), new byte[] { 1 });
		Files.createDirectory(mLocal.resolve("b"));
		Files.write(mLocal.resolve("b/c"), new byte[] { 2 });
		Files.createDirectory(mLocal.resolve("copies"));
		Files.createDirectory(mLocal.resolve("moved"));
		// The destination comes first. With a folder as destination, each source lands inside it
		// under its own name, b with its content. cp leaves the sources in place.
		connect(new CmdClient()).execCp(mDir + "/copies", mDir + "/a", mDir + "/b");
		assertArrayEquals(new byte[] { 2 }, Files.readAllBytes(mLocal.resolve("copies/b/c")));
		assertTrue(Files.exists(mLocal.resolve("a")));
		// The same arguments with mv move both sources into moved, after which a is gone from the
		// top.
		mClient.execMv(mDir + "/moved", mDir + "/a", mDir + "/b");
		assertArrayEquals(new byte[] { 1 }, Files.readAllBytes(mLocal.resolve("moved/a")));
		assertTrue(Files.exists(mLocal.resolve("moved/b/c")));
		assertFalse(Files.exists(mLocal.resolve("a")));
	}

	@Test
	public void remoteErrorReachesTheCallerWithItsErrno() throws Exception {
		try {
			connect(new CmdClient()).execLs(mDir + "/missing");
			fail("no error");
		} catch (CmdException e) {
			// The server maps a missing path to errno 2 with this text.
			assertEquals(2, e.getErrno());
			assertEquals("No such file or directory", e.getErrstr());
		}
		// the channel stays usable after the error
		assertEquals(0, mClient.execLs(mDir).getFileCount());
	}

	@Test
	public void commandAfterDisconnectFails() throws Exception {
		// connect returns mClient itself, so the checks below run on the disconnected client.
		connect(new CmdClient()).disconnect();
		assertFalse(mClient.isConnected());
		try {
			mClient.execInfo();
			fail("command ran after disconnect");
		} catch (ConnectionException e) {
			// not connected
		}
	}

	/** Runs du on the test folder, holding 7 bytes, from several threads at once. */
	void duFromSeveralThreads() throws Exception {
		Files.write(mLocal.resolve("f"), new byte[7]);
		ExecutorService callers = Executors.newFixedThreadPool(6);
		List<Future<Long>> results = new ArrayList<Future<Long>>();
		// Thirty calls on six threads share one client. Each must get exactly 7 bytes, so replies
		// must never reach the wrong caller.
		for (int i = 0; i < 30; i++)
			results.add(callers.submit(new Callable<Long>() {
				@Override
				public Long call() throws Exception {
					return mClient.execDu(mDir).getSize();
				}
			}));
		// get rethrows a failure from execDu in a worker as ExecutionException, failing the test.
		for (Future<Long> r : results)
			assertEquals(7L, (long) r.get());
		callers.shutdown();
	}

	@Test
	public void severalChannelsServeCommandsAtOnce() throws Exception {
		// With 3 given to the constructor, the test expects the concurrent calls to leave more
		// than one channel open, but never more than three.
		connect(new CmdClient(3));
		duFromSeveralThreads();
		int channels = mClient.getChannels().length;
		assertTrue("channels: " + channels, channels > 1 && channels <= 3);
	}

	@Test
	public void idleChannelsButTheFirstCloseAfterTheTtl() throws Exception {
		connect(new CmdClient(3, 1, 0));
		duFromSeveralThreads();
		assertTrue(mClient.getChannels().length > 1);
		// Polls up to 50 times at 100 ms, so the extra idle channels must close within about five
		// seconds. Only the first channel may stay, still connected, and it must still serve du.
		for (int i = 0; i < 50 && mClient.getChannels().length > 1; i++)
			Thread.sleep(100);
		CmdClient.CmdChannel[] channels = mClient.getChannels();
		assertEquals(1, channels.length);
		assertTrue(channels[0].isFirst() && channels[0].isConnected());
		assertEquals(7, mClient.execDu(mDir).getSize());
	}

	@Test
	public void protocolOneWhenForcedOrWhenTheServerRefusesTwo() throws Exception {
		// USE_ONLY_VERSION_ONE is static and shared by all clients, so it is reset in finally to
		// keep it out of other tests.
		CmdClient.USE_ONLY_VERSION_ONE = true;
		try {
			assertFalse(connect(new CmdClient()).isV2());
			// Without -V2, the server sends its info unasked as soon as the channel opens.
			assertEquals(0, mClient.execLs(mDir).getFileCount());
			mClient.disconnect();
		} finally {
			CmdClient.USE_ONLY_VERSION_ONE = false;
		}
		// With this set, the server answers a -V2 channel with a text line and closes it. The
		// client must then fall back to protocol one, and du of the empty mDir counts only mDir
		// itself.
		sServer.setRefuseV2(true);
		try {
			assertFalse(connect(new CmdClient(2)).isV2());
			assertEquals(1, mClient.execDu(mDir).getDirCount());
		} finally {
			sServer.setRefuseV2(false);
		}
	}

	@Test
	public void connectThroughTheProxyKeptAliveAndClosed() throws Exception {
		ProxyServiceStandIn proxy = new ProxyServiceStandIn("127.0.0.1", 0, 1, "puser", "ppass", null, null);
		try {
			Files.write(mLocal.resolve("f"), new byte[3]);
			mClient = new CmdClient();
			mClient.setProxySettings(new TProxySettings("127.0.0.1", proxy.getPort(), false, "puser", "ppass"));
			connect(mClient);
			// The test expects exactly one open request on the proxy for this connect.
			assertEquals(1, proxy.getOpens());
			try {
				mClient.setProxySettings(null);
				fail("settings changed while connected");
			} catch (IllegalStateException e) {
				// refused
			}
			assertEquals("f", mClient.execLs(mDir).getFileList()[0].getName());
			// Polls up to about five seconds for the connected client to send at least one
			// keep-alive to the proxy without being asked.
			for (int i = 0; i < 50 && proxy.getKeepAlives() == 0; i++)
				Thread.sleep(100);
			assertTrue(proxy.getKeepAlives() > 0);
			mClient.disconnect();
			// disconnect is expected to close the proxy tunnel exactly once.
			assertEquals(1, proxy.getCloses());
		} finally {
			proxy.stop();
		}
	}

	/** Makes a PKCS12 key store, password changeit, whose certificate names the given hosts. */
	static String keyStore(String pName, String pSubjectAlternativeNames) throws Exception {
		String path = sTmp.getRoot() + "/" + pName + ".p12";
		// Runs the JDK's own keytool to make an EC key pair and self-signed certificate for the
		// given subject alternative names; a nonzero exit fails the test.
		Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias",
				pName, "-keyalg", "EC", "-keystore", path, "-storetype", "PKCS12", "-storepass", "changeit", "-dname",
				"CN=" + pName, "-ext", "SAN=" + pSubjectAlternativeNames).inheritIO().start();
		assertEquals(0, keytool.waitFor());
		return path;
	}

	/** Connects through an HTTPS proxy with the key store, trusting the trust store, if any. */
	boolean connectsThroughHttpsProxy(String pKeyStore, String pTrustStore) throws Exception {
		ProxyServiceStandIn proxy = new ProxyServiceStandIn("127.0.0.1", 0, 60, null, null, pKeyStore, "changeit");
		// The trust store is given through the JSSE system properties and cleared in finally; with
		// null, only the default trust applies.
		if (pTrustStore != null) {
			System.setProperty("javax.net.ssl.trustStore", pTrustStore);
			System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
		}
		try {
			mClient = new CmdClient();
			mClient.setProxySettings(new TProxySettings("127.0.0.1", proxy.getPort(), true, null, null));
			connect(mClient);
			mClient.disconnect();
			return proxy.getCloses() == 1;
		} catch (TProxyException.TProxyConnectException e) {
			return false;
		} finally {
			System.clearProperty("javax.net.ssl.trustStore");
			System.clearProperty("javax.net.ssl.trustStorePassword");
			proxy.stop();
		}
	}

	@Test
	public void httpsProxyOnlyWithATrustedCertificateForItsHost() throws Exception {
		String here = keyStore("here", "ip:127.0.0.1");
		assertFalse("untrusted certificate accepted", connectsThroughHttpsProxy(here, null));
		assertTrue(connectsThroughHttpsProxy(here, here));
		String elsewhere = keyStore("elsewhere", "dns:elsewhere");
		assertFalse("certificate of another host accepted", connectsThroughHttpsProxy(elsewhere, elsewhere));
	}

	@Test
	public void proxyErrorsReachConnectAsTProxyException() throws Exception {
		ProxyServiceStandIn proxy = new ProxyServiceStandIn("127.0.0.1", 0, 60, "puser", "ppass", null, null);
		try {
			int closedPort;
			// Binding port 0 and closing the socket at once leaves a port with nothing listening.
			try (ServerSocket socket = new ServerSocket(0)) {
				closedPort = socket.getLocalPort();
			}
			mClient = new CmdClient();
			mClient.setProxySettings(new TProxySettings("127.0.0.1", proxy.getPort(), false, "puser", "ppass"));
			try {
				mClient.connect("127.0.0.1", "user", "secret", closedPort);
				fail("proxy opened to a closed port");
			} catch (TProxyException e) {
				// The proxy reports an unreachable target as 503 and a wrong proxy password as
				// 401, both thrown from connect as TProxyException.
				assertEquals(503, e.getErrCode());
			}
			mClient.setProxySettings(new TProxySettings("127.0.0.1", proxy.getPort(), false, "puser", "wrong"));
			try {
				connect(mClient);
				fail("wrong proxy password accepted");
			} catch (TProxyException e) {
				assertEquals(401, e.getErrCode());
			}
			// Neither failed attempt may count as an opened tunnel.
			assertEquals(0, proxy.getOpens());
		} finally {
			proxy.stop();
		}
	}

}
