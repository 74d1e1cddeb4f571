/** Stand-in for the host application server's JdbcProxy (not the real one): SQL through java.sql (H2 for the runs here). */
package ch.tormelia.appserver.util;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Hashtable;
import java.util.Vector;

public class JdbcProxy
{
   private Connection connection;
   private Statement statement;
   private ResultSet result;

   public JdbcProxy()
   {
   }

   /** @return false when no connection can be made */
   public boolean connect(String source, String user, String pw)
   {
      try
      {
         connection = DriverManager.getConnection(source, user, pw);
         return true;
      }
      catch (SQLException e)
      {
         System.err.println("JdbcProxy: unable to connect to " + source + ": " + e.getMessage());
         connection = null;
         return false;
      }
   }

   public void disconnect()
   {
      closeResult();
      try
      {
         if (connection != null)
            connection.close();
      }
      catch (SQLException e)
      {
         System.err.println("JdbcProxy: " + e.getMessage());
      }
      connection = null;
   }

   /** runs one statement. */
   public boolean execSQL(String sql)
   {
      closeResult();
      try
      {
         Statement s = connection.createStatement();
         try
         {
            s.execute(sql);
         }
         finally
         {
            s.close();
         }
         return true;
      }
      catch (Exception e)
      {
         System.err.println("JdbcProxy: " + e.getMessage());
         return false;
      }
   }

   /** runs a query; its rows come from readNextRecord(). */
   public boolean executeSelect(String sql)
   {
      return executeSelect(sql, null);
   }

   /** runs a query with the params bound in order to its "?" placeholders. */
   public boolean executeSelect(String sql, Vector params)
   {
      closeResult();
      try
      {
         PreparedStatement ps = connection.prepareStatement(sql);
         statement = ps;
         for (int i = 0; params != null && i < params.size(); i++)
            ps.setObject(i + 1, params.elementAt(i));
         result = ps.executeQuery();
         return true;
      }
      catch (Exception e)
      {
         System.err.println("JdbcProxy: " + e.getMessage());
         closeResult();
         return false;
      }
   }

   /** @return the next row as column name (lower case, as ProductDB looks its columns up) -> value as text (NULL columns left out), null after the last row */
   public Hashtable readNextRecord()
   {
      if (result == null)
         return null;
      try
      {
         if (!result.next())
         {
            closeResult();
            return null;
         }
         ResultSetMetaData meta = result.getMetaData();
         Hashtable record = new Hashtable();
         for (int i = 1; i <= meta.getColumnCount(); i++)
         {
            String value = result.getString(i);
            if (value != null)
               record.put(meta.getColumnLabel(i).toLowerCase(), value);
         }
         return record;
      }
      catch (SQLException e)
      {
         System.err.println("JdbcProxy: " + e.getMessage());
         closeResult();
         return null;
      }
   }

   private void closeResult()
   {
      try
      {
         if (result != null)
            result.close();
         if (statement != null)
            statement.close();
      }
      catch (SQLException e)
      {
         System.err.println("JdbcProxy: " + e.getMessage());
      }
      result = null;
      statement = null;
   }
}
