/*
 * Turns the server's XML replies into the app's item objects. parseInputStream comes first: it
 * builds the DOM and, when the root is user, copies the account limits into SettingManager; the
 * other public methods read a Document it returned. Listing replies go through parseXmlData, which
 * hands each child of a devices or items element to parseItem. Upload check and changelog replies
 * instead collect file elements from anywhere in the tree. Field reads go through getText, getLong
 * and getDate, which look only at direct children and give null or 0 when an element is absent.
 */
package com.elnebex.android.client.communicate;

import com.elnebex.android.client.data.AbstractFileItemInfo;
import com.elnebex.android.client.data.DeviceInfo;
import com.elnebex.android.client.data.FileItemInfo;
import com.elnebex.android.client.data.FolderInfo;
import com.elnebex.android.client.data.MountPointCountResult;
import com.elnebex.android.client.data.SharedFolderInfo;
import com.elnebex.android.client.data.UploadListItem;
import com.elnebex.android.client.data.WebSiteLinks;
import com.elnebex.android.client.setting.SettingManager;
import com.elnebex.android.client.utility.Utility;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.InputStream;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Reads the storage server's XML answers. Element names follow the fields they fill; dates are in
 * the Configuration.getISO8601() format.
 */
public class JottaXmlParser {

    public JottaXmlParser() {
    }

    /**
     * Parses an answer into a DOM document. A user document also carries the account's limits,
     * which are stored in the settings whenever one is read.
     */
    public Document parseInputStream(InputStream inputStream) throws Exception {
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(inputStream);
        Element root = doc.getDocumentElement();
        if (root.getNodeName().equals("user")) {
            SettingManager settingManager = SettingManager.getInstance();
            // A missing limit element is stored as 0, since getLong gives 0 for an absent child;
            // e.g. <maxDevices>5</maxDevices> stores 5.
            settingManager.setMaxDevices(getLong(root, "maxDevices"));
            settingManager.setServerCapacity(getLong(root, "capacity"));
            settingManager.setServerUsage(getLong(root, "usage"));
        }
        return doc;
    }

    public List<UploadListItem> parseXmlData(Document doc) throws Exception {
        return parseXmlData(doc, false);
    }

    /**
     * The listed items of a user, device or folder document: the children of its devices or items
     * element.
     */
    public List<UploadListItem> parseXmlData(Document doc, boolean isTrashLink) throws Exception {
        List<UploadListItem> result = new ArrayList<UploadListItem>();
        for (Element list : getChildElements(doc.getDocumentElement())) {
            // Any other child of the root, such as a plain field, is skipped, so items come only
            // from these two lists.
            if (!list.getNodeName().equals("devices") && !list.getNodeName().equals("items")) {
                continue;
            }
            for (Element element : getChildElements(list)) {
                // Element names that parseItem does not know give null and are dropped, so the
                // result may be shorter than the list.
                UploadListItem item = parseItem(element);
                if (item != null) {
                    // Each item is flagged from the caller's argument, not from the XML; the
                    // one-argument overload passes false.
                    item.inTrash = isTrashLink;
                    result.add(item);
                }
            }
        }
        return result;
    }

    /**
     * Rows of an upload check answer: the matching file, or the files holding the same content.
     */
    public ArrayList<AbstractFileItemInfo> getFileRowsSANEVER(Document doc) throws Exception {
        ArrayList<AbstractFileItemInfo> rows = new ArrayList<AbstractFileItemInfo>();
        // getElementsByTagName searches all descendants in document order, so file elements are
        // found at any depth.
        NodeList files = doc.getElementsByTagName("file");
        for (int i = 0; i < files.getLength(); i++) {
            rows.add(parseFile((Element) files.item(i)));
        }
        return rows;
    }

    public DeviceInfo getInfoFromDeviceNode(Node node) throws Exception {
        Element element = (Element) node;
        DeviceInfo device = new DeviceInfo();
        device.title = getText(element, "title");
        device.url = getText(element, "url");
        // Enum.valueOf throws when typeOfDevice is absent (null) or names no constant, and that
        // exception ends the whole parse.
        device.typeOfDevice = DeviceInfo.TypeOfDevice.valueOf(getText(element, "typeOfDevice"));
        device.realPath = getText(element, "realPath");
        device.sid = getText(element, "sid");
        // The cast keeps only the low 32 bits of the long; an absent sortOrder gives 0.
        device.sortOrder = (int) getLong(element, "sortOrder");
        // Anything but the exact text true, including an absent element, gives false.
        device.uploadable = "true".equals(getText(element, "uploadable"));
        return device;
    }

    public MountPointCountResult getFileCount(Document doc) throws Exception {
        MountPointCountResult result = new MountPointCountResult();
        // Reads the fileCount child of the root; a reply without one gives a count of 0.
        result.fileCount = getLong(doc.getDocumentElement(), "fileCount");
        return result;
    }

    /**
     * Every file of a changelog answer, to be downloaded on restore.
     */
    public List<AbstractFileItemInfo> getFileRestoreRows(Document doc) throws Exception {
        List<AbstractFileItemInfo> rows = new ArrayList<AbstractFileItemInfo>();
        NodeList files = doc.getElementsByTagName("file");
        for (int i = 0; i < files.getLength(); i++) {
            rows.add(parseFile((Element) files.item(i)));
        }
        return rows;
    }

    public WebSiteLinks parseWebSiteLinksResponseXml(Document doc) throws Exception {
        Element root = doc.getDocumentElement();
        WebSiteLinks links = new WebSiteLinks();
        links.supportLink = getText(root, "supportLink");
        links.homePageLink = getText(root, "homePageLink");
        links.upgradeLink = getText(root, "upgradeLink");
        links.forumLink = getText(root, "forumLink");
        links.facebookLink = getText(root, "facebookLink");
        links.faqLink = getText(root, "faqLink");
        return links;
    }

    /**
     * @return {username, token}
     */
    public String[] parseTokenResponseXml(Document doc) throws Exception {
        Element root = doc.getDocumentElement();
        // Either entry is null when its element is absent.
        return new String[]{getText(root, "username"), getText(root, "token")};
    }

    private UploadListItem parseItem(Element element) throws Exception {
        String name = element.getNodeName();
        if (name.equals("device")) {
            return getInfoFromDeviceNode(element);
        } else if (name.equals("mountPoint") || name.equals("folder")) {
            FolderInfo folder = new FolderInfo(getText(element, "url"));
            folder.title = getText(element, "title");
            if (name.equals("mountPoint")) {
                folder.type = UploadListItem.ItemType.MOUNTPOINT;
            }
            return folder;
        } else if (name.equals("sharedFolder")) {
            SharedFolderInfo sharedFolder = new SharedFolderInfo();
            sharedFolder.title = getText(element, "title");
            sharedFolder.uuid = getText(element, "uuid");
            sharedFolder.sharedFolderRealPath = getText(element, "sharedFolderRealPath");
            return sharedFolder;
        } else if (name.equals("file")) {
            return parseFile(element);
        }
        return null;
    }

    private FileItemInfo parseFile(Element element) throws ParseException {
        FileItemInfo file = new FileItemInfo();
        file.title = getText(element, "title");
        file.url = getText(element, "url");
        // A server file's localPath is its URL, which the delete, restore and share-link tasks
        // post to.
        file.localPath = file.url;
        file.mimeType = getText(element, "mimeType");
        file.fileSize = getLong(element, "fileSize");
        file.md5 = getText(element, "md5");
        file.addedDate = getDate(element, "addedDate");
        file.modifiedDate = getDate(element, "modifiedDate");
        file.currentRevionsNumber = (int) getLong(element, "currentRevionsNumber");
        file.deleted = getText(element, "deleted");
        file.type = Utility.filterFile(file.title);
        return file;
    }

    private List<Element> getChildElements(Element parent) {
        List<Element> elements = new ArrayList<Element>();
        NodeList children = parent.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            // Skips text and comment nodes, such as whitespace between tags, so callers see
            // elements only.
            if (children.item(i).getNodeType() == Node.ELEMENT_NODE) {
                elements.add((Element) children.item(i));
            }
        }
        return elements;
    }

    /**
     * Text of the direct child element with this name, or null when there is none.
     */
    private String getText(Element parent, String name) {
        // Only direct children are searched and the first match wins; getTextContent joins all
        // text below that child.
        for (Element child : getChildElements(parent)) {
            if (child.getNodeName().equals(name)) {
                return child.getTextContent();
            }
        }
        return null;
    }

    private long getLong(Element parent, String name) {
        String text = getText(parent, name);
        // Surrounding whitespace is trimmed, e.g. " 42 " gives 42; text that is not a number
        // throws NumberFormatException.
        return text == null ? 0 : Long.parseLong(text.trim());
    }

    private long getDate(Element parent, String name) throws ParseException {
        String text = getText(parent, name);
        // The date comes back as milliseconds since the epoch. An absent element gives 0, and text
        // the format cannot read throws ParseException.
        return text == null ? 0 : Configuration.getISO8601().parse(text.trim()).getTime();
    }
}
