/*
 * Resizes an image to a target size and writes it as PNG, either to a file or to an in-memory
 * stream. Each public resize tries the ImageIO readers for the given format until one decodes the
 * data, works out the target size from the requested width, height and aspect flag, and passes the
 * image to resizeBufferedImage. That method converts colors, pre-enlarges when shrinking by less
 * than half, blurs when shrinking, and finishes with an affine scale using the shared rendering
 * hints.
 */
package jp.co.fenritia.insuite.system.utils;

import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
import java.awt.image.ColorConvertOp;
import java.awt.image.ColorModel;
import java.awt.image.ConvolveOp;
import java.awt.image.IndexColorModel;
import java.awt.image.Kernel;
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.ImageOutputStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 画像をリサイズしてファイルまたはPNGのストリームとして出力する。
 */
public class ResizeImage {
	private static Log log = LogFactory.getLog(ResizeImage.class);
	
	/** Image formats that is used seeking Reader */
	private static final Map<String, String> EXT_MAP = new HashMap<String, String>();
	static {
		// Keys are lower-case extensions and values are ImageIO format names; "jpg" and "jpeg"
		// both map to "jpeg".
		EXT_MAP.put("jpeg", "jpeg");
		EXT_MAP.put("jpg", "jpeg");
		EXT_MAP.put("gif", "gif");
		EXT_MAP.put("png", "png");
		EXT_MAP.put("bmp", "bmp");
	}

	private static final HashMap<RenderingHints.Key, Object> _hintsMap;
	private static RenderingHints AFFINE_TRANSFORM_HINTS = null;
	/**
	 * Applied only when a PNG writer reports that it supports explicit compression.
	 */
	private static final float COMPRESS_QUOLITY = 0.75f;

	static {
		_hintsMap = new HashMap<RenderingHints.Key, Object>();
		_hintsMap.put(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
		_hintsMap.put(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
		_hintsMap.put(RenderingHints.KEY_ALPHA_INTERPOLATION, RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY);
		_hintsMap.put(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY);
		//ColorRendering
		_hintsMap.put(RenderingHints.KEY_COLOR_RENDERING, RenderingHints.VALUE_COLOR_RENDER_QUALITY);
		// A HashMap keeps the last value per key, so KEY_ANTIALIASING ends up as
		// VALUE_ANTIALIAS_ON.
		_hintsMap.put(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		_hintsMap.put(RenderingHints.KEY_DITHERING, RenderingHints.VALUE_DITHER_DISABLE);
		AFFINE_TRANSFORM_HINTS = new RenderingHints(_hintsMap);
	}

	/**
	 * get the image type of the given file ext.
	 * @param extension file ext
	 * @return image type
	 */
	public static String getType(final String extension) {
		// Lookup is case-insensitive; null or an extension missing from EXT_MAP gives null.
		String ext = null;
		if (extension != null) {
			ext = EXT_MAP.get(extension.toLowerCase());
		}
		return ext;
	}

	/**
	 * resize original image file to the given size.
	 *
	 * @param orgFilename the name of original file
	 * @param orgImageData image data of original file
	 * @param orgType image type of original file
	 * @param thumbnailFilename the name of resized image file
	 * @param width width (negative value means that this value is not set)
	 * @param height height (negative value means that this value is not set)
	 * @param preserveAspectRatio if <code>true</code>, preserve aspect ratio of original image
	 * @throws IOException
	 */
	public static void resize(final String orgFilename, final InputStream orgImageData, final String orgType,
			final String thumbnailFilename, final int width, final int height,
			final boolean preserveAspectRatio) throws IOException {

		// The type selects the readers, so it is required.
		if (orgType == null) {
			throw new IllegalArgumentException("orgType must be non-null value.");
		}

		long beginTime = 0L;
		if (log.isTraceEnabled()) {
			beginTime = System.currentTimeMillis();
		}
		try {
			File thumbnailFile = new File(thumbnailFilename);
			InputStream bufferedData = new BufferedInputStream(orgImageData);
			// Marking with the largest limit lets each reader attempt reset to the start of the
			// data, at the cost of BufferedInputStream keeping all bytes read so far.
			bufferedData.mark(Integer.MAX_VALUE);
			Iterator<ImageReader> itReader = ImageIO.getImageReadersByFormatName(orgType);
			// Readers are tried in order and a failure is logged at info level before the next one
			// runs; only the last reader's failure reaches the caller, with non-IO exceptions
			// wrapped in an IOException. With no reader for the type, the loop does nothing and no
			// file is written.
			while (itReader.hasNext()) {
				ImageReader reader = itReader.next();
				try {
					bufferedData.reset();
					BufferedImage img = readBufferedImage(bufferedData, reader);
					resize(img, orgFilename, thumbnailFile, width, height, preserveAspectRatio);
					break;
				} catch (IOException e) {
					if (!itReader.hasNext()) throw e;
					log.info("Failed to make a thumbnail for " + orgFilename, e);
				} catch (Exception e) {
					if (!itReader.hasNext()) {
						throw (IOException)new IOException("Failed to make a thumbnail for " + orgFilename).initCause(e);
					}
					log.info("Failed to make a thumbnail for " + orgFilename, e);
				}
			}
		} finally {
			if (log.isTraceEnabled()) {
				log.trace("makeThumbnail() took "
						+ String.valueOf(System.currentTimeMillis() - beginTime) + "[ms]");
			}
		}
	}

	/**
	 * resize original image file to the given size.
	 *
	 * @param orgFilename the name of original file
	 * @param orgType image type of original file
	 * @param thumbnailFilename the name of resized image file
	 * @param width width (negative value means that this value is not set)
	 * @param height height (negative value means that this value is not set)
	 * @param preserveAspectRatio if <code>true</code>, preserve aspect ratio of original image
	 * @throws IOException
	 */
	public static void resize(final String orgFilename, final String orgType,
			final String thumbnailFilename, final int width, final int height,
			final boolean preserveAspectRatio) throws IOException {

		InputStream imageData = null;
		try {
			File orgFile = FileUtil.getSafeFile(orgFilename);
			// A missing file, or a null from getSafeFile, ends the call without an error or an
			// output file.
			if (orgFile != null && orgFile.exists()) {
				imageData = new FileInputStream(orgFilename);
				resize(orgFilename, imageData, orgType, thumbnailFilename, width, height, preserveAspectRatio);
			}
		} finally {
			// The input stream is closed here, after all reader attempts.
			if (imageData != null) imageData.close();
		}
	}

	private static void resize(final BufferedImage img, final String orgFilename, final File thumbnailFile,
			int width, int height,
			final boolean preserveAspectRatio) throws IOException {

		int orgHeight = img.getHeight();
		int orgWidth = img.getWidth();

		// A width or height of zero or less keeps the original value.
		int toHeight = height > 0 ? height : orgHeight;
		int toWidth  = width > 0 ? width : orgWidth;
		float widthRatio = 0.0f;
		float heightRatio = 0.0f;

		// Example: a 400 by 300 image with width 200 and height 200 gives ratios 0.5 and 0.667;
		// the smaller wins, giving 200 by 150. With width unset and height 150, the height ratio
		// 0.5 is reused for width, also giving 200 by 150. With neither set, every ratio stays 0
		// and the result is floored to 1 by 1.
		if (preserveAspectRatio) {
			if (height > 0) {
				heightRatio = (float) height / (float) orgHeight;
			}
			if (width > 0) {
				widthRatio = (float) width / (float) orgWidth;
			} else {
				widthRatio = heightRatio;
				width = (int) (orgWidth * widthRatio);
			}
			if (heightRatio == 0.0f) {
				heightRatio = widthRatio;
				height = (int) (orgHeight * heightRatio);
			}
			float ratio = Math.min(heightRatio, widthRatio);

			toWidth = (int) (orgWidth * ratio);
			if (toWidth <= 0) {
				toWidth = 1;
			}
			toHeight = (int) (orgHeight * ratio);
			if (toHeight <= 0) {
				toHeight = 1;
			}
			// Clamping keeps float rounding from pushing a side past the requested box.
			if (toWidth > width && width > 0) {
				toWidth = width;
			}
			if (toHeight > height && height > 0) {
				toHeight = height;
			}
		}

		if (log.isTraceEnabled()) {
			log.trace("ResizeImage: orgFilename='" + orgFilename
					  + "', orgHeight=" + String.valueOf(orgHeight)
					  + ", orgWidth=" + String.valueOf(orgWidth)
					  + ", thumbnailFilename='" + thumbnailFile.getName()
					  + "', toHeight=" + String.valueOf(toHeight)
					  + ", toWidth=" + String.valueOf(toWidth));
		}

		// The resized image is then written as PNG; write failures are only logged.
		BufferedImage thumbnailImage = resizeBufferedImage(img, toWidth, toHeight);

		writeBufferedImage(thumbnailImage, thumbnailFile);

	}

	private static BufferedImage resizeBufferedImage(BufferedImage img, final int toWidth, final int toHeight) {
		int orgWidth = img.getWidth();
		int orgHeight = img.getHeight();

		// An unchanged size returns the input as is, with no color conversion or blur.
		if (toWidth == orgWidth && toHeight == orgHeight) {
			return img;
		}

		int type = img.getType();
		// A BufferedImage cannot be constructed with TYPE_CUSTOM, so ARGB is used instead.
		if (type == BufferedImage.TYPE_CUSTOM) {
			type = BufferedImage.TYPE_INT_ARGB;
		}

		ColorModel cm = img.getColorModel();
		BufferedImage blurImage = null;
		BufferedImage colorImage=null;

		// Palette images get a premultiplied ARGB copy; other images keep their own type.
		if(cm instanceof IndexColorModel) {
			colorImage = new BufferedImage(orgWidth, orgHeight, BufferedImage.TYPE_INT_ARGB_PRE);
		} else {
			colorImage = new BufferedImage(orgWidth, orgHeight, type);
		}

		ColorConvertOp colorConvertOp = new ColorConvertOp(cm.getColorSpace(), colorImage.getColorModel().getColorSpace(), null);
		img = colorConvertOp.filter(img, colorImage);
		// The type is read again from the converted image so every intermediate image below uses
		// the same pixel layout.
		type = img.getType();

		float heightRatio = (float) toHeight / (float) orgHeight;
		float widthRatio = (float) toWidth / (float) orgWidth;

		//拡大縮小
		//縮小率が2倍未満の場合にのみ、一時拡大処理にいれる
		if(heightRatio < 1.0f && widthRatio < 1.0f) {
			// The larger ratio is the milder reduction. Example: 1000 by 800 to 800 by 640 gives
			// 0.8, above 0.5, so the image is first enlarged by 1.25 to 1250 by 1000 and the
			// ratios are recomputed to 0.64 before blurring and scaling.
			float ratio = Math.max(heightRatio, widthRatio);

			if(ratio > 0.5f) {
				ratio = 1.0f / ratio;
				int extWidth = (int)(orgWidth * ratio);
				int extHeight = (int)(orgHeight * ratio);
				BufferedImage extImage = new BufferedImage(extWidth, extHeight, type);
				AffineTransformOp extOp =  new AffineTransformOp(AffineTransform.getScaleInstance(ratio,ratio), AFFINE_TRANSFORM_HINTS);
				img = extOp.filter(img, extImage);
				orgWidth = extWidth;
				orgHeight = extHeight;
				//縮小率を再計算する。
				heightRatio = (float) toHeight / (float) orgHeight;
				widthRatio = (float) toWidth / (float) orgWidth;
			}
		}

		//カーネル変換を行う場合
		// 3 x 3 kernel
		// 0.11 0.11 0.11
		// 0.11 0.12 0.11
		// 0.11 0.11 0.11
		if(heightRatio < 1.0f && widthRatio < 1.0f) {
			// The blur runs only when both sides shrink; the weights sum to 1.0 so brightness is
			// kept, and edge condition 1 is ConvolveOp.EDGE_NO_OP, which copies border pixels
			// unchanged.
			blurImage = new BufferedImage(orgWidth, orgHeight, type);
			float[] kernelData = {
				0.11f, 0.11f, 0.11f,
				0.11f, 0.12f, 0.11f,
				0.11f, 0.11f, 0.11f
			};
			Kernel kernel = new Kernel(3, 3, kernelData);
			ConvolveOp coOp = new ConvolveOp(kernel, 1, null);
			coOp.filter(img, blurImage);
		} else {
			blurImage = img;
		}

		// アフィン変換
		AffineTransformOp atOp = new AffineTransformOp(
				AffineTransform.getScaleInstance(widthRatio, heightRatio), AFFINE_TRANSFORM_HINTS);

		// The destination has exactly the target size, and the scale maps the possibly enlarged
		// source onto it.
		BufferedImage thumbnailImage = new BufferedImage(toWidth, toHeight, type);
		atOp.filter(blurImage, thumbnailImage);

		return thumbnailImage;
	}
	
	private static BufferedImage readBufferedImage(InputStream file, ImageReader reader) throws IOException {
		ImageInputStream stream = null;
		try {
			stream = ImageIO.createImageInputStream(file);
			reader.setInput(stream);
			// Only the first image of the stream is read, so a multi-frame file yields its first
			// frame.
			BufferedImage img = reader.read(0);
			return img;
		} finally {
			if (stream != null) stream.close();
		}
	}
	
	private static void writeBufferedImage(BufferedImage thumbnailImage, File thumbnailFile) {
		Iterator<ImageWriter> writers = ImageIO.getImageWritersBySuffix("png");
		// The first PNG writer that finishes without IOException ends the loop; if every writer
		// fails, the error is only logged and the caller gets no exception.
		while (writers.hasNext()) {
			ImageWriter writer = writers.next();
			try {
				ImageWriteParam param = writer.getDefaultWriteParam();
				//圧縮率の設定
				if (param.canWriteCompressed()) {
					param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
					param.setCompressionQuality(COMPRESS_QUOLITY);
				}
				ImageOutputStream imageOutputStream = ImageIO.createImageOutputStream(thumbnailFile);
				try {
					writer.setOutput(imageOutputStream);
					writer.write(null, new IIOImage(thumbnailImage,null,null), param);
				} finally {
					// The output stream is flushed and closed even when writing throws.
					imageOutputStream.flush();
					imageOutputStream.close();
				}
				break;
			} catch (IOException e) {
				log.info("failed to write the thumbnail " + thumbnailFile, e);
			}
		}
	}
	
	/**
	 * Same reader loop as the file variant, but the result is PNG bytes in a ByteArrayInputStream;
	 * it is null when no reader exists for the type.
	 */
	public static InputStream resize(final InputStream orgImageStream, final String orgType,
			final int width, final int height, final boolean preserveAspectRatio) throws IOException {
		if (orgType == null) {
			throw new IllegalArgumentException("orgType must be non-null value.");
		}
		long beginTime = 0L;
		if (log.isTraceEnabled()) {
			beginTime = System.currentTimeMillis();
		}
		InputStream ins = null;
		try {
			InputStream bufferedData = new BufferedInputStream(orgImageStream);
			bufferedData.mark(Integer.MAX_VALUE);
			Iterator<ImageReader> itReader = ImageIO.getImageReadersByFormatName(orgType);
			while (itReader.hasNext()) {
				ImageReader reader = itReader.next();
				try {
					bufferedData.reset();
					BufferedImage img = readBufferedImage(bufferedData, reader);
					ins = resizeImage(img, orgType, width, height, preserveAspectRatio);
					break;
				} catch (IOException e) {
					if (!itReader.hasNext()) throw e;
					log.info("Failed to make a thumbnail", e);
				} catch (Exception e) {
					if (!itReader.hasNext()) {
						throw (IOException)new IOException("Failed to make a thumbnail").initCause(e);
					}
					log.info("Failed to make a thumbnail", e);
				}
			}
		} finally {
			if (log.isTraceEnabled()) {
				log.trace("makeThumbnail() took "
						+ String.valueOf(System.currentTimeMillis() - beginTime) + "[ms]");
			}
		}
		return ins;
	}
	
	/**
	 * Repeats the sizing rules of the file-based resize.
	 */
	private static InputStream resizeImage(final BufferedImage img, final String orgType, int width, 
			int height, final boolean preserveAspectRatio) throws IOException {
		int orgHeight = img.getHeight();
		int orgWidth = img.getWidth();

		int toHeight = height > 0 ? height : orgHeight;
		int toWidth  = width > 0 ? width : orgWidth;
		float widthRatio = 0.0f;
		float heightRatio = 0.0f;
		
		if (preserveAspectRatio) {
			if (height > 0) {
				heightRatio = (float) height / (float) orgHeight;
			}
			if (width > 0) {
				widthRatio = (float) width / (float) orgWidth;
			} else {
				widthRatio = heightRatio;
				width = (int) (orgWidth * widthRatio);
			}
			if (heightRatio == 0.0f) {
				heightRatio = widthRatio;
				height = (int) (orgHeight * heightRatio);
			}
			float ratio = Math.min(heightRatio, widthRatio);

			toWidth = (int) (orgWidth * ratio);
			if (toWidth <= 0) {
				toWidth = 1;
			}
			toHeight = (int) (orgHeight * ratio);
			if (toHeight <= 0) {
				toHeight = 1;
			}
			if (toWidth > width && width > 0) {
				toWidth = width;
			}
			if (toHeight > height && height > 0) {
				toHeight = height;
			}
		}
		BufferedImage thumbnailImage = resizeBufferedImage(img, toWidth, toHeight);
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		// ImageIO.write uses default writer settings, so COMPRESS_QUOLITY does not apply to this
		// path.
		ImageIO.write(thumbnailImage, "png", os);
		InputStream is = new ByteArrayInputStream(os.toByteArray());
		return is;
	}
}
