// Stand-in for the vault client library's message tree interface, written from the server's calls.
package com.lanvebex.enovaultclientjava.vdk0vaultclient;

import java.util.Enumeration;

public interface IVaultNode
{
   Enumeration getChildNodes();
}
