package com.lanvebex.enovaultserver.vaultjavacorba_s;

/** IDL interface IVSCommunication. */
public interface IVSCommunication extends _IVSCommunicationOperations, org.omg.CORBA.Object,
                                          org.omg.CORBA.portable.IDLEntity
{
}
