package fi.sylevik.netlab.util;

import fi.sylevik.netlab.net.Util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/***
 * Loads and parses application settings from a .conf file. 
 * Will ignore lines starting with '#'. The settings must be defined in a 
 * <namespace>.<key>=<value> format.
 */

public class Settings {

	/**
	 * Maps namespace to a map of key to value. Copies made through Settings(Settings) or
	 * getSettingsForNamespace hold this same map object, so a setSetting on any of them is seen by
	 * all.
	 */
	private Map<String, Map<String,String>> namespaces = new HashMap<String, Map<String,String>>();
	
	private String defaultNamespace = null;

	public Settings() {
		
	}
	
	/***
	 * The new settings object shares the namespaces of the given settings
	 * object and uses its default namespace.
	 * @param settings
	 */
	public Settings(Settings settings) {
		// Shares the map itself rather than copying it, so later changes through either object
		// show in both.
		this.namespaces = settings.namespaces;
		this.defaultNamespace = settings.defaultNamespace;
	}
	
	/***
	 * Creates a new settings object and loads settings from the given stream.
	 * For format defails see the class description.
	 * @param stream
	 * @throws SettingsException 	On parse errors
	 * @throws UnsupportedEncodingException 
	 */
	public Settings(InputStream stream) throws SettingsException, UnsupportedEncodingException {
		this.initFromStream(stream);
	}
	
	/***
	 * Creates a new settings object and loads settings from the given file. For
	 * format details see the class description.
	 * @param path
	 * @throws SettingsException 	On parse errors
	 * @throws UnsupportedEncodingException 
	 */
	public Settings(String path) throws SettingsException, UnsupportedEncodingException {
		this.initFromFile(path);
	}
	
	public Settings(String path, String defaultNamespace) throws SettingsException, UnsupportedEncodingException {
		// The file is loaded before the namespace is checked, so a parse error is reported ahead
		// of a bad namespace. Null means no default namespace, but an empty string is rejected.
		this(path);
		if(defaultNamespace != null && defaultNamespace.length() < 1) {
			Util.log("Invalid namespace ("+defaultNamespace+")", this);
			throw new SettingsException("Invalid namespace ("+defaultNamespace+")");
		}
		this.defaultNamespace = defaultNamespace;
	}

	/***
	 * Inits the settings from the stream.
	 * @param stream
	 * @throws SettingsException On parse errors
	 * @throws UnsupportedEncodingException 
	 */
	private void initFromStream(InputStream stream) throws SettingsException, UnsupportedEncodingException {

		// Every Java platform must support UTF-8, so the declared UnsupportedEncodingException is
		// not expected here in practice.
		InputStreamReader inputReader = new InputStreamReader(stream, "UTF-8");
		BufferedReader reader = new BufferedReader(inputReader);
		
		String line = null;
		while(true) {
			try {
				line = reader.readLine();
			} catch(IOException e) {
				// Close the reader, ignore the exception.
				try {
					reader.close();
					inputReader.close();
				} catch(IOException e1) { }
				Util.log("Failed to read from settings ("+e.getMessage()+")", this);
				throw new SettingsException("Failed to read settings ("+e.getMessage()+")");
			}
			if(line == null) {
				break;
			}

			// Ignore comment lines and empty lines
			if(line.startsWith("#") || line.trim().length() == 0)
				continue;

			// String.split drops trailing empty strings, so "net.port=" gives one piece and is
			// rejected, and "a.b=x=y" gives three. A value can therefore be neither empty nor
			// contain '='.
			String[] splitItems = line.split("=");
			if(splitItems.length != 2) {
				try {
					reader.close();
					inputReader.close();
				} catch(IOException e) { }
				
				// Handle error.
				Util.log("Malformed settings line ('"+line+"')", this);
				throw new SettingsException("Malformed settings line ('"+line+"')");
			}

			// The left side needs exactly one dot: "port=1" and "net.tcp.port=1" are both
			// rejected.
			String[] namespaceAndKey = splitItems[0].split("\\.");
			if(namespaceAndKey.length != 2) {
				try {
					reader.close();
					inputReader.close();
				} catch(IOException e) { }
				
				// Handle error.
				Util.log("Malformed settings line, missing namespace ('"+line+"')", this);
				throw new SettingsException("Malformed settings line, missing namespace ('"+line+"')");
			}

			// Parts are trimmed, so "net . port = 80" gives namespace "net", key "port" and value
			// "80".
			String namespace = namespaceAndKey[0].trim();
			String key = namespaceAndKey[1].trim();
			String value = splitItems[1].trim();
			
			// A key repeated later in the input overwrites the earlier value.
			if(!namespaces.containsKey(namespace)) {
				namespaces.put(namespace, new HashMap<String, String>());
			}
			
			(namespaces.get(namespace)).put(key, value);
		}

		// Closing the BufferedReader also closes the wrapped reader and the caller's stream, so
		// the stream cannot be reused after loading.
		try {
			reader.close();
			inputReader.close();
		} catch(IOException e) {
			Util.log("Failed to close streams ("+e.getMessage()+")", this);
		}
	}

	/**
	 * Internal method, called when constructing the object with file. Opens
	 * up the given file and then reads its contents via initFromStream.
	 * @param path
	 * @throws SettingsException
	 * @throws UnsupportedEncodingException 
	 */
	private void initFromFile(String path) throws SettingsException, UnsupportedEncodingException {
		
		File file = new File(path);
		// Rejects a directory as well as a missing path, before any open is attempted.
		if(!file.exists() || !file.isFile()) {
			Util.log("Settings file not found at path ("+path+")", this);
			throw new SettingsException("Settings file not found at path ("+path+")");
		}

		FileInputStream stream = null;
		try {
			stream = new FileInputStream(path);
		} catch(FileNotFoundException e) {
			Util.log("Failed to open settings file. ("+e.getMessage()+")", this);
			throw new SettingsException("Failed to open settings file. ("+e.getMessage()+")");
		}
		
		// Read the settings here. However, always make sure to close the file.
		try {
			// The finally block closes the file even when parsing throws. The stream may already
			// be closed by initFromStream, and closing it twice is harmless.
			this.initFromStream(stream);
		} finally {
			try {
				stream.close();
			} catch(IOException e) {
				Util.log_error("Failed to close settings file ("+e.getMessage()+").", this);
			}
		}
	}
	
	/***
	 * Set a setting
	 * @param namespace
	 * @param key
	 * @param value
	 */
	public void setSetting(String namespace, String key, String value) {
		if(namespace == null)
			namespace = this.defaultNamespace;

		if(!this.namespaces.containsKey(namespace)) {
			this.namespaces.put(namespace, new HashMap<String, String>());
		}
		Map<String, String> namespaceMap = this.namespaces.get(namespace);
		namespaceMap.put(key, value);
	}
	
	/***
	 * Returns the specified string setting from the object. Returns 
	 * null if the setting is not found.
	 * @param namespace
	 * @param setting
	 * @return
	 */
	public String getSetting(String namespace, String setting) {

		// A null namespace falls back to the default namespace. If that is null too, settingExists
		// reports the setting as missing.
		if(namespace == null) {
			namespace = this.defaultNamespace;
		}
		
		// A missing namespace or key returns null instead of throwing, and settingExists logs each
		// miss.
		if(!settingExists(namespace, setting)) {
			return null;
		}
		return (this.namespaces.get(namespace)).get(setting);
	}
	
	/***
	 * Returns the specified string setting from the object. Returns 
	 * null if the setting is not found. Uses the default namespace.
	 * @param setting
	 * @return
	 */
	public String getSetting(String setting) {
		return this.getSetting(null, setting);
	}
	
	public int getIntSetting(String setting) throws SettingsException {
		return this.getIntSetting(null, setting);
	}

	/***
	 * Returns the specified int setting from the object. Throws a 
	 * SettingsException if the setting is not found or if the setting cannot
	 * be parsed into an integer, or the setting value does not fit an integer. Setting
	 * value can have k, K, m, M, g, G suffix.
	 * @param namespace
	 * @param key
	 * @return
	 * @throws SettingsException
	 */
	public int getIntSetting(String namespace, String key) throws SettingsException {
		String setStr = this.getSetting(namespace, key);
		String raw = setStr;
		if(setStr == null) {
			throw new SettingsException("Setting '"+key+"' does not exist.");
		}
		BigInteger multiplier = null;
		
		// The suffixes are decimal and case-insensitive, and only the last character is stripped.
		// "2k" gives 2000 and "2G" gives 2000000000. "3G" gives 3000000000, which is above
		// Integer.MAX_VALUE (2147483647) and is rejected.
		if(setStr.endsWith("k") || setStr.endsWith("K")) {
			multiplier = BigInteger.valueOf(1000);
			setStr = setStr.substring(0, setStr.length() - 1);
		} else if(setStr.endsWith("m") || setStr.endsWith("M")) {
			multiplier = BigInteger.valueOf(1000 * 1000);
			setStr = setStr.substring(0, setStr.length() - 1);
		} else if(setStr.endsWith("g") || setStr.endsWith("G")) {
			// 1000 * 1000 * 1000 is 1000000000, which still fits int arithmetic before it is
			// passed to BigInteger.
			multiplier = BigInteger.valueOf(1000 * 1000 * 1000);
			setStr = setStr.substring(0, setStr.length() - 1);
		}
		
		int value;
		try {
			// Only the part before the suffix is parsed. "1.5k" fails, and a bare "k" leaves an
			// empty string that fails too. The error message shows the stripped text.
			value = Integer.parseInt(setStr);
		} catch(NumberFormatException e) {
			// Error.
			throw new SettingsException("Invalid value for '"+key+"'. Expected an integer, found '"+setStr+"'.");
		}
		
		if(multiplier != null) {
			// The product is computed as a BigInteger so it cannot wrap around before the range
			// check.
			BigInteger res = BigInteger.valueOf(value);
			res = res.multiply(multiplier);
			BigInteger max = BigInteger.valueOf(Integer.MAX_VALUE);

			// max(res, MAX_VALUE) equals MAX_VALUE only when res <= MAX_VALUE.
			if(!res.max(max).equals(max)) {
				// Error.
				throw new SettingsException("Too large to fit an integer '"+raw+"'.");
			}
			if(res.compareTo(BigInteger.valueOf(Integer.MIN_VALUE)) < 0) {
				throw new SettingsException("Too small to fit an integer '"+raw+"'.");
			}
			
			value = res.intValue();
		}
		
		return value;
	}
	
	/***
	 * Returns whether the given setting exists for the settings object. Uses
	 * the default namespace.
	 * @param key
	 * @return
	 */
	public boolean containsSetting(String key) {
		return containsSetting(null, key);
	}

	/**
	 * Returns whether the given setting exists for the settings object. 
	 * @param key
	 * @return
	 */
	public boolean containsSetting(String namespace, String key) {
		// A key stored with a null value through setSetting counts as absent.
		return this.getSetting(namespace, key) != null;
	}
	
	/***
	 * Returns the specified long setting from the object. Throws a 
	 * SettingsException if the setting is not found or if the setting cannot
	 * be parsed into a long. Uses the default namespace. Setting
	 * value can have k, K, m, M, g, G suffix.
	 * @param key
	 * @return
	 * @throws SettingsException
	 */
	public long getLongSetting(String key) throws SettingsException {
		return this.getLongSetting(null, key);
	}
	
	/***
	 * Returns the specified long setting from the object. Throws a 
	 * SettingsException if the setting is not found or if the setting cannot
	 * be parsed into a long, or the setting value does not fit long. Setting
	 * value can have k, K, m, M, g, G suffix.
	 * @param namespace
	 * @param key
	 * @return
	 * @throws SettingsException
	 */
	public long getLongSetting(String namespace, String key) throws SettingsException {
		String setStr = this.getSetting(namespace, key);
		String raw = setStr;
		if(setStr == null) {
			throw new SettingsException("Setting '"+key+"' does not exist.");
		}
		BigInteger multiplier = null;
		
		if(setStr.endsWith("k") || setStr.endsWith("K")) {
			multiplier = BigInteger.valueOf(1000);
			setStr = setStr.substring(0, setStr.length() - 1);
		} else if(setStr.endsWith("m") || setStr.endsWith("M")) {
			multiplier = BigInteger.valueOf(1000 * 1000);
			setStr = setStr.substring(0, setStr.length() - 1);
		} else if(setStr.endsWith("g") || setStr.endsWith("G")) {
			multiplier = BigInteger.valueOf(1000 * 1000 * 1000);
			setStr = setStr.substring(0, setStr.length() - 1);
		}
		
		long value;
		try {
			
			// "10000000000G" parses, but its product of 10^19 is above Long.MAX_VALUE (about 9.22
			// * 10^18) and is rejected below.
			value = Long.parseLong(setStr);
		} catch(NumberFormatException e) {
			// Error.
			throw new SettingsException("Invalid value for '"+key+"'. Expected an integer, found '"+setStr+"'.");
		}
		
		if(multiplier != null) {
			BigInteger res = BigInteger.valueOf(value);
			res = res.multiply(multiplier);
			BigInteger max = BigInteger.valueOf(Long.MAX_VALUE);

			if(!res.max(max).equals(max)) {
				// Error.
				throw new SettingsException("Too large to fit a long '"+raw+"'.");
			}
			if(res.compareTo(BigInteger.valueOf(Long.MIN_VALUE)) < 0) {
				throw new SettingsException("Too small to fit a long '"+raw+"'.");
			}
			
			value = res.longValue();
		}
		
		return value;
	}
	
	/***
	 * Returns a list of string values for the specified key from the 
	 * specified namespace. The string values are stored in the settings
	 * as a comma delimited list, with arbitrary number of whitespace 
	 * padding. The value returned by this function is padded to be 
	 * a list of strings. Returns null if the setting is not found.
	 * @param namespace
	 * @param key
	 * @return
	 */
	public Collection<String> getList(String namespace, String key) {
		ArrayList<String> retVal = null;
		
		String rawValue = this.getSetting(namespace, key);
		if(rawValue != null) {
			// Empty inner entries are kept: "a,,b" gives "a", "", "b". A value made only of
			// commas, such as ",,", splits to zero pieces and returns null.
			String[] values = rawValue.split(",");
			if(values.length < 1) {
				return null;
			}
			retVal = new ArrayList<String>(values.length);
			for(String s : values) {
				retVal.add(s.trim());
			}
		}
		
		return retVal;
	}
	
	/***
	 * Returns an array of integers for the specified setting from the default 
	 * namespace. A comma-delimited list of values is expected from the 
	 * settings. 
	 * @param key
	 * @return array of ints from settings.
	 * @throws SettingsException 
	 */
	public int[] getIntArray(String key) throws SettingsException {
		return this.getIntArray(this.defaultNamespace, key);
	}
	
	/***
	 * Returns an array of integers for the specified setting from the 
	 * specified namespace. A comma-delimited list of values is expected
	 * from the settings.
	 * @param namespace
	 * @param key
	 * @return array of ints from settings.
	 * @throws SettingsException 
	 */
	public int[] getIntArray(String namespace, String key) throws SettingsException {

		String rawValue = this.getSetting(namespace, key);
		if(rawValue == null) {
			// Unlike getIntSetting, a missing setting yields an empty array rather than an
			// exception. Size suffixes are not accepted here.
			return new int[] { };
		}
		
		int[] ret;
		
		String[] values = rawValue.split(",");
		if(values == null || values.length < 1) {
			return new int[] { };
		}
		
		ret = new int[values.length];
		for(int i = 0; i < values.length; i++) {
			try {
				// Entries are trimmed first, so "1, 2 ,3" gives {1, 2, 3}.
				ret[i] = Integer.parseInt(values[i].trim()); 
			} catch(NumberFormatException e) {
				throw new SettingsException("Not an integer '"+values[i]+"'.");
			}
		}

		return ret;		
	}
	
	/***
	 * Returns an array of strings for the specified setting from the default 
	 * namespace. 
	 * @param key
	 * @return array of strings from settings.
	 */
	public String[] getStringArray(String key) {
		return this.getStringArray(this.defaultNamespace, key);
	}
	
	/***
	 * Returns an array of strings for the specified setting from the 
	 * specified namespace. A comma-delimited list of values is expected from
	 * the settings. 
	 * @param namespace
	 * @param key
	 * @return array of strings from settings.
	 */
	public String[] getStringArray(String namespace, String key) {
		String rawValue = this.getSetting(namespace, key);
		if(rawValue == null) {
			return new String[] { };
		}
		
		String[] ret;
		
		String[] values = rawValue.split(",");
		if(values == null || values.length < 1) {
			return new String[] { };
		}
		
		ret = new String[values.length];
		for(int i = 0; i < values.length; i++) {
			ret[i] = values[i].trim(); 
		}

		return ret;		
	}
	
	/***
	 * Creates and returns a new settings instance, that uses the given 
	 * namespace as the default namespace. Throws a SettingsException if 
	 * no such namespace exists in the settings.
	 * @param namespace The desired default namespace for the new settings
	 * @return A settings object with the request namespace as default.
	 * @throws SettingsException If invalid namespace.
	 */
	public Settings getSettingsForNamespace(final String namespace) throws SettingsException {

		// Only a namespace that already holds at least one setting can become the default.
		if(!this.namespaces.containsKey(namespace)) {
			Util.log("Namespace does not exist ("+namespace+")", this);
			throw new SettingsException("Namespace does not exist ("+namespace+")");
		}
		
		// The new object shares this object's map, so settings added later through either one are
		// visible in both.
		Settings retVal = new Settings(this);
		retVal.setDefaultNamespace(namespace);
		return retVal;
	}
	
	/**
	 * Internal method. Allows changing this Settings default namespace.
	 * @param namespace
	 */
	public void setDefaultNamespace(String namespace) {
		this.defaultNamespace = namespace;
	}

	/**
	 * Internal method Returns true if the specified token exists in the 
	 * given namespace.
	 * @param namespace required
	 * @param key required
	 * @return
	 */
	private boolean settingExists(String namespace, String key) {
		boolean exists = false;
		
		// Reached with a null namespace when the caller passes none and no default namespace is
		// set.
		if(namespace == null) {
			Util.log("No namespace specified.", this);
		} else if(key == null) {
			Util.log("No key specified.", this);
		} else if(!this.namespaces.containsKey(namespace)) {
			Util.log("Unknown namespace ("+namespace+")", this);
		} else {
			Map<String, String> names = namespaces.get(namespace);
			if(!names.containsKey(key)) {
				Util.log("Unknown key ("+key+")", this);
			} else {
				exists = true;
			}
		}
		
		return exists;
	}
	
	/***
	 * Returns the namespace of this settings object.
	 * @return Returns the default namespace for the settings object, or null
	 * if there's no default namespace.
	 */
	public String getNamespace() {
		return this.defaultNamespace;
	}
}
