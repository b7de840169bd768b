package jp.co.fenritia.insuite.common.csv;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.Reader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.apache.commons.lang.StringUtils;

/**
 * A simple CSV Reader.
 * 
 * Configure the separator using {@link #setSeparator(String)}.
 */
public class CSVReader {
	
    LineNumberReader in;
    
    private String lastLine;
    
    private static final String ORIGINAL_SEPARATOR = ",";
    
    /**
     * @param in Input
     */
    public CSVReader(Reader in) {
    	this.in = in instanceof LineNumberReader ?
    			(LineNumberReader)in : new LineNumberReader(in);
    }
    /**
     * @param in Input
     * @throws FileNotFoundException File not found
     */
    public CSVReader(File in) throws FileNotFoundException {
    	// FileReader decodes with the platform default charset; use the charset constructor for
    	// files in a known encoding.
    	this(new FileReader(in));
    }
    /**
     * @param in Input
     * @param charset Character set name
     * @throws FileNotFoundException File not found
     * @throws UnsupportedEncodingException Unsupported encoding
     */
    public CSVReader(File in, String charset) throws FileNotFoundException, UnsupportedEncodingException {
    	this(new InputStreamReader(new FileInputStream(in), charset));
    }
    /**
     * @param in Input
     */
    public CSVReader(String in) {
    	this(new StringReader(in));
    }
    
    private String separator = ORIGINAL_SEPARATOR;
    
    private static final String QUOTE = "\"";
    private static final String QUOTED_QUOTE = "\"\"";
    
    /**
     * 区切り文字を設定する。
     * 指定した文字列の各文字が区切り文字として扱われる。
     * @param sept 区切り文字
     * @return このインスタンス
     */
    public CSVReader setSeparator(String sept) {
    	// Each character of sept separates fields, so ",\t" splits on either a comma or a tab.
    	separator = sept;
    	return this;
    }
    
    
    /**
     * 通常のCSVのレコード（多くの場合、行だが複数行にまたがることもある）を読み込む.
     * @return 読み込んだレコード、ファイル終端の場合null
     * @throws IOException
     */
	public String[] readLine() throws IOException {
    	// This is reset first so that getOriginalLine returns null after end of input, including a
    	// record cut off by end of input.
    	lastLine = null;
    	String l = in.readLine();
    	if (l == null) {
    		this.close();
    		return null;
    	}
    	int quotes = StringUtils.countMatches(l, QUOTE);
    	if (quotes == 0) {
    		lastLine = l;
    		// splitPreserveAllTokens keeps empty fields: "a,,b" gives "a", "" and "b".
    		return StringUtils.splitPreserveAllTokens(l, separator);
    	}
    	// An odd quote count means a quoted field continues on the next line. Lines are appended
    	// until one with an odd count closes it, joined with "\n" whatever the original line
    	// ending. End of input inside the record returns null and drops the record.
    	if (quotes % 2 == 1) { //複数行に渡っている
    		StringBuilder sb = new StringBuilder(l);
    		quotes = 0;
    		while ((quotes % 2) != 1) { //偶数の時次行がまだ同じレコード
    			l = in.readLine();
    			if (l == null) { //ここで終端ならおしまい
    				this.close();
    				return null;
    			}
    			quotes = StringUtils.countMatches(l, QUOTE);
    			sb.append("\n");
    			sb.append(l);
    		}
    		//十分複数行のはず
    		l = sb.toString();
    	}
    	lastLine = l;
    	String[] temp = StringUtils.splitPreserveAllTokens(l, separator);
		// pos is only used as a flag showing that some token holds an unmatched quote.
		int pos = -1; // -1:pos not set !=-1: pos is last position of a token with an odd number of "
		for (int i=0; i<temp.length; i++) {
			//count " in incomplete token
			if (StringUtils.countMatches(temp[i], QUOTE) % 2 != 0) {
				// A token with an odd quote count is a piece of a quoted field that contained a
				// separator; the pieces are joined below.
				pos = i;
				continue;
			}
			//remove any " fields
			if (temp[i].startsWith(QUOTE) && temp[i].endsWith(QUOTE)) {
				// The outer quotes are stripped only if they remain after undoubling. A token of
				// two quote characters becomes empty; "a""b" becomes a""b, and then a"b after
				// fixQuotedQuotes.
				String x = StringUtils.replace(temp[i], QUOTED_QUOTE, QUOTE);
				if (x.startsWith(QUOTE) && x.endsWith(QUOTE)) {
					temp[i] = temp[i].substring(1, temp[i].length()-1);
				}
			}
		}
    	if (pos==-1) {
    		return fixQuotedQuotes(temp);
    	} else {
    		ArrayList<String> fields = new ArrayList<String>();
    		String[] raw = StringUtils.splitPreserveAllTokens(l, separator);
    		for (int i=0; i<temp.length; i++) {
    			if (StringUtils.countMatches(temp[i], QUOTE) % 2 != 0) {
    				int j;
    				for (j=i+1; j<temp.length; j++) {
    					// Pieces are rejoined with the separator character that split them, up to and
    					// including the next token with an odd quote count: "a,b",c gives the
    					// fields a,b and c.
    					temp[i] += (separatorBefore(l, raw, j) + temp[j]);
    					if (StringUtils.countMatches(temp[j], QUOTE) % 2 != 0) {
    						break;
    					}
    				}
    				// This assumes the joined field ends with its closing quote and drops its
    				// first and last character.
    				if (temp[i].startsWith(QUOTE)) {
    					temp[i] = temp[i].substring(1, temp[i].length() - 1);
    				}
    				fields.add(temp[i]);
    				// Skips the merged tokens. If no closing piece was found, j equals temp.length
    				// and the loop ends.
    				i=j;
    			} else {
    				fields.add(temp[i]);
    			}
    		}
    		return fixQuotedQuotes((String[]) (fields.toArray(new String[0])));
    	}
    }
    
    /**
     * 直前に読み込んだレコードの原文を返す
     * @return 原文、未読込またはファイル終端の場合null
     */
    public String getOriginalLine() {
    	return this.lastLine;
    }
    
    /**
     * You should explicitly call close to release resources.
     */
    public void close() {
		// May be called again after readLine has closed at end of input; close failures are
		// ignored.
		if (in != null) {
			try {
				in.close();
			} catch (Exception ignore) {
			}
		}
    }
    
    private static String separatorBefore(String line, String[] raw, int j) {
    	int offset = 0;
    	for (int k = 0; k < j; k++) {
    		offset += raw[k].length() + 1;
    	}
    	return String.valueOf(line.charAt(offset - 1));
    }
    
    private String[] fixQuotedQuotes(String[] data) {
    	for (int i = 0; i < data.length; i++) {
    		data[i] = StringUtils.replace(data[i], QUOTED_QUOTE, QUOTE);
    	}
    	return data;
    }
    
    /**
     * Utility method to parse a string containing a single CSV line.
     */
    public static String[] parseLine(String data) throws IOException {
    	CSVReader csv = new CSVReader(data);
    	// Only the first record is returned; any further records in data are ignored.
    	String[] result = csv.readLine();
    	csv.close();
    	return result;
    }
    
}
