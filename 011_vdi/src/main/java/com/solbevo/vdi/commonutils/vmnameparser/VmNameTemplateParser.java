/*
 * Parses VM name templates made of literal text and brace placeholders such as {n} or {n:fixed=4}
 * into ExpansionObject pieces, then checks the expanded name length against per-OS limits. parse
 * runs a character-by-character state machine in scan that routes '{', '}', ',', ':' and '=' to
 * helper methods. Those helpers share the current piece, argument map, text buffer and flags
 * through instance fields. validate parses first, rejects templates whose text is all digits, then
 * sums the expanded length from the stored pieces. The parse state and result list live in
 * instance fields rebuilt by each parse, so calls on one instance should not overlap.
 */
package com.solbevo.vdi.commonutils.vmnameparser;

import com.solbevo.vdi.commonutils.vmnameparser.ExpansionObject.ExpansionType;
import com.solbevo.vdi.logger.Logger;

import java.io.UnsupportedEncodingException;
import java.text.CharacterIterator;
import java.text.StringCharacterIterator;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VmNameTemplateParser {
	
	private static final String windowsName = "windows";
	/**
	 * Limits on the expanded length: 15 when the OS is Windows or not given, 60 for any other
	 * named OS; above 60 fails for every OS.
	 */
	private static final int maxWindowsNameLength = 15;
	private static final int maxNonWindowsNameLength = 60;
	private static final Logger log = Logger.getLogger(VmNameTemplateParser.class);
	
	/**
	 * ParseState
	 */
	static enum ParseState {
		/**
		 * SIMPLE is outside braces and IN_CURLY_BRACE is inside one; ERROR is set by a misplaced
		 * brace and makes scan throw after the current character.
		 */
		SIMPLE, 
		IN_CURLY_BRACE, 
		ERROR
	}
	
	/**
	 * Used only to name the OS class in error messages; DEFAULT means no OS name was given.
	 */
	static enum OsType {
		DEFAULT, 
		WINDOWS, 
		NON_WINDOWS
	}
	
	/**
	 * Keys allowed after '=' in a number placeholder, compared in lower case; the initializer
	 * below adds the single key "fixed".
	 */
	private Map<String,String> validArgumentKeys = new HashMap<String, String>();
	
	{
		validArgumentKeys.put("fixed","fixed");
	}
	
	private boolean isWindows(String osName){
		  return osName != null && osName.toLowerCase().contains(windowsName);
	}
	
	/**
	 * A null OS name is treated like Windows and gets the 15-character limit.
	 */
	private int maxLengthFor(String osName) {
		return (osName == null || isWindows(osName)) ? maxWindowsNameLength : maxNonWindowsNameLength;			
	}
	
	private OsType detectOsType(String osName) {
		if (osName == null) {
			return OsType.DEFAULT;
		}
		else if (isWindows(osName)) {
			return OsType.WINDOWS;
		}
		return OsType.NON_WINDOWS;
	}
	
	/**
	 * With no OS name the 15-character limit applies, and each bare {n} counts as two characters.
	 */
	public boolean isValidVmName(String input) throws VmNameTemplateException {
		return isValidVmName(input, null);
	}

	/**
	 * Passing -1 makes computeLength count two characters for each {n} that has no fixed width.
	 */
	public boolean isValidVmName(String input, String osName) throws VmNameTemplateException {
		return validate(input, osName, -1);
	}
	
	/**
	 * maximumMachines sets the width of a bare {n} to its digit count, e.g. 500 gives 3; zero or a
	 * negative value is rejected with 7003 before parsing.
	 */
	public boolean isValidVmName(String input, String osName, int maximumMachines) throws VmNameTemplateException{
		if (maximumMachines <= 0) {
			log.error("maximumMachines must be greater than 0.");
			throw new VmNameTemplateException(7003,"maximumMachines must be greater than 0.");
		}
		return validate(input, osName, maximumMachines);
	}
	
	/**
	 * Returns true or throws, since every failing branch throws. Example: "desktop-{n:fixed=4}"
	 * counts 8 + 4 = 12, which passes for any OS; "engineering-pool-{n}" with 500 machines counts
	 * 17 + 3 = 20, which fails for Windows or a null OS but passes for "Linux".
	 */
	private boolean validate(String input, String osName, int maximumMachines) throws VmNameTemplateException {
		boolean valid = true;
		if (input == null) {
			log.error("vmNameTemplate can't be null.");
			throw new VmNameTemplateException(7000,"vmNameTemplate can't be null.");
		}
		// parse fills the expansions field that allArgumentsDigits and computeLength read, so it
		// must run first.
		parse(input);
		// This is also true when the template has no text at all, so "{n}" alone, or an empty
		// template that gets a default {n}, is rejected here.
		boolean digitsAndSpacesOnly = allArgumentsDigits();
		
		if (digitsAndSpacesOnly) {
			log.error(input + " contains digits only.");
			throw new VmNameTemplateException(7008," contains digits only.");
		}
		
		int expandedLength = computeLength(maximumMachines);
		// Up to 15 fits every OS; 16 to 60 fits only a named non-Windows OS; anything longer
		// fails.
		if (expandedLength <= maxWindowsNameLength) {
			// It can be Windows or Non Windows
			// valid is true
		}
		else if (expandedLength <= maxNonWindowsNameLength) {
			if (osName == null || isWindows(osName)) {
				// For Windows the expanded name should not exceed more than 15 characters
				valid = false;
				String errorMessage = "After expanding the name it exceeded more than "+ maxWindowsNameLength + " characters for " + detectOsType(osName).name() + " operating system.";
				log.error(input + " " + errorMessage);
				throw new VmNameTemplateException(7006,errorMessage);
			}
		}
		else {
			valid = false;
			String errorMessage = "Naming pattern too big.";
			log.error(input + " " + errorMessage);
			throw new VmNameTemplateException(7006,errorMessage);
		}
	
		return valid;
	}
	
	/**
	 * Returns false once any text piece holds something other than ASCII digits. Number pieces are
	 * skipped, so "123{n}", or a template with no text, returns true. Unknown pieces raise 7004.
	 */
	private boolean allArgumentsDigits() throws VmNameTemplateException {
		boolean result = true;
		for (ExpansionObject expansion : expansions) {
			ExpansionType expansionType = expansion.getExpansionType();
			if (expansionType == ExpansionType.Number) {
				// For this type no need to do anything.
			}
			else if (expansionType == ExpansionType.String) {
				Map<String, String> arguments = expansion.getArguments();
				if (arguments != null && arguments.size() > 0) {
					for (String key : arguments.keySet()) {
						final String value = arguments.get(key);
						// The break only leaves this piece's argument loop, but nothing later sets
						// result back to true.
						if (!isDigits(value)) {
							result = false;
							break;
						}
					}		
				}
			}
			else {
				log.error("Unknown type found.");
				throw new VmNameTemplateException(7004,"Unknown type ");
			}
		}
		return result;
	}
	
	private boolean isDigits(String value) {
		// Needs at least one character, all 0-9; a sign, a space or an empty value fails.
		return value.matches("[0-9]+");
	}
	
	/**
	 * Text pieces add their UTF-8 byte length, so non-ASCII text reaches the limits sooner.
	 * {n:fixed=k} adds k. A bare {n} adds 2, or the digit count of a positive maximumMachines.
	 */
	private int computeLength(int maximumMachines) throws VmNameTemplateException {
		int count = 0;
		for (ExpansionObject expansion : expansions) {
			ExpansionType expansionType = expansion.getExpansionType();
			Map<String, String> arguments = expansion.getArguments();
			
			if (arguments != null && arguments.size() > 0) {
				for (String key : arguments.keySet()) {
					final String value = arguments.get(key);
					if (expansionType == ExpansionType.Number) {
						// Keys were lowercased when stored, so this matches what handleDelimiter
						// accepted.
						if (key.toLowerCase().equals("fixed")) {
							// Try to see the value it contains	
							try {
								// The 7007 exception thrown in this try is not a
								// NumberFormatException and passes the catch unchanged; values
								// such as "abc" or "" become 7005.
								int iValue = Integer.parseInt(value);
								if (iValue < 1) {
									log.error("Fixed length supplied in {n} must be > 0.");
									throw new VmNameTemplateException(7007,"Fixed length must be greater than 0.");
								}
								count += iValue;
							}
							catch (NumberFormatException nfe) {
								log.error("Number format exception {n:fixed=??}.");
								throw new VmNameTemplateException(7005,"Integer value is not supplied for fixed key.");
							}
						}
					}
					else if (expansionType == ExpansionType.String) {
						// String
						try {
							// Each text piece has one entry, so its length is added once.
							count += value.getBytes("UTF-8").length;
						} catch (UnsupportedEncodingException e) {
							log.debug("Unsupported encoding for: " + value);
							throw new VmNameTemplateException(7001,"Unsupported encoding for:" + value);
						}
					}
					else {
						log.error("Unknown type found.");
						throw new VmNameTemplateException(7004,"Unknown type ");
					}
				}
			}
			else {
				// A number piece with no arguments is either a bare {n} or the default piece that
				// scan appends.
				if (expansionType == ExpansionType.Number) {
					// Add 2 for the default length
					int defaultN = 2;
					
					if (maximumMachines > 0 ) {
						// Calculate the value of n based on maximumMachines
						defaultN = String.valueOf(maximumMachines).length();
						log.trace("Found one {n} and calculated length based on maximumMachines=" + maximumMachines + " as " + defaultN + ".");
					}
					else {
						log.trace("Found one {n} and increased the length by 2.");
					}
					
					count += defaultN;
				}				
			}
		}
		
		return count;
	}
	
	/**
	 * Result of the latest parse; null until this instance first parses.
	 */
	private List<ExpansionObject> expansions = null;
	
	/**
	 * Example: "web-{n:fixed=3}" yields a text piece "web-" and a number piece {fixed=3}. Each
	 * call builds a new list, so a list returned earlier is not changed by later parses.
	 */
	public List<ExpansionObject> parse(String str) throws VmNameTemplateException {
		return scan(str);
	}
	
	private ParseState state;
	
	private boolean afterColon = false;
	private String currentKey = null;
	private String currentValue = null;
	private StringBuffer textBuffer = null;
	
	/**
	 * Cleared once {n} is typed; if still set at the end, scan appends a bare number piece, so
	 * every successful parse has at least one number piece.
	 */
	private boolean needsDefaultNumber = true;
	private ExpansionObject currentExpansion = null;
	private Map<String,String> currentArguments = null;
	
	private List<ExpansionObject> scan(String str) throws VmNameTemplateException {

		// afterColon, currentKey, currentValue, currentExpansion and currentArguments are not
		// reset here; beginExpansion or finishParse sets them before use.
		textBuffer = new StringBuffer();
		// Set the state
		state = ParseState.SIMPLE;
		needsDefaultNumber = true;
		
		// List of expansion output, that is final result
		expansions = new ArrayList<ExpansionObject>();
		
		final StringCharacterIterator iterator = new StringCharacterIterator (str);
		
		/* 
		   Iterate through the main string and scan it for the basic elements,
		   like comma, equal, colon and curly brackets
		*/
		
	    for (char c = iterator.first(); c != CharacterIterator.DONE ; c = iterator.next()) {
	    	switch (c) {
	    	// Not allowed outside curly braces
	    	case '=':
	    	case ',':
	    	case ':':	    	
	    		// Positions are 1-based, e.g. the ':' in "a:b" is reported at position 2.
	    		if (state == ParseState.SIMPLE) {
	    			log.error(str + " Invalid character at position " + (iterator.getIndex() + 1));
	    			throw new VmNameTemplateException(7001, "Invalid character at position " + (iterator.getIndex() + 1));
	    		}
	    		else if(state == ParseState.IN_CURLY_BRACE) {
	    			// Handle the comma, colon and equal
	    			handleDelimiter(c);
	    		}
	    		break;
	    	// A '{' while already inside braces sets ERROR, which the check below turns into 7001.
	    	case '{':
	    		beginExpansion();
				break;
	    	// A '}' with no open brace also sets ERROR.
	    	case '}':
	    		endExpansion();
	    		break;
	    	default:
		    	// Spaces and other characters are kept as typed; inside braces they are trimmed
		    	// later when read as type, key or value.
		    	textBuffer.append(c);
	    	}
	    	
	    	if (state == ParseState.ERROR) {
	    		// throw exception and return
	    		log.error(str + " Invalid character at position " + (iterator.getIndex() + 1));
	    		throw new VmNameTemplateException(7001,"Invalid character at position " + (iterator.getIndex() + 1));
	    	}
	    }
	    
	    // Only an unclosed '{' can reach here in a state other than SIMPLE, since ERROR already
	    // threw inside the loop.
	    if (state != ParseState.SIMPLE) {
	    	log.error(str + "Invalid syntax found.");
 			throw new VmNameTemplateException(7002, "Invalid syntax, check the syntax and try again.");
	    }
	    
	    // Stores text after the last '}' as a final text piece; the buffer is empty when the
	    // template ends with '}'.
	    finishParse();
	    
	    if (needsDefaultNumber)
	    	addDefaultNumber();
	    
		return expansions;
	}
	
	/**
	 * The text since the last ':' or ',' becomes the type letter or the last value, and the piece
	 * must end up a number piece or 7004 is thrown.
	 */
	private void endExpansion() throws VmNameTemplateException {
		if (state == ParseState.IN_CURLY_BRACE) {
			// Just finished {....}
    		storeArgument();
    		
    		if (this.currentExpansion.getExpansionType() == ExpansionType.Unknown) {
    			throw new VmNameTemplateException(7004,"Unknown type " );
    		}
    		
	    	// currentExpansion was created when we saw {
    		currentExpansion.setArguments(currentArguments);
	    	expansions.add(currentExpansion);
	    	// Clearing the buffer keeps the placeholder's last value from being stored again as
	    	// text by the next finishParse.
	    	textBuffer = new StringBuffer();
	    	// Well we are out of the curly braces
	    	state = ParseState.SIMPLE;
		}
    	else {
    		// Something is wrong
    		state = ParseState.ERROR;
    	}
	}
	
	/**
	 * Only "n", in any case with spaces trimmed, is a known type; anything else leaves the piece
	 * Unknown, which '}' or '=' later rejects with 7004.
	 */
	private void applyExpansionType() {
		// Verify the expansion type
		String signature = textBuffer.toString().trim().toLowerCase();
		if (signature.equals("n")) {
			this.currentExpansion.setExpansionType(ExpansionType.Number);
			this.needsDefaultNumber = false;
		}
		else { // This is to make sure we dont set the expansion type incorrectly
			log.debug( "Unknown type = " + signature );
			currentExpansion.setExpansionType(ExpansionType.Unknown);
		}		
	}
	
	/**
	 * Before any ':' the buffer is the type letter, so "{n}" is typed here at '}'; after ':' it is
	 * the value for the key set by the last '='. In "{n:fixed=3}" the '}' stores fixed=3.
	 */
	private void storeArgument() throws VmNameTemplateException {
		if (!afterColon) {
			// Set the expansion type
			// Check if n is given
			applyExpansionType();
			return;
		}
		else {
			// Reached for a value with no key, e.g. "{n:3}" or "{n:}".
			if (currentKey == null) {
				// Error
				log.error("Key is null, key value pair is not given correctly.");
				throw new VmNameTemplateException(7002,"Syntax error. Arguments are not given correctly." );
			}
			currentValue = textBuffer.toString().trim();
			// A repeated key overwrites the earlier value, so "{n:fixed=3,fixed=4}" keeps 4.
			currentArguments.put(currentKey,currentValue);
		}
	}
	
	/**
	 * Text buffered before the '{' is flushed into its own text piece before the buffer is
	 * cleared.
	 */
	private void beginExpansion() {
		if (state == ParseState.SIMPLE) {
			afterColon = false;
			currentKey = null;
			currentValue = null;
			// Store any plain text collected before the {
			finishParse();			
			// change the state
			state = ParseState.IN_CURLY_BRACE;
			// reset the textBuffer
			textBuffer = new StringBuffer();
			// Create new ExpansionObject
			currentExpansion = new ExpansionObject();
			// Create new Arguments map
			currentArguments = new HashMap<String,String>();
		}
		else {
			// Should never be here
			// This is error
			state = ParseState.ERROR;
		}
	}
		
	/**
	 * Does not clear textBuffer; beginExpansion clears it afterwards, and at the end of scan it is
	 * no longer read.
	 */
	private void finishParse() {
		if (textBuffer.length() > 0) {
			currentExpansion = new ExpansionObject();
			// Set type to string					
			currentExpansion.setExpansionType(ExpansionType.String);
			currentArguments = new HashMap<String,String>();
			// Assign the text to key and value explicitly
			// Check: allArgumentsDigits and computeLength methods
			currentArguments.put(textBuffer.toString(), textBuffer.toString());
			currentExpansion.setArguments(currentArguments);
			expansions.add(currentExpansion);
		}
	}
	
	/**
	 * The piece keeps its empty argument map, so computeLength counts it as a bare {n}.
	 */
	private void addDefaultNumber() {
		currentExpansion = new ExpansionObject();
		currentExpansion.setExpansionType(ExpansionType.Number);
		expansions.add(currentExpansion);
	}
	
	/**
	 * Inside braces, ',' ends one key=value pair, ':' sets the type from the text before it and
	 * starts the arguments, and '=' checks the key.
	 */
	private void handleDelimiter(char delimiter) throws VmNameTemplateException {
		switch (delimiter) {
		case ',':
			storeArgument();
			textBuffer = new StringBuffer();
			currentKey = null;
			currentValue = null;
			break;
		case ':':
			applyExpansionType();
			afterColon = true;
			textBuffer = new StringBuffer();
			break;
		case '=':
			String keyStr = textBuffer.toString().trim().toLowerCase();
			textBuffer = new StringBuffer();
			// Before any ':' the piece is still Unknown, so "{n=3}" fails here with 7004; any key
			// other than "fixed" after "{n:" fails with 7003.
			if (currentExpansion.getExpansionType() == ExpansionType.Number) {
				// Handle n
				if (validArgumentKeys.containsKey(keyStr)) {
					currentKey = keyStr;
				}
				else {
					// Invalid key for Number type
					log.error("Invalid argument is given for Number type " + keyStr);
					throw new VmNameTemplateException(7003,"Invalid argument is given for Number type " + keyStr);
				}
			}
			else if (currentExpansion.getExpansionType() == ExpansionType.Unknown) {
				// Arguments are not allowed for Unknown type
				log.debug("Unknown type.");
				throw new VmNameTemplateException(7004,"Unknown type." );
			}
			break;			
		}		
	}
	
	/**
	 * Parses "{n}" and expands it with 123, printing "123"; with fixed=5 the number would print as
	 * "00123".
	 */
	public static void main(String[] args) {
		
		VmNameTemplateParser parser = new VmNameTemplateParser();
			
		try {
			List<ExpansionObject> results = parser.parse("{n}");
	    	
			StringBuilder ret = new StringBuilder();
			
			List<ExpansionObject> lvl1s = new ArrayList<ExpansionObject>();
			
			int vmCount = 123;
			
			for (ExpansionObject result : results) {
				ExpansionType expansionType = result.getExpansionType();
				if (expansionType == ExpansionType.Number) {
					Map<String,String> arguments = result.getArguments();
					if (arguments != null && arguments.size() > 0) {
						for (String key : arguments.keySet()) {
							final String value = arguments.get(key);
							if (key.toLowerCase().equals("fixed")) {
								// Try to see the value it contains								
								try {
									int iValue = Integer.parseInt(value);
									// %0kd pads with zeros to k digits but does not shorten a
									// longer number.
									ret.append(String.format("%0" + iValue + "d", vmCount));
								} catch (Exception e) {									
								}	
							}	
						}	
					}
					else {
						// Default
						ret.append(String.format("%d",vmCount));
					}
				}
				else if (expansionType == ExpansionType.String) {
					String argValue = null;
					Map<String,String> arguments = result.getArguments();
					// A text piece has one entry, so this picks up its text.
					for (String argKey : arguments.keySet()){
						argValue=arguments.get(argKey);					    				    									
        			}
					ret.append(argValue);
				}
				else {
					System.out.println("<Unknown Type>");
				}
			}
			
			System.out.println(ret.toString());
		}
		catch (VmNameTemplateException vmnte) {
			String errorMsg = vmnte.getMessage();
			System.out.println(errorMsg);
		}
		
	}
	
}
