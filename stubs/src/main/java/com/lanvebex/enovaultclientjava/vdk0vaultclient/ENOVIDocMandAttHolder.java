// Stand-in for the vault client library's record of a document's mandatory attributes, written
// from the server's calls.
package com.lanvebex.enovaultclientjava.vdk0vaultclient;

public class ENOVIDocMandAttHolder
{
   public byte[] _bvOId;
   public byte[] _bvEXTOId;
   public String _svName;
   public String _svDescription;
   public String _svMimeType;
   public String _svLocation;
   public int _nvSize;
   public String _svOriginalName;
   public String _svOriginalPath;
   public String _svOriginalHost;
   public VaultTimestamp _dvCreationTimestamp;
   public VaultTimestamp _dvLastModTimestamp;
   public byte[] _bvAttDocVersOId;
   public int _nvStatus;
   public long _nvLastContentModif;

   public ENOVIDocMandAttHolder(byte[] oId, byte[] extOId, String name, String description, String mimeType,
                                String location, int size, String originalName, String originalPath,
                                String originalHost, VaultTimestamp creationTimestamp,
                                VaultTimestamp lastModTimestamp, byte[] attDocVersOId, int status)
   {
      _bvOId = oId;
      _bvEXTOId = extOId;
      _svName = name;
      _svDescription = description;
      _svMimeType = mimeType;
      _svLocation = location;
      _nvSize = size;
      _svOriginalName = originalName;
      _svOriginalPath = originalPath;
      _svOriginalHost = originalHost;
      _dvCreationTimestamp = creationTimestamp;
      _dvLastModTimestamp = lastModTimestamp;
      _bvAttDocVersOId = attDocVersOId;
      _nvStatus = status;
   }
}
