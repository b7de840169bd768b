// A small stand-in for Seasar2's container implementation, written from this project's callers,
// because no registry serves Seasar2. It reads only the .dicon syntax the project uses:
//
//   <components>
//     <include path="other.dicon"/>
//     <component name="..." class="a.b.C">
//       <arg>OGNL</arg>                                   constructor arguments, in order
//       <property name="p">OGNL</property>                 setter setP(..)
//       <initMethod name="m"><arg>OGNL</arg></initMethod>  run after creation, in order
//       <destroyMethod name="m"/>                          run by destroy()
//     </component>
//   </components>
//
// An argument body is an OGNL expression; besides literals, "new a.b.C(..)" and "@a.b.C@m()" it
// may name another component by its name, "container" (this container) and "servletContext".
// An empty body is null. Components are singletons, created on first lookup or by init().
package org.seasar.framework.container.impl;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.lang.reflect.Constructor;
import java.lang.reflect.Executable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

import javax.servlet.ServletContext;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import ognl.ClassResolver;
import ognl.Ognl;
import ognl.OgnlException;
import ognl.OgnlOps;
import ognl.OgnlRuntime;
import ognl.PropertyAccessor;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.seasar.framework.container.S2Container;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class S2ContainerImpl implements S2Container {

	private static Log log = LogFactory.getLog(S2ContainerImpl.class);

	/** Orders created components across containers, so destroy() can run last-created first. */
	private static final AtomicLong CREATION_SEQUENCE = new AtomicLong();

	static {
		OgnlRuntime.setPropertyAccessor(Scope.class, new ScopeAccessor());
	}

	private final String path;

	private final ClassLoader loader;

	private final List<ComponentDef> components = new ArrayList<ComponentDef>();

	private final List<S2ContainerImpl> children = new CopyOnWriteArrayList<S2ContainerImpl>();

	private volatile S2ContainerImpl root;
	/** Set by destroy(): no component is built again afterwards. */
	private volatile boolean destroyed;

	private volatile ServletContext servletContext;

	private S2ContainerImpl(String path, ClassLoader loader) {
		this.path = path;
		this.loader = loader;
	}

	// ------------------------------------------------------------------ S2Container

	@Override
	public Object getComponent(Object componentKey) {
		if (componentKey == null) {
			throw new IllegalArgumentException("component key is null");
		}
		ComponentDef def = findDef(componentKey);
		if (def == null) {
			// A key that matches no component throws a plain RuntimeException here, unlike
			// Seasar2, which throws ComponentNotFoundRuntimeException.
			throw new RuntimeException("component not found: " + keyString(componentKey) + " (dicon " + path + ")");
		}
		return def.getInstance();
	}

	@Override
	public void init() {
		for (S2ContainerImpl child : children) {
			child.init();
		}
		for (ComponentDef def : components) {
			def.getInstance();
		}
	}

	@Override
	public void destroy() {
		List<ComponentDef> created = new ArrayList<ComponentDef>();
		collectCreated(created, new HashSet<S2ContainerImpl>());
		Collections.sort(created, new Comparator<ComponentDef>() {
			public int compare(ComponentDef a, ComponentDef b) {
				return Long.compare(b.sequence, a.sequence);
			}
		});
		for (ComponentDef def : created) {
			def.destroyInstance();
		}
	}

	@Override
	public void include(S2Container child) {
		children.add((S2ContainerImpl) child);
	}

	@Override
	public void setRoot(S2Container root) {
		this.root = (S2ContainerImpl) root;
	}

	@Override
	public ServletContext getServletContext() {
		if (servletContext != null) {
			return servletContext;
		}
		S2ContainerImpl r = root;
		return (r != null && r != this) ? r.getServletContext() : null;
	}

	@Override
	public void setServletContext(ServletContext servletContext) {
		this.servletContext = servletContext;
	}

	@Override
	public String toString() {
		return "S2ContainerImpl[" + path + "]";
	}

	// ------------------------------------------------------------------ lookup

	private ComponentDef findDef(Object key) {
		Set<S2ContainerImpl> visited = new HashSet<S2ContainerImpl>();
		// own components and included containers, then each root upwards
		for (S2ContainerImpl c = this; c != null && !visited.contains(c); c = c.root) {
			ComponentDef def = c.findDown(key, visited);
			if (def != null) {
				return def;
			}
		}
		return null;
	}

	private ComponentDef findDown(Object key, Set<S2ContainerImpl> visited) {
		if (!visited.add(this)) {
			return null;
		}
		for (ComponentDef def : components) {
			// A Class key that matches several components returns the first one found, searching
			// own components before included containers. Seasar2 instead throws
			// TooManyRegistrationRuntimeException for such a key.
			if (def.matches(key)) {
				return def;
			}
		}
		for (S2ContainerImpl child : children) {
			ComponentDef def = child.findDown(key, visited);
			if (def != null) {
				return def;
			}
		}
		return null;
	}

	private void collectCreated(List<ComponentDef> created, Set<S2ContainerImpl> visited) {
		if (!visited.add(this)) {
			return;
		}
		destroyed = true;
		for (ComponentDef def : components) {
			if (def.isCreated()) {
				created.add(def);
			}
		}
		for (S2ContainerImpl child : children) {
			child.collectCreated(created, visited);
		}
	}

	private static String keyString(Object key) {
		return key instanceof Class ? ((Class<?>) key).getName() : String.valueOf(key);
	}

	// ------------------------------------------------------------------ reading the dicon

	/**
	 * Reads the dicon at path: from loader's class path, else relative to base (the including
	 * dicon), else from the file system.
	 */
	public static S2ContainerImpl load(String path, URL base, ClassLoader loader) {
		URL url = locate(path, base, loader);
		S2ContainerImpl container = new S2ContainerImpl(path, loader);
		Element top = parse(url).getDocumentElement();
		if (!"components".equals(top.getTagName())) {
			throw new RuntimeException("dicon " + url + " has no <components> root element");
		}
		for (Element e : childElements(top)) {
			String tag = e.getTagName();
			if ("include".equals(tag)) {
				S2ContainerImpl child = load(required(e, "path", url), url, loader);
				child.setRoot(container);
				container.include(child);
			} else if ("component".equals(tag)) {
				container.components.add(container.readComponent(e, url));
			} else if (!"description".equals(tag)) {
				throw new RuntimeException("unsupported element <" + tag + "> in dicon " + url);
			}
		}
		log.debug("read dicon " + url);
		return container;
	}

	private static URL locate(String path, URL base, ClassLoader loader) {
		URL url = loader.getResource(path.startsWith("/") ? path.substring(1) : path);
		if (url != null) {
			return url;
		}
		try {
			if (base != null) {
				URL relative = new URL(base, path);
				try (InputStream in = relative.openStream()) {
					return relative;
				} catch (IOException e) {
					// not there: try the file system
				}
			}
			File file = new File(path);
			if (file.isFile()) {
				return file.toURI().toURL();
			}
		} catch (IOException e) {
			throw new RuntimeException("bad dicon path " + path, e);
		}
		throw new RuntimeException("dicon not found: " + path);
	}

	private static Document parse(URL url) {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setValidating(false);
			factory.setNamespaceAware(false);
			try {
				factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			} catch (Exception e) {
				// the entity resolver below still keeps a DOCTYPE from being fetched
			}
			DocumentBuilder builder = factory.newDocumentBuilder();
			builder.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
			try (InputStream in = url.openStream()) {
				return builder.parse(in, url.toExternalForm());
			}
		} catch (Exception e) {
			throw new RuntimeException("failed to read dicon " + url, e);
		}
	}

	private ComponentDef readComponent(Element e, URL url) {
		String className = required(e, "class", url);
		Class<?> type;
		try {
			type = Class.forName(className, false, loader);
		} catch (ClassNotFoundException | LinkageError ex) {
			throw new RuntimeException("component class " + className + " not found (dicon " + url + ")", ex);
		}
		// Only the name and class attributes are read, and any other attribute (such as instance
		// or autoBinding) is ignored. Every component is therefore a singleton and receives only
		// the properties declared for it. Seasar2 honours instance modes and by default also
		// auto-binds properties by type.
		String name = e.getAttribute("name");
		ComponentDef def = new ComponentDef(name.length() > 0 ? name : null, type);
		for (Element c : childElements(e)) {
			String tag = c.getTagName();
			if ("arg".equals(tag)) {
				def.args.add(readExpression(c, url));
			} else if ("property".equals(tag)) {
				def.properties.add(new MethodDef(required(c, "name", url), Collections.singletonList(readExpression(c, url))));
			} else if ("initMethod".equals(tag) || "destroyMethod".equals(tag)) {
				List<Expression> args = new ArrayList<Expression>();
				for (Element a : childElements(c)) {
					if (!"arg".equals(a.getTagName())) {
						throw new RuntimeException("unsupported element <" + a.getTagName() + "> in <" + tag + "> (dicon " + url + ")");
					}
					args.add(readExpression(a, url));
				}
				MethodDef m = new MethodDef(required(c, "name", url), args);
				("initMethod".equals(tag) ? def.initMethods : def.destroyMethods).add(m);
			} else if (!"description".equals(tag)) {
				// Elements that Seasar2 accepts inside a component, such as aspect, interType or
				// meta, are rejected here with a RuntimeException.
				throw new RuntimeException("unsupported element <" + tag + "> in component " + className + " (dicon " + url + ")");
			}
		}
		return def;
	}

	private Expression readExpression(Element e, URL url) {
		// A nested component element inside arg, property or a method argument throws here, while
		// Seasar2 accepts it as an inline component definition.
		if (!childElements(e).isEmpty()) {
			throw new RuntimeException("only OGNL text is supported inside <" + e.getTagName() + "> (dicon " + url + ")");
		}
		String text = e.getTextContent().trim();
		if (text.length() == 0) {
			return new Expression(text, null);
		}
		try {
			return new Expression(text, Ognl.parseExpression(text));
		} catch (OgnlException ex) {
			throw new RuntimeException("bad OGNL expression '" + text + "' (dicon " + url + ")", ex);
		}
	}

	private static String required(Element e, String attribute, URL url) {
		String value = e.getAttribute(attribute).trim();
		if (value.length() == 0) {
			throw new RuntimeException("<" + e.getTagName() + "> needs attribute " + attribute + " (dicon " + url + ")");
		}
		return value;
	}

	private static List<Element> childElements(Element parent) {
		List<Element> list = new ArrayList<Element>();
		NodeList nodes = parent.getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++) {
			if (nodes.item(i).getNodeType() == Node.ELEMENT_NODE) {
				list.add((Element) nodes.item(i));
			}
		}
		return list;
	}

	// ------------------------------------------------------------------ expressions

	/** The OGNL root: its properties are "container", "servletContext" and component names. */
	static final class Scope {
		final S2ContainerImpl container;

		Scope(S2ContainerImpl container) {
			this.container = container;
		}
	}

	static final class ScopeAccessor implements PropertyAccessor {
		@SuppressWarnings("rawtypes")
		public Object getProperty(Map context, Object target, Object name) throws OgnlException {
			S2ContainerImpl container = ((Scope) target).container;
			String key = String.valueOf(name);
			if ("container".equals(key)) {
				return container;
			}
			if ("servletContext".equals(key)) {
				return container.getServletContext();
			}
			return container.getComponent(key);
		}

		@SuppressWarnings("rawtypes")
		public void setProperty(Map context, Object target, Object name, Object value) throws OgnlException {
			throw new OgnlException("cannot assign " + name + " in a dicon expression");
		}
	}

	private final class Expression {
		final String text;
		final Object tree;

		Expression(String text, Object tree) {
			this.text = text;
			this.tree = tree;
		}

		Object evaluate() {
			if (tree == null) {
				return null;
			}
			Scope scope = new Scope(S2ContainerImpl.this);
			ClassResolver resolver = (className, context) -> {
				try {
					return Class.forName(className, true, loader);
				} catch (ClassNotFoundException e) {
					if (className.indexOf('.') < 0) {
						return Class.forName("java.lang." + className, true, loader);
					}
					throw e;
				}
			};
			try {
				return Ognl.getValue(tree, Ognl.createDefaultContext(scope, resolver), scope);
			} catch (OgnlException e) {
				Throwable cause = e.getReason() != null ? e.getReason() : e;
				throw new RuntimeException("failed to evaluate '" + text + "' (dicon " + path + ")", cause);
			}
		}
	}

	// ------------------------------------------------------------------ components

	private static final class MethodDef {
		final String name;
		final List<Expression> args;

		MethodDef(String name, List<Expression> args) {
			this.name = name;
			this.args = args;
		}
	}

	/** Shared by every component of every container. */
	private static final Object CREATION_LOCK = new Object();

	private final class ComponentDef {
		final String name;
		final Class<?> type;
		final List<Expression> args = new ArrayList<Expression>();
		final List<MethodDef> properties = new ArrayList<MethodDef>();
		final List<MethodDef> initMethods = new ArrayList<MethodDef>();
		final List<MethodDef> destroyMethods = new ArrayList<MethodDef>();

		private volatile Object instance;
		private boolean creating;
		long sequence;

		ComponentDef(String name, Class<?> type) {
			this.name = name;
			this.type = type;
		}

		boolean matches(Object key) {
			if (key instanceof Class) {
				return ((Class<?>) key).isAssignableFrom(type);
			}
			return name != null && name.equals(key.toString());
		}

		boolean isCreated() {
			synchronized (CREATION_LOCK) {
				return instance != null;
			}
		}

		/**
		 * Constructs, sets the properties and runs the init methods once. While the init methods
		 * run, a lookup from the same thread already gets this instance. One lock for every
		 * component, so that threads started by an init method cannot deadlock with it.
		 */
		Object getInstance() {
			synchronized (CREATION_LOCK) {
				return createInstance();
			}
		}

		private Object createInstance() {
			if (instance != null) {
				return instance;
			}
			if (creating) {
				// A cyclic reference throws an IllegalStateException here, unlike Seasar2, which
				// throws CyclicReferenceRuntimeException.
				throw new IllegalStateException("cyclic reference while creating " + this);
			}
			if (destroyed) {
				throw new IllegalStateException("container destroyed: " + this);
			}
			creating = true;
			try {
				Object[] values = evaluate(args);
				Object object = newInstance(values);
				for (MethodDef p : properties) {
					String setter = "set" + Character.toUpperCase(p.name.charAt(0)) + p.name.substring(1);
					invoke(object, setter, evaluate(p.args));
				}
				instance = object;
				sequence = CREATION_SEQUENCE.incrementAndGet();
				try {
					for (MethodDef m : initMethods) {
						invoke(object, m.name, evaluate(m.args));
					}
				} catch (RuntimeException | Error e) {
					instance = null;
					throw e;
				}
				log.debug("created " + this);
				return object;
			} finally {
				creating = false;
			}
		}

		/** The instance stays visible to lookups while its destroy methods run. */
		void destroyInstance() {
			Object object = instance;
			if (object == null) {
				return;
			}
			for (MethodDef m : destroyMethods) {
				try {
					invoke(object, m.name, evaluate(m.args));
				} catch (RuntimeException | Error e) {
					log.error("destroy method " + m.name + " of " + this + " failed", e);
				}
			}
			synchronized (CREATION_LOCK) {
				instance = null;
			}
		}

		private Object[] evaluate(List<Expression> expressions) {
			Object[] values = new Object[expressions.size()];
			for (int i = 0; i < values.length; i++) {
				values[i] = expressions.get(i).evaluate();
			}
			return values;
		}

		private Object newInstance(Object[] values) {
			List<Constructor<?>> candidates = new ArrayList<Constructor<?>>();
			for (Constructor<?> c : type.getConstructors()) {
				candidates.add(c);
			}
			Object[][] fitted = new Object[1][];
			Constructor<?> c = choose(candidates, values, fitted);
			if (c == null) {
				throw new RuntimeException("no public constructor of " + type.getName() + " takes " + describe(values));
			}
			try {
				return c.newInstance(fitted[0]);
			} catch (InvocationTargetException e) {
				throw rethrow("constructor of " + type.getName(), e.getCause());
			} catch (ReflectiveOperationException e) {
				throw rethrow("constructor of " + type.getName(), e);
			}
		}

		private void invoke(Object target, String methodName, Object[] values) {
			List<Method> candidates = new ArrayList<Method>();
			for (Method m : target.getClass().getMethods()) {
				if (m.getName().equals(methodName) && !Modifier.isStatic(m.getModifiers())) {
					candidates.add(m);
				}
			}
			Object[][] fitted = new Object[1][];
			Method m = choose(candidates, values, fitted);
			if (m == null) {
				throw new RuntimeException("no public method " + methodName + " of " + type.getName() + " takes " + describe(values));
			}
			try {
				m.invoke(target, fitted[0]);
			} catch (InvocationTargetException e) {
				throw rethrow(methodName + " of " + type.getName(), e.getCause());
			} catch (ReflectiveOperationException e) {
				throw rethrow(methodName + " of " + type.getName(), e);
			}
		}

		@Override
		public String toString() {
			return "component " + (name != null ? name + " " : "") + type.getName() + " (dicon " + path + ")";
		}
	}

	/**
	 * Picks the first candidate whose parameters take the values as they are, else the first
	 * one that takes them after OGNL's conversion (e.g. "10" or 10 for a long).
	 */
	private static <T extends Executable> T choose(List<T> candidates, Object[] values, Object[][] fitted) {
		for (int pass = 0; pass < 2; pass++) {
			for (T candidate : candidates) {
				Object[] args = fit(candidate.getParameterTypes(), values, pass == 1);
				if (args != null) {
					try {
						candidate.setAccessible(true);
					} catch (RuntimeException e) {
						// public member of a public class: callable anyway
					}
					fitted[0] = args;
					return candidate;
				}
			}
		}
		return null;
	}

	private static Object[] fit(Class<?>[] params, Object[] values, boolean convert) {
		if (params.length != values.length) {
			return null;
		}
		Object[] args = new Object[values.length];
		for (int i = 0; i < values.length; i++) {
			Class<?> wrapper = wrap(params[i]);
			Object value = values[i];
			if (value == null) {
				if (params[i].isPrimitive()) {
					return null;
				}
			} else if (!wrapper.isInstance(value)) {
				if (!convert) {
					return null;
				}
				try {
					value = OgnlOps.convertValue(value, params[i]);
				} catch (RuntimeException e) {
					return null;
				}
				if (value == null || !wrapper.isInstance(value)) {
					return null;
				}
			}
			args[i] = value;
		}
		return args;
	}

	private static Class<?> wrap(Class<?> type) {
		if (!type.isPrimitive()) {
			return type;
		}
		if (type == int.class) {
			return Integer.class;
		} else if (type == long.class) {
			return Long.class;
		} else if (type == boolean.class) {
			return Boolean.class;
		} else if (type == double.class) {
			return Double.class;
		} else if (type == float.class) {
			return Float.class;
		} else if (type == short.class) {
			return Short.class;
		} else if (type == byte.class) {
			return Byte.class;
		} else if (type == char.class) {
			return Character.class;
		}
		return Void.class;
	}

	private static String describe(Object[] values) {
		StringBuilder sb = new StringBuilder("(");
		for (int i = 0; i < values.length; i++) {
			sb.append(i > 0 ? ", " : "").append(values[i] == null ? "null" : values[i].getClass().getName());
		}
		return sb.append(')').toString();
	}

	private static RuntimeException rethrow(String what, Throwable cause) {
		if (cause instanceof RuntimeException) {
			return (RuntimeException) cause;
		}
		if (cause instanceof Error) {
			throw (Error) cause;
		}
		return new RuntimeException(what + " failed", cause);
	}
}
