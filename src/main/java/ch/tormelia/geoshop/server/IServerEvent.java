/*
 * Holds one server event and carries it through the serial stream. writeTo puts the kind, time and
 * data under their keys inside an object tagged with the class name. readFrom reads key and value
 * pairs back until the closing brace, so both sides must keep the same keys.
 */
package ch.tormelia.geoshop.server;

import ch.tormelia.io.Serial;
import ch.tormelia.io.SerialInputStream;
import ch.tormelia.io.SerialOutputStream;

import java.util.Hashtable;

/**
 * Something that happened on the server (for example an upload), with its kind, its time in
 * milliseconds and its data.
 */
public class IServerEvent implements Serial
{
   private String kind = null;
   private long time = 0;
   private Hashtable data = null;

   public IServerEvent()
   {
   }

   public void setKind(String kind)
   {
      this.kind = kind;
   }

   public void setTime(long time)
   {
      this.time = time;
   }

   public void setData(Hashtable data)
   {
      this.data = data;
   }

   public void writeTo(SerialOutputStream o)
   {
      o.openComplexObject(getClass().getName());
      o.write2("kind", kind);
      o.write2("time", Long.valueOf(time));
      o.write2("data", data);
      o.closeComplexObject();
   }

   public Object readFrom(SerialInputStream i)
   {
      for (;;)
      {
         String t = i.readNextToken();
         if (t == null || t.equals("}")) break;
         // The value is read before the key is checked, so an unknown key still has its value
         // consumed and the stream stays aligned. A null time value becomes 0.
         Object v = i.read();
         if (t.equals("kind")) kind = (String)v;
         else if (t.equals("time")) time = (v == null) ? 0 : ((Number)v).longValue();
         else if (t.equals("data")) data = (Hashtable)v;
      }
      return this;
   }
}
