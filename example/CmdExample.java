/*
 * Walks through the library's commands against a server folder, printing a heading before each
 * step and the reply wherever the call returns one. It connects, optionally through a proxy built
 * from arguments 5 to 9, and makes a cmdexample subfolder. It then lists and sizes the folder and,
 * if the listing holds a plain file, checksums it, copies it into the subfolder and renames the
 * copy. Finally it removes the subfolder, prints the volumes and disconnects.
 */
import com.jcraft.jsch.JSch;
import com.valrinex.cmdclient.CmdClient;
import com.valrinex.cmdclient.CmdReplyFile;
import com.valrinex.cmdclient.proxy.TProxySettings;

/**
 * Runs the library's commands on a folder of a command server:
 * CmdExample host port user password folder [proxy-host proxy-port [http|https [proxy-user proxy-password]]]
 */
public class CmdExample {

	public static void main(String[] pArgs) throws Exception {
		// Reading pArgs[4] first makes a call with fewer than five arguments fail with
		// ArrayIndexOutOfBoundsException before JSch or the client is touched.
		String folder = pArgs[4];
		// The library refuses unknown host keys; this caller accepts the server's key without a known_hosts entry.
		JSch.setConfig("StrictHostKeyChecking", "no");
		CmdClient client = new CmdClient();
		// The proxy is used only when both its host and port are given. It is HTTPS only when the
		// eighth argument is exactly "https". Both credentials stay null unless all ten arguments
		// are present, so a proxy user without a password is dropped.
		if (pArgs.length > 6)
			client.setProxySettings(new TProxySettings(pArgs[5], Integer.parseInt(pArgs[6]),
					pArgs.length > 7 && pArgs[7].equals("https"), pArgs.length > 9 ? pArgs[8] : null,
					pArgs.length > 9 ? pArgs[9] : null));
		System.out.println("== connect");
		client.connect(pArgs[0], pArgs[2], pArgs[3], Integer.parseInt(pArgs[1])).printReply();
		System.out.println("== info (protocol 2: " + client.isV2() + ")");
		client.execInfo().printReply();
		String dir = folder + "/cmdexample";
		System.out.println("== mkdir " + dir);
		client.execMkdir(dir);
		System.out.println("== ls " + folder);
		CmdReplyFile ls = client.execLs(folder);
		ls.printReply();
		System.out.println("== du " + folder);
		client.execDu(folder).printReply();
		String file = null;
		// The ls reply is reused here, so no second listing is needed. Only the first entry that
		// is not a folder, link or special file is kept; later matches fail the null check.
		for (CmdReplyFile.File f : ls.getFileList())
			if (file == null && !f.isDirectory() && !f.isSymbolicLink() && !f.isSpecialFile())
				file = folder + "/" + f.getName();
		if (file == null)
			System.out.println("== no file in " + folder + " for md5sum, cp and mv");
		else {
			System.out.println("== md5sum " + file);
			client.execMd5sum(file).printReply();
			System.out.println("== cp " + file + " " + dir);
			client.execCp(dir, file);
			System.out.println("== mv the copy to " + dir + "/moved");
			// The copy kept its name inside dir, so the source is dir plus the file's last path
			// part, slash included. For example, /data/x.bin gives /data/cmdexample/x.bin, which
			// is renamed to /data/cmdexample/moved.
			client.execMv(dir + "/moved", dir + file.substring(file.lastIndexOf('/')));
			client.execLs(dir).printReply();
		}
		System.out.println("== rm " + dir);
		client.execRm(dir);
		System.out.println("== df");
		client.execDf().printReply();
		client.disconnect();
		System.out.println("== disconnected");
	}

}
