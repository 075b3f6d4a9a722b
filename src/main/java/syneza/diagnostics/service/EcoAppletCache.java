package syneza.diagnostics.service;

import syneza.cardtocloud.common.EcoAppletBase;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Used to cache instances of EcoAppletBase implementations, so that the same instance
 * is reused for each applet class.
 */
public class EcoAppletCache {

	private final Map<Class<? extends EcoAppletBase>, EcoAppletBase> cache =
			Collections.synchronizedMap(new HashMap<Class<? extends EcoAppletBase>, EcoAppletBase>());

	/**
	 * newInstance needs an accessible no-arg constructor, and its exceptions propagate. Entries
	 * are keyed by the exact class, so a subclass gets its own instance.
	 */
	@SuppressWarnings("unchecked")
	public synchronized <T extends EcoAppletBase> T getApplet(Class<T> appletClass) throws Exception {
		if (cache.containsKey(appletClass)) {
			return appletClass.cast(cache.get(appletClass));
		}

		T applet = appletClass.newInstance();
		cache.put(appletClass, applet);
		return applet;
	}
}
