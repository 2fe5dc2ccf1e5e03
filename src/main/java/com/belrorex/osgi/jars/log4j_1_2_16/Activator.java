/*
 * Publishes logging settings as JVM system properties when this OSGi bundle starts. It sets the
 * bundle version first. It then sets runtime and environment from framework properties if they are
 * not already set, and requires a webservice system property. That name selects a site in the
 * bundled sites.xml, whose details are copied, and then picks logger name and level entries from
 * Messages. Most missing inputs or read failures print a banner and return early, leaving later
 * properties unset. stop clears the shared static context, which getContext exposes to the
 * package.
 */
package com.belrorex.osgi.jars.log4j_1_2_16;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

public class Activator implements BundleActivator {

	/**
	 * Static, so every class in the package shares one context. It is null before start and after
	 * stop.
	 */
	private static BundleContext context;

	static BundleContext getContext() {
		return context;
	}
	
	/* (non-Javadoc)
	 * @see org.osgi.framework.BundleActivator#start(org.osgi.framework.BundleContext)
	 */
	public void start(BundleContext context) throws Exception {
		// Stored before loading properties, so getContext already works while they are read.
		Activator.context = context;
		loadSystemProperties(context);
	}

	/* (non-Javadoc)
	 * @see org.osgi.framework.BundleActivator#stop(org.osgi.framework.BundleContext)
	 */
	public void stop(BundleContext context) throws Exception {
		Activator.context = null;
	}

	/**
	 * Called from start. Copies settings into system properties and stops at the first
	 * missing one, printing a banner to System.out.
	 */
	private void loadSystemProperties(BundleContext context) {
		// Set before any early return, so it is always defined. It also becomes part of the
		// log4j.logger suffix below.
		System.setProperty("version.current", context.getBundle().getVersion().toString());
		
		String webservice = null;
		// An existing system property, such as one given with -D, takes precedence. The framework
		// property is only a fallback when the system property is absent.
		if (System.getProperty("runtime")==null)
		{
			webservice = context.getProperty("runtime");
			if (webservice==null)
			{
				// assume the worst case
				String msg = "\n";
				msg+= "########################## Log4j System.out msg ######################\n";
				msg+= "# [ERROR] no property 'runtime' has been set !!\n";
				msg+=	"######################################################################\n";
	
				System.out.println(msg);
				// Returning here skips environment, site and logger setup, so only version.current
				// is set.
				return;
			}
			else
			{
				System.setProperty("runtime", webservice);
			}
		}
		
		if (System.getProperty("environment")==null)
		{
			webservice = context.getProperty("environment");
			if (webservice==null)
			{
				// assume the worst case
				String msg = "\n";
				msg+= "########################## Log4j System.out msg ######################\n";
				msg+= "# [ERROR] no property 'environment' has been set !!\n";
				msg+=	"######################################################################\n";
	
				System.out.println(msg);
				return;
			}
			else
			{
				System.setProperty("environment", webservice);
			}
		}
		
		// Unlike runtime and environment, webservice has no framework-property fallback and must
		// already be a system property.
		if (System.getProperty("webservice")==null)
		{
			// assume the worst case
			String msg = "\n";
			msg+= "########################## Log4j System.out msg ######################\n";
			msg+= "# [ERROR] no property 'webservice' has been set !!\n";
			msg+=	"######################################################################\n";

			System.out.println(msg);
			return;
		}
		// The variable is reused and now holds the site name to match against sites.xml.
		webservice = System.getProperty("webservice");
		
		// Looked up inside this bundle's own contents, not on the general classpath.
		URL url_RT_to_WS = context.getBundle().getResource("sites.xml");
		InputStream inputStream;
		try {
			inputStream = url_RT_to_WS.openStream();
		} catch (IOException e) {
			// assume the worst case
			String msg = "\n";
			msg+= "########################## Log4j System.out msg ######################\n";
			msg+= "# [ERROR] opening 'site.xml' !!\n";
			msg+=	"######################################################################\n";

			System.out.println(msg);
			return;
		}
		
		// Unlike the other failures, this branch prints its banner and continues, so the site
		// properties stay unset but the Messages scan still runs.
		if (inputStream!=null)
		{			
			try {
				InputStreamReader isr_RT_to_WS = new InputStreamReader(inputStream);
				SAXReader saxReader = new SAXReader();
				Document doc = saxReader.read(isr_RT_to_WS);
				List<Node> list = doc.selectNodes("/Sites/Site");
				Iterator<Node> iterator = list.iterator();

				while (iterator.hasNext()) {
					Node element = iterator.next();
					
					// Every Site element needs a Name child. The match is exact and
					// case-sensitive, and the break makes the first matching Site win. For
					// example, webservice "alpha" matches a Site with Name alpha, whose Url, RGB
					// and SiteId are then copied.
					String name = element.selectSingleNode("Name").getText();
					if (name.equals(webservice)==true)
					{
						System.setProperty("siteName", element.selectSingleNode("Name").getText());
						System.setProperty("webServiceUrl", element.selectSingleNode("Url").getText());
						System.setProperty("rgb", element.selectSingleNode("RGB").getText());
						System.setProperty("site", element.selectSingleNode("SiteId").getText());
						break;
					}
				}
			} catch (DocumentException e) {
				// assume the worst case
				String msg = "\n";
				msg+= "########################## Log4j System.out msg ######################\n";
				msg+= "# [ERROR] opening 'site.xml' !!\n";
				msg+=	"######################################################################\n";
	
				System.out.println(msg);
				return;
			}
		}
		else
		{
				// assume the worst case
				String msg = "\n";
				msg+= "########################## Log4j System.out msg ######################\n";
				msg+= "# [ERROR] siteStream is null !!\n";
				msg+=	"######################################################################\n";

				System.out.println(msg);
		}

		// Every key is scanned, so if keys repeat, a later match overwrites an earlier one.
		Enumeration<String> keys = Messages.getKeys();
		while (keys.hasMoreElements())
		{
			String key = keys.nextElement();
			// Keys follow the pattern webservice.site.suffix. For example, with webservice
			// "alpha", site "3" and version "1.2.0", a key alpha.3.log4j.logger with value "app"
			// gives log4j.logger "app_1.2.0_Site3".
			String value = Messages.getString(key);
			// check if defined in Messages
			if (key.equals(webservice+"."+ System.getProperty("site")+".log4j.logger")==true)
			{
				// overwrite property "log4j.logger" of log4j
				System.setProperty("log4j.logger", value+"_"+System.getProperty("version.current")+"_Site"+System.getProperty("site"));
			}
			// The level override is applied only while no system property named "logger" exists.
			if (System.getProperty("logger")==null)
			{
				// check if defined in Messages
				if (key.equals(System.getProperty("webservice")+"."+ System.getProperty("site")+".log4j.level")==true)
				{
					// overwrite property "log4j.level" of log4j
					System.setProperty("log4j.level", value);
				}
			}
		}
		
		// print some output to console system.out
				String msg = "\n";
				// Echoes the final values. Any property that was never set prints as null.
				msg+= "########################## Log4j System.out msg ######################\n";
				msg+= "# Webservice name => "+System.getProperty("siteName")+"\n";
				msg+= "# Webservice url  => "+System.getProperty("webServiceUrl")+"\n";
				msg+= "# runtime         => "+System.getProperty("runtime")+"\n"; 
				msg+= "# environment     => "+System.getProperty("environment")+"\n";
				msg+= "# RGB             => "+System.getProperty("rgb")+"\n";
				msg+= "# Site num        => "+System.getProperty("site")+"\n";
				msg+= "# version.current => "+System.getProperty("version.current")+"\n";
				msg+= "# log4j.logger \t  => "+System.getProperty("log4j.logger")+"\n";
				msg+= "# log4j.level     => "+System.getProperty("log4j.level")+"\n";
				msg+=	"######################################################################\n";

		System.out.println(msg);
	
	
	}

}
