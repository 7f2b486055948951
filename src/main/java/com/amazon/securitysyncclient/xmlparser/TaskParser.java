package com.amazon.securitysyncclient.xmlparser;

import android.util.Log;

import com.amazon.securitysyncclient.utils.LogUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * This class parses an XML document for the working flow and task data
 * to represent the task flow,
 */
public class TaskParser {

    /**
     * This is the xml attribute key representation for the className,
     */
    private static final String CLASS_NAME = "className";

    /**
     * This is the xml attribute key representation for the nextExecutor,
     */
    private static final String NEXT_EXECUTOR = "nextExecutor";

    /**
     * This is the xml attribute key representation for the start,
     */
    private static final String START = "start";

    /**
     * This is the xml attribute value representation for the set flag,
     */
    private static final String TRUE = "true";

    /**
     * The tag used for logging,
     */
    public static final String TAG = LogUtils.getTag(TaskParser.class);

    /**
     * The constructor of the task parser,
     */
    public TaskParser() { }

    /**
     * Enables a parser feature where the platform supports it; unsupported features are skipped,
     */
    private static void setFeatureIfSupported(final DocumentBuilderFactory dbf, final String feature,
                                              final boolean value) {
        // Unsupported features are logged and skipped, so parsing goes on with the factory's
        // default for that feature instead of failing.
        try {
            dbf.setFeature(feature, value);
        } catch (final ParserConfigurationException e) {
            Log.w(TAG, "XML parser feature not supported: " + feature);
        }
    }

    /**
     * This method processes a XML file and convert it into a HashMap,
     * where the key of the map is the name of the class of the task,
     * and the value is the descriptor object for the task, which
     * contains the class name, ref to the actual task instance,
     * next executor parameter which is used for building the task flow,
     * and the start property - the flag, that points to the starting task,
     *
     * @param file The file to be processed,
     * @return The HashMap which contains all the properties of the tasks,
     */
    public HashMap<String, TaskFlowData> parse(final InputStream file) {
        // Returned even on failure. Configuration, parse and read errors are all thrown before any
        // entry is added, so they leave this map empty.
        final HashMap<String, TaskFlowData> flow = new HashMap<>();

        try {
            final DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            // Keep DTDs and external entities out of the parsed document
            setFeatureIfSupported(dbf, "http://apache.org/xml/features/disallow-doctype-decl", true);
            setFeatureIfSupported(dbf, "http://xml.org/sax/features/external-general-entities", false);
            setFeatureIfSupported(dbf, "http://xml.org/sax/features/external-parameter-entities", false);
            // Entity references stay as reference nodes instead of being replaced by their text.
            dbf.setExpandEntityReferences(false);
            final DocumentBuilder db = dbf.newDocumentBuilder();
            final Document doc = db.parse(file);
            // Only direct children of the root element become tasks; elements nested deeper are
            // not read.
            final NodeList nodeList = doc.getDocumentElement().getChildNodes();

            for (int i = 0; i < nodeList.getLength(); i++) {
                final TaskFlowData data = new TaskFlowData();

                final Node node = nodeList.item(i);
                // Whitespace text and comment nodes between task elements are skipped.
                if (node instanceof Element) {
                    // Each task element must carry both className and nextExecutor. A missing one
                    // makes getNamedItem return null, and the call after it throws.
                    final String className = node.getAttributes().getNamedItem(CLASS_NAME).getNodeValue();
                    data.setClassName(className);
                    final String nextExecutor = node.getAttributes().getNamedItem(NEXT_EXECUTOR).getNodeValue();
                    // An empty nextExecutor is stored as null, so a task with no successor never
                    // holds an empty string.
                    if (nextExecutor.equals("")) {
                        data.setNextExecutor(null);
                    } else {
                        data.setNextExecutor(nextExecutor);
                    }

                    final Node startXMLNode = node.getAttributes().getNamedItem(START);
                    // The start attribute is optional and counts only when it is exactly "true";
                    // "TRUE" or "1" leave the flag false.
                    if (startXMLNode != null && TRUE.equals(startXMLNode.getNodeValue())) {
                        data.setStart(true);
                    }
                    // Keyed by className, so a later element with the same name replaces the
                    // earlier one.
                    flow.put(className, data);
                }
            }
        } catch (final ParserConfigurationException e) {
            Log.e(TAG, e.getMessage());
        } catch (final SAXException e) {
            Log.e(TAG, e.getMessage());
        } catch (final IOException e) {
            Log.e(TAG, e.getMessage());
        }
        return flow;
    }

    /**
     * This is a helper method which generates readable text representation of the task flow map,
     *
     * @param data The map to be processed,
     * @return The text representation of the data structure,
     */
    public String toString(final HashMap<String, TaskFlowData> data) {
        final StringBuilder sb = new StringBuilder();
        // HashMap order is unspecified, so lines need not follow the XML order. Example: "Class :
        // A\tNext executor : B\tStart : TRUE\n"; a last task prints "null" as its next executor.
        for (final Map.Entry<String, TaskFlowData> pair : data.entrySet()) {
            final TaskFlowData d = pair.getValue();
            sb.append("Class : ");
            sb.append(d.getClassName());
            sb.append("\t");
            sb.append("Next executor : ");
            sb.append(d.getNextExecutor());
            if (d.isStart()) {
                sb.append("\t");
                sb.append("Start : TRUE");
            }
            sb.append("\n");
        }
        return sb.toString();
    }
}
