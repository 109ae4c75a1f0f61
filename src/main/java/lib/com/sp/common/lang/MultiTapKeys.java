/*
 * Publishes the key-to-character table for multi-tap text entry as an interface constant, computed
 * by the nested Tables class when the interface is initialized. LocaleResources implements the
 * interface and hands multiTapTable out from getKeyTable(0).
 */
package lib.com.sp.common.lang;

public interface MultiTapKeys {
    // Static class initializers.
    public static String multiTapTable[] = Tables.initMultiTapTable();
    public static boolean initialized = Tables.init();    

    /** Holds the initializers: an interface on the phone has no methods of its own. */
    static final class Tables {

    /**
     * Returns the English table: ten strings for keys 2 to 9, then the entries commented * and #.
     * Each lists lowercase letters, the digit, then uppercase, as in "abc2ABC".
     */
    static String[] initMultiTapTable() {
	String keysHe[] = { 
	    // Hebrew
	    "\u05d3\u05d4\u05d5abc2ABC",  // 2
	    "\u05d0\u05d1\u05d2def3DEF",  // 3
	    "\u05de\u05e0ghi4GHI", //4
	    "\u05d9\u05db\u05dcjkl5JKL", // 5
	    "\u05d6\u05d7\u05d8mno6MNO", // 6
	    "\u05e8\u05e9\u05eapqrs7PQRS", // 7
	    "\u05e6\u05e7tuv8TUV", // 8
	    "\u05e1\u05e2\u05e4wxyz9WXYZ", // 9
	    "0+-*/\\[]=", // *
	    "1.?!,@&:;-()", // #
	};

	String keys[] = { 
	    // English
	    "abc2ABC", // 2
	    "def3DEF", // 3
	    "ghi4GHI", // 4
	    "jkl5JKL", // 5, j k l then 5
	    "mno6MNO", // 6
	    "pqrs7PQRS", // 7
	    "tuv8TUV", // 8
	    "wxyz9WXYZ", // 9
	    "0+-*/\\[]=", // *
	    "1.?!,@&:;-()", // #
	    
    	};
        
        return keys;    
    } 
    
    /**
     * Returns true unconditionally; that value is what initialized holds.
     */
    public static boolean init() {
	String keysRu[] = { 
	    // Russian
	    "\u0430\u0431\u0432\u0433\u0410\u0411\u0412\u04132abcABC", // 2
	    "\u0434\u0435\u0436\u0437\u0414\u0415\u0416\u04173defDEF", // 3
	    "\u0438\u0439\u043a\u043b\u0418\u0419\u041a\u041b4ghiGHI", //4
	    "\u043c\u043d\u043e\u043f\u041c\u041d\u041e\u041f5jklJKL",       //5
	    "\u0440\u0441\u0442\u0443\u0420\u0421\u0422\u04236mnoMNO",     //6
	    "\u0444\u0445\u0446\u0447\u0424\u0425\u0426\u04277pqrsPQRS", //7
	    "\u0448\u0449\u044a\u044b\u0428\u0429\u042a\u042b8tuvTUV", // 8
	    "\u044c\u044d\u044e\u044f\u042c\u042d\u042e\u042f9wxyzWXYZ", // 9
	    "0+-*/\\[]=", // *	
	    "1.?!,@&:;-()",  // #
    	};
	
	
	String keys[] = {
		"abc2ABC", // 2
		"def3DEF", // 3
		"ghi4GHI", // 4,
		"jkl5JKL",
		"mno6MNO",
		"pqrs7PQRS",
		"tuv8TUV",
		"wxyz9WXYZ", // 9
		"0+-*/\\[]=", // 0
		"1.?!,@&:;-()", // #
	}; 
	
	String[] digits = { "2", "3", "4", "5", "6", "7", "8", "9", "0", "1", ".?!,@&:;-()+-*/\\[]= " };
	
	return true;
    }
    }
}
