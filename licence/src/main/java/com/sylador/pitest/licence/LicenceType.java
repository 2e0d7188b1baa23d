/*
 * Lists the licence kinds a file can name in its type property, matched after upper-casing the
 * value, each with the text that describe prints.
 */
package com.sylador.pitest.licence;

public enum LicenceType {

	OSSS("Licenced for use in the development of open source software only."),
	COMMERCIAL("Licenced for use in commercial development under the conditions agreed on purchase only."),
	EVALUATION("Licenced for evaluation and demonstration purposes only.");

	private final String desc;

	private LicenceType(final String desc) {
		this.desc = desc;
	}

	public String description() {
		return this.desc;
	}

}
