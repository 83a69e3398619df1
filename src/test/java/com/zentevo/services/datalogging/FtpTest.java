/*
 * Tests the FTP transfer of a table against an in-memory FTP server. T1 backs up to its media on
 * Bk and sends its files on a rise of Send, and the test checks the FTP status variable and the
 * server's copies. A second test points the transfer at a port where nothing listens, to check the
 * error status and the restart.
 */
package com.zentevo.services.datalogging;

import static com.zentevo.services.datalogging.ServiceHarness.waitFor;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.ServerSocket;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.mockftpserver.fake.FakeFtpServer;
import org.mockftpserver.fake.UserAccount;
import org.mockftpserver.fake.filesystem.DirectoryEntry;
import org.mockftpserver.fake.filesystem.FileEntry;
import org.mockftpserver.fake.filesystem.UnixFakeFileSystem;

public class FtpTest
{
	@Rule
	public ServiceHarness h = new ServiceHarness();

	/** A table T1 whose files go by FTP to the port on each rise of Send. */
	private void ftpTable(int port)
	{
		h.table("T1", "A").backupOn("Bk").set("ACTIONS.T1.TABLE_IS_FTP_TRIGGERED", "true");
		h.set("ACTIONS.T1.TABLE_FTP_TRIGGER", "Send").set("ACTIONS.T1.TABLE_FTP_TRIGGER_TYPE", "1");
		h.set("ACTIONS.T1.TABLE_FTP_URL", "127.0.0.1:" + port).set("ACTIONS.T1.TABLE_FTP_LOGIN", "plc");
		h.set("ACTIONS.T1.TABLE_FTP_PASSWORD", "secret").set("ACTIONS.T1.TABLE__FTP_STATUS_VARIABLE", "Status/T1_ftp");
	}

	@Test
	public void theFtpTriggerSendsTheTableFiles() throws Exception
	{
		FakeFtpServer server = new FakeFtpServer();
		// Port 0 lets the server pick a free port, which is read back after start.
		server.setServerControlPort(0);
		// The account matches the login, password and home folder that ftpTable configures.
		server.addUserAccount(new UserAccount("plc", "secret", "/"));
		UnixFakeFileSystem files = new UnixFakeFileSystem();
		files.add(new DirectoryEntry("/"));
		server.setFileSystem(files);
		server.start();
		try
		{
			waitFor(server::isStarted);
			ftpTable(server.getServerControlPort());
			h.start();
			h.publish("A", "1");
			h.record(0);
			h.backup("Bk", 0);
			h.publish("A", "2");
			h.record(0);
			// Two backups leave T1.csv and its older copy T1.cs0, and the send is expected to
			// upload both.
			h.backup("Bk", 0);
			h.fire("Send");

			waitFor(() -> h.published("Status/T1_ftp").size() == 3);
			// The FTP status goes 0, 1, 2 over one send.
			assertEquals(Arrays.asList("0", "1", "2"), h.published("Status/T1_ftp"));
			assertEquals(h.file("T1.csv"), content((FileEntry) files.getEntry("/T1.csv")));
			assertEquals(h.file("T1.cs0"), content((FileEntry) files.getEntry("/T1.cs0")));
		}
		finally
		{
			server.stop();
		}
	}

	private static String content(FileEntry entry) throws Exception
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		InputStream in = entry.createInputStream();
		in.transferTo(out);
		in.close();
		return out.toString();
	}

	@Test
	public void anUnreachableServerGivesStatus11AndTheServiceRestarts() throws Exception
	{
		int timeout = Datalogging.FTP_TIMEOUT;
		// FTP_TIMEOUT is static. A value of 100 keeps the failed connection short, and finally
		// restores the old value.
		Datalogging.FTP_TIMEOUT = 100;
		try
		{
			// Binding port 0 and then closing the socket gives a port on which nothing listens.
			ServerSocket socket = new ServerSocket(0);
			int port = socket.getLocalPort();
			socket.close();
			ftpTable(port);
			h.start();
			h.publish("A", "1");
			h.record(0);
			h.backup("Bk", 0);
			h.fire("Send");

			waitFor(() -> h.published("Status/T1").contains("11"));
			// Status 11 on the table is expected to become the service error COMERROR.
			assertEquals(ErrorListener.COMERROR, h.service.getError());
			// The service stops, then starts again 10 s later with new tables.
			waitFor(() -> h.published("Status/T1").size() > 2, 20);
			assertEquals(Arrays.asList("0", "11", "0"), h.published("Status/T1"));
			waitFor(() -> h.published("Status/T1_ftp").contains("3"));
		}
		finally
		{
			Datalogging.FTP_TIMEOUT = timeout;
		}
	}
}
