package com.lanvebex.enovaultserver.vdk0vaultserver;

import java.util.Hashtable;

/**
 *  <CODE>VSHTable</CODE> is the hash table of the vault server's collections.
 */
public class VSHTable extends Hashtable
{
}
