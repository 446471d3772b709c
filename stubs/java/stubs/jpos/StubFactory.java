// Stand-in: JavaPOS service-instance factory named by stubs/jpos/jpos.xml. It hands the JavaPOS controls a proxy
// that implements jpos.services.<category>Service114 over the device stand-in (one per logical name, so the
// device keeps its state across close/open). Its <prop> entries become the device's properties.
package stubs.jpos;

import java.lang.reflect.Proxy;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import jpos.JposConst;
import jpos.JposException;
import jpos.config.JposEntry;
import jpos.loader.JposServiceInstance;
import jpos.loader.JposServiceInstanceFactory;

public class StubFactory implements JposServiceInstanceFactory {
	static final Map<String, StubService> devices = new ConcurrentHashMap<>();

	public JposServiceInstance createInstance(String name, JposEntry e) throws JposException {
		try {
			StubService d = devices.get(name);
			if (d == null) {
				d = (StubService) Class.forName((String) e.getPropertyValue("serviceClass")).getDeclaredConstructor().newInstance();
				for (Iterator<?> p = e.getProps(); p.hasNext();) {
					JposEntry.Prop prop = (JposEntry.Prop) p.next();
					d.props.put(prop.getName(), prop.getValue());
				}
				devices.put(name, d);
			}
			Class<?> svc = Class.forName("jpos.services." + e.getPropertyValue("deviceCategory") + "Service114");
			return (JposServiceInstance) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { svc, JposServiceInstance.class }, d);
		} catch (ReflectiveOperationException x) {
			throw new JposException(JposConst.JPOS_E_NOSERVICE, "no stand-in for " + name, x);
		}
	}
}
