// Stand-in for the FTP client library's exception (package ftp): the server refused a command.
package ftp;

public class FtpException extends Exception
{
	private static final long serialVersionUID = 1L;

	public FtpException(String message)
	{
		super(message);
	}
}
