/*
 * Loads application modules into a Seasar S2Container and tracks which ones are registered.
 * addModulesDirectory puts module jars on the class loader and records each jar's manifest and
 * whether it carries hibiki_media.zip. It should run before probing, because probeModule looks up
 * those manifests by module name. probeModule registers a Java class, a .dicon file or a
 * properties descriptor; for a descriptor it probes the dependencies recursively, then includes
 * the dicon into the target container and notifies observers. finish loads optional extension
 * modules, unpacks media into the web application, runs second dicons and then refuses modules not
 * yet registered.
 */
package jp.co.fenritia.insuite.system;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Observable;
import java.util.Set;
import java.util.Stack;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;

import javax.servlet.ServletContext;

import jp.co.fenritia.insuite.common.conf.Configuration;
import jp.co.fenritia.insuite.system.utils.FileUtil;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.seasar.framework.container.S2Container;
import org.seasar.framework.container.factory.S2ContainerFactory;

@SuppressWarnings("deprecation")
public class ModuleRegistration extends Observable {
	/**
	 * Key in the system default configuration that holds a whitespace-separated list of descriptor
	 * names to skip.
	 */
	private static final String CONFIG_DISABLE_MODULES = "disable-modules";
	private static Log log = LogFactory.getLog(ModuleRegistration.class);

	/**
	 * Container into which every module dicon and second dicon is included as a child.
	 */
	private final S2Container target;
	/**
	 * Maps descriptor file names to parsed properties; the re-put after a successful probe leaves
	 * dependencies before dependents, and finish and media extraction rely on this order.
	 */
	private final Map<String, ModuleProperties> moduleProps = new LinkedHashMap<String, ModuleProperties>();
	/**
	 * Every registered name (class, descriptor or dicon) mapped to its version, null for classes;
	 * containsKey is the "already registered" test.
	 */
	private final Map<String, String> moduleHash = new HashMap<String, String>();
	/**
	 * Manifests of module jars keyed by their Hibiki-Module attribute, filled by
	 * addModulesDirectory.
	 */
	private final Map<String, Manifest> manifestHash = new HashMap<String, Manifest>();

	public List<ModuleProperties> getModuleProperties() {
		// A copy in registration order, so changes to the list don't touch the registry.
		return new ArrayList<ModuleProperties>(moduleProps.values());
	}

	public ModuleProperties getModuleProperties(String filename) {
		return moduleProps.get(filename);
	}

	public Manifest getModuleManifest(String modulename) {
		return manifestHash.get(modulename);
	}

	/**
	 * @deprecated use addModulesDirectory and probeModule() instead
	 */
	@Deprecated
	public ModuleRegistration(S2Container container, String moduleDirectory,
			List<String> requiredModules) {
		this(container);

		if (moduleDirectory != null) {
			addModulesDirectory(moduleDirectory);
		}

		// Every listed module is required, so the first one that cannot be registered throws out
		// of the constructor.
		if (requiredModules != null) {
			probeRequiredModules(requiredModules);
		}
	}

	public ModuleRegistration(S2Container container) {
		target = container;
	}

	/**
	 * Jars that contain hibiki_media.zip, in directory listing order; extractHibikiMedia reorders
	 * them and removes entries from this list.
	 */
	private final List<File> jarFilesWithMediaZip = new ArrayList<File>();
	/**
	 * Set by finish; after that, probing a name not yet registered throws IllegalStateException.
	 */
	private boolean finished;

	public void addModulesDirectory(String moduleDirectory) {
		File mods = new File(moduleDirectory);

		// A missing directory is ignored without a log entry.
		if (mods.exists()) {
			File[] files = mods.listFiles(new FilenameFilter() {
				public boolean accept(File dir, String name) {
					return name.endsWith(".jar");
				}
			});
			if (files.length > 0) {
				// add jar files to class loader
				ClassLoader loader = getClass().getClassLoader();
				try {
					// addURL is protected, so it is reached through reflection; this only works
					// when the class's loader is a URLClassLoader, and any failure is logged and
					// ends the loop, so the remaining jars are not added.
					Method addUrl = URLClassLoader.class.getDeclaredMethod(
							"addURL", new Class[] { URL.class });
					addUrl.setAccessible(true);
					for (File file : files) {
						addUrl.invoke(loader, new Object[] { file.toURI()
								.toURL() });
						log.info("added " + file.getAbsolutePath()
								+ " to ClassLoader");
					}
				} catch (Exception e) {
					log.error(
							"failed to add modules jar files to ClassLoader"
									+ loader, e);
				}

				// check if jar contains hibiki_media.zip resource
				try {
					// A second pass opens each jar again; an unreadable jar is logged and skipped
					// without stopping the others.
					for (File file : files) {
						JarFile zip = null;
						try {
							zip = new JarFile(file);
							if (zip.getEntry("hibiki_media.zip") != null) {
								jarFilesWithMediaZip.add(file);
							}

							//scan for manifest resources
							try {
								Manifest man = zip.getManifest();
								if (man != null) {
									Attributes attr = man.getMainAttributes();
									String moduleId = attr
											.getValue("Hibiki-Module");

									// Jars without a Hibiki-Module attribute add no manifest; if
									// two jars name the same module, the one listed later replaces
									// the earlier.
									if (moduleId != null) {
										manifestHash.put(moduleId, man);
									}
								}
							} catch (Exception e) {
								log.error(
										"failed to check/read manifest file from "
												+ file.getAbsolutePath(), e);
							}
						} catch (Exception e) {
							log
									.error(
											"Failed to check for media files/manifest in "
													+ file.getAbsolutePath(), e);
						} finally {
							// Close failures are ignored so they cannot hide the scan result.
							try {
								if (zip != null) {
									zip.close();
								}
							} catch (Exception e) {
							}
						}
					}
				} catch (RuntimeException e) {
					log.error(
							"failed to check for media files/manifest in the modules",
							e);
				}
			}
		}
	}

	public void probeRequiredModules(List<String> requiredModules) {
		for (String element : requiredModules) {
			probeModule(element, true, null);
		}
	}

	public void probeModule(String fileName, boolean required,
			String minimumVersion) {
		// A name with a dot but no slash, such as "a.b.Foo", is probed as a class and never
		// reaches the descriptor or dicon handling below, so those names need a path with a slash.
		if (StringUtils.contains(fileName, '.')
				&& !StringUtils.contains(fileName, '/')) {
			// probe java class
			try {
				Class.forName(fileName);
				// Classes are recorded with a null version; a missing optional class records
				// nothing.
				moduleHash.put(fileName, null);
			} catch (ClassNotFoundException e) {
				if (required) {
					logMissingModule(fileName, e);
					throw new RuntimeException("required Java class "
							+ fileName + " not available!");
				}
			}
			return;
		}

		if (moduleHash.containsKey(fileName)) {
			// this is "already registered"
			if (minimumVersion == null) {
				return;
			} else {
				// check version
				ModuleProperties p = getModuleProperties(fileName);
				// Entries without stored properties, such as classes or bare dicons, fail any
				// minimum version demand, and a failed demand throws whether or not the module is
				// required.
				if (p != null && p.isCompatibleWithVersion(minimumVersion)) {
					return;
				} else {
					logMissingModule(fileName, "need version >= "
							+ minimumVersion + " but found only incompatible version " + (p != null ? p.getVersion() : ""));
					throw new RuntimeException("required module " + fileName
							+ " (" + minimumVersion + ") not available!");
				}
			}
		}
		// Only reached for names not yet registered, so probing known modules again still works
		// after finish.
		if (finished) {
			throw new IllegalStateException(
					"Module registration is already finished !");
		}
		String dicon = null;
		String moduleName = fileName;
		String moduleVersion = "unknown";
		String moduleBuildRevision = moduleVersion;
		Iterator<Entry<String, String>> deps = null;

		ModuleProperties props = null;
		if (fileName.endsWith("properties")) {
			Configuration config = Application.getHibikiApplication()
					.getSystemDefault();
			// StringUtils.split without a separator splits on whitespace and returns null for an
			// unset key, which ArrayUtils.contains treats as not contained; a disabled name
			// returns without being recorded, even when required.
			String[] disabledModules = StringUtils.split(config
					.defaultString(CONFIG_DISABLE_MODULES, null));
			if (ArrayUtils.contains(disabledModules, fileName)) {
				return;
			}
			try {
				props = new ModuleProperties(fileName);
				moduleName = props.getName();
				moduleVersion = props.getVersion();
				moduleBuildRevision = props.getBuild();
				// The lookup uses the module name from the descriptor, so the manifest is only
				// found if addModulesDirectory has already scanned its jar.
				props.moduleManifest = manifestHash.get(moduleName);
			} catch (Exception e) {
				if (required) {
					logMissingModule(fileName, e);
					throw new RuntimeException("required module " + fileName
							+ " not available!");
				}
				log.info("failed to load module properties for " + fileName);
				return;
			}

			// check compatibility
			if (!props.isCompatibleWithVersion(minimumVersion)) {
				logMissingModule(moduleName, "need version >= "
						+ minimumVersion + " but found only incompatible version " + moduleVersion);
				throw new RuntimeException("required module " + moduleName
						+ " (" + minimumVersion + ") not available!");
			}
			try {
				dicon = props.getDicon();
				deps = props.getRequirements().entrySet().iterator();
				// Stored before the dependencies are probed, so a dependency that demands a
				// minimum version of this module can find its properties.
				moduleProps.put(fileName, props);
			} catch (Exception e) {
				if (required) {
					logMissingModule(moduleName, e);
					throw new RuntimeException("required module " + moduleName
							+ " not available!");
				}
				log.info("failed to load module " + moduleName);
				return;
			}
		} else if (fileName.endsWith(".dicon")) {
			dicon = fileName;
		} else {
			// Any other name ending throws here, before the rollback block, even for optional
			// probes.
			log.fatal("unsupported module type " + moduleName);
			throw new UnsupportedOperationException("required module "
					+ moduleName + " not available!");
		}

		try {
			// Marked as registered before the dependency loop, so a dependency cycle that leads
			// back here returns at the already-registered check instead of recursing forever.
			moduleHash.put(fileName, moduleVersion);
			if (dicon != null) {
				moduleHash.put(dicon, moduleVersion);
			}
			while (deps != null && deps.hasNext()) {
				Entry<String, String> dep = deps.next();
				String depF = dep.getKey();
				String depV = dep.getValue();
				// Each dependency is probed as optional so its failure is judged here by its
				// presence in moduleHash; the exception thrown below lands in the final catch,
				// which rolls this module back.
				probeModule(depF, false, depV);
				if (!moduleHash.containsKey(depF)) {
					// expect module dependecies to be loaded completely. So if
					// one is not available here we can throw an exception.
					if (required) {
						logMissingModule(depF,
								"required for " + moduleName);
					}
					throw new RuntimeException("missing module dependency "
							+ depF + " for " + moduleName);
				}
			}

			if (dicon != null) {
				// The module's dicon is included only after all its dependencies are registered,
				// so their components are already in the target container.
				S2Container container = S2ContainerFactory.create(dicon);
				container.setRoot(target);
				container.init();
				target.include(container);
			}

			if (props != null) {
				// check if we support the the desired component manager type
				String compMan = props.getComponentManager();
				if (StringUtils.isNotBlank(compMan)) {
					try {
						// getComponent throws when the named component is not defined, and that is
						// turned into a registration failure.
						target.getComponent(compMan);
					} catch (RuntimeException e) {
						throw new RuntimeException(
								"missing component manager " + compMan, e);
					}
				}

				// notify observers
				setChanged();
				// Observers receive the properties of each descriptor module; finish later
				// notifies with no argument.
				notifyObservers(props);
			}

			log.info("\n***************** Found and registered module ["
					+ moduleName + " version: " + moduleVersion + " build: "
					+ moduleBuildRevision + "]");
			//overwrite is necessary for optional modules to allow adding of
			// optional extentions
			if (props != null) {
				// Removing and re-putting moves the entry to the end of the LinkedHashMap.
				// Example: A depends on B; A is put, then B is put and re-put, giving [A, B]; when
				// A completes it is re-put, giving [B, A], so dependencies come before their
				// dependents.
				moduleProps.remove(fileName);
				moduleProps.put(fileName, props);
			}
		} catch (RuntimeException e) {
			// Rollback removes only this module's own entries; dependencies registered during the
			// attempt stay registered.
			if (dicon != null) {
				moduleHash.remove(dicon);
			}
			moduleHash.remove(fileName);
			moduleProps.remove(fileName);

			if (required) {
				logMissingModule(moduleName, e.toString());
				throw new RuntimeException("required module " + moduleName
						+ " not available!", e);
			} else {
				log.info("failed to register optional module " + moduleName
						+ ": " + e.toString());
				log.trace("failed to register optional module " + moduleName, e);
			}
		}
	}

	private void logMissingModule(String moduleName, String detailMessage) {
		StringBuilder sb = new StringBuilder();
		sb.append("\n*****************\n");
		sb.append("FAILED TO LOAD MODULE ");
		sb.append(moduleName);
		sb.append("\n   ");
		sb.append(detailMessage);
		sb.append("\n*****************\n");
		log.fatal(sb.toString());
	}

	private void logMissingModule(String moduleName, Throwable cause) {
		logMissingModule(moduleName, cause.toString());
		// The short form goes to fatal level and the full stack trace to info level.
		log.info("exception when loading module " + moduleName, cause);
	}

	public void probeModule(String fileName) {
		probeModule(fileName, false, null);
	}

	private void extractHibikiMedia() {
		// getRealPath returns null when the application is not unpacked to a directory, and then
		// nothing is extracted.
		ServletContext context = target.getServletContext();
		String realPath = context != null ? context.getRealPath("/") : null;
		File webapp = realPath != null ? new File(realPath) : null;
		if (webapp != null && !jarFilesWithMediaZip.isEmpty()) {

			// find the last module of each jar, calculate sorting
			Map<File, String> lastModules = new HashMap<File, String>(
					jarFilesWithMediaZip.size());
			JarFile jf = null;
			List<ModuleProperties> modulesInReverseOrder = new ArrayList<ModuleProperties>(
					moduleProps.values());
			// this list now contains the properties in "default resource loading
			// prio order"
			Collections.reverse(modulesInReverseOrder);
			// the first properties that was found in a jar from the list has to
			// be used
			nextJar: for (File j : jarFilesWithMediaZip) {
				try {
					jf = new JarFile(j);
					for (ModuleProperties module : modulesInReverseOrder) {
						String f = module.getPropertyFileName();
						if (f != null && jf.getEntry(f) != null) {
							lastModules.put(j, f);
							continue nextJar;
						}
					}
				} catch (Exception e) {
					log.error("failed to install media files from "
							+ j.getAbsolutePath(), e);
				} finally {
					if (jf != null) {
						try {
							jf.close();
						} catch (IOException e) {
						}
					}
					// Reset so that if the next JarFile cannot be opened, the finally block does
					// not close the previous jar a second time.
					jf = null;
				}
			}

			List<File> orderedJars = new ArrayList<File>(
					jarFilesWithMediaZip.size());
			// Jars are appended in module registration order; in the example, b comes before c, so
			// Y comes before X. Each matched jar is removed from jarFilesWithMediaZip.
			for (ModuleProperties module : moduleProps.values()) {
				for (Entry<File, String> lm : lastModules.entrySet()) {
					if (lm.getValue().equals(module.getPropertyFileName())) {
						orderedJars.add(lm.getKey());
						jarFilesWithMediaZip.remove(lm.getKey());
					}
				}
			}
			// Jars that hold no registered descriptor go to the front, so they are unpacked before
			// any module's jar.
			orderedJars.addAll(0, jarFilesWithMediaZip);

			// now unpack the files, starting with the first loaded ones
			for (File f : orderedJars) {
				try {
					jf = new JarFile(f);

					ZipEntry media = jf.getEntry("hibiki_media.zip");
					if (media != null) {
						FileUtil.unzipFromInputStream(jf.getInputStream(media),
								webapp);
					}
				} catch (Exception e) {
					log.error("failed to install media files from "
							+ f.getAbsolutePath(), e);
				} finally {
					if (jf != null) {
						try {
							jf.close();
						} catch (IOException e) {
						}
					}
					jf = null;
				}
			}
		}
	}

	public void finish() {
		// probe optional extension modules
		Stack<String> extras = new Stack<String>();
		// Extension names go on a stack and are probed depth first, always as optional.
		for (ModuleProperties module : moduleProps.values()) {
			extras.addAll(module.getOptionalExtensionModules());
		}
		// Seeded with the descriptors already registered, whose extensions were just pushed; add
		// returns false for a name seen before, so each module's extensions are pushed at most
		// once and cycles end.
		Set<String> expanded = new HashSet<String>(moduleProps.keySet());
		while (!extras.isEmpty()) {
			String extra = extras.pop();
			probeModule(extra, false, null);
			ModuleProperties theNew = getModuleProperties(extra);
			//may be failed to load module
			if (theNew != null && expanded.add(extra)) {
				//may add extensions for this extension
				extras.addAll(theNew.getOptionalExtensionModules());
			}
		}

		// copy media files
		extractHibikiMedia();

		// run optional second dicon files
		finished = true;
		// finished is set just before this loop, so a second dicon that probes a new module gets
		// an IllegalStateException; second dicons run only after all modules and extensions are
		// registered and media is unpacked.
		for (ModuleProperties module : moduleProps.values()) {
			String dicon2 = module.getDicon2();
			if (dicon2 != null) {
				S2Container container = S2ContainerFactory.create(dicon2);
				container.setRoot(target);
				container.init();
				target.include(container);
			}
		}

		// The notification without an argument marks completion, unlike the per-module ones that
		// carry properties; the HibikiApplication component is told afterwards.
		setChanged();
		notifyObservers();
		((HibikiApplication)target.getComponent(HibikiApplication.class)).moduleRegistrationComplete();
	}

	public int getBuildNumberHash() {
		// Adds up the hash codes of each module's name and build; int overflow wraps, and the sum
		// does not depend on module order.
		int result = 0;
		for (ModuleProperties m : this.getModuleProperties()) {
			result += m.getName().hashCode();
			result += m.getBuild().hashCode();
		}
		return result;
	}

}
