/*
 * Identifies this Java process by combining the local host address, a creation time in
 * milliseconds and the identity hash code of the object that holds them. getVMID lazily builds one
 * shared instance under a lock on the VMID class object and returns that same instance on later
 * calls. The public no-argument constructor lets deserialization create an empty object, which
 * readExternal then fills in the same field order that writeExternal uses after a short version
 * marker. equals, hashCode and toString each combine the same three fields.
 */
package com.torrovo.orb;

import com.torrovo.util.Trace;

import java.net.InetAddress;

/**
 * VMID is a globalyly unique identifier within the
 * Java environment.  To obtain the VMID use VMID.getVMID().
 */

public final class VMID implements java.io.Externalizable {
    static final long serialVersionUID = -3391160850251954616L;
    /**
     * Written first by writeExternal and compared by readExternal, which throws UnmarshalException
     * on a mismatch before reading any field.
     */
    private static final short serialVersionNumber = -21247;

    private InetAddress ipAddress;
    private long createTimeStamp;
    private int nativeObjectHashCode;
    
    /**
     * Built by the first toString call and reused after that; it is not part of the external form.
     */
    private transient String stringValue = null;
    private static VMID singletonVMID;

    public VMID() {  // just needed for Externalizable
    }

    /**
     * The private constructor is used by getVMID() to obtain the one and only
     * VMID for this Java environment.
     */
    private VMID(int dummy) {
        try {
            // An unresolvable local host becomes an IllegalStateException, which reaches the
            // caller of getVMID.
            ipAddress = InetAddress.getLocalHost();
        } catch (java.net.UnknownHostException e) {
            throw new IllegalStateException(e.toString());
        }
        // Together with the timestamp, this separates identifiers created on the same host.
        nativeObjectHashCode = System.identityHashCode(this);
        createTimeStamp = System.currentTimeMillis();
    }

    /**
     * Turns the checked ClassNotFoundException into an error so the lookup can be used inside the
     * lock expression in getVMID.
     */
    static Class classForName(String className) {
      try {
        return Class.forName(className);
      } catch (ClassNotFoundException e) {
        throw new NoClassDefFoundError(e.getMessage());
      }
    }
    public boolean equals(Object object) {
        if (object == this)
            return true;
        if (object == null)
            return false;
        if (!(object instanceof VMID))
            return false;
        VMID vmid = (VMID) object;
        if (this.createTimeStamp != vmid.createTimeStamp)
            return false;
        if (this.nativeObjectHashCode != vmid.nativeObjectHashCode)
            return false;
        if (!(this.ipAddress.equals(vmid.ipAddress)))
            return false;
        return true;
    }
    /**
     * Obtan the VMID (globaly unique ID for this Java environment).
     */
    public static VMID getVMID() {
        // The first test skips locking once the instance exists; the second test, under the lock,
        // stops two threads that both saw null from each creating one.
        if (singletonVMID == null) {
          // Locks on the VMID Class object, which is loaded by name and stored in vmidClass on
          // first use.
          synchronized ((VMID.vmidClass != null) ? VMID.vmidClass : (VMID.vmidClass = classForName("com.torrovo.orb.VMID"))) {
            if (singletonVMID == null) {
              singletonVMID = new VMID(0);
              Trace.trace((short) 1, 8," created VMID for this system" + singletonVMID.toString());
            }
          }
        }
        return singletonVMID;
    }
    public int hashCode() {
        // Long.intValue keeps only the low 32 bits of the timestamp; for example 0x100000005
        // contributes 5.
        return new Long(createTimeStamp).intValue() ^ nativeObjectHashCode ^ ipAddress.hashCode();
    }
    public void readExternal(java.io.ObjectInput in) throws java.io.IOException, ClassNotFoundException {
        Trace.trace((short) 1, 16, "VMID.readExternal");
        short serVer = in.readShort(); 
        if (serVer != serialVersionNumber) {
            java.rmi.UnmarshalException exception = new java.rmi.UnmarshalException("VMID.serialVersionNumber");
            Trace.trace((short) 1, 64, "VMID.readExternal", exception);
            throw exception;
        }
        // The field order must match writeExternal: address, then hash code, then timestamp.
        ipAddress = com.torrovo.util.InetAddress.readIPAddress(in);
        nativeObjectHashCode = in.readInt();
        createTimeStamp = in.readLong();
        Trace.trace((short) 1, 32, "VMID.readExternal");
    }
    public String toString() {
        if (stringValue != null)
            return stringValue;
        // 45 is only the starting capacity; the buffer grows if the text is longer.
        StringBuffer sb = new StringBuffer(45);
        sb.append("VMID[");
        sb.append(ipAddress.toString());
        sb.append(':');
        // Timestamp and hash code are written in hex, so a timestamp of 255 appears as "ff".
        sb.append(Long.toString(createTimeStamp, 16));
        sb.append(':');
        sb.append(Integer.toString(nativeObjectHashCode, 16));
        sb.append(']');
        stringValue = sb.toString();
        return stringValue;
    }
    public void writeExternal(java.io.ObjectOutput out) throws java.io.IOException {
        Trace.trace((short) 1, 16, "VMID.writeExternal");
        out.writeShort(serialVersionNumber);
        com.torrovo.util.InetAddress.writeIPAddress(out, ipAddress);
        out.writeInt(nativeObjectHashCode);
        out.writeLong(createTimeStamp);
        Trace.trace((short) 1, 32, "VMID.writeExternal");
    }
    
    
    /**
     * Class object used as the lock in getVMID, filled in on demand.
     */
    static Class vmidClass;
}
