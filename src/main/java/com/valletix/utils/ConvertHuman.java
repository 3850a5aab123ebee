/*
 * Formats a byte count as a whole number in the largest unit up to TB that divides it exactly. The
 * result can be capped at a chosen unit level, given as 0 to 4 or as a letter. The _k, _M and _G
 * variants first convert their input to bytes.
 */
package com.valletix.utils;

public class ConvertHuman {
	// Converts input of bytes to human readable format
	static public String memory(double amount_bytes, int max_unit) {
		// Example: 2048 gives "2 kB", while 1536 is not a multiple of 1024 and stays "1536 B".
		// With max_unit 2, three GiB give "3072 MB".
		double amount = amount_bytes;
		String unit = "B";
		// Fractions below one and negative amounts all print as "0 B".
		if( amount < 1 )
			return "0 B";
		
        // The integer part 1024*1024*1024 fits in an int, and the final *1024.0 makes the TB
        // divisor a double.
        if( (amount % (1024*1024*1024*1024.0))==0 && max_unit>=4 ) {
        	amount = amount / 1024.0 / 1024.0 / 1024.0 / 1024.0;
        	unit = "TB";
        }else if( (amount % (1024*1024*1024.0))==0 && max_unit>=3 ) {
        	amount = amount / 1024.0 / 1024.0 / 1024.0;
        	unit = "GB";
        }else if( (amount % (1024*1024.0))==0 && max_unit>=2 ) {
        	amount = amount / 1024.0 / 1024.0;
        	unit = "MB";
        }else if( (amount % (1024.0))==0 && max_unit>=1 ) {
        	amount = amount / 1024.0;
        	unit = "kB";
        }
        
        // Converted amounts are exact multiples and therefore whole; the int cast drops any
        // fraction from a plain byte count.
        return ""+(int)amount+" "+unit;		
	}
	
	/**
	 * The letters are case-sensitive; any other string, such as "K", sets 999, which places no
	 * limit on the unit.
	 */
	static public String memory ( double amount_bytes, String max_unit ) {
		int max_unit_level = 999;
		if(max_unit.equals("T"))
			max_unit_level = 4;
		else if(max_unit.equals("G"))
			max_unit_level = 3;
		else if(max_unit.equals("M"))
			max_unit_level = 2;
		else if(max_unit.equals("k"))
			max_unit_level = 1;
		return memory(amount_bytes, max_unit_level);
	}
	
	static public String memory ( double amount_bytes ) {
		return memory(amount_bytes, 999);
	}
	
	/**
	 * The input is scaled to bytes first, so 1.5 gives 1536 bytes and prints "1536 B".
	 */
	static public String memory_k ( double amount_kbytes ) {
		return memory(amount_kbytes*1024);
	}

	static public String memory_k ( double amount_kbytes, String max_unit ) {
		return memory(amount_kbytes*1024, max_unit);
	}
	
	static public String memory_k ( double amount_kbytes, int max_unit ) {
		return memory(amount_kbytes*1024, max_unit);
	}	
	
	static public String memory_M( double amount_Mbytes ) {
		return memory(amount_Mbytes*1024*1024);
	}
	
	static public String memory_M( double amount_Mbytes,int max_unit ) {
		return memory(amount_Mbytes*1024*1024, max_unit);
	}
	
	static public String memory_M( double amount_Mbytes, String max_unit ) {
		return memory(amount_Mbytes*1024*1024, max_unit);
	}
	
	static public String memory_G( double amount_Gbytes ) {
		return memory(amount_Gbytes*1024*1024*1024);
	}
	
	static public String memory_G( double amount_Gbytes,int max_unit ) {
		return memory(amount_Gbytes*1024*1024*1024, max_unit);
	}
	
	static public String memory_G( double amount_Gbytes, String max_unit ) {
		return memory(amount_Gbytes*1024*1024*1024, max_unit);
	}
	
}
