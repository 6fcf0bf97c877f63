/*
 * Queries the remote host for the icons of one file path and collects them as Icon objects. The
 * constructor puts the path on the request, and processTask sends the request's XML through the
 * inherited processTask. The overriding parseResponse then reads the inherited xmlResp and appends
 * one Icon per ICON element to the list that getIcons returns.
 */
package com.solbevo.vdi.agent.vadc.task;

import com.solbevo.vdi.agent.common.XmlUtils;
import com.solbevo.vdi.agent.standalone.utility.Utils;
import com.solbevo.vdi.agent.vadc.XmlApiJmsHandler;
import com.solbevo.vdi.agent.vadc.request.GetIconsForFileRequest;
import com.solbevo.vdi.commonobjects.Icon;
import com.solbevo.vdi.logger.Logger;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.dom4j.Element;

/*
 * This class wraps functionality for querying icons for a given file available on the remote session host
 * and retrieving the icons for the file into an internal structure for further consumption.
 */
public class GetIconsForFileJmsTask extends XmlApiJmsTask {
	private static Logger log = Logger.getLogger(GetIconsForFileJmsTask.class);

	private List<Icon> icons = null;
	private GetIconsForFileRequest request;

	public GetIconsForFileJmsTask(String filePath) {
		icons = new ArrayList<Icon>();
		request = new GetIconsForFileRequest();
		request.setAttr("path", filePath);
	}

	public boolean processTask(XmlApiJmsHandler jmsHandler) {
		return super.processTask(jmsHandler, request.getXmlString());
	}

	@Override
	protected void parseResponse() {
		// An empty or null response leaves the list empty.
		if (!StringUtils.isEmpty(xmlResp)) {
			try {
				Element child = null;
				Element respRoot = XmlUtils.getRootElementFromXmlString(xmlResp);
				List<Element> eIcons = XmlUtils.getChildElements(respRoot, "ICON");
				for (Element e : eIcons) {
					// The ICONDATA text is stored as its raw UTF-8 bytes, with no further
					// decoding.
					byte[] data = XmlUtils.getTextValue(e, "ICONDATA").getBytes(Charset.forName("UTF-8"));
					Icon icon = new Icon("icon", data);
					// Non-numeric WIDTH or HEIGHT text throws NumberFormatException, which the
					// catch below does not take.
					icon.setWidth(Integer.valueOf(XmlUtils.getTextValue(e, "WIDTH")));
					icon.setHeight(Integer.valueOf(XmlUtils.getTextValue(e, "HEIGHT")));
					icons.add(icon);
				}
			} catch (XmlUtils.XmlUtilsException e1) {
				log.error("Failed to parse xml message for exception: " + Utils.printExceptionStack(e1));
			}
		}
	}

	/**
	 * Returns the internal list itself.
	 */
	public List<Icon> getIcons() {
		return this.icons;
	}
}
