/*
 * Small text helpers: title-casing words and formatting milliseconds as a clock string.
 */
package globe.trotter.utils;

public class StringFunctions {
		
	/**
	 * Example: "  via roma" becomes "  Via Roma". Only the first letter after whitespace is
	 * changed, so "mILANO" becomes "MILANO" and the other letters keep their case.
	 */
	public static String titleize(String source){
		  boolean cap = true;
		  char[] out = source.toCharArray();
		  int len = source.length();
		  for (int i = 0; i < len; i++){
		    // The only thing that can make a title non-capitalized is
		    // whitespace.
		    if (Character.isWhitespace(out[i])){
		      cap = true;
		    } else if (cap){
		      out[i] = Character.toUpperCase(out[i]);
		      cap = false;
		    }
		  }
		  return new String(out);
		}
	public static String formatTime(long millis) {
		long seconds = (millis / 1000) % 60;
		long minutes = (millis / (60 * 1000)) % 60;
		// Hours wrap at 24: 90061000 ms is 25 h 1 min 1 s, which formats as "01:01:01".
		int hours = (int) ((millis / (60 * 60 * 1000)) % 24);

		String ore = hours + "";
		String minuti = minutes + "";
		String secondi = seconds + "";
		if (hours <= 9)
			ore = "0" + hours;
		if (minutes <= 9)
			minuti = "0" + minutes;
		if (seconds <= 9)
			secondi = "0" + seconds;

		return ore + ":" + minuti + ":" + secondi;
	}

}
