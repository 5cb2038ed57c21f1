/*
 * Non-instantiable holder of int gender codes 0 to 3, with a strict and a lenient way to turn a
 * code into text.
 */
package jp.co.privonia.gnadsdk.banner;

import java.security.InvalidParameterException;

public final class GNGender {
	/**
	 * Private so the class serves only as a namespace for its constants.
	 */
	private GNGender() {

	}

	public static final int UNKNOWN = 0;
	public static final int MALE = 1;
	public static final int FEMALE = 2;
	public static final int ALL = 3;

	/**
	 * Strict form: any code outside 0 to 3 throws, so toString(4) raises
	 * InvalidParameterException.
	 */
	public static String toString(int gender) {
		switch(gender) {
			case GNGender.UNKNOWN:
				return "UNKNWON";
			case GNGender.MALE:
				return "MALE";
			case GNGender.FEMALE:
				return "FEMALE";
			case GNGender.ALL:
				return "ALL";
		}
		throw new InvalidParameterException("Unknwon: " + gender);
	}

	/**
	 * Lenient form: known codes come back in angle brackets and any other code is printed as is,
	 * so toRepr(7) gives "<7>" without throwing.
	 */
	public static String toRepr(int gender) {
		switch(gender) {
			case GNGender.UNKNOWN:
				return "<UNKNWON>";
			case GNGender.MALE:
				return "<MALE>";
			case GNGender.FEMALE:
				return "<FEMALE>";
			case GNGender.ALL:
				return "<ALL>";
			default:
				return "<" + gender + ">";
		}
	}
}
