/** Stand-in for the maker's library ch.tormelia.net (not the real one): FTP upload, handed on to commons-net's FTPClient. */
package ch.tormelia.net;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class FTPClientProxy
{
   private FTPClient ftp = new FTPClient();

   /** connects and logs in; passive selects passive mode. */
   public void connect(String host, int port, String user, String password, boolean passive) throws IOException
   {
      ftp.connect(host, port);
      if (!FTPReply.isPositiveCompletion(ftp.getReplyCode()))
      {
         ftp.disconnect();
         throw new IOException("FTP server " + host + ":" + port + " refused the connection");
      }
      if (!ftp.login(user, password))
      {
         ftp.disconnect();
         throw new IOException("FTP login of " + user + " at " + host + " failed");
      }
      if (passive)
         ftp.enterLocalPassiveMode();
      else
         ftp.enterLocalActiveMode();
   }

   public void setBinaryMode(boolean binary) throws IOException
   {
      if (!ftp.setFileType(binary ? FTP.BINARY_FILE_TYPE : FTP.ASCII_FILE_TYPE))
         throw new IOException("FTP: unable to set the file type: " + ftp.getReplyString());
   }

   public void makeRemoteDir(String dir) throws IOException
   {
      if (!ftp.makeDirectory(dir))
         throw new IOException("FTP: unable to make directory " + dir + ": " + ftp.getReplyString());
   }

   public void changeRemoteDir(String dir) throws IOException
   {
      if (!ftp.changeWorkingDirectory(dir))
         throw new IOException("FTP: unable to change to directory " + dir + ": " + ftp.getReplyString());
   }

   /** sends the local file under the remote name. */
   public void send(String local, String remote) throws IOException
   {
      InputStream in = new FileInputStream(local);
      try
      {
         if (!ftp.storeFile(remote, in))
            throw new IOException("FTP: unable to send " + local + " as " + remote + ": " + ftp.getReplyString());
      }
      finally
      {
         in.close();
      }
   }

   public void disconnect() throws IOException
   {
      try
      {
         ftp.logout();
      }
      finally
      {
         ftp.disconnect();
      }
   }
}
