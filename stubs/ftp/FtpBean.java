// Stand-in for the FTP client library (package ftp): it hands the work on to commons-net's
// FTPClient, in binary and passive mode.
package ftp;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;

public class FtpBean
{
	private final FTPClient client = new FTPClient();

	public void setSocketTimeout(int timeout)
	{
		client.setConnectTimeout(timeout);
		client.setDefaultTimeout(timeout);
	}

	/** server is "host" or "host:port"; the port is 21 when left out. */
	public void ftpConnect(String server, String login, String password) throws IOException, FtpException
	{
		int colon = server.lastIndexOf(':');
		if (colon < 0)
			client.connect(server);
		else
			client.connect(server.substring(0, colon), Integer.parseInt(server.substring(colon + 1)));
		if (!FTPReply.isPositiveCompletion(client.getReplyCode()))
			throw new FtpException(client.getReplyString());
		if (!client.login(login, password) || !client.setFileType(FTP.BINARY_FILE_TYPE))
			throw new FtpException(client.getReplyString());
		client.enterLocalPassiveMode();
	}

	public void putBinaryFile(String localPath, String remoteName) throws IOException, FtpException
	{
		InputStream in = new FileInputStream(localPath);
		try
		{
			if (!client.storeFile(remoteName, in))
				throw new FtpException(client.getReplyString());
		}
		finally
		{
			in.close();
		}
	}

	public void close() throws IOException, FtpException
	{
		if (client.isConnected())
		{
			client.logout();
			client.disconnect();
		}
	}
}
