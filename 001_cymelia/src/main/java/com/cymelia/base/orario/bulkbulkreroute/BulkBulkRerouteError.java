/*
 * Pairs a message text with the BulkBulkRule it refers to; getRuleIdentifier forwards to that
 * rule, so it throws when the rule is null.
 */
package com.cymelia.base.orario.bulkbulkreroute;

public class BulkBulkRerouteError {
	
	private final String message;
	private final BulkBulkRule bulkBulkRule;

	public BulkBulkRerouteError(BulkBulkRule bulkBulkRule, String string) {
		this.message = string;
		this.bulkBulkRule = bulkBulkRule;
	}

	public BulkBulkRule getBulkBulkRule() {
		return bulkBulkRule;
	}

	public String getRuleIdentifier() {
		return bulkBulkRule.getRuleIdentifier();
	}

	public String getMessage() {
		return message;
	}
}
