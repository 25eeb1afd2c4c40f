// Stand-in for the host's API (zendatra.util.IdcVector): the host's Vector.
package zendatra.util;

import java.util.Vector;

public class IdcVector<E> extends Vector<E>
{
}
