package com.zalneno.spring.config;

import com.zalneno.script.Scriptlet;
import com.zalneno.spring.io.ResourceLoader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Properties;

import javax.servlet.ServletContext;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.beans.factory.config.PropertyPlaceholderConfigurer;
import org.springframework.core.Constants;
import org.springframework.core.io.Resource;
import org.springframework.util.DefaultPropertiesPersister;
import org.springframework.util.PropertiesPersister;
import org.springframework.web.context.ServletContextAware;

/**
 * Keeps its own copy of every setting, because the superclass fields are private and the inner
 * Configurer needs the same values to resolve locationPaths.
 */
public class NestedPropertyPlaceholderConfigurer extends PropertyPlaceholderConfigurer implements ServletContextAware {
	private static final Constants constants = new Constants(PropertyPlaceholderConfigurer.class);

	private ServletContext servletContext;
	private String fileEncoding;
	private boolean ignoreResourceNotFound = false;
	private boolean ignoreUnresolvablePlaceholders = false;
	/**
	 * These defaults match the superclass ones, so the inner Configurer starts from the same
	 * settings when a setter is never called.
	 */
	private String placeholderPrefix = DEFAULT_PLACEHOLDER_PREFIX;
	private String placeholderSuffix = DEFAULT_PLACEHOLDER_SUFFIX;
	private int systemPropertiesMode = SYSTEM_PROPERTIES_MODE_FALLBACK;
	private boolean localOverride = false;
	private Properties[] localProperties;
	private PropertiesPersister propertiesPersister = new DefaultPropertiesPersister();
	
	private Resource[] locations;
	
	/**
	 * 属性文件路径列表。
	 * 每个属性文件路径也可以应用占位符，且不嵌套。该定义类似于locations属性的定义。在解析每个路径时会应用preLocations中定义的属性文件。
	 */
	private String[] locationPaths;
	
	/**
	 * 用于预处理属性加载。一般用于解析locationPaths定义的路径中的占位符。
	 */
	private Resource[] preLocations;
	
	/**
	 * Set the PropertiesPersister to use for loading properties files.
	 * <p>Default is a DefaultPropertiesPersister.
	 * @see org.springframework.util.DefaultPropertiesPersister
	 */
	public void setPropertiesPersister(PropertiesPersister propertiesPersister) {
		this.propertiesPersister =
				(propertiesPersister != null ? propertiesPersister : new DefaultPropertiesPersister());
		super.setPropertiesPersister(this.propertiesPersister);
	}
	
	/**
	 * Set local properties, e.g. via the "props" tag in XML bean definitions.
	 * These can be considered defaults, to be overridden by properties
	 * loaded from files.
	 */
	public void setProperties(Properties properties) {
		this.localProperties = new Properties[] {properties};
		super.setPropertiesArray(localProperties);
	}
	
	/**
	 * Set local properties, e.g. via the "props" tag in XML bean definitions.
	 * These can be considered defaults, to be overridden by properties
	 * loaded from files.
	 */
	public void setPropertiesArray(Properties[] propertiesArray) {
		this.localProperties = propertiesArray;
		super.setPropertiesArray(localProperties);
	}
	
	/**
	 * Set whether local properties override properties from files.
	 * <p>Default is "false": Properties from files override local defaults.
	 * Can be switched to "true" to let local properties override defaults
	 * from files.
	 */
	public void setLocalOverride(boolean localOverride) {
		this.localOverride = localOverride;
		super.setLocalOverride(localOverride);
	}
	
	/**
	 * Set how to check system properties: as fallback, as override, or never.
	 * For example, will resolve ${user.dir} to the "user.dir" system property.
	 * <p>The default is "fallback": If not being able to resolve a placeholder
	 * with the specified properties, a system property will be tried.
	 * "override" will check for a system property first, before trying the
	 * specified properties. "never" will not check system properties at all.
	 * @see #SYSTEM_PROPERTIES_MODE_NEVER
	 * @see #SYSTEM_PROPERTIES_MODE_FALLBACK
	 * @see #SYSTEM_PROPERTIES_MODE_OVERRIDE
	 */
	public void setSystemPropertiesMode(int systemPropertiesMode) {
		this.systemPropertiesMode = systemPropertiesMode;
		super.setSystemPropertiesMode(systemPropertiesMode);
	}
	
	/**
	 * Set how to check system properties, as a name.
	 * Resolves the mode names of the PropertyPlaceholderConfigurer constants.
	 * @see #setSystemPropertiesMode
	 */
	public void setSystemPropertiesModeName(String constantName) throws IllegalArgumentException {
		// Accepts constant names such as SYSTEM_PROPERTIES_MODE_OVERRIDE; an unknown name throws
		// IllegalArgumentException.
		setSystemPropertiesMode(constants.asNumber(constantName).intValue());
	}
	
	public void setPlaceholderPrefix(String placeholderPrefix) {
		this.placeholderPrefix = placeholderPrefix;
		super.setPlaceholderPrefix(placeholderPrefix);
	}
	
	public void setPlaceholderSuffix(String placeholderSuffix) {
		this.placeholderSuffix = placeholderSuffix;
		super.setPlaceholderSuffix(placeholderSuffix);
	}
	
	/**
	 * Set whether to ignore unresolvable placeholders.
	 * Default is false: An exception will be thrown if a placeholder fails
	 * to resolve.
	 */
	public void setIgnoreUnresolvablePlaceholders(boolean ignoreUnresolvablePlaceholders) {
		this.ignoreUnresolvablePlaceholders = ignoreUnresolvablePlaceholders;
		super.setIgnoreUnresolvablePlaceholders(ignoreUnresolvablePlaceholders);
	}
	
	/**
	 * Set whether to ignore a properties resource that is not found. Default is false.
	 */
	public void setIgnoreResourceNotFound(boolean ignoreResourceNotFound) {
		this.ignoreResourceNotFound = ignoreResourceNotFound;
		super.setIgnoreResourceNotFound(ignoreResourceNotFound);
	}
	
	/**
	 * Set the encoding to use for parsing properties files.
	 * Default is none, using the java.util.Properties default encoding.
	 * <p>Only applies to classic properties files, not to XML files.
	 * @see org.springframework.util.PropertiesPersister#load
	 */
	public void setFileEncoding(String encoding) {
		this.fileEncoding = encoding;
		super.setFileEncoding(encoding);
	}

	/**
	 * Set a location of a properties file to be loaded.
	 * <p>Can point to a classic properties file or to an XML file
	 * that follows JDK 1.5's properties XML format.
	 */
	public void setLocation(Resource location) {
		setLocations(new Resource[] {location});
	}

	/**
	 * Set locations of properties files to be loaded.
	 * <p>Can point to classic properties files or to XML files
	 * that follow JDK 1.5's properties XML format.
	 * <p>Note that properties defined in later files will override
	 * properties defined earlier files, in case of overlapping keys.
	 * Hence, make sure that the most specific files are the last
	 * ones in the given list of locations.
	 */
	public void setLocations(Resource[] locations) {
		this.locations = locations;
		super.setLocations(locations);
	}

	/**
	 * 设置属性文件路径
	 */
	public void setLocationPath(String locationPath) {
		setLocationPaths(new String[] {locationPath});
	}

	/**
	 * 设置属性文件路径列表。
	 */
	public void setLocationPaths(String[] locationPaths) {
		// Paths are resolved only when preLocations is set as well; otherwise they are ignored.
		this.locationPaths = locationPaths;
	}

	/**
	 * 设置预解析属性文件，用于加载属性文件路径属性配置的属性资源
	 * @param location 属性文件路径
	 */
	public void setPreLocation(Resource location) {
		this.preLocations = new Resource[] {location};
	}

	/**
	 * 设置预解析属性文件，用于加载属性文件路径属性配置的属性资源
	 */
	public void setPreLocations(Resource[] locations) {
		this.preLocations = locations;
	}

	/**
	 * Locations must be merged before super.postProcessBeanFactory, which loads properties from
	 * whatever locations are set at that point.
	 */
	public void postProcessBeanFactory(ConfigurableListableBeanFactory beanFactory) throws BeansException {
		// 预处理属性占位符
		preProcessPropertyPlaceholder();

		super.postProcessBeanFactory(beanFactory);
	}

	/**
	 * Ordinary properties, and system properties per the configured mode, come first, then a
	 * script. A body such as "javascript:1+2" is evaluated only if no property has that exact key.
	 * Unlike Scriptlet, no whitespace is accepted before the language name.
	 */
	protected String resolvePlaceholder(String placeholder, Properties props, int systemPropertiesMode) {
		String propVal = super.resolvePlaceholder(placeholder, props, systemPropertiesMode);
		if (propVal != null) {
			return propVal;
		}
		
		// 尝试JavaScript、Java脚本
		// ${java: String path = "/web/WEB-INF/web.xml";path.substring(0,path.lastIndexOf('/'));}
		for (int index=0; index<Scriptlet.LANGUAGES.length; index++) {
			if (placeholder.startsWith(Scriptlet.LANGUAGES[index] + ":")) {
				return Scriptlet.eval(placeholder).toString();
			}
		}

		return propVal;
	}
	
	/**
	 * 预解析属性配置。借助preLocations解析locationPaths中的路径，并将得到的资源与locations、preLocations合并。
	 */
	private void preProcessPropertyPlaceholder() {
		// Without preLocations nothing is changed, even if locationPaths are set.
		if (preLocations==null || preLocations.length<=0) {
			return;
		}
		
		ArrayList<Resource> listResource = new ArrayList<Resource>();

		// 解析属性文件路径
		if (locationPaths != null && locationPaths.length>0) {
			// 采用该内部类，以可访问父类的protected方法。
			Configurer configurer = new Configurer();
			// Copies this bean's settings so paths resolve with the same prefix, suffix,
			// system-property mode and local properties, but read from preLocations instead of
			// locations.
			configurer.setFileEncoding(this.fileEncoding);
			configurer.setIgnoreResourceNotFound(this.ignoreResourceNotFound);
			configurer.setIgnoreUnresolvablePlaceholders(this.ignoreUnresolvablePlaceholders);
			configurer.setLocalOverride(this.localOverride);
			configurer.setLocations(preLocations);
			configurer.setPlaceholderPrefix(this.placeholderPrefix);
			configurer.setPlaceholderSuffix(this.placeholderSuffix);
			configurer.setPropertiesArray(this.localProperties);
			configurer.setPropertiesPersister(this.propertiesPersister);
			configurer.setSystemPropertiesMode(this.systemPropertiesMode);
			
			for (int i=0; i<this.locationPaths.length; i++) {
				String path = this.locationPaths[i];
				// Null or empty paths are skipped.
				if (path==null || path.length()<=0) {
					continue;
				}
				
				// A path that fails to resolve or load is logged and skipped; the remaining paths
				// are still processed.
				try {
					// 解析路径中的占位符
					path = configurer.resolveStringValue(path);
					Resource[] resourcesFromPath = ResourceLoader.getResources(path, servletContext);
					for (int n=0; resourcesFromPath!=null && n<resourcesFromPath.length; n++) {
						listResource.add(resourcesFromPath[n]);
					}
				} catch (Throwable e) {
					super.logger.error("解析资源[" + path + "]路径失败！", e);
				}
			}
		}

		// 将Resource归并
		int nLocations = locations==null ? 0 : locations.length;
		// The merged order is locations, preLocations, then resolved paths, and later files win on
		// duplicate keys. Example: 2 locations, 1 preLocation and 3 resolved resources give an
		// array of 6, filled at 0-1, 2 and 3-5.
		Resource[] resources = new Resource[nLocations + preLocations.length + listResource.size()];
		for (int i=0; i<nLocations; i++) {
			resources[i] = locations[i];
		}
		int pos = nLocations;
		for (int i=0; i<preLocations.length; i++) {
			resources[pos + i] = preLocations[i];
		}
		pos = nLocations + preLocations.length;
		for (int i=0; i<listResource.size(); i++) {
			resources[pos + i] = listResource.get(i);
		}
		
		// This also replaces this.locations with the merged array.
		setLocations(resources);
	}

	/**
	 * 用于解析属性文件路径中的占位符
	 */
	private class Configurer extends PropertyPlaceholderConfigurer {
		private Properties props = null;

		/**
		 * Same script fallback as the outer class, so paths may contain ${java:...} or
		 * ${javascript:...}.
		 */
		protected String resolvePlaceholder(String placeholder, Properties props, int systemPropertiesMode) {
			String propVal = super.resolvePlaceholder(placeholder, props, systemPropertiesMode);
			if (propVal != null) {
				return propVal;
			}
			
			for (int index=0; index<Scriptlet.LANGUAGES.length; index++) {
				if (placeholder.startsWith(Scriptlet.LANGUAGES[index] + ":")) {
					return Scriptlet.eval(placeholder).toString();
				}
			}

			return propVal;
		}
		
		/**
		 * 解析字符串中的资源配置
		 * @param strVal 需要解析的字符串
		 * @return 解析占位符后的字符串
		 * @throws IOException
		 */
		public String resolveStringValue(String strVal) throws IOException {
			// Merged and converted once, then cached for all later paths.
			if (this.props==null) {
				this.props = mergeProperties();
				convertProperties(props);
			}
			
			// Resolve placeholders within the property values.
			return parseStringValue(strVal, this.props, new HashSet<String>());
		}
	}
	
	public void setServletContext(ServletContext servletContext) {
		this.servletContext = servletContext;
	}
}
