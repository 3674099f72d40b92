/*
 * Unit tests for the com.torrovo utility classes: HashCache eviction and flush counting,
 * HashCodeBuffer's CRC lanes, InetAddress write and read, Trace output filtered per module, and
 * VMID identity through serialisation.
 */
package com.torrovo.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;

import com.torrovo.orb.VMID;

/**
 * The com.torrovo library, as a servlet would call it.
 */
public class LibraryTest
{
	@Test
	public void hashCacheDropsLeastRecentlyUsedAndStalePuts()
	{
		HashCache c = new HashCache(10);
		for (int i = 0; i < 10; i++)
			c.put("k" + i, "v" + i);
		// With capacity 10, reading k0 before the eleventh put leaves k1 as the least recently
		// used entry, so k1 is dropped and k0 survives.
		c.get("k0");
		c.put("k10", "v10");
		assertEquals("v0", c.get("k0"));
		assertNull(c.get("k1"));
		int before = c.getFlushCount();
		c.flush();
		assertNull(c.get("k0"));
		// A put carrying a flush count older than the current one is expected to be ignored, so a
		// value computed before flush() cannot come back; "fresh" carries the current count and is
		// stored.
		c.put("stale", "x", before);
		c.put("fresh", "y", c.getFlushCount());
		assertNull(c.get("stale"));
		assertEquals("y", c.get("fresh"));
	}

	@Test
	public void hashCodeBufferIsFourCrc16Lanes()
	{
		// lane 0 gets "123456789", whose CRC-16 is 0xbb3d; the other lanes get zeros
		HashCodeBuffer h = new HashCodeBuffer();
		for (byte b : "123456789".getBytes())
			h.incorporate(new byte[] { b, 0, 0, 0 }, 0, 4);
		assertEquals(0xbb3dL, h.getHashCode());
		h = new HashCodeBuffer();
		h.incorporate((byte)'s');
		assertEquals(0xe541L, h.getHashCode());
		// a long goes in as its bytes, low byte first
		HashCodeBuffer a = new HashCodeBuffer(), b = new HashCodeBuffer();
		// Written low byte first, 0x0807060504030201 becomes 1, 2, 3, 4, 5, 6, 7, 8, the same
		// bytes fed to b.
		a.incorporate(0x0807060504030201L);
		b.incorporate(new byte[] { 1, 2, 3, 4, 5, 6, 7, 8 }, 0, 8);
		assertEquals(b.getHashCode(), a.getHashCode());
	}

	@Test
	public void inetAddressWrittenAndReadBack() throws Exception
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		java.net.InetAddress a = java.net.InetAddress.getByName("10.1.2.3");
		InetAddress.writeIPAddress(out, a);
		InetAddress.writeIPAddressArray(out, new java.net.InetAddress[] { a });
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
		java.net.InetAddress r = InetAddress.readIPAddress(in);
		assertEquals(a, r);
		// The address read back from the array is expected to be the identical object returned by
		// the earlier single read.
		assertSame(r, InetAddress.readIPAddressArray(in)[0]);
	}

	@Test
	public void traceFileAndVmid() throws Exception
	{
		File f = File.createTempFile("trace", ".txt");
		System.setProperty("unify.traceFile", f.getPath());
		// The global filter is error, but the admin module is raised to info, so host:INFO is
		// dropped while host:ERROR and admin:INFO are written.
		System.setProperty("unify.traceFilter", "error");
		System.setProperty("unify.traceFilter.admin", "info");
		Trace.trace(Trace.MOD_HOST, Trace.ERROR, "host error");
		Trace.trace(Trace.MOD_HOST, Trace.INFO, "host info");
		Trace.trace(Trace.MOD_ADMIN, Trace.INFO, "admin info");
		List<String> lines = Files.readAllLines(f.toPath());
		assertEquals(3, lines.size());
		assertEquals(true, lines.get(1).startsWith("@@ ") && lines.get(1).endsWith("] host:ERROR:host error"));
		assertEquals(true, lines.get(2).contains("[" + VMID.getVMID() + ",") && lines.get(2).endsWith("admin:INFO:admin info"));

		VMID id = VMID.getVMID();
		// getVMID is expected to return one instance per VM, and a serialised copy must be equal
		// and give the same hash code.
		assertSame(id, VMID.getVMID());
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ObjectOutputStream out = new ObjectOutputStream(bytes);
		out.writeObject(id);
		out.close();
		Object back = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
		assertEquals(id, back);
		assertEquals(id.hashCode(), back.hashCode());
	}
}
