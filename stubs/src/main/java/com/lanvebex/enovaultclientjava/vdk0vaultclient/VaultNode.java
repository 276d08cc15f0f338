// Stand-in for the vault client library's message tree, written from the server's calls: typed
// nodes (1 structure, 2 leaf, 3 sequence) with a name, an optional typed value and ordered
// children. toString writes the tree as one string and fromString reads it back (null when the
// string is malformed). Each text is written as <length>:<text>, so any character may appear.
package com.lanvebex.enovaultclientjava.vdk0vaultclient;

import java.util.Enumeration;
import java.util.Vector;

public class VaultNode implements IVaultNode
{
   public static byte[] NULLBYTE = new byte[0];

   public String _version = null;

   protected short _Type;
   protected String _Name;
   protected Object _Value = null;
   protected Vector _Children = new Vector();

   public VaultNode(short type, String name)
   {
      _Type = type;
      _Name = name;
   }

   public static VaultNode initReturn()
   {
      return new VaultNode((short) 1, "return");
   }

   public static void endReturn(VaultNode node)
   {
      if (null == node._version)
      {
         node._version = "05.07.02";
      }
   }

   public VaultNode create(short type, String name)
   {
      VaultNode l_Child = new VaultNode(type, name);
      _Children.addElement(l_Child);
      return l_Child;
   }

   public Enumeration getChildNodes()
   {
      return _Children.elements();
   }

   public VaultNode getFirstChild()
   {
      return _Children.isEmpty() ? null : (VaultNode) _Children.firstElement();
   }

   public String getName()
   {
      return _Name;
   }

   public short getType()
   {
      return _Type;
   }

   public String getStringValue()
   {
      return (null == _Value) ? null : _Value.toString();
   }

   public void setStringValue(String value)
   {
      _Value = value;
   }

   public int getIntValue()
   {
      return (int) getLongValue();
   }

   public void setIntValue(int value)
   {
      _Value = Integer.valueOf(value);
   }

   public long getLongValue()
   {
      if (_Value instanceof Number)
      {
         return ((Number) _Value).longValue();
      }
      return (_Value instanceof String) ? Long.parseLong((String) _Value) : 0L;
   }

   public void setLongValue(long value)
   {
      _Value = Long.valueOf(value);
   }

   public boolean getBooleanValue()
   {
      return (_Value instanceof Boolean) ? ((Boolean) _Value).booleanValue() : "true".equals(_Value);
   }

   public void setBooleanValue(boolean value)
   {
      _Value = Boolean.valueOf(value);
   }

   public byte[] getByteValue()
   {
      return (_Value instanceof byte[]) ? (byte[]) _Value : null;
   }

   public void setByteValue(byte[] value)
   {
      _Value = value;
   }

   // ---- string form ----

   public String toString()
   {
      StringBuilder l_Out = new StringBuilder();
      text(l_Out, _version);
      write(l_Out);
      return l_Out.toString();
   }

   protected static void text(StringBuilder out, String text)
   {
      if (null == text)
      {
         out.append('-');
      }
      else
      {
         out.append(text.length()).append(':').append(text);
      }
   }

   protected void write(StringBuilder out)
   {
      out.append(_Type).append(',');
      text(out, _Name);
      if (_Value instanceof byte[])
      {
         out.append('B');
         text(out, VaultServices.seqToString((byte[]) _Value));
      }
      else if (null != _Value)
      {
         out.append((_Value instanceof String) ? 'S' : (_Value instanceof Boolean) ? 'Z' : 'L');
         text(out, _Value.toString());
      }
      else
      {
         out.append('N');
      }
      out.append(_Children.size()).append('(');
      for (int i = 0; i < _Children.size(); i++)
      {
         ((VaultNode) _Children.elementAt(i)).write(out);
      }
      out.append(')');
   }

   public static VaultNode fromString(String header)
   {
      if (null == header)
      {
         return null;
      }
      try
      {
         int[] l_At = { 0 };
         String l_Version = readText(header, l_At);
         VaultNode l_Root = read(header, l_At);
         if (l_At[0] != header.length())
         {
            return null;
         }
         l_Root._version = l_Version;
         return l_Root;
      }
      catch (RuntimeException e)
      {
         return null;
      }
   }

   protected static int readNumber(String in, int[] at, char end)
   {
      int l_End = in.indexOf(end, at[0]);
      int l_Number = Integer.parseInt(in.substring(at[0], l_End));
      at[0] = l_End + 1;
      return l_Number;
   }

   protected static String readText(String in, int[] at)
   {
      if ('-' == in.charAt(at[0]))
      {
         at[0]++;
         return null;
      }
      int l_Length = readNumber(in, at, ':');
      String l_Text = in.substring(at[0], at[0] + l_Length);
      at[0] += l_Length;
      return l_Text;
   }

   protected static VaultNode read(String in, int[] at)
   {
      short l_Type = (short) readNumber(in, at, ',');
      VaultNode l_Node = new VaultNode(l_Type, readText(in, at));
      char l_Kind = in.charAt(at[0]++);
      if ('N' != l_Kind)
      {
         String l_Text = readText(in, at);
         switch (l_Kind)
         {
            case 'S': l_Node._Value = l_Text; break;
            case 'Z': l_Node._Value = Boolean.valueOf(l_Text); break;
            case 'L': l_Node._Value = Long.valueOf(l_Text); break;
            case 'B':
               byte[] l_Bytes = new byte[l_Text.length() / 2];
               for (int i = 0; i < l_Bytes.length; i++)
               {
                  l_Bytes[i] = (byte) Integer.parseInt(l_Text.substring(2 * i, 2 * i + 2), 16);
               }
               l_Node._Value = l_Bytes;
               break;
            default: throw new IllegalArgumentException("node value kind " + l_Kind);
         }
      }
      int l_Count = readNumber(in, at, '(');
      for (int i = 0; i < l_Count; i++)
      {
         l_Node._Children.addElement(read(in, at));
      }
      if (')' != in.charAt(at[0]++))
      {
         throw new IllegalArgumentException("node end");
      }
      return l_Node;
   }
}
