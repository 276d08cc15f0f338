// Plain-Java stand-in for the vault client library's native file calls: access rights, free disk
// space in KB, and file times in milliseconds.
package com.lanvebex.enovaultclientjava.jnivault;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.BasicFileAttributeView;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;
import java.nio.file.attribute.PosixFilePermission;
import java.util.HashSet;
import java.util.Set;

public class FILEServices
{
   private static final PosixFilePermission[] PERMISSIONS = {
      PosixFilePermission.OTHERS_EXECUTE, PosixFilePermission.OTHERS_WRITE, PosixFilePermission.OTHERS_READ,
      PosixFilePermission.GROUP_EXECUTE, PosixFilePermission.GROUP_WRITE, PosixFilePermission.GROUP_READ,
      PosixFilePermission.OWNER_EXECUTE, PosixFilePermission.OWNER_WRITE, PosixFilePermission.OWNER_READ };

   /** Sets the Unix access rights (e.g. 0600); returns 0, or -1 on failure. */
   public static int chmod(String path, int mode)
   {
      Set<PosixFilePermission> l_Permissions = new HashSet<PosixFilePermission>();
      for (int i = 0; i < PERMISSIONS.length; i++)
      {
         if (0 != (mode & (1 << i)))
         {
            l_Permissions.add(PERMISSIONS[i]);
         }
      }
      try
      {
         Files.setPosixFilePermissions(Paths.get(path), l_Permissions);
         return 0;
      }
      catch (IOException | UnsupportedOperationException e)
      {
         return -1;
      }
   }

   /** Free disk space, in KB, of the file system that holds path. */
   public static long getFreeDiskSpace(String path)
   {
      return new File(path).getUsableSpace() / 1024L;
   }

   public static long getLastAccessTime(String path) throws IOException
   {
      return Files.readAttributes(Paths.get(path), BasicFileAttributes.class).lastAccessTime().toMillis();
   }

   public static long getLastModifTime(String path) throws IOException
   {
      return Files.getLastModifiedTime(Paths.get(path)).toMillis();
   }

   /** Sets the access and modification times; returns 0, or -1 on failure. */
   public static int utime(String path, long accessTime, long modifTime)
   {
      try
      {
         Path l_Path = Paths.get(path);
         Files.getFileAttributeView(l_Path, BasicFileAttributeView.class)
              .setTimes(FileTime.fromMillis(modifTime), FileTime.fromMillis(accessTime), null);
         return 0;
      }
      catch (IOException e)
      {
         return -1;
      }
   }
}
