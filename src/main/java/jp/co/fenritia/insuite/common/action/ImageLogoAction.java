/*
 * Serves a logo image picked by the form's location value by putting a TargetFile request
 * attribute and forwarding to "download". A static map from location keys to image names is filled
 * once at class load, first with built-in entries and then with entries from a custom_images.xml
 * file, and execute only reads it after that. execute tries the location with a seasonal suffix
 * from seasonTrailer, then the bare location. sendImage turns the chosen name into a local file
 * through getRealPath and falls back to NULL_IMAGE when no name is registered or the file is
 * missing.
 */
package jp.co.fenritia.insuite.common.action;

import java.io.File;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.fenritia.insuite.common.downloader.TargetFile;
import jp.co.fenritia.insuite.common.form.ImageLogoForm;
import jp.co.fenritia.insuite.common.session.Session;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.utils.ImageUtil;
import jp.co.fenritia.insuite.system.utils.StringUtil;
import jp.co.fenritia.insuite.system.utils.XmlTools;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * <p>
 * ロゴ画像表示Action
 * </p>
 */
public class ImageLogoAction extends Action {

    private static Log log = LogFactory.getLog(ImageLogoAction.class);

    /**
     * Keys are locations, optionally ending in "-xmas"; values are image names handed to
     * ImageUtil.imageURL. The map is static and shared by every request.
     */
    private final static Map<String, String> IMAGE_MAP = new HashMap<String, String>();

    /** 画像が指定されない場合に使用する画像のパス */
    private static final String NULL_IMAGE = "images/null.gif";

    static {
        IMAGE_MAP.put("hibiki", "logo_hibiki01");
        IMAGE_MAP.put("hibiki-xmas", "logo_hibiki01_12");
        // aqua
        IMAGE_MAP.put("hibiki-aqua", "ctm_navi02_logo_hibiki01");
        IMAGE_MAP.put("hibiki-aqua-xmas", "ctm_navi02_logo_hibiki01_12");

        // This runs after the built-in puts, so a custom image element whose location matches a
        // built-in key replaces that entry, because HashMap.put overwrites.
        mergeCustomResources();
    }

    /**
     * ロゴカスタマイズ機能。
     */
    private static void mergeCustomResources() {

        File defFile = Application.getHibikiApplication().getConfFile("custom_images.xml",
                Application.getHibikiApplication().getProperties(),
                "hibiki.customImages");
        String defFilename = defFile.getAbsolutePath();

        //定義ファイルが存在する場合のみ読み込む
        if(defFilename != null &&
                defFile.exists()) {
            try {
                // 定義ファイル読み込み
                Document dom = XmlTools.parse(defFilename, false);
                Element docElement = dom.getDocumentElement();

                // 定義ファイル内のimage要素でループ
                NodeList nodeList = docElement.getChildNodes();

                // Only direct children of the root element are checked, so deeper image elements
                // are ignored; the node type test skips text and comment nodes.
                for(int i = 0; i < nodeList.getLength(); i++) {
                    Node node = nodeList.item(i);

                    if(node.getNodeType() == Node.ELEMENT_NODE &&
                            "image".equals(node.getNodeName())) {

                        // image要素を追加
                        Element imageElement = (Element)node;
                        addCustomImageElement(imageElement);
                    }
                }
            }
            catch(Exception e) {
                // Any read or parse failure is logged and swallowed so the class still loads;
                // entries added before the failure stay in the map.
                log.error(e.getMessage(), e);
            }
        }
    }

    /**
     * 画像定義追加。
     */
    private static void addCustomImageElement(Element imageElement) {

        // necessary attributes and elements
        if(imageElement.hasAttribute("location")
                && imageElement.hasAttribute("src")) {

            String location = StringUtil.wtrim(imageElement.getAttribute("location"));
            String src = StringUtil.wtrim(imageElement.getAttribute("src"));

            // An element missing either attribute is skipped without logging; if a location
            // repeats, the last value read wins.
            IMAGE_MAP.put(location, src);

            if(log.isInfoEnabled()) {
                log.info("Custom image resource: location='" + location
                        + "', src='" + src + "'");
            }
        }
    }

    /**
     * ロゴ画像を取得しレスポンスに書き込む。<br>
     * 定められたロゴ画像が無ければNULL_IMAGE({@link #NULL_IMAGE})を表示する。
     * 
     * @param mapping struts actionmapping
     * @param _actionForm struts actionform
     * @param request httprequest
     * @param response httpresponse
     * @return フォワード先
     * @throws Exception
     */
    public ActionForward execute(ActionMapping mapping, ActionForm _actionForm,
            HttpServletRequest request, HttpServletResponse response) throws Exception {
        Session session = SessionValidator.verifySession(request);

        if (session == null) {
            return mapping.findForward(SessionValidator.startLiaison(request));
        }

        ImageLogoForm actionForm = (ImageLogoForm) _actionForm;

        // 試行
        String season = seasonTrailer();
        String location = actionForm.getLocation();
        String filename = null;
        // For location "hibiki" on December 20 this looks up "hibiki-xmas" and gets
        // "logo_hibiki01_12". On December 26 the suffix is empty, so this lookup is the same as
        // the plain one below.
        filename = IMAGE_MAP.get(location + season);
        if (filename != null) {
            return sendImage(mapping, request, response, ImageUtil.imageURL(filename, request
                    .getHeader("User-Agent")));
        }

        // 季節用の画像が無ければ指定場所の画像を取得（未登録ならNULL_IMAGE）
        filename = IMAGE_MAP.get(location);
        // A null name makes sendImage serve NULL_IMAGE.
        return sendImage(mapping, request, response, (filename != null) ? ImageUtil.imageURL(
                filename, request.getHeader("User-Agent")) : null);
    }

    /**
     * 現在日時に適したイベント等をファイル名に追加するメソッドです。
     * 
     * @return ファイル名に追記する文字列
     */
    private String seasonTrailer() {
        // The date is taken in the time zone from SessionValidator.getRequestTimeZone, not the
        // server default. Calendar.MONTH is zero-based, hence the +1.
        Calendar cal = new GregorianCalendar(SessionValidator.getRequestTimeZone());
        int month = cal.get(Calendar.MONTH) + 1;
        int day = cal.get(Calendar.DAY_OF_MONTH);
        String season = null;
        switch (month) {
            case 12: {
                // Both ends are inclusive: December 19 through 25 give "-xmas", and every other
                // date gives "".
                if (19 <= day && day <= 25) { // 12/19 - 12/25
                    season = "xmas";
                }
                break;
            }
        }
        return (season != null) ? "-" + season : "";
    }

    /**
     * ロゴ画像のローカルファイルとしての絶対パスを取得する。
     * 
     * @param filename 画像ファイルのパス
     * @return ローカルファイルとしての絶対パス
     */
    private String getRealPath(String filename) {
        if (filename != null) {
            // A name starting with "/" is used unchanged as a local path. Any other name is
            // resolved under the web application root; null resolves to NULL_IMAGE, which takes
            // the relative branch and so ends there.
            if (filename.startsWith("/")) {
                return filename;
            }
            else {
                return servlet.getServletContext().getRealPath("/" + filename);
            }
        }
        return getNullImagePath();
    }

    /**
     * NULL_IMAGE:{@link #NULL_IMAGE}のローカルファイルとしての絶対パスを取得する。
     * 
     * @return NULL_IMAGEのローカルファイルとしての絶対パス
     */
    private String getNullImagePath() {
        return getRealPath(NULL_IMAGE);
    }

    /**
     * 添付ファイル配信を行う。
     * 
     * @param mapping struts actionmapping
     * @param request httpRequest
     * @param response httpResponse
     * @param filename ダウンロードするファイル
     * @return フォワード先
     */
    private ActionForward sendImage(ActionMapping mapping, HttpServletRequest request,
            HttpServletResponse response, String filename) {
        // If the resolved path does not exist, NULL_IMAGE is served, but the requested name, which
        // may be null, is still recorded as the original filename.
        File f = new File(getRealPath(filename));
        if (!f.exists()) {
            f = new File(getNullImagePath());
        }

        TargetFile targetFile = new TargetFile();
        targetFile.setRepositoryFileId(f.getAbsolutePath());
        targetFile.setOriginalFilename(filename);
        request.setAttribute("targetFile", targetFile);
        request.setAttribute("isOctetStream", Boolean.FALSE);
        return mapping.findForward("download");
    }
}
