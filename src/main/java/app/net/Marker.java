/*
 * Stateless final class whose only member is an empty constructor.
 */
package app.net;

public final class Marker
{

    public Marker()
    {
    }
}
