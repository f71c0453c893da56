package com.briberia.feature.api;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * The model of a service feature. This is an entity that handles communication
 * with the card for a particular service. It serves several roles:
 * <li>Listen for state changes initiated by the card</li>
 * <li>Send state changes to the card</li>
 * <li>Contain the code for saving/restoring parameters from the configuration file</li>
 * <li>Get details about the current state</li>
 * 
 */
public abstract class ServiceFeature {
	/**
	 * Owner of this instance. It will send resources that are needed by the
	 * implementing class.
	 */
	@Deprecated
	protected ServiceFeaturesContainer owner;
	/**
	 * Set only by the non-deprecated constructor or the setter; it stays null when the deprecated
	 * constructor is used.
	 */
	private ServiceFeaturesCommunicationHandler  communicationHandler;
	/**
	 * The opcodes provided by the owner.
	 */
	@Deprecated
	protected Map<?, byte[]> opcodes;
	/**
	 * The total number of opcodes needed by the service. This is checked
	 * against the actual number provided when building the object.
	 */
	protected int opcodesNumber;
	/**
	 * The version implemented by this class.
	 */
	protected int version;
	/**
	 * The card name of this feature, as given at construction time.
	 */
	protected String cardName;

	/** The service token of the service under which the feature is included. */
	protected String serviceToken;
	
	/**
	 * The log appender
	 */
	private static final Logger log = Logger.getLogger(ServiceFeature.class);
	/**
	 * Matches a string made only of decimal digits.
	 */
	public static final String NUMBERS_REGEXP = "[0-9]+";
	/**
	 * Suffix used for supplementary info attached to a state.
	 */
	protected static final String INFO = "_INFO";
	/**
	 * Exception thrown at construction time, if the child class doesn't receive
	 * the necessary opcodes.
	 */
	public static class BadOpcodesException extends RuntimeException {
		private static final long serialVersionUID = 430;
		/**
		 * Unchecked, so callers of verifyOpcodes(Map) are not forced to catch it.
		 */
		public BadOpcodesException(String msg) {
			super(msg);
		}
	}
	/**
	 * Constructor. Should be used by children of this class.
	 * 
	 * @param version
	 *            the version of the service
	 * @param owner
	 *            the ServiceFeaturesContainer holding this instance
	 * @param name
	 * 			  the card name of this feature
	 * @param serviceToken
	 * 			  the service token for this Service
	 * @param opcodesSize
	 *            the size of the array of opcodes
	 */
	@Deprecated
	public ServiceFeature(int version, ServiceFeaturesContainer owner, String name, String serviceToken, int opcodesSize) {
		this.version = version;
		this.owner = owner;
		this.setCardName(name);
		this.serviceToken = serviceToken;
		// opcodesNumber has to be assigned before verifyOpcodes() runs, because that check
		// compares the map size against it.
		this.opcodesNumber = opcodesSize;
		// Store the opcodes. It will be useful for checking in some parsing
		// methods
		this.opcodes = owner.getOpcodes();

		// Perform the correctness checks
		if (!verifyOpcodes()) {
			// A null opcode map passes only when opcodesSize is 0. A size mismatch or a value that
			// is not exactly 2 bytes ends construction here.
			throw new IllegalStateException(
					"Service did not provide the necessary opcodes. Please make sure all the required opcodes (seen in the module's NeededOpcodes enum) are provided");
		}

		// getName() is abstract and is called while the superclass constructor is still running,
		// so it must not rely on subclass fields.
		log.info(this.getName() + " feature started version: " + version);
	}
	
	/**
	 * Constructor. Should be used by children of this class.
	 * 
	 * @param version
	 *            the version of the service
	 * @param comm
	 *            the communication handler used by this feature
	 * @param name
	 * 			  the card name of this feature
	 * @param serviceToken
	 * 			  the service token for this Service
	 */
	public ServiceFeature(int version, ServiceFeaturesCommunicationHandler comm, String name, String serviceToken) {
		this.version = version;
		// opcodes stays null and opcodesNumber stays 0 here, so verifyOpcodes() returns true for
		// features built this way.
		this.setCommunicationHandler(comm);
		this.setCardName(name);
		this.serviceToken = serviceToken;
		log.info(this.getName() + " feature started version: " + version);
	}

	/**
	 * Get the service token for this service.
	 * @return the service token
	 */
	public String getServiceToken() {
		return serviceToken;
	}

	/**
	 * Clean any resources we might hold into.
	 */
	public void clean() {
		if (this.opcodes != null) {
			// Empty the map, the caller will handle any resource deallocation
			// to be made.
			this.opcodes.clear();
			// The map is cleared in place, so any other holder of the same instance sees it empty.
			// After this, verifyOpcodes() is true only if opcodesNumber is 0.
			this.opcodes = null;
		}
	}

	/**
	 * Get the name of the feature.
	 * 
	 * @return the name
	 */
	protected abstract String getName();
	
	protected String getCardName() {
		return cardName;
	}

	private void setCardName(String cardName) {
		this.cardName = cardName;
	}

	protected ServiceFeaturesCommunicationHandler getCommunicationHandler() {
		return communicationHandler;
	}

	protected void setCommunicationHandler(ServiceFeaturesCommunicationHandler communicationHandler) {
		this.communicationHandler = communicationHandler;
	}

	/**
	 * Get a parameter regarding this Feature.
	 * 
	 * @param paramID
	 * @return the parameter requested or null
	 */
	public Object getParameter(Object paramID) {
		// The default knows no parameter and returns null for every ID. Subclasses override it to
		// expose values.
		return null;
	}

	/**
	 * Set a parameter regarding this Feature.
	 * 
	 * @param paramID
	 *            the ID of the parameter
	 * @param op
	 *            the operation resulted from parsing the message
	 * @param value
	 *            the value of the parameter
	 * @return true if the parameter was processed, false if unknown
	 */
	public abstract boolean setParameter(Object paramID, String op, Object value);

	/**
	 * Call System.arrayCopy with safety checks. If the safety conditions are
	 * not met, nothing is done.
	 * 
	 * @param src
	 *            the array source
	 * @param srcIndex
	 *            the position in the source array
	 * @param dest
	 *            the destination array
	 * @param length
	 *            the length to copy
	 * @return true if successful
	 */
	protected static boolean safeArrayCopy(byte[] src, int srcIndex,
			byte[] dest, int length) {
		// Check the source array. The destination is created newly
		if (src.length >= srcIndex + length) {
			// The copy always lands at index 0 of dest. For example, with a 10-byte src and
			// srcIndex 6, a length of 4 copies; a length of 5 returns false and leaves dest
			// untouched.
			System.arraycopy(src, srcIndex, dest, 0, length);
			return true;
		}

		return false;
	}

	/**
	 * Returns a new array and leaves both inputs unchanged. For example, {true,false} OR
	 * {false,false} gives {true,false}.
	 */
	public static boolean[] ORArrays(boolean[] arr1, boolean[] arr2) {
		if (arr1.length != arr2.length) {
			throw new IllegalArgumentException(
					"Both arrays to be ORed must be the same size");
		}

		boolean[] ret = new boolean[arr1.length];

		for (int pos = 0; pos < arr1.length; pos++) {
			ret[pos] = arr1[pos] | arr2[pos];
		}

		return ret;
	}

	/**
	 * Return a list of commands to be sent to the card for initialization.
	 * 
	 * @return the init commands, null by default
	 */
	public List<byte[]> getInitializationCommands() {
		// The default is null, not an empty list, so callers must test for null.
		return null;
	}

	/**
	 * Check the integrity of the provided opcodes.
	 * 
	 * @return true if everything is OK, false if the opcode map size differs
	 *         from {@link #opcodesNumber}, or any of the values are bogus, i.e.
	 *         null or with length different from 2
	 */
	protected boolean verifyOpcodes() {
		if (this.opcodes == null) {
			// An absent map is acceptable only when the feature expects no opcodes.
			return this.opcodesNumber == 0;
		}
		// Check the number
		if (this.opcodes.size() != this.opcodesNumber) {
			return false;
		}

		// Check the individual opcodes
		for (byte[] opcode : this.opcodes.values()) {
			// Each opcode must be exactly two bytes.
			if (opcode == null || opcode.length != 2) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Check the integrity of the provided opcodes.
	 * 
	 * @param pOpcodes
	 *            map of the opcodes
	 * @exception BadOpcodesException
	 *                if anything isn't right
	 */
	protected void verifyOpcodes(Map<?, Integer> pOpcodes)
			throws BadOpcodesException {
		if (pOpcodes == null) {
			if (this.opcodesNumber > 0) {
				throw new BadOpcodesException("No opcodes provided");
			}
			return;
		}
		// Check the number
		if (pOpcodes.size() != this.opcodesNumber) {
			throw new BadOpcodesException("Invalid number of opcodes. Expected = "
					+ this.opcodesNumber + ", received = " + pOpcodes.size());
		}

		// Check the individual opcodes
		for (Integer opcode : pOpcodes.values()) {
			// Values must fit in 16 bits, so 0xffff is accepted and 0x10000 is rejected.
			if (opcode == null || opcode > 0xffff) {
				throw new BadOpcodesException("Opcode out of range");
			}
		}
	}
	
	/**
	 *  Handles saving settings to permanent storage. Use the methods in it to swap between 
	 *  Maps and XML files on disk.
	 */
	public class SettingsHandler {
		/**
		 * Save the data map given as argument in the default file of this
		 * feature. If there is something already under this name, it will be
		 * overwritten. The values are expected to have a correct toString()
		 * implementation so they will be saved correctly in the text file.
		 * 
		 * It doesn't thrown any error, but it outputs some logs, check
		 * them if something isn't good.
		 * 
		 * @param settings
		 *            a map containing variable name and value pairs to be saved.
		 *            They should have a valid toString method
		 */
		public void saveSettings(Map<String, ?> settings) {
			// The default name is built the same way in loadSettings(), and both must stay in
			// step. For example, token "S1" and name "Gain" give "S1_GainConfig.xml", relative to
			// the working directory.
			saveSettings(settings, serviceToken + "_" + getName() + "Config.xml");
		}

		/**
		 * Do the actual work of {@link #saveSettings(Map)}, also offer the
		 * possibility to use other file names than the default one.
		 * 
		 * @param settings
		 *            the map holding the parameters to save
		 * @param filename
		 *            the name of the configuration file
		 */
		public void saveSettings(Map<String, ?> settings, String filename) {
			Document XMLTree = settingsToXML(settings);
			Source source = new DOMSource(XMLTree);
			try{
				Transformer xformer = TransformerFactory.newInstance().newTransformer();
			      xformer.setOutputProperty(OutputKeys.INDENT, "yes");
			      // The file is overwritten. Failures are only logged, so the caller cannot tell
			      // whether anything was written.
			      xformer.transform(source, new StreamResult(new File(filename)));
			      log.debug("[saveSettings] Saved settings in "+filename);
			} catch (TransformerConfigurationException exc) {
				log.error("[saveSettings] Error creating XML transformer", exc);
			} catch (TransformerFactoryConfigurationError exc) {
				log.error("[saveSettings] Transformer implementation is not available or cannot be instantiated", exc);
			} catch (TransformerException exc) {
				log.error("[saveSettings] Unrecoverable error occurs during the course of the transformation", exc);
			}
		}

		/**
		 * Restore settings for the feature from its default file. This will
		 * restore any values that were saved previously, if any.
		 * 
		 * It issues logs if it doesn't manage to restore the values. Check
		 * them for details
		 * 
		 * @return a {@link Map} containing the values previously saved.
		 *         Null if nothing can be restored.
		 */
		public Map<String, Object> loadSettings() {
			return loadSettings(serviceToken + "_" + getName() + "Config.xml");
		}

		/**
		 * Do the actual work for {@link #loadSettings()}, also allow the use
		 * of other files than the default one.
		 * 
		 * @param filename
		 *            the name of the file to look up into
		 * @return the map holding the settings or null
		 */
		public Map<String, Object> loadSettings(String filename) {
			// A missing file gives null, which is distinct from the empty map returned for a file
			// that holds no usable fields.
			if(!new File(filename).exists())
				return null;
				
			DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
			Document DOM = null;
			
			try {
				// the settings file never needs a DTD or external entities
				docFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
				docFactory.setExpandEntityReferences(false);
				DocumentBuilder builder = docFactory.newDocumentBuilder();
			    // parse the XML file and recover the document out of it
				File xml = new File(filename);
			    DOM = builder.parse(xml);
			    if(DOM== null)
			    	return null;
			    	
			    // move from the DOM representation to the map of key-values
			    Map<String, Object> ret = XMLToSettings(DOM);
			    log.debug("[saveSettings] Loaded settings from "+filename);
			    return ret;
			} catch (ParserConfigurationException exc) {
				log.error("[loadSettings] Error creating a document builder", exc);
				return null;
			} catch (SAXException exc) {
				log.error("[loadSettings] Error parsing settings from "+filename, exc);
				return null;
			} catch (IOException exc) {
				log.error("[loadSettings] Error reading file", exc);
				return null;
			}
		}

		/**
		 * Produce an XML Document from the settings map given here.
		 * 
		 * @param settings
		 *            the Map containing the settings to be persisted
		 * @return Document the XML Document for the settings or null
		 */
		public Document settingsToXML(Map<String, ?> settings) {
			String ROOT_XML_TAG = "FeatureSettings";
			DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
			DocumentBuilder builder;
			try {
				builder = docFactory.newDocumentBuilder();
				Document doc = builder.newDocument();
				// create the root
				Element root = doc.createElement(ROOT_XML_TAG);
				// XMLToSettings compares this attribute with getName() on load, but a mismatch
				// only logs a warning.
				root.setAttribute("feature", ServiceFeature.this.getName());
				doc.appendChild(root);
				// handle the settings
				for (Map.Entry<String, ?> entry : settings.entrySet()) {
					Element field = doc.createElement("field");
					field.setAttribute("key", entry.getKey());
					// The fully qualified class name is written for every value. Only
					// java.lang.Boolean and java.lang.Integer are turned back into values by
					// createValue(); other types are saved but dropped on load.
					field.setAttribute("type", entry.getValue().getClass().getName());
					// Every value must be non-null, since both its class and its toString() are
					// read.
					field.setTextContent(entry.getValue().toString());
					root.appendChild(field);
				}
				return doc;
			} catch (ParserConfigurationException exc) {
				log.error("[settingsToXML] Cannot create document builder", exc);
			}
			return null;
		}

		/**
		 * Create the settings map from the a preexisting XML Document. It should be a
		 * one produced by {@link #settingsToXML(Map)}, since no structure check is done,
		 * it might fail with other docs
		 * 
		 * @param DOMTree the root of the structure holding settings
		 * @return the map of values in it or an empty map if DOMTree is null or empty. It can't be null.
		 */
		public Map<String, Object> XMLToSettings(Document DOMTree) {
			Map<String, Object> ret = new HashMap<String, Object>();
			// A missing root element, feature attribute, key attribute or type attribute surfaces
			// as a NullPointerException, which is caught below. Entries read before that point
			// stay in the returned map.
			try {
				// get a nodelist of <field> elements
				DOMTree.getDocumentElement().normalize();
				// This assumes the root element is the document's first child, as settingsToXML()
				// writes it.
				Node root = DOMTree.getFirstChild();
				// first check the root is valid
				Node feature = root.getAttributes().getNamedItem("feature");
				if(! feature.getTextContent().equals(ServiceFeature.this.getName())) {
					log.warn("[XMLToSettings] Invalid format when loading settings");
					// no parsing attempt is made here. as long as we can get values out of
					// it, we do it
				}
				NodeList elements = root.getChildNodes();
				for (int pos = 0; pos < elements.getLength(); pos++) {
					Node element = elements.item(pos);
					if(element.getNodeName().equals("field")) {
						// get the parts of the node
						String key = element.getAttributes().getNamedItem("key").getTextContent();
						// Fields with an empty key are skipped rather than stored under "".
						if(key == null || key.length() <= 0) {
							log.warn("[XMLToSettings] Invalid key when loading settings");
							continue;
						}
						String type = element.getAttributes().getNamedItem("type").getTextContent();
						String value = element.getTextContent();
						// construct the result
						Object field = createValue(type, value);						
						// Types that createValue() does not handle come back as null and are left
						// out of the map.
						if (field != null) { ret.put(key, field); }
					}
				}
			}catch (NullPointerException exc) {
				log.warn("[XMLToSettings] Problem reading XML settings", exc);
			}
			return ret;
		}

		/** Only works for basic types. */
		public Object createValue(String type, String value) {
			// parseBoolean gives true only for "true" in any letter case; any other text gives
			// false.
			if (type.equals("java.lang.Boolean")) {
				return Boolean.parseBoolean(value);
			}
			if (type.equals("java.lang.Integer")) {
				return Integer.parseInt(value);
			}
			return null;
		};
	}
}
