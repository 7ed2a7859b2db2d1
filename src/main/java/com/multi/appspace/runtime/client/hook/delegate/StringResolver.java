/*
 * Contract returning a name, an alias and a suffix string for a package and user id.
 */
package com.multi.appspace.runtime.client.hook.delegate;

public interface StringResolver {
	public String resolveName(String pkg, int userId);

	public String resolveAlias(String pkg, int userId);

	public String resolveSuffix(String pkg, int userId);
}
