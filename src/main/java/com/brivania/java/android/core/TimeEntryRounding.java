/*
 * Holds a rounding rule for time values (a positive interval plus nearest or round-up mode) and
 * applies it to non-negative integers. The rule is set through validating setters, or parsed from
 * a text form such as "15" or "15_U" that toString writes back. The static checks let callers test
 * an interval, mode or text form before building an instance. isCompatibleSupersetOf compares two
 * rules by mode and by whether one interval divides the other.
 */
package com.brivania.java.android.core;

import java.security.InvalidParameterException;

public final class TimeEntryRounding {
	
	/**
	 * UNKNOWN is rejected by setRoundingFunction and isValid, and leaves values unchanged in
	 * round.
	 */
	public static enum RoundingFunction {
		UNKNOWN,
		ROUND_TO_NEAREST,
		ROUND_UP_TO
	}

	private int _roundingInterval;
	private RoundingFunction _roundingFunction;
	
	public TimeEntryRounding(int roundingInterval,
							 RoundingFunction roundingFunction) {
		setRoundingInterval(roundingInterval);
		setRoundingFunction(roundingFunction);
	}
	
	public TimeEntryRounding(String roundingAttributes) {
		
		parse(roundingAttributes);
	}
	
	public void setRoundingInterval(int roundingInterval) {
		
		if (isValidRoundingInterval(roundingInterval) == false) {
			
			throw new InvalidParameterException(
					"Given parameter roundingInterval: '" +
					roundingInterval + "' is invalid");
		}
		
		_roundingInterval = roundingInterval;
	}
	
	public int getRoundingInterval() {
		
		return _roundingInterval;
	}
	
	public void setRoundingFunction(RoundingFunction roundingFunction) {
		
		if (isValidRoundingFunction(roundingFunction) == false) {
			
			throw new InvalidParameterException(
					"Given parameter roundingFunction: '" +
					roundingFunction + "' is invalid");
		}
		
		_roundingFunction = roundingFunction;
	}
	
	public RoundingFunction getRoundingFunction() {
		
		return _roundingFunction;
	}
	
	/**
	 * Splits on "_": the first part is the interval, and a second part of exactly "U" selects
	 * round-up. A missing or any other second part selects round-to-nearest, so "15" and "15_X"
	 * both parse as nearest. Null input, a non-numeric interval or an empty string fail inside the
	 * try and are rethrown as InvalidParameterException.
	 */
	public void parse(String roundingAttributes) {
		
		try {
			
			String[] roundingAttributesParts =
					roundingAttributes.split("_");
			
			int interval =
					Integer.parseInt(roundingAttributesParts[0]);
			
			String functionAsStr = "A";
			
			if (roundingAttributesParts.length > 1) {
				functionAsStr = roundingAttributesParts[1];
			}
			
			RoundingFunction parsedFunction = 
					RoundingFunction.UNKNOWN;
			
			if (functionAsStr.compareTo("U") == 0) {
				
				parsedFunction = 
						RoundingFunction.ROUND_UP_TO;
			}
			else {
				
				parsedFunction = 
						RoundingFunction.ROUND_TO_NEAREST;
			}
			
			_roundingInterval = interval;
			_roundingFunction = parsedFunction;
		}
		catch (Exception e) {
			
			throw new InvalidParameterException(
					"Given parameter: '" + 
					roundingAttributes + 
					"' contains invalid data" +
					"/ ");
		}
	};
	
	/**
	 * Accepts one or two "_"-separated parts with a positive integer first; a second part must be
	 * exactly "U". For example "30" and "30_U" pass, while "30_N" and "0" fail.
	 */
	public static boolean
	IsValidAttributesString(String roundingAttributes) {
		
		boolean isValid = false;
		
		String[] roundingAttributesParts =
				roundingAttributes.split("_");
		
		if (roundingAttributesParts.length > 0 &&
			roundingAttributesParts.length <= 2) {
			
			int interval = 0;
			
			try {
				
				interval =
						Integer.parseInt(roundingAttributesParts[0]);
			}
			catch (Exception e) {
				return isValid;
			}
			
			if (isValidRoundingInterval(interval) == true &&
				(roundingAttributesParts.length == 1 ||
				 isValidRoundingFunctionStr(roundingAttributesParts[1]) == true)) {
				
				isValid = true;
			}
		}
		
		return isValid;
	}
	
	public static boolean
	isValidRoundingInterval(int roundingInterval) {
	
		return roundingInterval > 0;
	}
		
	public static boolean
	isValidRoundingFunction(RoundingFunction roundingFunction) {
	
		return roundingFunction != RoundingFunction.UNKNOWN;
	}
	
	public static boolean
	isValidRoundingFunctionStr(String functionStr) {
	
		return functionStr.compareTo("U") == 0;
	}
	
	public boolean isValid() {
		
		return (isValidRoundingInterval(_roundingInterval) &&
				isValidRoundingFunction(_roundingFunction));
	}
	
	@Override
	public String toString() {
		
		String res = String.valueOf(_roundingInterval);
		
		// Nearest is written as the bare interval, so the output parses back to the same mode.
		if (_roundingFunction == RoundingFunction.ROUND_UP_TO) {
			res += "_U";
		}
		
		return res;
	}
	
	public int round(int value) {
		
		if (value < 0) {
			
			throw new InvalidParameterException(
					"Rounding on negative values is not supported" +
					": '" + value + "'");
		}
		
		// Example with interval 5 and value 8: the remainder is 3, the floor 5 and the ceiling 10.
		int divisionRemainder = value % _roundingInterval;
		int valueFloor = value - divisionRemainder;
		int valueCeil = valueFloor + _roundingInterval;
		
		int roundedValue = value;
		
		switch (_roundingFunction) {
		
		case ROUND_TO_NEAREST:

			// A remainder of exactly half goes up: interval 4 and value 6 give remainder 2, and 4
			// < 4 is false, so the result is 8. Value 8 at interval 5 gives 6 < 5 false, so it
			// rounds to 10; value 7 gives 4 < 5, so it rounds to 5.
			if (divisionRemainder == 0 ||
				divisionRemainder * 2 < _roundingInterval) {

				roundedValue = valueFloor;
			}
			else {

				roundedValue = valueCeil;
			}

			break;

		case ROUND_UP_TO:

			// Only exact multiples stay put, so value 6 at interval 5 rounds up to 10.
			if (divisionRemainder == 0) {

				roundedValue = valueFloor;
			}
			else {

				roundedValue = valueCeil;
			}

			break;
			
		case UNKNOWN:
			break;
		default:
			break;
		}
		
		return roundedValue;
	}
	
	/**
	 * True when both modes match and this interval is a whole multiple of the other, e.g. 30
	 * against 15 gives true, but 15 against 30 gives false.
	 */
	public boolean
	isCompatibleSupersetOf(TimeEntryRounding attributes) {
		
		boolean functionMatches = 
				(_roundingFunction == attributes._roundingFunction);
		
		boolean intervalCompatible =
				((_roundingInterval % attributes._roundingInterval) == 0);
		
		return (functionMatches && intervalCompatible);
	}
}
