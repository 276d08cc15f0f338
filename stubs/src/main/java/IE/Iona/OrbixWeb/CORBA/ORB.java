// Plain stand-in for the ORB class (the ORB product itself can't be had): configuration items and
// the connection callback. The abstract members of org.omg.CORBA.ORB that the server never calls
// answer NO_IMPLEMENT.
package IE.Iona.OrbixWeb.CORBA;

import IE.Iona.OrbixWeb.Features.ioCallback;
import java.util.Hashtable;
import org.omg.CORBA.NO_IMPLEMENT;

public abstract class ORB extends org.omg.CORBA.ORB
{
   protected Hashtable<String, String> _ConfigItems = new Hashtable<String, String>();
   protected ioCallback _IOCallback = null;
   protected int _Diagnostics = 0;

   public boolean setConfigItem(String name, String value)
   {
      _ConfigItems.put(name, value);
      return true;
   }

   public String getConfigItem(String name)
   {
      return _ConfigItems.get(name);
   }

   public int setDiagnostics(int level)
   {
      int l_Previous = _Diagnostics;
      _Diagnostics = level;
      return l_Previous;
   }

   public void registerIOCallback(ioCallback callback)
   {
      _IOCallback = callback;
   }

   public void unregisterIOCallback()
   {
      _IOCallback = null;
   }

   /**
    * Every standard ORB operation from here to the end throws NO_IMPLEMENT in this stub, where the
    * real ORB carries them out. object_to_string and string_to_object convert no references, and
    * no TypeCode, Any, NVList or request list is made. set_parameters, which ORB.init calls on the
    * ORB it builds, also throws, so this class cannot be set up through ORB.init.
    */
   protected void set_parameters(java.lang.String[] a0, java.util.Properties a1) { throw new NO_IMPLEMENT(); }
   protected void set_parameters(java.applet.Applet a0, java.util.Properties a1) { throw new NO_IMPLEMENT(); }
   public java.lang.String[] list_initial_services() { throw new NO_IMPLEMENT(); }
   public org.omg.CORBA.Object resolve_initial_references(java.lang.String a0) throws org.omg.CORBA.ORBPackage.InvalidName { throw new NO_IMPLEMENT(); }
   public java.lang.String object_to_string(org.omg.CORBA.Object a0) { throw new NO_IMPLEMENT(); }
   public org.omg.CORBA.Object string_to_object(java.lang.String a0) { throw new NO_IMPLEMENT(); }
   public org.omg.CORBA.NVList create_list(int a0) { throw new NO_IMPLEMENT(); }
   public org.omg.CORBA.NamedValue create_named_value(java.lang.String a0, org.omg.CORBA.Any a1, int a2) { throw new NO_IMPLEMENT(); }
   public org.omg.CORBA.ExceptionList create_exception_list() { throw new NO_IMPLEMENT(); }
   public org.omg.CORBA.ContextList create_context_list() { throw new NO_IMPLEMENT(); }
   public org.omg.CORBA.Context get_default_context() { throw new NO_IMPLEMENT(); }
   public org.omg.CORBA.Environment create_environment() { throw new NO_IMPLEMENT(); }
   public org.omg.CORBA.portable.OutputStream create_output_stream() { throw new NO_IMPLEMENT(); }
   public void send_multiple_requests_oneway(org.omg.CORBA.Request[] a0) { throw new NO_IMPLEMENT(); }
   public void send_multiple_requests_deferred(org.omg.CORBA.Request[] a0) { throw new NO_IMPLEMENT(); }
   public boolean poll_next_response() { throw new NO_IMPLEMENT(); }
   public org.omg.CORBA.Request get_next_response() throws org.omg.CORBA.WrongTransaction { throw new NO_IMPLEMENT(); }
   public org.omg.CORBA.TypeCode get_primitive_tc(org.omg.CORBA.TCKind a0) { throw new NO_IMPLEMENT(); }
   public org.omg.CORBA.TypeCode create_struct_tc(java.lang.String a0, java.lang.String a1, org.omg.CORBA.StructMember[] a2) { throw new NO_IMPLEMENT(); }
   public org.omg.CORBA.TypeCode create_union_tc(java.lang.String a0, java.lang.String a1, org.omg.CORBA.TypeCode a2, org.omg.CORBA.UnionMember[] a3) { throw new NO_IMPLEMENT(); }
   public org.omg.CORBA.TypeCode create_enum_tc(java.lang.String a0, java.lang.String a1, java.lang.String[] a2) { throw new NO_IMPLEMENT(); }
   public org.omg.CORBA.TypeCode create_alias_tc(java.lang.String a0, java.lang.String a1, org.omg.CORBA.TypeCode a2) { throw new NO_IMPLEMENT(); }
   public org.omg.CORBA.TypeCode create_exception_tc(java.lang.String a0, java.lang.String a1, org.omg.CORBA.StructMember[] a2) { throw new NO_IMPLEMENT(); }
   public org.omg.CORBA.TypeCode create_interface_tc(java.lang.String a0, java.lang.String a1) { throw new NO_IMPLEMENT(); }
   public org.omg.CORBA.TypeCode create_string_tc(int a0) { throw new NO_IMPLEMENT(); }
   public org.omg.CORBA.TypeCode create_wstring_tc(int a0) { throw new NO_IMPLEMENT(); }
   public org.omg.CORBA.TypeCode create_sequence_tc(int a0, org.omg.CORBA.TypeCode a1) { throw new NO_IMPLEMENT(); }
   public org.omg.CORBA.TypeCode create_recursive_sequence_tc(int a0, int a1) { throw new NO_IMPLEMENT(); }
   public org.omg.CORBA.TypeCode create_array_tc(int a0, org.omg.CORBA.TypeCode a1) { throw new NO_IMPLEMENT(); }
   public org.omg.CORBA.Any create_any() { throw new NO_IMPLEMENT(); }
}
