/*
 * Builds one request tree the way the client library does: the header from
 * VaultClientComImpl.request and the parameters node inside it. Chained setters add named values
 * under the parameters, and send passes the whole header to a connection, by default through the
 * sendBuffer operation. The static all and one search a reply tree by node name.
 */
package com.lanvebex.enovaultserver.vdk0vaultserver;

import com.lanvebex.enovaultclientjava.vdk0vaultclient.VaultClientComImpl;
import com.lanvebex.enovaultclientjava.vdk0vaultclient.VaultNode;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

/** A request as a client sends it: header fields, named parameters, and the operation used. */
final class Req
{
    /**
     * params sits inside header, so every value added to params goes out when header is sent.
     */
    final VaultNode header;
    final VaultNode params;

    Req(byte[] context, byte[] oid, String interfaceName, String method)
    {
        header = VaultClientComImpl.request(context, oid, interfaceName, method);
        params = VaultClientComImpl.parameters(header);
    }

    /**
     * Each setter returns this, so calls can be chained before send.
     */
    Req str(String name, String value) { params.create((short) 2, name).setStringValue(value); return this; }

    Req num(String name, int value) { params.create((short) 2, name).setIntValue(value); return this; }

    Req bool(String name, boolean value) { params.create((short) 2, name).setBooleanValue(value); return this; }

    Req bytes(String name, byte[] value) { params.create((short) 2, name).setByteValue(value); return this; }

    /** A first child holding "oid" children, as getMandAttrs and frozeDocImg read them. */
    Req oids(byte[]... oids)
    {
        VaultNode list = params.create((short) 3, "SequenceOfOId");
        for (byte[] oid : oids)
            list.create((short) 2, "oid").setByteValue(oid);
        return this;
    }

    /**
     * The usual operation, with no blob; commits and block writes use the second form.
     */
    VaultClientComImpl.Reply send(VaultClientComImpl com) { return com.call("sendBuffer", header, null); }

    VaultClientComImpl.Reply send(VaultClientComImpl com, String operation, byte[] blob)
    {
        return com.call(operation, header, blob);
    }

    /** Every descendant of node with that name, depth first. */
    static List<VaultNode> all(VaultNode node, String name)
    {
        // Depth first and parent before children; the search also goes into a matching node, so
        // nested matches are listed after it.
        List<VaultNode> found = new ArrayList<>();
        for (Enumeration e = node.getChildNodes(); e.hasMoreElements();)
        {
            VaultNode child = (VaultNode) e.nextElement();
            if (name.equals(child.getName()))
                found.add(child);
            found.addAll(all(child, name));
        }
        return found;
    }

    static VaultNode one(VaultNode node, String name)
    {
        List<VaultNode> found = all(node, name);
        // The first match in that order, or null when there is none, so callers reading a value
        // from it throw NullPointerException if the name is absent.
        return found.isEmpty() ? null : found.get(0);
    }
}
