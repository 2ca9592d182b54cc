package app.util;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;

/**
 * HexDumpを行うクラス
 *
 */
public class HexDump
{
    /**
     * The header has 16 byte columns, each printed as a space and two hex digits.
     */
    private static final String HEADER_STRING = "        : +0 +1 +2 +3 +4 +5 +6 +7 +8 +9 +A +B +C +D +E +F : ";
    private static final String SEPARATOR     = "--------+-------------------------------------------------+----------------+";
    public static final String DEFAULT_CODE = "US-ASCII";

    /**
     * 指定したバイト配列に対して、Hex Dumpを行う
     * @param src バイト配列
     */
    public static void hexDump(byte[] src){
    	hexDump(System.out, src, 0, src.length, DEFAULT_CODE);
    }
    /**
     * 指定したバイト配列に対して、Hex Dumpを行う
     * @param src バイト配列
     * @param code キャラクタセット(キャラクタセットを指定しない場合は {@link HexDump#DEFAULT_CODE})
     */
    public static void hexDump(byte[] src, String code){
    	hexDump(System.out, src, 0, src.length, code);
    }
    /**
     * 指定したバイト配列に対して、Hex Dumpを行う
     * @param ps 出力先
     * @param src バイト配列
     * @param code キャラクタセット(キャラクタセットを指定しない場合は {@link HexDump#DEFAULT_CODE})
     */
	public static void hexDump(PrintStream ps, byte[] src, String code){
        hexDump(ps, src, 0, src.length, code);
    }
    
    /**
     * 指定したバイト配列に対して、Hex Dumpを行う
     * @param ps 出力先
     * @param src バイト配列
     * @param firstIndex　開始位置
     * @param length　出力内容の長さ
     * @param code キャラクタセット(キャラクタセットを指定しない場合は {@link HexDump#DEFAULT_CODE})
     */
    public static void hexDump(PrintStream ps, byte[] src, int firstIndex, int length, String code)
    {
        // lastIndex is exclusive, and maxLines rounds up: firstIndex 0 and length 20 give
        // lastIndex 20, so maxLines is 2, rows 00 and 10.
        int lastIndex = firstIndex + length;
        // Rows start on multiples of 16; cells before firstIndex are printed blank, e.g.
        // firstIndex 5 leaves columns 0 to 4 of row 0 empty.
        int lineNum = firstIndex / 16;
        int columnIdx = 0;
        int maxLines = (lastIndex / 16) + (lastIndex%16==0?0:1);

        ps.println("");
        ps.println(HEADER_STRING + code);
        ps.println(SEPARATOR);

        for(; lineNum < maxLines; lineNum++){
        	ps.print(getLineNumberString(lineNum * 16));
        	ps.print("|");

        	char[] c = new char[16];

        	for ( columnIdx = 0; columnIdx < 16; columnIdx++) {
				final int idx = lineNum * 16 + columnIdx;
				ps.print(" ");
				if ( firstIndex <= idx && idx < lastIndex) {
					ps.print(hexString(src[idx]));

					try {
						// '.' is set first so that it stays when code names an unsupported
						// charset, since that exception is ignored.
						c[columnIdx] = '.';
						
						// Each byte is decoded on its own, so a multi-byte character shows byte by
						// byte; control and other-symbol characters show as '.'.
						final char c1 = new String( src, idx, 1, code).charAt( 0);
						switch( Character.getType( c1)){
						case Character.CONTROL:	//15
						case Character.OTHER_SYMBOL: // 28
							break;
						default:
							c[columnIdx] = (c1);
							break;
						}
					} catch (UnsupportedEncodingException e) {
					}

				} else {
					ps.print("  ");
					c[columnIdx] = ' ';
				}
			}
        	ps.print(" |");
        	ps.print( c);			
        	ps.println("|");
        }

        ps.println(SEPARATOR);
    }

    /**
     * 指定したバイト配列に対して、Hex Dumpを行う
     * @param src バイト配列
     * @return String dump文字列
     */
    public static String hexDumpString(byte[] src){
    	return hexDumpString( src, 0, src.length, DEFAULT_CODE);
    }
    /**
     * 指定したバイト配列に対して、Hex Dumpを行う
     * @param src バイト配列
     * @param code キャラクタセット(キャラクタセットを指定しない場合は {@link HexDump#DEFAULT_CODE})
     * @return String dump文字列
     */
    public static String hexDumpString(byte[] src, String code){
    	return hexDumpString(src, 0, src.length, code);
    }
    /**
     * 指定したバイト配列に対して、Hex Dumpを行う
     * @param src バイト配列
     * @param firstIndex　開始位置
     * @param length　出力内容の長さ
     * @param code キャラクタセット(キャラクタセットを指定しない場合は {@link HexDump#DEFAULT_CODE})
     * @return String dump文字列
     */
    public static String hexDumpString(byte[] src, int firstIndex, int length, String code){
    	ByteArrayOutputStream baos = new ByteArrayOutputStream();
    	PrintStream ps = new PrintStream(baos);
    	hexDump(ps, src, firstIndex, length, code);
    	return baos.toString();
    }

    private static String getLineNumberString(int line)
    {
        return hexString(line, 8);
    }

    private static String hexString(byte in){
        return hexString(in, 2);
    }
    /**
     * Pads with zeros to maxColumn and keeps only the last maxColumn characters: byte -128 gives
     * "ffffff80", which becomes "80".
     */
    private static String hexString(int in, int maxColumn)
    {
        String str = Integer.toHexString(in);

        StringBuffer sb = new StringBuffer();
        for(int count = maxColumn - str.length(); count > 0; count--){
        	sb.append('0');
        }
        String retStr = sb.append(str).toString().toUpperCase();

        return retStr.substring(retStr.length() - maxColumn);
	}
}
