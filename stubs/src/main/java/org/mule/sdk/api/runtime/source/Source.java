// Stand-in for the host's newer source contract; nothing here builds one.
package org.mule.sdk.api.runtime.source;

public abstract class Source<T, A> {
}
