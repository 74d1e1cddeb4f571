/*
 * Describes one data model and the topic names that belong to it, and carries it through the
 * serial stream. The copy constructor gives the copy its own topic vector, so adding topics to one
 * object does not change the other. writeTo and readFrom pair up on the keys name, display_name,
 * interlis_version, model_file and topics; renaming a key on one side only stops that field from
 * being read.
 */
package ch.tormelia.geoshop.server;

import ch.tormelia.io.Serial;
import ch.tormelia.io.SerialInputStream;
import ch.tormelia.io.SerialOutputStream;

import java.util.Enumeration;
import java.util.Vector;

/**
 * A data model (an INTERLIS model) with the names of its topics, in the order they were added.
 * The topic "*" stands for all topics of the model.
 */
public class IServerModel implements Serial
{
   private String name = null;
   private String displayName = null;
   private String interlisVersion = null;
   private String modelFilePath = null;
   private Vector topics = new Vector(5);

   public IServerModel()
   {
   }

   public IServerModel(String name)
   {
      this.name = name;
   }

   /**
    * Copies the model with its own list of topics.
    */
   public IServerModel(IServerModel m)
   {
      name = m.name;
      displayName = m.displayName;
      interlisVersion = m.interlisVersion;
      modelFilePath = m.modelFilePath;
      // The new Vector holds the same topic strings but is a separate list, so addTopic on either
      // object leaves the other unchanged.
      topics = new Vector(m.topics);
   }

   public String getModelName()
   {
      return name;
   }

   public void setModelName(String name)
   {
      this.name = name;
   }

   /**
    * Returns the display name, or the model name when none is set.
    */
   public String getDisplayName()
   {
      return (displayName == null) ? name : displayName;
   }

   public void setDisplayName(String displayName)
   {
      this.displayName = displayName;
   }

   public String getINTERLISVersion()
   {
      return interlisVersion;
   }

   public void setINTERLISVersion(String interlisVersion)
   {
      this.interlisVersion = interlisVersion;
   }

   public String getModelFilePath()
   {
      return modelFilePath;
   }

   public void setModelFilePath(String modelFilePath)
   {
      this.modelFilePath = modelFilePath;
   }

   public void addTopic(String topic)
   {
      topics.addElement(topic);
   }

   public boolean isTopic(String topic)
   {
      // Compares with equals, so the match is exact and case-sensitive, and "*" is found only if
      // it was added as a topic.
      return topics.contains(topic);
   }

   public Enumeration getTopicNames()
   {
      return topics.elements();
   }

   public void writeTo(SerialOutputStream o)
   {
      o.openComplexObject(getClass().getName());
      o.write2("name", name);
      o.write2("display_name", displayName);
      o.write2("interlis_version", interlisVersion);
      o.write2("model_file", modelFilePath);
      o.write2("topics", topics);
      o.closeComplexObject();
   }

   public Object readFrom(SerialInputStream i)
   {
      // Fields whose keys are absent from the stream keep their current values. Keys it does not
      // know are read and skipped.
      for (;;)
      {
         String t = i.readNextToken();
         if (t == null || t.equals("}")) break;
         Object v = i.read();
         // The last branch replaces a null topics value with an empty Vector, so getTopicNames and
         // isTopic never meet a null list after reading.
         if (t.equals("name")) name = (String)v;
         else if (t.equals("display_name")) displayName = (String)v;
         else if (t.equals("interlis_version")) interlisVersion = (String)v;
         else if (t.equals("model_file")) modelFilePath = (String)v;
         else if (t.equals("topics")) topics = (v == null) ? new Vector(5) : (Vector)v;
      }
      return this;
   }
}
