/*
 * Tests Activator start and stop against proxy framework objects from context, with no running
 * OSGi framework. Each test feeds framework properties through a map and reads the results back as
 * JVM-wide system properties, which the @After method clears so no test sees another's values.
 */
package com.belrorex.osgi.jars.log4j_1_2_16;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Version;

public class ActivatorTest {

	/**
	 * Map.of is immutable, so the missing-key test copies it into a HashMap before removing an
	 * entry.
	 */
	private static final Map<String, String> RUNTIME_AND_ENVIRONMENT = Map.of("runtime", "dev", "environment", "test");

	@After
	public void clearSystemProperties() {
		// Covers every property these tests set or expect start to set; a leftover webservice or
		// logger would change the next test's outcome.
		for (String key : new String[] { "runtime", "environment", "webservice", "logger", "version.current", "siteName",
				"webServiceUrl", "rgb", "site", "log4j.logger", "log4j.level" }) {
			System.clearProperty(key);
		}
	}

	/** A framework's context as the bundle sees it: properties from the map, resources from this bundle's classes. */
	static BundleContext context(Map<String, String> properties) {
		ClassLoader loader = ActivatorTest.class.getClassLoader();
		// Any Bundle call other than getVersion is answered as a resource lookup on its first
		// argument, so the bundle reports version 1.0.0 and finds files on the test classpath.
		Bundle bundle = (Bundle) Proxy.newProxyInstance(loader, new Class<?>[] { Bundle.class },
				(proxy, method, args) -> method.getName().equals("getVersion") ? new Version("1.0.0") : loader.getResource((String) args[0]));
		// getBundle returns the proxy bundle; every other call looks up its first argument in the
		// map, so a missing key answers null.
		return (BundleContext) Proxy.newProxyInstance(loader, new Class<?>[] { BundleContext.class },
				(proxy, method, args) -> method.getName().equals("getBundle") ? bundle : properties.get(args[0]));
	}

	@Test
	public void startKeepsTheContextUntilStop() throws Exception {
		Activator activator = new Activator();
		BundleContext context = context(Map.of());
		activator.start(context);
		assertSame(context, Activator.getContext());
		activator.stop(context);
		assertNull(Activator.getContext());
	}

	@Test
	public void startSetsThePropertiesOfTheNamedSite() throws Exception {
		System.setProperty("webservice", "ServiceB");
		new Activator().start(context(RUNTIME_AND_ENVIRONMENT));
		assertEquals("dev", System.getProperty("runtime"));
		assertEquals("test", System.getProperty("environment"));
		assertEquals("ServiceB", System.getProperty("siteName"));
		assertEquals("http://localhost:8081/ServiceB", System.getProperty("webServiceUrl"));
		assertEquals("0,0,255", System.getProperty("rgb"));
		assertEquals("2", System.getProperty("site"));
		assertEquals("1.0.0", System.getProperty("version.current"));
		// The expected logger joins the webservice name, the bundle version from the proxy and the
		// site number: ServiceB, 1.0.0 and 2 give ServiceB_1.0.0_Site2.
		assertEquals("ServiceB_1.0.0_Site2", System.getProperty("log4j.logger"));
		assertEquals("DEBUG", System.getProperty("log4j.level"));
	}

	@Test
	public void systemPropertiesWinAndLoggerKeepsTheLevelUnset() throws Exception {
		System.setProperty("runtime", "prod");
		System.setProperty("webservice", "ServiceA");
		System.setProperty("logger", "set");
		new Activator().start(context(RUNTIME_AND_ENVIRONMENT));
		assertEquals("prod", System.getProperty("runtime"));
		assertEquals("ServiceA_1.0.0_Site1", System.getProperty("log4j.logger"));
		assertNull(System.getProperty("log4j.level"));
	}

	@Test
	public void aMissingRuntimeEnvironmentOrWebserviceStopsBeforeTheSiteLookup() throws Exception {
		for (String missing : new String[] { "runtime", "environment", "webservice" }) {
			clearSystemProperties();
			System.setProperty("webservice", "ServiceA");
			Map<String, String> properties = new HashMap<>(RUNTIME_AND_ENVIRONMENT);
			properties.remove(missing);
			// Clearing the system property matters for webservice, which was set just above;
			// otherwise start would still find it.
			System.clearProperty(missing);
			new Activator().start(context(properties));
			assertNull(missing, System.getProperty("siteName"));
		}
	}
}
