/*
 * Builds a DotcomConfig in memory and writes it to a temporary .jcfg with dcSerialize. It loads
 * the file back as seen from server a and checks the tree, routes and QR devices the loaded config
 * derives. A second test checks which device getTopMostDeviceInSingleEnterprise picks. device puts
 * each DotcomDevice into m_devices, so each test gives the config a new Hashtable before adding
 * any device.
 */
package mellevex.dotcom;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Hashtable;
import java.util.List;

import org.junit.Test;

/**
 * The dotcom topology saved to a .jcfg file and loaded again.
 */
public class DotcomConfigTest
{
	/**
	 * Settings are read as name/value pairs, two at a time, so an odd count throws
	 * ArrayIndexOutOfBoundsException. For example, ("CHILD", "a\nb") sets CHILD to the two child
	 * ids separated by a newline.
	 */
	static DotcomDevice device(DotcomConfig config, String id, String parent, String... settings)
	{
		DotcomDevice d = new DotcomDevice(id);
		d.m_parent = parent;
		for (int i = 0; i < settings.length; i += 2)
			d.m_settings.setProperty(settings[i], settings[i + 1]);
		config.m_devices.put(id, d);
		return d;
	}

	@Test
	public void saveThenLoadTwoLevelTopologyWithRoutes() throws Exception
	{
		// hub (database only) above the servers a (self, an archive with a QR device) and b
		DotcomConfig config = new DotcomConfig();
		config.m_devices = new Hashtable<String, Device>();
		device(config, "hub", null, "CHILD", "a\nb", "DB_ONLY", "true");
		DotcomDevice a = device(config, "a", "hub", "Archive", "yes");
		device(config, "b", "hub");
		DicomInterface pacs = new DicomInterface("pacs", "PACS_AE");
		pacs.m_services.add("QR_P");
		a.m_interfaces.add(pacs);
		File file = File.createTempFile("dotcom", ".jcfg");
		DCRoot root = new DCRoot("DotcomConfig");
		config.dcSerialize(root);
		root.save(file.getPath());

		DotcomConfig loaded = new DotcomConfig();
		// m_selfId is set before load so that getSelfDevice and the routes checked below are seen
		// from a.
		loaded.m_selfId = "a";
		assertTrue(loaded.load(file));
		file.delete();
		assertArrayEquals(new String[] { "a", "b" }, loaded.getDevice("hub").getChildren());
		assertEquals("hub", loaded.getSelfDevice().getParent());
		// From a, b is reached through their common parent hub; a is self, so no server lies in
		// between and the answer is null.
		assertEquals("hub", loaded.getServerNameTowards("b"));
		assertNull(loaded.getServerNameTowards("a"));
		// The route lists the target first and self last: b, then hub, then a.
		assertEquals(List.of("b", "hub", "a"), loaded.getRoute(loaded.getSelfDevice(), loaded.getDevice("b")));
		assertTrue(loaded.isDbOnlyServerOnRouteTo("b"));
		assertFalse(loaded.getDevice("a").isDbOnly());
		// a's pacs interface offers QR_P and is named as interface@device.
		assertEquals(List.of("pacs@a"), loaded.getQRDevices(false));
	}

	@Test
	public void theTopOfTheEnterpriseIsBelowTheFirstServerWithSeveralClusters() throws Exception
	{
		// a (self) below mid below top (several clusters) below root
		DotcomConfig config = new DotcomConfig();
		config.m_devices = new Hashtable<String, Device>();
		device(config, "root", null);
		device(config, "top", "root", "MULTIPLE_CLUSTERS", "true");
		device(config, "mid", "top");
		config.m_selfDevice = device(config, "a", "mid");
		// Walking up from a, the parent of mid is top, which has MULTIPLE_CLUSTERS, so the single
		// enterprise stops at mid, just below it.
		assertEquals("mid", config.getTopMostDeviceInSingleEnterprise().getId());
	}
}
