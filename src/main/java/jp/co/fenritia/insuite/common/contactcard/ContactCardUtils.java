/*
 * Static helpers that normalise telephone numbers, mail addresses and zip codes, and derive search
 * and sort keys from telephone numbers. Each normalizer trims with StringUtil.wtrim, returns null
 * or empty results unchanged, converts the text with KanaConverter, maps both long-vowel marks to
 * '-', and then validates, throwing ContactCardException with a code from that class.
 * searchableTelephoneNumberL builds on searchableTelephoneNumber, so any change to the keypad
 * mapping also changes the numeric sort key.
 */
package jp.co.fenritia.insuite.common.contactcard;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

import jp.co.fenritia.insuite.system.utils.KanaConverter;
import jp.co.fenritia.insuite.system.utils.StringUtil;

public class ContactCardUtils {
	
	/**
	 * 電話番号の標準化
	 * 
	 */
	public static String normalizeTelephoneNumber(String number) throws ContactCardException {

		// 前後の空白削除
		String trimmedNumber = StringUtil.wtrim(number);
		// Input that trims to null or empty is returned as is and skips the format and length
		// checks.
		if (trimmedNumber == null || trimmedNumber.length() == 0)
			return trimmedNumber;

		// 全角英数記号をasciiへ
		String convertedStr = KanaConverter.convert( trimmedNumber, 1048597);
		
		// 全角半角の長音記号をハイフンに統一
		convertedStr = convertedStr.replace((char)12540, '-');		// ー
		convertedStr = convertedStr.replace((char)65392, '-');		// ｰ
		
		// 番号に使用できる文字のみを許可する(a-z, A-Z, 0-9, _ , +, -, (, ), *, & ,# のみを許可する)
		Pattern pattern1 = Pattern.compile("[\\w\\+\\-\\(\\)\\*#&]*");
		Matcher matcher1 = pattern1.matcher(convertedStr);
		// The whole string must match, so any character left after conversion outside the allowed
		// set, such as '.' or a space, rejects the number with ERR_INVALID_STRING_FORMAT.
		if (!matcher1.matches()) throw new ContactCardException(ContactCardException.ERR_INVALID_STRING_FORMAT);

		// Length is measured after conversion: 121 characters throws ERR_TOO_LONG_NUMBER and 120
		// passes.
		if (convertedStr.length() > 120)
			throw new ContactCardException(ContactCardException.ERR_TOO_LONG_NUMBER);
		
		return convertedStr;
	}
	
	/**
	 * 電話番号の検索用キーを作成
	 * <h4>&nbsp;&nbsp;・すべて半角の標準化、英字を数字に変換</h4>
	 * <h4>&nbsp;&nbsp;・*#&（スター、シャープ、&）以外の記号を削除</h4>
	 * <h4>&nbsp;&nbsp;・&は0に置換</h4>
	 * <h4>&nbsp;&nbsp;・英文字は電話のキーパッドに合わせて数値で置き換え(ＴＥＬ→８３５など)</h4>
	 * @param number 電話番号文字列
	 * @return 検索キー文字列
	 */
	public static String searchableTelephoneNumber(String number) {
		StringBuilder buf = new StringBuilder();
		String convertedStr = KanaConverter.convert( number, 1064981);
		
        // 英数字, _, *, #, & 以外の文字を除去する
        Pattern pattern = Pattern.compile("[^\\w\\*#&]");
        Matcher matcher = pattern.matcher(convertedStr);
        // After stripping, the switch below sees only word characters, '*', '#' and '&'. Any '_'
        // or lowercase letter that reaches it falls to the default case and is dropped.
        String normalizedStr = matcher.replaceAll("");

		// 英文字は数値に置換
        for (int i=0; i<normalizedStr.length(); i++) {
        	char c = normalizedStr.charAt(i);
        	if (c >= '0' && c <= '9') {
        		buf.append(c);
        	} else {
        		switch (c) {
        		case '*':
            		buf.append(c);
        			break;
        		case '#':
            		buf.append(c);
        			break;
        		// Letters follow the phone keypad, so "TEL" becomes "835".
        		case 'A':
        		case 'B':
        		case 'C':
        			buf.append('2');
        			break;
        		case 'D':
        		case 'E':
        		case 'F':
        			buf.append('3');
        			break;
        		case 'G':
        		case 'H':
        		case 'I':
        			buf.append('4');
        			break;
        		case 'J':
        		case 'K':
        		case 'L':
        			buf.append('5');
        			break;
        		case 'M':
        		case 'N':
        		case 'O':
        			buf.append('6');
        			break;
        		case 'P':
        		case 'Q':
        		case 'R':
        		case 'S':
        			buf.append('7');
        			break;
        		case 'T':
        		case 'U':
        		case 'V':
        			buf.append('8');
        			break;
        		case 'W':
        		case 'X':
        		case 'Y':
        		case 'Z':
        			buf.append('9');
        			break;
        		// '&' becomes the digit 0, so "12&3" yields "1203".
        		case '&':
        			buf.append("0");
        			break;
        		default:
        		}
        	}
        }

		return buf.toString();
	}
	/**
	 * 電話番号のソート用、数値キーを作成
	 * <h4>&nbsp;&nbsp;・searchableTelephoneNumberと同じ変換を行った後、数値部分のみを抜き出し、Long値に変換</h4>
	 * @param number 電話番号文字列
	 * @return ソート用数値キー
	 */
	public static Long searchableTelephoneNumberL(String number) {
		Long result;
		
        if (number != null) {
    		// Reusing the search key keeps the sort key digit-for-digit equal to it, minus '*' and
    		// '#'.
    		String strKey = searchableTelephoneNumber(number);
    		StringBuilder buf = new StringBuilder();

    		for (int i=0; i<strKey.length(); i++) {
            	char c = strKey.charAt(i);
            	if (c >= '0' && c <= '9') {
            		buf.append(c);
            	}
    		}

    		try {
    			// Leading zeros vanish, so the key "0312345678" gives 312345678. An empty digit
    			// string, or one beyond Long range, throws NumberFormatException, which is caught
    			// below.
    			result = Long.valueOf(buf.toString());
    			// Values of 19 digits that still fit in a long, e.g. 1000000000000000000, are
    			// mapped to 0 like the failures.
    			if (result > 999999999999999999L) {
    				result = 0L;
    			}
    			return result;
    		} catch (NumberFormatException e) {
    			// 数字が含まれない、または桁あふれの場合は0を返す
    		}
        }
    	// Null input, a key without digits and an overflowing key all end here with 0.
    	return 0L;
	}
	
	/**
	 * メールアドレスの標準化
	 * 
	 */
	public static String normalizeMailAddress(String mailAddress) throws ContactCardException {

		// 前後の空白削除
		String normalizedStr = StringUtil.wtrim(mailAddress);
        if (normalizedStr == null || normalizedStr.length() == 0) return normalizedStr;

        // 全角英数記号をasciiへ
        String convertedStr = KanaConverter.convert( normalizedStr, 16405);
        
        // 全角半角の長音記号をハイフンに統一
  		convertedStr = convertedStr.replace((char)12540, '-');		// ー
  		convertedStr = convertedStr.replace((char)65392, '-');		// ｰ
        
        // InternetAddress型に変換することで形式のチェックを行う
        try {
        	// A malformed address makes the constructor throw AddressException, which is mapped
        	// below to ERR_INVALID_MAILADDRESS_FORMAT. The '@' check and the 120-character limit
        	// are applied to the parsed form from toString, while the converted input is what gets
        	// returned.
        	InternetAddress address = new InternetAddress(convertedStr);
        	String addressStr = address.toString();
        	
        	// @の存在を確認
        	if( addressStr.indexOf('@') < 0 ) {
        		throw new ContactCardException(ContactCardException.ERR_INVALID_MAILADDRESS_FORMAT);
        	}
        	
        	// 120文字を上限とする
    		if (addressStr.length() > 120)
                throw new ContactCardException(ContactCardException.ERR_TOO_LONG_TEXT);
        	
        } catch (AddressException e) {
        	throw new ContactCardException(ContactCardException.ERR_INVALID_MAILADDRESS_FORMAT);
        }
       
		return convertedStr;
    }
	
	/**
	 * 郵便番号の標準化
	 * @throws ContactCardException
	 * 
	 */
	public static String normalizeZipCode(String zipCode) throws ContactCardException {
		// 前後の空白削除
		String normalizedStr = StringUtil.wtrim(zipCode);
        // Blank input is returned unchanged and skips the checks.
        if (normalizedStr == null || normalizedStr.length() == 0) return normalizedStr;

        // 全角英数記号をasciiへ
        String convertedStr = KanaConverter.convert( normalizedStr, 17);
        
        // 全角半角の長音記号をハイフンに統一
  		convertedStr = convertedStr.replace((char)12540, '-');		// ー
  		convertedStr = convertedStr.replace((char)65392, '-');		// ｰ
  		
        // 郵便番号形式のチェックを行う : 「正規表現で」数字とハイフンのみに限定
        Pattern pattern = Pattern.compile("[\\d\\-]*");
        Matcher matcher = pattern.matcher(convertedStr);
		// Unlike the other validators, this one uses the original untrimmed input as the exception
		// message.
		if (!matcher.matches()) throw new ContactCardException(zipCode, ContactCardException.ERR_INVALID_STRING_FORMAT);

		// Any mix of digits and hyphens up to 120 characters is accepted; there is no fixed
		// postal-code layout.
		if (convertedStr.length() > 120)
			throw new ContactCardException(ContactCardException.ERR_TOO_LONG_NUMBER);
		
		return convertedStr;
	}
}
