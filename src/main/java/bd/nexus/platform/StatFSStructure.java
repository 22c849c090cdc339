/*
 * Maps the native statfs struct for JNA, which lays the public fields out in the FieldOrder
 * sequence. That order and each field's type must match the native layout, or every later field
 * reads shifted.
 */
package bd.nexus.platform;

import com.sun.jna.Structure;

/**
 * The macOS struct statfs of the 64-bit inode ABI, filled by MacOSLibC.statfs$INODE64.
 */
@Structure.FieldOrder({"f_bsize", "f_iosize", "f_blocks", "f_bfree", "f_bavail", "f_files", "f_ffree", "f_fsid",
        "f_owner", "f_type", "f_flags", "f_fssubtype", "f_fstypename", "f_mntonname", "f_mntfromname", "f_reserved"})
public class StatFSStructure extends Structure {
    public int f_bsize;
    public int f_iosize;
    public long f_blocks;
    public long f_bfree;
    public long f_bavail;
    public long f_files;
    public long f_ffree;
    public int[] f_fsid = new int[2];
    public int f_owner;
    public int f_type;
    public int f_flags;
    public int f_fssubtype;
    // The array lengths set the inline sizes of the native char and int arrays, so they must not
    // change.
    public byte[] f_fstypename = new byte[16];
    public byte[] f_mntonname = new byte[1024];
    public byte[] f_mntfromname = new byte[1024];
    public int[] f_reserved = new int[8];
}
