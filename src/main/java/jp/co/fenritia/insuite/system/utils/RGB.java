/*
 * Holds a color as three channel values, white by default, parses it from "#rrggbb" text and
 * formats it back the same way; equals and hashCode both use that formatted text, so two instances
 * are equal when they print alike.
 */
package jp.co.fenritia.insuite.system.utils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RGB {
	private static Log log = LogFactory.getLog(RGB.class);
	
	private int red = 255;
	private int green = 255;
	private int blue = 255;

	public void setRed(int red) {
		this.red = red;
	}

	public void setGreen(int green) {
		this.green = green;
	}

	public void setBlue(int blue) {
		this.blue = blue;
	}

	public RGB() {
	}

	public RGB(String rgbString) throws Exception {
		setRGBString(rgbString);
	}

	@Override
	public String toString() {
		StringBuilder buf = new StringBuilder();
		buf.append("#");
		buf.append(hexString(red));
		buf.append(hexString(green));
		buf.append(hexString(blue));
		return buf.toString();
	}

	/**
	 * Keeps the last two hex digits: 5 gives "005" then "05", while 256, which the setters accept,
	 * gives "100" then "00".
	 */
	private static String hexString(final int value) {
		String buf = "00" + Integer.toHexString(value);
		return buf.substring(buf.length()-2);
	}
	
	public void setRGBString(final String rgbString) throws Exception {
		// A null string leaves the color unchanged. Only characters 1 to 6 are read, so "#ff8000"
		// gives 255, 128, 0 and trailing text is ignored; a shorter string throws, which is logged
		// and rethrown.
		if(rgbString != null) {
			if(!rgbString.startsWith("#")) {
				throw new Exception();
			}
			try {
				int r = Integer.parseInt(rgbString.substring(1, 3), 16);
				int g = Integer.parseInt(rgbString.substring(3, 5), 16);
				int b = Integer.parseInt(rgbString.substring(5, 7), 16);
				// A field such as "-1" parses to a negative value; then none of the three channels
				// is changed.
				if(0 <= r && r <= 255 && 0 <= g && g <= 255 && 0 <= b && b <= 255) {			
					red = r;
					green = g;
					blue = b;
				}
			} catch(Exception e) {
				log.error(e.getMessage(), e);
				throw e;
			}
		}
	}

	@Override
	public boolean equals(final Object obj) {
		if(obj != null && obj instanceof RGB) {
			return this.toString().equals(((RGB) obj).toString());
		}
		return false;
	}

	@Override
	public int hashCode() {
		return this.toString().hashCode();
	}
}
