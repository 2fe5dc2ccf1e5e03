package com.belrorex.osgi.jars.log4j_1_2_16;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.lang.reflect.Proxy;
import java.util.Map;

import org.junit.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Version;

public class ActivatorTest {

	/** A framework's context as the bundle sees it: properties from the map, resources from this bundle's classes. */
	static BundleContext context(Map<String, String> properties) {
		ClassLoader loader = ActivatorTest.class.getClassLoader();
		Bundle bundle = (Bundle) Proxy.newProxyInstance(loader, new Class<?>[] { Bundle.class },
				(proxy, method, args) -> method.getName().equals("getVersion") ? new Version("1.0.0") : loader.getResource((String) args[0]));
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
}
