/*
 * Declares a host that exposes both a configuration and a session.
 */
package app.meta;

public interface SessionHost extends R5.e_2, R5.c_2
{
    Config getConfig();
    Session getSession();
}
