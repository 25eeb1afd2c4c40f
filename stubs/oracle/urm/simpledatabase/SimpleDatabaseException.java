// Stand-in for the outside component oracle.urm.simpledatabase (SimpleDatabaseException): the
// error a simple database or one of its cursors raises.
package oracle.urm.simpledatabase;

public class SimpleDatabaseException extends Exception
{
	public SimpleDatabaseException(String msg)
	{
		super(msg);
	}
}
