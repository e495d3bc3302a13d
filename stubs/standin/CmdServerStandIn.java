/*
 * Stand-in for the remote command server, written from the client's callers (CmdClient and the CmdReply
 * parsers): an SSH server whose exec channels speak the binary reply format, doing real work on a local
 * folder that it serves as "/". It is not the real server: it has no users but one, no browse capabilities,
 * no locale categories and no transfer engine behind it.
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.AccessDeniedException;
import java.nio.file.DirectoryNotEmptyException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.FileStore;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.NoSuchFileException;
import java.nio.file.NotDirectoryException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;
import java.security.DigestOutputStream;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.sshd.server.Environment;
import org.apache.sshd.server.ExitCallback;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.channel.ChannelSession;
import org.apache.sshd.server.command.Command;
import org.apache.sshd.server.config.keys.AuthorizedKeysAuthenticator;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;

public class CmdServerStandIn {

	static final String VERSION = "1.0-standin";

	private static final byte RPY_FILE = 1, RPY_DIR = 2, RPY_SIZE = 3, RPY_ERROR = 4, RPY_INFO = 5, RPY_SUCCESS = 6,
			RPY_MOUNTS = 8, RPY_MD5 = 9;

	private static final DateTimeFormatter TIME_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")
			.withZone(ZoneOffset.UTC);

	private final SshServer mServer;

	private final Path mRoot;

	private volatile boolean mRefuseV2;

	private CmdServerStandIn(SshServer pServer, Path pRoot) {
		mServer = pServer;
		mRoot = pRoot;
	}

	/**
	 * Starts the server on the host and port (0 for a free one), serving the root folder as "/", for the user with
	 * the password, or with a key from the authorized-keys file when that is not null.
	 */
	public static CmdServerStandIn start(String pHost, int pPort, Path pRoot, String pUser, String pPassword,
			Path pAuthorizedKeys) throws IOException {
		SshServer server = SshServer.setUpDefaultServer();
		CmdServerStandIn standIn = new CmdServerStandIn(server, pRoot.toRealPath());
		server.setHost(pHost);
		server.setPort(pPort);
		server.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
		server.setPasswordAuthenticator((user, password, session) -> pUser.equals(user) && pPassword.equals(password));
		if (pAuthorizedKeys != null) {
			AuthorizedKeysAuthenticator keys = new AuthorizedKeysAuthenticator(pAuthorizedKeys);
			server.setPublickeyAuthenticator((user, key, session) -> pUser.equals(user)
					&& keys.authenticate(user, key, session));
		}
		server.setCommandFactory((channel, command) -> standIn.new ExecChannel(command.endsWith(" -V2")));
		server.start();
		return standIn;
	}

	public int getPort() {
		return mServer.getPort();
	}

	/**
	 * Makes the server refuse protocol 2 as an older server does: a line of text, then the channel closes.
	 */
	public void setRefuseV2(boolean pRefuse) {
		mRefuseV2 = pRefuse;
	}

	public void stop() throws IOException {
		mServer.stop(true);
	}

	/** A remote error: errno and its text. */
	static class CmdError extends Exception {

		private static final long serialVersionUID = 1L;

		final int mErrno;

		CmdError(int pErrno, String pText) {
			super(pText);
			mErrno = pErrno;
		}

	}

	/** Builds the fields of a reply body. */
	public static class Fields {

		private final ByteArrayOutputStream mBytes = new ByteArrayOutputStream();

		private final DataOutputStream mOut = new DataOutputStream(mBytes);

		public Fields field(int pType, byte[] pValue) throws IOException {
			mOut.writeByte(pType);
			mOut.writeInt(pValue.length);
			mOut.write(pValue);
			return this;
		}

		public Fields string(int pType, String pValue) throws IOException {
			byte[] text = pValue.getBytes(StandardCharsets.UTF_8);
			byte[] value = new byte[text.length + 1];
			System.arraycopy(text, 0, value, 0, text.length);
			return field(pType, value);
		}

		public Fields number(int pType, int pValue) throws IOException {
			return field(pType, ByteBuffer.allocate(4).putInt(pValue).array());
		}

		public Fields number(int pType, long pValue) throws IOException {
			return field(pType, ByteBuffer.allocate(8).putLong(pValue).array());
		}

		public byte[] bytes() {
			return mBytes.toByteArray();
		}

	}

	/** One exec channel: reads request lines and writes replies until as_exit or the end of input. */
	class ExecChannel implements Command, Runnable {

		private final boolean mV2;

		private InputStream mIn;

		private OutputStream mOut;

		private ExitCallback mExit;

		ExecChannel(boolean pV2) {
			mV2 = pV2;
		}

		@Override
		public void setInputStream(InputStream pIn) {
			mIn = pIn;
		}

		@Override
		public void setOutputStream(OutputStream pOut) {
			mOut = pOut;
		}

		@Override
		public void setErrorStream(OutputStream pErr) {
		}

		@Override
		public void setExitCallback(ExitCallback pExit) {
			mExit = pExit;
		}

		@Override
		public void start(ChannelSession pChannel, Environment pEnv) {
			new Thread(this, "standin-exec").start();
		}

		@Override
		public void destroy(ChannelSession pChannel) {
		}

		@Override
		public void run() {
			int status = 0;
			try {
				if (mV2 && mRefuseV2) {
					mOut.write("ascmd: unknown option -V2\n".getBytes(StandardCharsets.UTF_8));
					mOut.flush();
					status = 1;
					return;
				}
				if (!mV2)
					reply(RPY_INFO, info());
				for (String line; (line = readLine()) != null;) {
					List<String> args = parseArgs(line);
					if (args.isEmpty())
						continue;
					String cmd = args.remove(0);
					if (cmd.equals("as_exit"))
						return;
					try {
						serve(cmd, args);
					} catch (CmdError e) {
						reply(RPY_ERROR, new Fields().number(1, e.mErrno).string(2, e.getMessage()).bytes());
					}
				}
			} catch (IOException e) {
				status = 1;
			} finally {
				mExit.onExit(status);
			}
		}

		private String readLine() throws IOException {
			ByteArrayOutputStream line = new ByteArrayOutputStream();
			for (int c; (c = mIn.read()) != '\n';) {
				if (c < 0)
					return null;
				line.write(c);
			}
			return line.toString(StandardCharsets.UTF_8);
		}

		private void reply(byte pType, byte[] pBody) throws IOException {
			mOut.write(new Fields().field(pType, pBody).bytes());
			mOut.flush();
		}

		private byte[] info() throws IOException {
			Locale locale = Locale.getDefault();
			Fields info = new Fields().string(1, System.getProperty("os.name")).string(2, VERSION)
					.string(3, locale.getLanguage()).string(4, locale.getCountry())
					.string(5, Charset.defaultCharset().name()).string(10, "/");
			return mV2 ? info.number(12, 2L).bytes() : info.bytes();
		}

		private void serve(String pCmd, List<String> pArgs) throws IOException, CmdError {
			try {
				switch (pCmd) {
				case "as_info":
				case "as_session_init":
					reply(RPY_INFO, info());
					return;
				case "as_ls":
					Path path = resolve(pArgs, 0);
					if (Files.isDirectory(path, LinkOption.NOFOLLOW_LINKS)) {
						Fields dir = new Fields();
						for (Path child : children(path))
							dir.field(RPY_FILE, fileFields(child));
						reply(RPY_DIR, dir.bytes());
					} else
						reply(RPY_FILE, fileFields(path));
					return;
				case "as_du":
					reply(RPY_SIZE, du(resolve(pArgs, 0)));
					return;
				case "as_df":
					reply(RPY_MOUNTS, df());
					return;
				case "as_md5sum":
					path = resolve(pArgs, 0);
					if (Files.isDirectory(path))
						throw new CmdError(21, "Is a directory");
					MessageDigest md5 = MessageDigest.getInstance("MD5");
					try (InputStream in = Files.newInputStream(path)) {
						in.transferTo(new DigestOutputStream(OutputStream.nullOutputStream(), md5));
					}
					reply(RPY_MD5, new Fields().string(1, HexFormat.of().formatHex(md5.digest())).bytes());
					return;
				case "as_mkdir":
					Files.createDirectory(resolve(pArgs, 0));
					break;
				case "as_rm":
					remove(resolve(pArgs, 0));
					break;
				case "as_mv":
				case "as_cp":
					if (pArgs.size() < 2)
						throw new CmdError(22, "Invalid argument");
					Path dest = resolve(pArgs, pArgs.size() - 1);
					boolean into = Files.isDirectory(dest);
					if (!into && pArgs.size() > 2)
						throw new CmdError(20, "Not a directory");
					for (int i = 0; i < pArgs.size() - 1; i++) {
						Path source = resolve(pArgs, i);
						Path target = into ? dest.resolve(source.getFileName().toString()) : dest;
						if (pCmd.equals("as_mv"))
							Files.move(source, target);
						else
							copy(source, target);
					}
					break;
				default:
					throw new CmdError(38, "Function not implemented");
				}
				reply(RPY_SUCCESS, new byte[0]);
			} catch (NoSuchFileException e) {
				throw new CmdError(2, "No such file or directory");
			} catch (FileAlreadyExistsException e) {
				throw new CmdError(17, "File exists");
			} catch (DirectoryNotEmptyException e) {
				throw new CmdError(39, "Directory not empty");
			} catch (NotDirectoryException e) {
				throw new CmdError(20, "Not a directory");
			} catch (AccessDeniedException e) {
				throw new CmdError(13, "Permission denied");
			} catch (IndexOutOfBoundsException e) {
				throw new CmdError(22, "Invalid argument");
			} catch (IOException | GeneralSecurityException e) {
				throw new CmdError(5, "Input/output error: " + e.getMessage());
			}
		}

		/** The argument as a path under the root. */
		private Path resolve(List<String> pArgs, int pIndex) throws CmdError {
			Path path = mRoot.resolve(pArgs.get(pIndex).replaceFirst("^/+", "")).normalize();
			if (!path.startsWith(mRoot))
				throw new CmdError(13, "Permission denied");
			return path;
		}

	}

	/**
	 * Splits a request line into its words: double-quoted with backslash escapes, or bare.
	 */
	static List<String> parseArgs(String pLine) {
		List<String> args = new ArrayList<String>();
		int i = 0;
		while (i < pLine.length()) {
			if (pLine.charAt(i) == ' ') {
				i++;
				continue;
			}
			StringBuilder arg = new StringBuilder();
			if (pLine.charAt(i) == '"') {
				for (i++; i < pLine.length() && pLine.charAt(i) != '"'; i++) {
					if (pLine.charAt(i) == '\\' && i + 1 < pLine.length())
						i++;
					arg.append(pLine.charAt(i));
				}
				i++;
			} else
				for (; i < pLine.length() && pLine.charAt(i) != ' '; i++)
					arg.append(pLine.charAt(i));
			args.add(arg.toString());
		}
		return args;
	}

	private static byte[] fileFields(Path pPath) throws IOException {
		Map<String, Object> a = Files.readAttributes(pPath, "unix:*", LinkOption.NOFOLLOW_LINKS);
		int mode = (Integer) a.get("mode");
		Fields file = new Fields().string(1, pPath.getFileName() == null ? "/" : pPath.getFileName().toString())
				.number(2, (Long) a.get("size")).number(3, mode).string(4, modeString(mode))
				.number(5, (Integer) a.get("uid")).string(6, a.get("owner").toString())
				.number(7, (Integer) a.get("gid")).string(8, a.get("group").toString());
		String[] times = { "ctime", "lastModifiedTime", "lastAccessTime" };
		for (int i = 0; i < times.length; i++) {
			FileTime time = (FileTime) a.get(times[i]);
			file.number(9 + 2 * i, time.toMillis() / 1000).string(10 + 2 * i, TIME_FORMAT.format(time.toInstant()));
		}
		if (Files.isSymbolicLink(pPath))
			file.string(15, Files.readSymbolicLink(pPath).toString());
		return file.bytes();
	}

	/** The mode as ls prints it, such as drwxr-xr-x. */
	static String modeString(int pMode) {
		StringBuilder s = new StringBuilder();
		switch (pMode & 0170000) {
		case 0040000:
			s.append('d');
			break;
		case 0120000:
			s.append('l');
			break;
		case 0020000:
			s.append('c');
			break;
		case 0060000:
			s.append('b');
			break;
		default:
			s.append('-');
		}
		for (int i = 8; i >= 0; i--)
			s.append((pMode & (1 << i)) != 0 ? "rwx".charAt((8 - i) % 3) : '-');
		return s.toString();
	}

	private static byte[] du(Path pPath) throws IOException {
		if (!Files.exists(pPath, LinkOption.NOFOLLOW_LINKS))
			throw new NoSuchFileException(pPath.toString());
		long[] size = new long[1];
		int[] counts = new int[4];
		Files.walkFileTree(pPath, new SimpleFileVisitor<Path>() {
			@Override
			public FileVisitResult preVisitDirectory(Path pDir, BasicFileAttributes pAttrs) {
				counts[1]++;
				return FileVisitResult.CONTINUE;
			}

			@Override
			public FileVisitResult visitFile(Path pFile, BasicFileAttributes pAttrs) {
				counts[0]++;
				size[0] += pAttrs.size();
				return FileVisitResult.CONTINUE;
			}

			@Override
			public FileVisitResult visitFileFailed(Path pFile, IOException pError) {
				counts[2]++;
				return FileVisitResult.CONTINUE;
			}

			@Override
			public FileVisitResult postVisitDirectory(Path pDir, IOException pError) {
				if (pError != null)
					counts[3]++;
				return FileVisitResult.CONTINUE;
			}
		});
		return new Fields().number(1, size[0]).number(2, counts[0]).number(3, counts[1]).number(4, counts[2])
				.number(5, counts[3]).bytes();
	}

	private byte[] df() throws IOException {
		FileStore store = Files.getFileStore(mRoot);
		// the JDK names a store "mount point (device)"
		String mount = store.toString();
		if (mount.endsWith(" (" + store.name() + ")"))
			mount = mount.substring(0, mount.length() - store.name().length() - 3);
		return new Fields().string(1, store.name()).string(2, mount).string(3, store.type())
				.number(4, store.getTotalSpace()).number(5, store.getTotalSpace() - store.getUnallocatedSpace())
				.number(6, store.getUsableSpace()).bytes();
	}

	/** The entries of a folder, by name. */
	private static List<Path> children(Path pDir) throws IOException {
		try (Stream<Path> children = Files.list(pDir)) {
			return children.sorted().collect(Collectors.toList());
		}
	}

	private static void remove(Path pPath) throws IOException {
		if (Files.isDirectory(pPath, LinkOption.NOFOLLOW_LINKS))
			for (Path child : children(pPath))
				remove(child);
		Files.delete(pPath);
	}

	private static void copy(Path pSource, Path pTarget) throws IOException {
		Files.copy(pSource, pTarget, LinkOption.NOFOLLOW_LINKS);
		if (Files.isDirectory(pSource, LinkOption.NOFOLLOW_LINKS))
			for (Path child : children(pSource))
				copy(child, pTarget.resolve(child.getFileName().toString()));
	}

	/**
	 * Runs the server in the foreground: [port [root [user [password [authorized-keys]]]]].
	 */
	public static void main(String[] pArgs) throws Exception {
		int port = pArgs.length > 0 ? Integer.parseInt(pArgs[0]) : 2222;
		Path root = Paths.get(pArgs.length > 1 ? pArgs[1] : ".");
		String user = pArgs.length > 2 ? pArgs[2] : "user";
		String password = pArgs.length > 3 ? pArgs[3] : "secret";
		Path keys = pArgs.length > 4 ? Paths.get(pArgs[4]) : null;
		CmdServerStandIn server = start("127.0.0.1", port, root, user, password, keys);
		System.out.println("Command server stand-in listening on 127.0.0.1:" + server.getPort() + ", serving "
				+ server.mRoot + " as / for user " + user);
		Thread.currentThread().join();
	}

}
