// Stand-in for the vault client library's user session on another vault server, written from the
// server's calls.
package com.lanvebex.enovaultclientjava.vdk0vaultclient;

import java.util.Vector;

public abstract class VaultUserSession implements ENOVIVaultUserSession
{
   public abstract Vector getMandAttrs(Vector oids) throws ENOVIVaultError;
}
