/*
 * Builds a list of settings panels from an XML definition, read from a stream or a file path.
 * Either constructor hands the parsed DOM to parseDOM, which reads attributes of a
 * "setting-panels" root and turns each "panel" child element into an inner Panel. Panel is a
 * non-static inner class, so getLinkUrl(String) reads the owning object's queryParameterMergeMode.
 * That method merges the query of a current path into the panel's link; matchUrl tests whether a
 * URL reduces to the link by trimming query parameters.
 */
package jp.co.fenritia.insuite.common.settings;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import jp.co.fenritia.insuite.system.PermissionChecker;
import jp.co.fenritia.insuite.system.utils.FileUtil;
import jp.co.fenritia.insuite.system.utils.XmlTools;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Loads the setting panels.
 */
public class SettingPanels {

  private static Log log = LogFactory.getLog(SettingPanels.class);

  /**
   * Filled only by parseDOM, in the order the panel elements appear in the XML.
   */
  private final LinkedList<Panel> panelList = new LinkedList<Panel>();

  private String id = null;

  private String categoryResourceName = null;

  private String resourceBundle = null;

  /**
   * Kept unless the root element has an icon-filename attribute.
   */
  private String iconFilename = "ctm_navi02_l_ico_other";  // default image

  private boolean queryParameterMergeMode = false;

  /**
   * Returns the list of panels.
   */
  public List<Panel> getList() {
    // Returns the internal list itself, so changes made by callers change this object.
    return panelList;
  }

  /**
   * Returns the ID of the panels.
   */
  public String getId() {
    return id;
  }

  private void setId(String id) {
    this.id = id;
  }

  /**
   * Returns the resource name of the catgory.
   */
  public String getCategoryResourceName() {
    return categoryResourceName;
  }

  private void setCategoryResourceName(String categoryResourceName) {
    this.categoryResourceName = categoryResourceName;
  }

  /**
   * Returns the resource bundle of the catgory.
   */
  public String getResourceBundle() {
    return resourceBundle;
  }

  private void setResourceBundle(String resourceBundle) {
    this.resourceBundle = resourceBundle;
  }

  /**
   * Returns the icon filename of the catgory.
   */
  public String getIconFilename() {
    return iconFilename;
  }

  /**
   * Set the icon filename of the catgory.
   *
   * @param iconFilename
   */
  public void setIconFilename(String iconFilename) {
    this.iconFilename = iconFilename;
  }

  /**
   * Sets the query parameter merge mode; a null value leaves it unchanged.
   */
  private void setQueryParameterMergeMode(String m) {
    // Leaves the field at its false default when no mode is given.
    if (m == null) {
      return;
    }
    // Boolean.valueOf is true only for "true" in any letter case, so any other text turns merge
    // mode off.
    this.queryParameterMergeMode = Boolean.valueOf(m).booleanValue();
  }

  private void parseDOM(Document dom) {
    Element panelsElement = dom.getDocumentElement();
    // With any other root name nothing is read and the panel list stays empty.
    if (panelsElement.getNodeName().equals("setting-panels")) {
      this.setId(panelsElement.getAttribute("id"));
      this.setCategoryResourceName(panelsElement
              .getAttribute("category-resource-name"));
      this.setQueryParameterMergeMode(panelsElement
              .getAttribute("query-parameter-merge-mode"));
      if (panelsElement.hasAttribute("resource-bundle")) {
        this.setResourceBundle(panelsElement.getAttribute("resource-bundle"));
      } else {
        this.setResourceBundle(null);
      }
      if (panelsElement.hasAttribute("icon-filename")) {
        this.setIconFilename(panelsElement.getAttribute("icon-filename"));
      }

      NodeList elements = panelsElement.getChildNodes();
      for (int i = 0; i < elements.getLength(); i++) {
        Node node = elements.item(i);
        if (node.getNodeType() == Node.ELEMENT_NODE
                && node.getNodeName().equals("panel")) {
          Element panelElement = (Element) node;
          Panel panel = createPanelObject();
          panel.setTitleResourceName(panelElement
                  .getAttribute("title-resource-name"));
          if (panelElement.hasAttribute("resource-bundle")) {
            panel.setResourceBundle(panelElement
                    .getAttribute("resource-bundle"));
          } else {
            panel.setResourceBundle(null);
          }
          panel.setLinkUrl(panelElement.getAttribute("link-url"));
          // The panel's level is set only when the attribute exists; otherwise it keeps the field
          // default of 0, not this local 10.
          int level = 10;
          if (panelElement.hasAttribute("level")) {
            // A non-numeric level throws NumberFormatException, which the constructors log and
            // rethrow.
            level = Integer.parseInt(panelElement.getAttribute("level"));
            panel.setLevel(level);
          }
          // Holds a comma-separated list of PermissionChecker class names, each built with its
          // no-argument constructor.
          if (panelElement.hasAttribute("permission")) {
            String csp = panelElement.getAttribute("permission");
            String[] classes = csp.split(",");
            for (int j = 0; j < classes.length; j++) {
              String className = classes[j].trim();
              try {
                PermissionChecker p =
                        (PermissionChecker) Class.forName(className)
                                .newInstance();
                panel.addRequiredPermission(p);
              } catch (Exception e) {
                log.error("failed to instantiate side-menu-item permission", e);
                // A class that can't be loaded or cast is replaced by PermissionChecker.impossible
                // instead of being dropped from the panel's requirements.
                panel.addRequiredPermission(PermissionChecker.impossible);
              }
            }
          }
          panelList.add(panel);
        }
      }
    }
  }

  /**
   * Constructor.
   *
   * @param xml XML as input-stream
   * @throws Exception
   */
  public SettingPanels(InputStream xml) throws Exception {
    try {
      parseDOM(XmlTools.parse(xml));
    } catch (Exception e) {
      log.error("failed to parse the Form Definition XML ");
      throw e;
    }
  }

  /**
   * Constructor to parse a setting panel definition XML file.
   *
   * @param xmlFilename XML filename
   * @throws Exception
   */
  public SettingPanels(String xmlFilename) throws Exception {
    // Existence is checked first so a missing file gives FileNotFoundException rather than a
    // parser error.
    File xmlFile = FileUtil.getSafeFile(new File(xmlFilename));
    if (xmlFile.exists() == false) {
      log.error("cannot open panel definition XML file: " + xmlFilename);
      throw new FileNotFoundException(xmlFilename);
    }
    try {
      parseDOM(XmlTools.parse(xmlFilename));
    } catch (Exception e) {
      log.error("failed to parse the Form Definition XML file: "
              + xmlFilename);
      throw e;
    }
  }

  /**
   * Creates a new Panel object.
   *
   * @return Returns Panel.
   */
  private Panel createPanelObject() {
    return new Panel();
  }

  /**
   * Represents a setting panel.
   */
  public class Panel {

    private String titleResourceName = null;

    private String resourceBundle = null;

    private String linkUrl = null;

    /**
     * Parsed form of linkUrl; getLinkUrl(String) takes its scheme, authority and path from it.
     */
    private URI linkURI = null;

    /**
     * Query parameters of the link by name; when a name repeats, the last value wins.
     */
    private final Map<String, String> linkQueryMap = new HashMap<String, String>();

    private int level = 0;

    private final List<PermissionChecker> permissionList =
      new ArrayList<PermissionChecker>();

    /**
     * Returns the link-URL of the panel.
     */
    public String getLinkUrl() {
      return linkUrl;
    }

    /**
     * Returns the link-URL of the panel depends on queryParameterMergeMode.
     */
    public String getLinkUrl(final String currentPath) throws UnsupportedEncodingException {
      // With merge mode off the link is returned unchanged and currentPath is never parsed.
      if(!queryParameterMergeMode) {
        return linkUrl;
      }

      final String enc = "UTF-8";
      URI uri = URI.create(currentPath);
      if(uri != null) {
        StringBuilder buf = new StringBuilder();
        String query = uri.getQuery();
        // A current path without a query also falls through to the plain linkUrl.
        if(query != null) {
          String[] args = query.split("&");
          if(args.length > 0) {
            for(int i=0; i<args.length; ++i) {
              int idx = args[i].indexOf("=");
              if(idx >= 0) {
                String key = args[i].substring(0, idx);
                // For each key in the current query the link's own value wins, else the current
                // one is kept. Example: link "/s/p?tab=a", current "/x?tab=b&id=5" gives
                // "/s/p?tab=a&id=5". Only keys present in the current query appear, and pairs
                // without "=" are dropped.
                String value = linkQueryMap.get(key);
                if(value == null && idx < args[i].length()) {
                  value = args[i].substring(idx + 1);
                }
                if(buf.length() > 0) {
                  buf.append("&");
                }
                buf.append(URLEncoder.encode(key, enc));
                buf.append("=");
                buf.append(value != null ? URLEncoder.encode(value, enc) : "");
              }
            }
            // Scheme and authority are added only when the link is absolute; the current path's
            // own path is discarded.
            return (linkURI.getScheme() != null ? linkURI.getScheme() + "://" + linkURI.getRawAuthority() : "") + linkURI.getPath() + "?" + buf.toString();
          }
        }
      }
      return linkUrl;
    }

    protected void setLinkUrl(String linkUrl) {
      this.linkUrl = linkUrl;
      // URI.create throws IllegalArgumentException for a link-url that isn't valid URI syntax,
      // which ends parsing of the whole file.
      this.linkURI = URI.create(linkUrl);

      // getQuery returns the decoded query, so the map holds decoded values that getLinkUrl later
      // encodes again.
      String query = linkURI.getQuery();
      if(query != null) {
        String[] args = query.split("&");
        for(int i=0; i<args.length; ++i) {
          int idx = args[i].indexOf("=");
          if(idx >= 0) {
            String key = args[i].substring(0, idx);
            String value = null;
            if(idx < args[i].length()) {
               value = args[i].substring(idx + 1);
            }
            // A parameter ending in "=" is stored with an empty-string value.
            this.linkQueryMap.put(key, value);
          }
        }
      }
    }

    /**
     * Return true if matches the specified URL to the link-URL.
     * @return If the specified match return true, not return false.
     */
    public boolean matchUrl(String url) {
      // String.valueOf turns a null argument into the text "null", so the loop never sees null.
      String evl = String.valueOf(url);
      int idx = 0;
      // Strips the last "&..." parameter, then the "?..." query, until the text equals linkUrl or
      // nothing is left to strip. Example: "/s/p?tab=a&id=5" against link "/s/p?tab=a" matches
      // after one trim; against "/s/p" it matches after two.
      while(!evl.equals(this.linkUrl)) {
        idx = evl.lastIndexOf("&");
        if(idx == -1) {
          idx = evl.lastIndexOf("?");
          if(idx == -1) {
            return false;
          }
        }
        // Each pass shortens the string, so the loop ends in at most one pass per "&" and "?" it
        // holds.
        evl = evl.substring(0, idx);
      }
      return true;
    }

    /**
     * Returns the resource name of the title of the panel.
     */
    public String getTitleResourceName() {
      return titleResourceName;
    }

    protected void setTitleResourceName(String titleResourceName) {
      this.titleResourceName = titleResourceName;
    }

    /**
     * Returns the resource bundle of the panel.
     */
    public String getResourceBundle() {
      return resourceBundle;
    }

    protected void setResourceBundle(String resourceBundle) {
      this.resourceBundle = resourceBundle;
    }

    /**
     * Returns the level of the panel. The default level is zero.
     */
    public int getLevel() {
      return level;
    }

    protected void setLevel(int level) {
      this.level = level;
    }

    /**
     * Returns the required permission for the panel.
     *
     * @return Returns the required permission for the panel.
     */
    public List<PermissionChecker> getRequiredPermission() {
      return permissionList;
    }

    protected void addRequiredPermission(PermissionChecker permission) {
      permissionList.add(permission);
    }

    /**
     * Instances come from createPanelObject, which ties each Panel to the SettingPanels whose
     * merge mode it uses.
     */
    protected Panel() {
    }
  }
}
