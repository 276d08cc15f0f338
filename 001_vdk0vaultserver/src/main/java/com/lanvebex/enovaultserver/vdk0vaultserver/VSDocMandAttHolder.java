/*
 * Holds the mandatory attributes of one vault document as public fields: ids, name, description,
 * MIME type, location, size, original name, path and host, timestamps and status. One constructor
 * takes each value directly. The other fills the fields from a client-side ENOVIDocMandAttHolder.
 * Byte arrays and strings are stored by reference, so changes to a caller's arrays show through
 * this holder.
 */
package com.lanvebex.enovaultserver.vdk0vaultserver;

import com.lanvebex.enovaultclientjava.vdk0vaultclient.ENOVIDocMandAttHolder;
import com.lanvebex.enovaultclientjava.vdk0vaultclient.VaultTimestamp;
import com.lanvebex.enovaultclientjava.vdk0vaultclient.VaultTrace;

public class VSDocMandAttHolder
{
	public  byte []			_bvOId						=	null;
	public	VaultTimestamp		_dvCreationTimestamp		=	null;
	public	VaultTimestamp		_dvLastModTimestamp			=	null;
	public	String				_svName						=	null;
	public	String				_svDescription				=	null;
	public	String				_svMimeType					=	null;
	public	String				_svLocation					=	null;
	/**
	 * -1 marks size and status as unset when a null source leaves the fields at their defaults.
	 */
	public	int					_nvSize						=	-1;
	public	String				_svOriginalName				=	null;
	public	String				_svOriginalPath				=	null;
	public	String				_svOriginalHost				=	null;
	public  byte []			_bvAttDocVersOId			=	null;
	public  byte []			_bvEXTOId					=	null;
	public	int					_nvStatus					=	-1;
	/**
	 * Not a parameter of the field-by-field constructor, so it stays 0 there; only the copying
	 * constructor sets it.
	 */
	public	long				_nvLastContentModif			=	0;

	/**
	 * Stores every argument as given, with no null or range checks.
	 */
	public VSDocMandAttHolder(	byte []			iOId,
						String				iName,
						String				iDescription,
						String				iMimeType,
						String				iLocation,
						int					iSize,
						String				iOriginalName,
						String				iOriginalPath,
						String				iOriginalHost,
						VaultTimestamp		iCreationTimestamp,
						VaultTimestamp		iLastModTimestamp,
						byte []			iAttDocVersOId,
						byte []			iEXTOId,
						int					iStatus
					  )
	{
		VaultTrace.beginMethod("VSDocMandAttHolder::VSDocMandAttHolder()");

		_bvOId						=	iOId;
		_svName						=	iName;
		_svDescription				=	iDescription;
		_svMimeType					=	iMimeType;
		_svLocation					=	iLocation;
		_nvSize						=	iSize;
		_svOriginalName				=	iOriginalName;
		_svOriginalPath				=	iOriginalPath;
		_svOriginalHost				=	iOriginalHost;
		_dvCreationTimestamp			=	iCreationTimestamp;
		_dvLastModTimestamp			=	iLastModTimestamp;
		_bvAttDocVersOId			=	iAttDocVersOId;
		_bvEXTOId					=	iEXTOId;
		_nvStatus					=	iStatus;

		VaultTrace.endMethod("VSDocMandAttHolder::VSDocMandAttHolder()");
	}

	/**
	 * With a null source it logs an error and leaves every field at its default: nulls, -1 for
	 * size and status, and 0 for the content timestamp.
	 */
	public VSDocMandAttHolder(ENOVIDocMandAttHolder iENOVIDocMandAttHolder)
	{
		VaultTrace.beginMethod("VSDocMandAttHolder::VSDocMandAttHolder(ENOVIDocMandAttHolder)");

		if(null != iENOVIDocMandAttHolder)
		{
			_bvOId						=	iENOVIDocMandAttHolder._bvOId;
			_svName						=	iENOVIDocMandAttHolder._svName;
			_svDescription				=	iENOVIDocMandAttHolder._svDescription;
			_svMimeType					=	iENOVIDocMandAttHolder._svMimeType;
			_svLocation					=	iENOVIDocMandAttHolder._svLocation;
			_nvSize						=	iENOVIDocMandAttHolder._nvSize;
			_svOriginalName				=	iENOVIDocMandAttHolder._svOriginalName;
			_svOriginalPath				=	iENOVIDocMandAttHolder._svOriginalPath;
			_svOriginalHost				=	iENOVIDocMandAttHolder._svOriginalHost;
			// The two timestamps are built with new VaultTimestamp from the source's values,
			// unlike the other fields, which are assigned directly.
			_dvCreationTimestamp		=	new VaultTimestamp(iENOVIDocMandAttHolder._dvCreationTimestamp);
			_dvLastModTimestamp			=	new VaultTimestamp(iENOVIDocMandAttHolder._dvLastModTimestamp);
			_bvAttDocVersOId			=	iENOVIDocMandAttHolder._bvAttDocVersOId;
			_bvEXTOId					=	iENOVIDocMandAttHolder._bvEXTOId;
			_nvStatus					=	iENOVIDocMandAttHolder._nvStatus;
			_nvLastContentModif			=	iENOVIDocMandAttHolder._nvLastContentModif;
		}
		else
		{
			VaultTrace.println("ERROR: iENOVIDocMandAttHolder is null!!!");
		}

		VaultTrace.endMethod("VSDocMandAttHolder::VSDocMandAttHolder(ENOVIDocMandAttHolder)");
	}
}
