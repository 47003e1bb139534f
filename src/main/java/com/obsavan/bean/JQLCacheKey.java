/*
 * Holds a cache key made of a user, a function operand and a security-override flag. Keys are
 * equal when flag and operand match and the users are both null or equal.
 */
package com.obsavan.bean;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.query.operand.FunctionOperand;

public class JQLCacheKey {

	private User user;
	private FunctionOperand operand;
	private boolean isSecurityOverriden;

	public JQLCacheKey(final User user, final FunctionOperand operand,
			final boolean isSecurityOverriden) {
		this.user = user;
		this.operand = operand;
		this.isSecurityOverriden = isSecurityOverriden;
	}

	public User getUser() {
		return user;
	}

	public void setUser(final User user) {
		this.user = user;
	}

	public FunctionOperand getOperand() {
		return operand;
	}

	public void setOperand(final FunctionOperand operand) {
		this.operand = operand;
	}

	public boolean isSecurityOverriden() {
		return isSecurityOverriden;
	}

	public void setSecurityOverriden(final boolean isSecurityOverriden) {
		this.isSecurityOverriden = isSecurityOverriden;
	}

	@Override
	public boolean equals(final Object obj) {
		// A null argument gives false, as does a user present on only one side.
		final JQLCacheKey key = (JQLCacheKey) obj;
		if (key != null) {
			if (user == null && key.user == null) {
				return (((isSecurityOverriden == key.isSecurityOverriden()) && operand
						.equals(key.operand)));
			} else if (user != null && key.user != null) {
				return (((isSecurityOverriden == key.isSecurityOverriden()) && operand
						.equals(key.operand)) && user.equals(key.user));
			}
		}
		return false;
	}

	@Override
	public int hashCode() {
		// The user is left out of the hash, so keys that differ only by user share a bucket and
		// equals tells them apart. For example, an operand hash of 7 gives 15 when overridden and
		// 14 otherwise. The operand must be non-null, and changing the operand or the flag while
		// the key sits in a hash map changes its hash.
		return operand.hashCode() * 2 + (isSecurityOverriden ? 1 : 0);
	}
}
