// Stand-in for the host's API (zendatra.common.IdcAppendable): something text can be appended to.
package zendatra.common;

public interface IdcAppendable
{
	IdcAppendable append(String text);

	IdcAppendable append(char c);
}
