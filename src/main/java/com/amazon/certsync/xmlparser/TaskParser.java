package com.amazon.certsync.xmlparser;

import android.util.Log;

import com.amazon.certsync.Utils;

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
 * XML lookups information will be consumed by task flow manager. 
 * This class will parse XML and provide XML parsed data to task 
 * flow manager.
 *
 */
public class TaskParser {

	private static final String CLASS_NAME = "className";
	private static final String NEXT_EXECUTOR = "nextExecutor";
	private static final String START = "start";
	private static final String TRUE = "true";

	public static final String TAG = Utils.getTag(TaskParser.class);

	/**
	 * Returns a map keyed by className. On a configuration, parse or read error it logs the error
	 * and returns an empty map, never null.
	 */
	public HashMap<String, TaskFlowData> parse(InputStream file) {
		HashMap<String, TaskFlowData> flow = new HashMap<String, TaskFlowData>();

		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();

			DocumentBuilder db = dbf.newDocumentBuilder();
			Document doc = db.parse(file);

			// Document has been loaded into Document object now get the
			// all the elements from the document object.
			Element documentElement = doc.getDocumentElement();
			// Only direct children of the root element are read, so nested elements are not
			// treated as tasks.
			NodeList nodeList = documentElement.getChildNodes();

			// Now traverse on nodes and store it into a HashMap.
			for (int i = 0; i < nodeList.getLength(); i++) {
				TaskFlowData data = new TaskFlowData();

				Node node = nodeList.item(i);

				// Whitespace and comments between elements are also child nodes, which is why
				// non-element nodes are skipped.
				if (node instanceof Element) {
					// Get the classname.
					String className = node.getAttributes()
							.getNamedItem(CLASS_NAME).getNodeValue();

					// Every task element must carry className and nextExecutor attributes.
					// nextExecutor may be empty.
					data.setClassName(className);

					// Get the next executor.
					String nextExecutor = node.getAttributes()
							.getNamedItem(NEXT_EXECUTOR).getNodeValue();

					// If next executor is blank that means it is last task
					// in the flow.
					if (nextExecutor.equals("")) {
						data.setNextExecutor(null);
					} else {
						data.setNextExecutor(nextExecutor);
					}
					
					// Get the start node. By default there in no start node 
					// provided.
					Node startXMLNode = node.getAttributes().getNamedItem(START);
					// The start attribute is optional. Any value other than exactly "true"
					// (case-sensitive) leaves start false.
					if (startXMLNode != null) {
						String startValue = startXMLNode.getNodeValue();
						
						if (TRUE.equals(startValue)) {
							data.setStart(true);	
						}
					}

					// A repeated className replaces the earlier entry, so the last one in the file
					// wins.
					flow.put(className, data);
				}
			}
		} catch (ParserConfigurationException e) {
			Log.e(TAG, e.getMessage());
		} catch (SAXException e) {
			Log.e(TAG, e.getMessage());
		} catch (IOException e) {
			Log.e(TAG, e.getMessage());
		}
		return flow;
	}

	/**
	 * Writes one line per entry in HashMap iteration order, which need not match file order.
	 */
	public String toString(HashMap<String, TaskFlowData> data) {
		StringBuilder sb = new StringBuilder();

		for (Map.Entry<String, TaskFlowData> pair : data.entrySet()) {
			TaskFlowData d = pair.getValue();

			sb.append("Class : " + d.getClassName() + "\t");
			sb.append("Next executor : " + d.getNextExecutor());
			if (d.isStart()) {
				sb.append("\t");
				sb.append("Start : TRUE");
			}
			sb.append("\n");
		}

		return sb.toString();
	}
}
