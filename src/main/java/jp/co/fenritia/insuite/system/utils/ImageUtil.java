/*
 * Resolves image base names to URLs under images/svg or images/png. At class load, the static
 * block walks the web app's images/svg directory. It records each .svg file's path relative to
 * that directory as a key in imageExistenceMap, without the extension and with forward slashes.
 * imageURL returns the SVG URL when the UI setting is not png and that key exists. Otherwise it
 * returns names that already carry an image extension unchanged, or builds a PNG path.
 */
package jp.co.fenritia.insuite.system.utils;

import com.google.common.base.Joiner;
import com.google.common.collect.Maps;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import javax.imageio.ImageIO;

import jp.co.fenritia.insuite.common.conf.Configuration;
import jp.co.fenritia.insuite.system.Application;

public class ImageUtil {

	private static Map<String, Boolean> imageExistenceMap = Maps.newHashMap();
	private static Configuration conf = Application.getHibikiApplication().getSystemDefault();
	
	static {
		File svgDir = new File(Application.getInstance().getServletContext()
				.getRealPath("/"), "images/svg");
		if (imageExistenceMap.isEmpty() && svgDir.exists() && svgDir.isDirectory()) {
			setImageExsistence(svgDir, svgDir.getPath());
		}
	}

	/**
	 * Key derivation: for parentDir /app/images/svg and file /app/images/svg/menu/home.svg, the
	 * substring skips the parent and one separator and drops the trailing .svg, giving menu/home.
	 */
	private static void setImageExsistence(File file, String parentDir) {
		if (file.isFile()) {
			if (file.getName().endsWith(".svg")) {
				imageExistenceMap.put(
						file.getPath()
							.substring(parentDir.length() + 1, file.getPath().length() - 4)
							.replace('\\', '/'), true);
			}
		} else {
			File[] files = file.listFiles();
			for (File f : files) {
				setImageExsistence(f, parentDir);
			}
		}
	}

	public static BufferedImage getImage(String filename) throws IOException {
		return ImageIO.read(FileUtil.getSafeFile( filename ) );
	}
	
	public static BufferedImage getImage(InputStream inp) throws IOException {
		return ImageIO.read(inp);
	}

	/**
	 * ImageIO.read returns null when no reader handles the format, so that case becomes an
	 * IOException.
	 */
	public static Dimension getImageSize(String absoluteFilename) throws IOException {
		BufferedImage img = getImage(absoluteFilename);
		if (img == null) {
			throw new IOException("Unsupported image format: " + absoluteFilename);
		}
		return new Dimension(img.getWidth(), img.getHeight());
	}

	/**
	 * The user agent is ignored; the result matches the one-argument form.
	 */
	public static String imageURL(String baseName, String userAgent) {
		return imageURL(baseName);
	}

	public static String imageURL(String baseName) {
		// flagの計算をhibiki.side-menu.uiから。ここから先のイメージ置き換えをsvg版で出す場合
		if (isUseNewUI() && imageExistenceMap.get(baseName) != null) {
				return String.format("images/svg/%s.svg", baseName);
		}
			
		// The extension test ignores case, but the original baseName is returned. For example,
		// Logo.PNG stays Logo.PNG, while menu/home becomes images/png/menu/home.png.
		String tempBaseName = baseName == null ? null : baseName.toLowerCase();
		if (tempBaseName != null && (tempBaseName.endsWith(".gif") || tempBaseName.endsWith(".bmp")
				|| tempBaseName.endsWith(".png") || tempBaseName.endsWith(".jpeg") || tempBaseName.endsWith(".jpg")) ) {
			return baseName;
		} else {
			String base = "images";
			base += "/png";
			return base + "/" + baseName + ".png";
		}
	}
	
	/**
	 * svg版Uiを使うかどうか
	 * 
	 * @return svgを使う場合はtrue, それ以外はfalse
	 */
	public static boolean isUseNewUI() {
		// Any value other than exactly png, including the default vector, selects the SVG UI.
		String uiName = conf.defaultString("hibiki.side-menu.ui", "vector");
		if ("png".equals(uiName)) {
			return false;
		} else {
			return true;
		}
	}
	
	/**
	 * svgファイルリストを取得する
	 * 
	 * @return svgの相対パスカンマ区切り文字列
	 */
	public static String getSvgFileNames() {
		return Joiner.on(",").join(imageExistenceMap.keySet());
	}
}
